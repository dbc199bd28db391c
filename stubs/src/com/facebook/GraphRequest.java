/*
 * Stand-in for the Facebook SDK, whose sign-in service and Graph cannot be reached here. Written
 * from the app's calls alone; see the README.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the Graph part of the backend stand-in, at the address in the system property
 * facebook.graph.url, for "me" of the token's account.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Runs on a background thread and answers on the main thread, with null on any error. */
    public void executeAsync() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                try {
                    String url = System.getProperty("facebook.graph.url") + "me?user_id="
                            + URLEncoder.encode(accessToken.getUserId(), "UTF-8");
                    for (String key : parameters.keySet()) {
                        url += "&" + key + "=" + URLEncoder.encode(parameters.getString(key), "UTF-8");
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        object = new JSONObject(body.toString("UTF-8"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final JSONObject answer = object;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(answer, new GraphResponse());
                    }
                });
            }
        }).start();
    }
}
