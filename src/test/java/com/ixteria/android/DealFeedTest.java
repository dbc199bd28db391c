/*
 * Drives the deal feed tab of MainActivity against the local test backend. The first test walks
 * the card deck through the link, details, pass, like, the next page, the out-of-cards screen and
 * rewind. The second checks that a like which completes a mutual match sends a MATCH_NOTIFICATION
 * broadcast. Each test signs in first so that startMain skips the login slide, and waitUntil pumps
 * the main looper while the app's network answers arrive.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealFeedTest extends AppTest {

    @Test
    public void swipesDealsOpensDetailsAndRunsOut() throws Exception {
        String token = signIn("10001");
        MainActivity main = startMain().get();
        DealFeedActivity deals = main.tabsAdapter.dealsFeed;
        // The feed arrives from the backend asynchronously, so nothing can be asserted until the
        // first card is laid out.
        waitUntil(() -> deals.cardStack.getChildCount() > 0);
        assertEquals(View.GONE, deals.interestFeedLayout.getVisibility());
        assertEquals("Pizza for two", text(deals.cardStack, R.id.deal_title));
        assertEquals("Dublin", text(deals.cardStack, R.id.deal_location));
        assertEquals("10 euro", text(deals.cardStack, R.id.deal_price));

        deals.cardStack.findViewById(R.id.deal_link_icon).performClick();
        // The link icon starts an activity whose data is the deal's URL.
        assertEquals("https://deals.example/1", shadowOf(main).getNextStartedActivity().getDataString());
        deals.cardStack.getChildAt(0).performClick();
        assertTrue(deals.isProfileView);
        assertEquals("Pizza for two", text(deals.rootView, R.id.interest_name_detail));
        assertEquals("Pizza for two for two people.", text(deals.rootView, R.id.interest_description));
        deals.rootView.findViewById(R.id.interest_open_button).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://deals.example/1", open.getDataString());

        // Pass while the details are open: they close first, then the card goes.
        deals.rootView.findViewById(R.id.button_pass).performClick();
        // One second of looper time lets both delayed steps finish before the next card is
        // checked.
        advance(1000);
        assertFalse(deals.isProfileView);
        assertEquals("Kayak tour", text(deals.cardStack, R.id.deal_title));
        deals.rootView.findViewById(R.id.button_like).performClick();
        // The like is sent asynchronously, so the test polls the backend until it has recorded
        // exactly one interest.
        waitUntil(() -> call("GET", "users/me/interests", token(token)).getJSONArray("interests").length() == 1);
        assertEquals("deal-02", call("GET", "users/me/interests", token(token)).getJSONArray("interests").getJSONObject(0).getString("uuid"));

        // Ten more cards: the second page of two comes as the deck runs down.
        for (int i = 0; i < 10; i++) {
            // Each pass waits for a card to be showing, so no click lands on an empty deck while
            // the next page is being fetched.
            waitUntil(() -> deals.cardStack.findViewById(R.id.deal_title) != null);
            deals.rootView.findViewById(R.id.button_pass).performClick();
        }
        waitUntil(() -> deals.noLynksScreen != null);
        // The two swipes above plus the ten passes here make 12.
        assertEquals(12, deals.numberOfSwipes);
        assertEquals("You've ran out of Lynks", text(deals.noLynksScreen, R.id.title_text_view));
        // Every pass and like reached the backend: a new sign-in is offered none of them again.
        assertEquals(0, new JSONArray(request("GET", "deals/feed", token(signUp("10001")))).length());

        // Rewind restores the most recently swiped card onto the empty deck.
        deals.rootView.findViewById(R.id.button_rewind).performClick();
        assertEquals("Bowling night", text(deals.cardStack, R.id.deal_title));
    }

    @Test
    public void aLikeThatCompletesAMatchBroadcastsIt() throws Exception {
        // Before the app starts, Bea has liked Alex and deal-01, and Alex has liked Bea. The only
        // missing step is Alex liking deal-01, which the first card's like button supplies.
        String bea = signUp("10002");
        String alex = signIn("10001");
        String alexId = call("GET", "users/me", token(alex)).getString("_id");
        call("POST", "users/like/" + alexId, token(bea));
        String beaId = call("GET", "users/me", token(bea)).getString("_id");
        call("POST", "deals/like/deal-01", token(bea));
        call("POST", "users/like/" + beaId, token(alex));

        MainActivity main = startMain().get();
        DealFeedActivity deals = main.tabsAdapter.dealsFeed;
        waitUntil(() -> deals.cardStack.getChildCount() > 0);
        deals.rootView.findViewById(R.id.button_like).performClick();
        // broadcast returns the last matching intent, so it stays null until the app has sent one.
        waitUntil(() -> broadcast(new Events().MATCH_NOTIFICATION) != null);

        NotificationObj noti = broadcast(new Events().MATCH_NOTIFICATION).getParcelableExtra("NOTIFICATION");
        assertEquals("deal-01", noti.interest.uuid);
        assertEquals(1, noti.jsonMatches.length());
        assertEquals("Bea", noti.jsonMatches.getJSONObject(0).getString("name"));
        assertFalse(noti.jsonMatches.getJSONObject(0).getBoolean("is_match"));
        // The broadcast's match id must equal the one the backend stored for Alex.
        String matchId = new JSONArray(request("GET", "matches", token(alex))).getJSONObject(0).getString("_id");
        assertEquals(matchId, noti.jsonMatches.getJSONObject(0).getString("match_id"));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if no view
     * has the id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
