/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

import android.content.Intent;

/**
 * The stand-in LoginButton reports to its callback at once, so no activity result is waited for.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
