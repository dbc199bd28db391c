/*
 * Holds the action strings the broadcasts use. They are instance fields and not constants, so
 * callers create an Events object to read them, and sender and receiver must use the same field.
 */
package com.ixteria.notifications;

public class Events {
    public String BROADCAST_NOTIFICATION = "com.wynk.notifications.BROADCAST_NOTIFICATION";
    public String MATCH_NOTIFICATION = "com.wynk.notifications.MATCH_NOTIFICATION";
    public String MESSAGE_NOTIFICATION = "com.wynk.notifications.MESSAGE_NOTIFICATION";
    public String UNMATCH_NOTIFICATION = "com.wynk.notifications.UNMATCH_USER";
    public String UPDATE_FEED_NOTIFICATION = "com.wynk.notifications.UPDATE_USER_FEED";
    public String UPDATE_LOCATION_NOTIFICATION = "com.wynk.notifications.UPDATE_LOCATION";
}
