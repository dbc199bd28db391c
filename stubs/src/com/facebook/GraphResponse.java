/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

/** The app reads the Graph's answer from the JSON object alone. */
public class GraphResponse {
}
