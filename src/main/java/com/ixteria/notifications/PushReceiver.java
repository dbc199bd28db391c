/*
 * Turns a received NotificationObj into a system notification. onReceive reads the object from the
 * intent's "NOTIFICATION" extra and branches on its type. A "message" takes the sender, text and
 * match id from the JSON body, and a "match" takes the matched user's id and name; both build a
 * MessagingActivity intent that carries the match id. Match notifications share one fixed id.
 * Message notifications get an id derived from the match id's digits, so the messages of one match
 * collect in one inbox-style notification that gains a line with each new message.
 */
package com.ixteria.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ixteria.android.MessagingActivity;
import com.ixteria.android.R;

import org.json.JSONException;

public class PushReceiver extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so the helper methods below can build pending intents, load resources and reach
        // the notification manager.
        this.context = context;

        Bundle extras = intent.getExtras();
        // Types other than "message" and "match" match no case, so nothing is shown.
        NotificationObj noti = extras.getParcelable("NOTIFICATION");

        // Show the notification matching the type
        switch(noti.type) {
            case "message":
                Intent notificationIntent = new Intent(context, MessagingActivity.class);

                try {
                    notificationIntent.putExtra("MATCH_ID", (noti.body.getString("matchId")));

                    sendMessageNotification(
                            notificationIntent,
                            noti.body.getString("from"),
                            noti.body.getJSONObject("message").getString("body"),
                            noti.body.getString("matchId"));

                } catch (JSONException e) {
                    // A missing key in the body skips the notification; the exception is only
                    // printed.
                    e.printStackTrace();
                }

                break;

            case "match":
                Intent intent2 = new Intent(context, MessagingActivity.class);

                try {
                    intent2.putExtra("MATCH_ID", noti.body.getJSONObject("match").getString("_id"));

                    sendNotification(intent2, "New Match on Wynk", "You just matched with " + noti.body.getJSONObject("match").getString("name")  );

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
        }
    }

    /**
     * Match notifications always use notification id 0 and request code 0, so a new match replaces
     * the previous notification instead of stacking. Its intent then takes the new match's extras.
     */
    private void sendNotification(Intent intent, String messageTitle, String messageBody) {
        // If MessagingActivity is already in the task, the activities above it are cleared instead
        // of a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
        inboxStyle.setBigContentTitle(messageTitle);
        inboxStyle.addLine(messageBody);

        String summary = "1 new Match on Wynk";
        inboxStyle.setSummaryText(summary);

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.wynk_app_icon);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.wynk_w_white)
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setLargeIcon(bm)
                        .setStyle(inboxStyle)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setDefaults(Notification.DEFAULT_VIBRATE)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        // Vibration pattern and grouping are only set on Lollipop and later
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setVibrate(new long[0]);
            // This group name differs from the one used for message notifications, so match and
            // message notifications are grouped apart.
            notificationBuilder.setGroup("MATCH_NOTIFICATIONS");
            notificationBuilder.setGroupSummary(true);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendMessageNotification(Intent intent, String messageTitle, String messageBody, String matchId) {
        // Derived from the match id, so a given match always maps to the same notification id and
        // the same pending intent request code.
        int matchNotificationId = generateNotificationIdFromMatchId(matchId);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Using the per-match id as the request code keeps one match's tap intent apart from
        // another's.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, matchNotificationId, intent, PendingIntent.FLAG_ONE_SHOT
        );

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.InboxStyle inboxStyle =
            new NotificationCompat.InboxStyle().setBigContentTitle(messageTitle);

        int numMessages = 0;

        // Reading active notifications needs API 23, so older devices only show the newest message
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Carry over the lines of this match's existing notification
            for (StatusBarNotification sbn : notificationManager.getActiveNotifications()) {
                // Only the notification posted under this match's id is read, so lines from other
                // matches never mix in.
                if (sbn.getId() == matchNotificationId) {
                    CharSequence[] existingMessages = sbn.getNotification().
                            extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

                    // A notification without inbox text lines contributes nothing.
                    if (existingMessages == null || existingMessages.length <= 0) {
                        continue;
                    }

                    for (int i = 0; i < existingMessages.length; i++) {
                        CharSequence msg = existingMessages[i];

                        // Empty lines are dropped so they are not counted in numMessages.
                        if (!TextUtils.isEmpty(msg)) {
                            inboxStyle.addLine(msg.toString());
                            numMessages++;
                        }
                    }
                }
            }
        }

        inboxStyle.addLine(messageBody);
        numMessages++;

        // Example: two carried-over lines plus this one give numMessages 3 and "3 New Messages"; a
        // lone message gives "1 New Message".
        String quantity = String.valueOf(numMessages) + " New Message" + ( numMessages > 1 ? "s" : "");

        // With a single message the collapsed text shows the message itself; with more than one it
        // shows the count.
        String bigContentText = numMessages > 1 ? quantity : messageBody;

        inboxStyle.setSummaryText(quantity);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.wynk_app_icon);

        NotificationCompat.Builder summaryBuilder = new android.support.v7.app.NotificationCompat.Builder(context)
                .setContentTitle(messageTitle)
                .setContentText(bigContentText)
                .setSmallIcon(R.drawable.wynk_w_white)
                .setLargeIcon(bm)
                .setStyle(inboxStyle)
                .setGroup("MATCHES_NOTIFICATION_GROUP")
                .setVibrate(new long[0])
                .setPriority(Notification.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setGroupSummary(true)
                .setAutoCancel(true);

        // Posting under the same id replaces the earlier notification, which is why its old lines
        // were copied into inboxStyle first.
        notificationManager.notify(matchNotificationId, summaryBuilder.build());
    }

    private int generateNotificationIdFromMatchId(String matchId) {
        Log.d("generateNotificationId", matchId);

        String digits = "";
        // Keeps only the first seven digits of the object id so the result fits in a notification id
        for(int i = 0; i < matchId.length() && digits.length() < 7; i++) {
            char c = matchId.charAt(i);

            if(c >= '0' && c <= '9') {
                digits += matchId.charAt(i);
            }
        }

        Log.d("generateNotificationId", digits);
        // If the match id contains no digit characters, parseInt receives an empty string and
        // throws NumberFormatException.
        return Integer.parseInt(digits);
    }
}
