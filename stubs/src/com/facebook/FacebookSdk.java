/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /** Nothing to set up: the Graph address comes from the facebook.graph.url property. */
    public static void sdkInitialize(Context context) {
    }
}
