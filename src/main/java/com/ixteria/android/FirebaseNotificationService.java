/*
 * Receives Firebase Cloud Messaging data messages and turns each one into an ordered broadcast
 * inside the app. The "body" entry is parsed as JSON and wrapped, together with the "type" entry,
 * in a NotificationObj. That object goes into the extras under "NOTIFICATION", and the action is
 * chosen from the type so receivers can filter by kind. sendNotification separately builds a
 * system notification that opens MainActivity.
 */
package com.ixteria.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        //Displaying data in log
        Log.d(TAG, "NotificationObj Message: " + remoteMessage.getData());
        JSONObject notification;
        // A message without a body, such as a plain notification, carries nothing to broadcast.
        if (remoteMessage.getData().get("body") == null) {
            return;
        }
        try {
            notification = new JSONObject(remoteMessage.getData().get("body"));
            String notificationType = remoteMessage.getData().get("type");
            NotificationObj noti = new NotificationObj(notificationType, notification);

            Intent broadcast = new Intent();
            Bundle extras = new Bundle();
            extras.putParcelable("NOTIFICATION", noti);
            broadcast.putExtras(extras);
            // Limits delivery to receivers in this app's own package.
            broadcast.setPackage(getPackageName());

            // For example, type "message" gives MESSAGE_NOTIFICATION and "match" gives
            // MATCH_NOTIFICATION. Any other value falls through to BROADCAST_NOTIFICATION.
            switch (noti.type){
                case "message": {
                    broadcast.setAction(new Events().MESSAGE_NOTIFICATION);
                    break;
                }
                case "match": {
                    broadcast.setAction(new Events().MATCH_NOTIFICATION);
                    break;
                }
                default: {
                    broadcast.setAction(new Events().BROADCAST_NOTIFICATION);
                    break;
                }
            }

            // Ordered delivery hands the intent to one receiver at a time by priority, and each
            // can change or abort the result. RESULT_OK and extras are the starting result.
            sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);

        } catch (JSONException e) {
            // A body that is not valid JSON is printed and the message is dropped.
            e.printStackTrace();
        }
    }

//This method is only generating push notification
    private void sendNotification(String messageTitle, String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP reuses a running MainActivity and closes the activities above it, instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // Uses the device's default notification sound.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_gesture_white_24dp)
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Because the ID is fixed at 0, each new notification replaces the previous one rather
        // than adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
