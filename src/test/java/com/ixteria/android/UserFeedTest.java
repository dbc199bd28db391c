/*
 * Drives the people tab through one session. Bea and two others sign up, and Alex signs in with a
 * 200 km distance filter and interested_in [1]. Bea likes Alex and both like deal-03, so Bea is
 * shown first with her age, education, distance and bio. Alex's like then completes a match, whose
 * broadcast carries Bea and the backend's match id. A pass empties the deck and rewind brings the
 * passed card back. After interested_in changes to [0], the update-feed broadcast reloads the
 * deck.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixteria.notifications.Broadcasts;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;

import java.time.LocalDate;
import java.time.Period;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFeedTest extends AppTest {

    @Test
    public void showsTheFilteredPeopleLikesPassesAndReloads() throws Exception {
        String bea = signUp("10002");
        String beaId = call("POST", "users/update", token(bea) + "&lat=53.35&lng=-6.26&bio=Hiking+and+jazz").getString("_id");
        // Bea gets six pictures, one more than the profile's five slots.
        setPictures(bea, 6);
        signUp("10003");
        signUp("10004");
        String alex = signIn("10001");
        // %5B1%5D is the URL-encoded JSON [1]. The 200 km filter lets Bea through, since she is
        // 186 km away.
        String alexId = call("POST", "users/update", token(alex) + "&lat=53.27&lng=-9.05&distance_filter=200&interested_in=%5B1%5D").getString("_id");
        // Bea's like of Alex and the deal both of them like set up the match that Alex's like
        // completes later in the test.
        call("POST", "users/like/" + alexId, token(bea));
        call("POST", "deals/like/deal-03", token(bea));
        call("POST", "deals/like/deal-03", token(alex));

        MainActivity main = startMain().get();
        UserFeedActivity people = main.tabsAdapter.userFeed;
        waitUntil(() -> people.cardStack.getChildCount() > 0);
        assertEquals("Bea", text(people.cardStack, R.id.user_name));
        // The age is worked out from the birthday 1996-07-14 at the current date, so the expected
        // text stays right as the years pass.
        int age = Period.between(LocalDate.of(1996, 7, 14), LocalDate.now()).getYears();
        assertEquals(age + ", University College", text(people.cardStack, R.id.user_details));

        // Clicking the top card opens the profile view in rootView.
        people.cardStack.getChildAt(0).performClick();
        assertEquals("Bea, " + age, text(people.rootView, R.id.profile_name_age_details));
        assertEquals("186 km away", text(people.rootView, R.id.profile_distance));
        assertEquals("University College", text(people.rootView, R.id.profile_education));
        assertEquals("Hiking and jazz", text(people.rootView, R.id.profile_bio));
        // Six pictures in five slots: five taps come back to the first.
        for (int tap = 0; tap < 5; tap++) {
            people.rootView.findViewById(R.id.profile_filler).performClick();
        }
        // After the fifth tap the first picture shows again.
        assertEquals(View.VISIBLE, people.cardStack.findViewById(R.id.profile_image).getVisibility());

        // Like while the profile is open: it closes first, and the like completes a match.
        people.rootView.findViewById(R.id.button_like).performClick();
        advance(1000);
        // The test polls until a match broadcast has been recorded, then reads the NotificationObj
        // from its "NOTIFICATION" extra.
        waitUntil(() -> broadcast(new Events().MATCH_NOTIFICATION) != null);
        NotificationObj noti = broadcast(new Events().MATCH_NOTIFICATION).getParcelableExtra("NOTIFICATION");
        assertEquals(beaId, noti.matches.get(0)._id);
        // The match id in the notification must equal the _id of Alex's first match as listed by
        // the backend.
        assertEquals(new JSONArray(request("GET", "matches", token(alex))).getJSONObject(0).getString("_id"),
                noti.matches.get(0).matchId);

        // With Bea gone, Cleo is the next card.
        assertEquals("Cleo", text(people.cardStack, R.id.user_name));
        people.rootView.findViewById(R.id.button_pass).performClick();
        // The empty screen counts as shown once it has a parent.
        waitUntil(() -> people.noUsersScreen != null && people.noUsersScreen.getParent() != null);
        // The like and the pass reached the backend: a new sign-in is offered neither again.
        waitUntil(() -> new JSONArray(request("GET", "users/feed", token(signUp("10001")) + "&offset=0")).length() == 0);
        people.rootView.findViewById(R.id.button_rewind).performClick();
        assertEquals("Cleo", text(people.cardStack, R.id.user_name));
        // A like and a pass, less one rewind, leave one swipe counted.
        assertEquals(1, people.numberOfSwipes);

        // New settings and the update-feed broadcast: the deck clears and reloads from offset 0.
        call("POST", "users/update", token(alex) + "&interested_in=%5B0%5D");
        new Broadcasts(main).sendUpdateFeedBroadcast();
        waitUntil(() -> people.cardStack.findViewById(R.id.user_name) != null);
        assertEquals("Dan", text(people.cardStack, R.id.user_name));
        // The reload resets the swipe count and detaches the empty screen.
        assertEquals(0, people.numberOfSwipes);
        assertEquals(null, people.noUsersScreen.getParent());
    }
}
