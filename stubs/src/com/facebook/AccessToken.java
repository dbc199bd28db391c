/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

/**
 * The signed-in account. Sign-in is not rebuilt: a run sets the current token, as the account a
 * person signs in with.
 */
public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
