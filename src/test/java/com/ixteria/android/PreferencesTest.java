/*
 * Tests the preferences screen. It edits the bio, the age range and the show-men switch, saves
 * through the first menu item, and checks the saved values on the backend and in a people feed. A
 * fresh screen then covers pictures: deleting one, the two-picture minimum, adding through
 * FacebookPhotosActivity, and the share, privacy and terms links. The second test checks that an
 * edit made before a pause survives a resume that brings in a stored user with one more picture.
 * editBio types into the bio dialog and confirms it, as a user would.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.ixteria.notifications.Events;

import io.apptik.widget.MultiSlider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest extends AppTest {

    @Test
    public void editsSavesAndManagesPictures() throws Exception {
        // The other accounts exist before saving so the filtered people feed has candidates to
        // include or leave out.
        signUp("10002");
        signUp("10003");
        signUp("10004");
        String alex = signIn("10001");
        storeUser(alex);

        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        View screen = prefs.getWindow().getDecorView();
        assertEquals("Tap to add a bio..", text(screen, R.id.profile_bio));
        // The show-men switch starts on for this user.
        assertTrue(((Switch) prefs.findViewById(R.id.profile_show_men)).isChecked());

        editBio(prefs, "Climbing");
        assertEquals("Climbing", text(screen, R.id.profile_bio));
        MultiSlider ages = (MultiSlider) prefs.findViewById(R.id.profile_age_range);
        // Thumb 0 sets the lower age and thumb 1 the upper, and the label shows both as "25 - 35".
        ages.getThumb(0).setValue(25);
        ages.getThumb(1).setValue(35);
        assertEquals("25 - 35", text(screen, R.id.profile_age_range_value));
        ((Switch) prefs.findViewById(R.id.profile_show_men)).setChecked(false);

        // Menu item 0 saves and finishes the screen at once; the backend write is asynchronous, so
        // the bio is polled.
        shadowOf(prefs).clickMenuItem(0);
        assertTrue(prefs.isFinishing());
        waitUntil(() -> call("GET", "users/me", token(alex)).getString("bio").equals("Climbing"));
        JSONObject me = call("GET", "users/me", token(alex));
        assertEquals(25, me.getInt("age_min"));
        assertEquals(35, me.getInt("age_max"));
        // With show-men off, interested_in holds the single value 1.
        assertEquals("[1]", me.getJSONArray("interested_in").toString());
        // The people feed follows: only Bea is a woman between 25 and 35.
        JSONArray feed = new JSONArray(request("GET", "users/feed", token(signUp("10001")) + "&offset=0"));
        assertEquals(1, feed.length());
        assertEquals("Bea", feed.getJSONObject(0).getString("name"));
        // Saving also sends the feed-update broadcast.
        waitUntil(() -> broadcast(new Events().UPDATE_FEED_NOTIFICATION) != null);

        // Pictures: the third can go, the last two cannot; the free slot adds one.
        prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        prefs.findViewById(R.id.profile_thumb_del_3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ten ms of clock lets the confirmed deletion apply before the count is read.
        advance(10);
        assertEquals(2, storedUser().fbPictures.size());
        assertEquals(View.GONE, prefs.findViewById(R.id.profile_thumb_del_3).getVisibility());
        // At two pictures, deleting another is refused with a toast and the stored count stays at
        // 2.
        prefs.findViewById(R.id.profile_thumb_del_2).performClick();
        assertEquals("You must have at least two pictures", ShadowToast.getTextOfLatestToast());
        assertEquals(2, storedUser().fbPictures.size());
        // Tapping the now empty third slot opens the photo picker.
        prefs.findViewById(R.id.profile_thumb_3).performClick();
        assertEquals(FacebookPhotosActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        clickText(prefs.getWindow().getDecorView(), "Share");
        assertEquals(Intent.ACTION_SEND, shadowOf(prefs).getNextStartedActivity().getAction());
        clickText(prefs.getWindow().getDecorView(), "Privacy policy");
        assertEquals("https://meetapp.example/privacy-policy.pdf", shadowOf(prefs).getNextStartedActivity().getDataString());
        clickText(prefs.getWindow().getDecorView(), "Terms of service");
        assertEquals("We are still finalising our Terms of Service", ShadowToast.getTextOfLatestToast());
        // None of the three links finishes the screen.
        assertFalse(prefs.isFinishing());
    }

    /** Types the bio into its dialog and saves it there, as a person does. */
    private static void editBio(PreferencesActivity prefs, String bio) {
        prefs.findViewById(R.id.profile_bio).performClick();
        Dialog bioDialog = ShadowDialog.getLatestDialog();
        ((EditText) bioDialog.findViewById(R.id.bio_text)).setText(bio);
        ((AlertDialog) bioDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ten ms of clock lets the dialog's save reach the screen before the caller checks it.
        advance(10);
    }

    @Test
    public void anAddedPictureKeepsTheEditsOnScreen() throws Exception {
        String alex = signIn("10001");
        storeUser(alex);
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity prefs = screen.get();
        editBio(prefs, "Climbing");

        // The add-photo screen stores the user it read, with one picture more.
        screen.pause();
        setPictures(alex, 4);
        storeUser(alex);
        screen.resume();
        assertEquals(View.VISIBLE, prefs.findViewById(R.id.profile_thumb_del_4).getVisibility());

        shadowOf(prefs).clickMenuItem(0);
        waitUntil(() -> call("GET", "users/me", token(alex)).getString("bio").equals("Climbing"));
    }
}
