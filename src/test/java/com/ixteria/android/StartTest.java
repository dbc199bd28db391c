/*
 * Follows LauncherActivity from a login click through storing the token and its expiry, then
 * asking for coarse and then fine location. It next opens MainActivity and finishes the launcher,
 * after which the device position must reach the backend. A second test checks that with no
 * account, or with one the backend refuses, nothing is stored and the login button comes back.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void signsInWalksThePermissionChainAndOpensMain() throws Exception {
        String beaToken = signUp("10002");
        // Bea stands at 53.35, -6.26 and the device at 53.27, -9.05. By great-circle distance that
        // is about 186 km, the figure awaited at the end.
        String bea = call("POST", "users/update", token(beaToken) + "&lat=53.35&lng=-6.26").getString("_id");
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(53.27);
        here.setLongitude(-9.05);
        // The shadow LocationManager hands the app this network fix to report.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // Account 10001 is the one the launcher signs in with.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "10001"));

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.login_button).performClick();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The token appears in the preference file only after sign-in finishes, so the test polls
        // for it; the expiry is stored with it.
        waitUntil(() -> prefs.getString(context.getString(R.string.user_token), null) != null);
        assertNotNull(prefs.getString(context.getString(R.string.user_token_expiry), null));

        // Permissions are asked one at a time: fine location is requested only after coarse
        // location has been granted.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        grant(launcher, 0, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        grant(launcher, 1, Manifest.permission.ACCESS_FINE_LOCATION);

        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // The receiver posted the device's position: the backend now knows the distance to Bea.
        String token = prefs.getString(context.getString(R.string.user_token), null);
        // The position is posted asynchronously, so the test polls; optInt gives 0 while the
        // profile has no location yet.
        waitUntil(() -> call("GET", "users/" + bea, token(token)).optInt("location") == 186);
    }

    @Test
    public void signInWithoutAnAccountStoresNothing() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View login = launcher.findViewById(R.id.login_button);
        login.performClick();
        // Even after 500 ms have passed, no token has been stored and no activity has been
        // started.
        advance(500);
        assertNull(context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.user_token), null));
        assertEquals(View.VISIBLE, login.getVisibility());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // An account the backend refuses: the button comes back for another try.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "99999"));
        login.performClick();
        // The button hides as soon as it is clicked, before the backend answers. It shows again
        // after the refusal, and the spinner is gone by then.
        assertEquals(View.GONE, login.getVisibility());
        waitUntil(() -> login.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, launcher.findViewById(R.id.creatingUserSpinner).getVisibility());
    }
}
