/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
}
