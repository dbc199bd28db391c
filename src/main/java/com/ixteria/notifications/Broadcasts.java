/*
 * Sends the app's internal notifications as ordered broadcasts. Each method builds an intent whose
 * action comes from a fresh Events instance, limits delivery to this app's package, and puts its
 * payload in a Bundle. That bundle is attached both as the intent's extras and as the broadcast's
 * initial result extras, with RESULT_OK as the starting result code. Match and message payloads
 * travel as a parcelable NotificationObj under "NOTIFICATION"; unmatch and location updates carry
 * a single string.
 */
package com.ixteria.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixteria.android.Deal;
import com.ixteria.android.Message;
import com.ixteria.android.User;

import java.util.ArrayList;

import org.json.JSONArray;

public class Broadcasts {
    Context context;

    public Broadcasts(Context c) {
        this.context = c;
    }

    public void sendNewMatchBroadcast(JSONArray matches, Deal interest) {
        NotificationObj noti = new NotificationObj("match", matches, interest);

        Intent broadcast = new Intent(
                new Events().MATCH_NOTIFICATION
        );
        // Only receivers in this app's package get the broadcast.
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        // The NotificationObj is flattened through its writeToParcel, and receivers rebuild it
        // with its CREATOR.
        extras.putParcelable("NOTIFICATION", noti);
        broadcast.putExtras(extras);

        // Ordered delivery runs receivers one at a time by priority, and any of them can abort the
        // rest.
        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }

    /**
     * Works like the JSON overload, but the matches are already User objects, so the
     * NotificationObj holds them in matches instead of jsonMatches.
     */
    public void sendNewMatchBroadcast(ArrayList<User> matches, Deal interest) {
        NotificationObj noti = new NotificationObj("match", matches, interest);

        Intent broadcast = new Intent(
                new Events().MATCH_NOTIFICATION
        );
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        extras.putParcelable("NOTIFICATION", noti);
        broadcast.putExtras(extras);
        Log.d("SEND MULTI MATCH NOTIF", extras.toString());

        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }

    public void sendNewMessageBroadcast(Message message) {
        Log.d("MESSAGE", "PREPARE TO SEND");
        NotificationObj noti = new NotificationObj("match", message); // type is match not message

        Intent broadcast = new Intent(
                new Events().MESSAGE_NOTIFICATION
        );
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        extras.putParcelable("NOTIFICATION", noti);
        broadcast.putExtras(extras);

        Log.d("MESSAGE NOTIF", extras.toString());

        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }

    public void sendUpdateFeedBroadcast() {
        Log.d("UPDATE FEED", "PREPARE TO SEND");

        Intent broadcast = new Intent(
                new Events().UPDATE_FEED_NOTIFICATION
        );
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        // The bundle stays empty, so the action itself is the whole signal.
        broadcast.putExtras(extras);

        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }

    public void sendRemoveMatchBroadcast(String matchID) {
        Log.d("UNMATCH USER", "PREPARE TO SEND: " + matchID );

        Intent broadcast = new Intent(
                new Events().UNMATCH_NOTIFICATION
        );
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        // Receivers read the id under "MATCH_ID", the same key the list adapter puts on its
        // messaging intent.
        extras.putString("MATCH_ID", matchID);
        broadcast.putExtras(extras);

        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }

    public void sendUpdateLocationBroadcast(String token) {
        Intent broadcast = new Intent(
                new Events().UPDATE_LOCATION_NOTIFICATION
        );
        broadcast.setPackage(context.getPackageName());

        Bundle extras = new Bundle();
        // Passes the token as a string under "TOKEN" with no other data.
        extras.putString("TOKEN", token);
        broadcast.putExtras(extras);

        context.sendOrderedBroadcast(broadcast, null, null, null, Activity.RESULT_OK, null, extras);
    }
}
