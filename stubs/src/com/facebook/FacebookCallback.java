/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
