package com.ixteria.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.google.gson.Gson;
import com.ixteria.backend.Backend;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the tests: the backend stand-in on 127.0.0.1 with the shipped data file, the
 * app pointed at it, and helpers that act as the stand-in's users and wait for the app.
 */
public abstract class AppTest {
    protected Backend backend;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        useData(shippedData());
    }

    /** The data file shipped with the backend stand-in. */
    protected static String shippedData() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), "UTF-8");
    }

    /** Restarts the backend stand-in with the given data file's content. */
    protected void useData(String data) throws Exception {
        if (backend != null) {
            backend.stop();
        }
        backend = new Backend(0, data);
        System.setProperty("api.base.url", backend.url() + "api/");
        System.setProperty("facebook.graph.url", backend.url() + "graph/");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signs the account up with the backend, as the login slide does, and returns its token. */
    protected String signUp(String accountId) throws Exception {
        return call("POST", "users", "user_id=" + accountId).getString("token");
    }

    /** Signs up and stores the token, as after the login slide. */
    protected String signIn(String accountId) throws Exception {
        String token = signUp(accountId);
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.user_token), token).commit();
        return token;
    }

    protected JSONObject call(String method, String path, String form) throws Exception {
        String text = request(method, path, form);
        return new JSONObject(text);
    }

    /** One API request with form parameters (the query for GET); answers the body. */
    protected String request(String method, String path, String form) throws Exception {
        URL url = new URL(backend.url() + "api/" + path + (method.equals("GET") ? "?" + form : ""));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        return Backend.read(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream());
    }

    protected static String token(String token) throws Exception {
        return "x-access-token=" + URLEncoder.encode(token, "UTF-8");
    }

    /** Runs the main looper until the condition holds, as the app's answers arrive. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Lets the main looper's clock run on, for animations and delayed steps. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The user that MainActivity cached, as the other screens read it back. */
    protected User storedUser() {
        String json = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(String.valueOf(R.string.this_user), null);
        return json == null ? null : new Gson().fromJson(json, User.class);
    }

    /** Stores the user as MainActivity caches it (with Joda's time zones set up), for the screens that read it back. */
    protected User storeUser(String token) throws Exception {
        JodaTimeAndroid.init(context);
        User user = new User(call("GET", "users/me", token(token)));
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(R.string.this_user), new Gson().toJson(user)).commit();
        return user;
    }

    /** Gives the user n pictures: the first ones again, under ids of their own, past those it has. */
    protected void setPictures(String token, int n) throws Exception {
        JSONArray have = call("GET", "users/me", token(token)).getJSONArray("pictures");
        JSONArray pictures = new JSONArray();
        for (int i = 0; i < n; i++) {
            pictures.put(new JSONObject(have.getJSONObject(i % have.length()).toString()).put("id", "picture-" + i));
        }
        call("POST", "users/update", token(token) + "&pictures=" + URLEncoder.encode(pictures.toString(), "UTF-8"));
    }

    /** Mutual likes and the given common deals: answers the match id. */
    protected String match(String token, String otherToken, String... deals) throws Exception {
        String id = call("GET", "users/me", token(token)).getString("_id");
        String otherId = call("GET", "users/me", token(otherToken)).getString("_id");
        for (String deal : deals) {
            call("POST", "deals/like/" + deal, token(otherToken));
            call("POST", "deals/like/" + deal, token(token));
        }
        call("POST", "users/like/" + id, token(otherToken));
        return call("POST", "users/like/" + otherId, token(token)).getJSONObject("match_obj").getString("_id");
    }

    /** The last broadcast the app sent with the action, or null. */
    protected static Intent broadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Sends an ordered broadcast as a device delivers it: parcelled, so that each receiver reads
     * its own copy of the extras.
     */
    protected static void sendAsDevice(Context sender, Intent intent, String permission) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        sender.sendOrderedBroadcast(Intent.CREATOR.createFromParcel(parcel), permission);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A pushed message, as FirebaseNotificationService broadcasts it. */
    protected static void pushMessage(Context sender, String matchId, String body) throws Exception {
        JSONObject message = new JSONObject().put("body", body).put("to", "me").put("from", "Bea")
                .put("sent_at_dt", "2026-12-01 10:00:00");
        NotificationObj noti = new NotificationObj("message", new JSONObject().put("matchId", matchId).put("from", "Bea").put("message", message));
        sendAsDevice(sender, new Intent(new Events().MESSAGE_NOTIFICATION).setPackage(sender.getPackageName())
                .putExtra("NOTIFICATION", noti), null);
    }

    /** Clicks the view that shows the text, as a person taps a button. */
    protected static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** A person grants the permission that the launcher asked for with the request code. */
    protected static void grant(LauncherActivity launcher, int requestCode, String permission) {
        shadowOf(launcher.getApplication()).grantPermissions(permission);
        launcher.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity as the launcher opens it with a stored token. */
    protected ActivityController<MainActivity> startMain() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }
}
