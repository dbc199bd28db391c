/*
 * Feeds FCM data messages to FirebaseNotificationService and checks the notifications that result.
 * Messages for one match stack into one notification, a different match gets its own, and a later
 * match notification replaces an earlier unopened one. Malformed or empty payloads post nothing,
 * and a message for the chat that is open posts none. message builds a message payload and passes
 * it to push, which wraps type and body in a RemoteMessage and idles the main looper so the
 * service's broadcast is delivered. The service field is created at the start of the test and used
 * by both helpers.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTest {
    private FirebaseNotificationService service;

    @Test
    public void turnsPushesIntoNotifications() throws Exception {
        service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        message("5a1b2c3d4e5f6789", "Hi there");
        message("5a1b2c3d4e5f6789", "Are you free tonight?");
        // Two messages for the same match produce one notification, not two.
        assertEquals(1, notifications.size());
        // The stacked notification is read by the id it was posted under.
        Notification stacked = notifications.getNotification(5123456);
        assertEquals("Bea", stacked.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, stacked.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The summary counts the stacked lines: two lines give "2 New Messages".
        assertEquals("2 New Messages", stacked.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        message("5a1b2c3d4e5f6789", "See you at eight");
        // A third message is appended, and the lines keep their arrival order.
        assertEquals("[Hi there, Are you free tonight?, See you at eight]", Arrays.toString(
                notifications.getNotification(5123456).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        message("9876543210", "Hello");
        // A message for a different match posts a second notification.
        assertEquals(2, notifications.size());

        JSONObject match = new JSONObject().put("_id", "1000009").put("name", "Cleo").put("likedUserId", "1000003");
        push("match", new JSONObject().put("match", match).toString());
        // Match notifications are posted under id 0.
        Notification matched = notifications.getNotification(0);
        assertEquals("New Match on Wynk", matched.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You just matched with Cleo", matched.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notifications.size());
        // A second match before the first was tapped: the notification opens the second.
        push("match", new JSONObject().put("match", match.put("_id", "1000010").put("name", "Dan")).toString());
        assertEquals("1000010", shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent().getStringExtra("MATCH_ID"));

        // A body that is not JSON, and a message with no data at all, each post nothing.
        push("message", "not json");
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").build());
        assertEquals(3, notifications.size());

        // With the chat of that match open, the chat takes the message and no notification follows.
        storeUser(signIn("10001"));
        Robolectric.buildActivity(MessagingActivity.class,
                new Intent(context, MessagingActivity.class).putExtra("MATCH_ID", "1112223")).setup();
        message("1112223", "Seen in the chat");
        assertEquals(3, notifications.size());
    }

    private void message(String matchId, String body) throws Exception {
        JSONObject message = new JSONObject().put("body", body).put("to", matchId).put("from", "1000002")
                .put("sent_at_dt", "2026-12-01 10:00:00");
        push("message", new JSONObject().put("matchId", matchId).put("from", "Bea").put("message", message).toString());
    }

    /** An FCM data message as the service receives it; the broadcast it sends is then delivered. */
    private void push(String type, String body) {
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example").addData("type", type).addData("body", body).build());
        // Idling the main looper runs the broadcast the service sent, so its receivers act before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
