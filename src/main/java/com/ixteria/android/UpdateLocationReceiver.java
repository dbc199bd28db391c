package com.ixteria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Receives the update-location broadcast and posts the device's last known position to
 * users/update under the token it carries. With no position known, nothing is posted.
 */
public class UpdateLocationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("x-access-token", intent.getExtras().getString("TOKEN"));
        params.put("lat", location.getLatitude());
        params.put("lng", location.getLongitude());
        APIClient.post("users/update", context, params, new JsonHttpResponseHandler());
    }
}
