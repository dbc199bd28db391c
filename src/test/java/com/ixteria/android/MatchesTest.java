/*
 * Tests the matches tab: how matches split between the new-matches strip, which holds those
 * without messages, and the conversations list, which holds those with messages. It also checks
 * how a pushed message, a sent-message broadcast and a remove-match broadcast move entries between
 * the two. Three matches are made on one deal, and one of them gets a message before the main
 * screen starts, so loading yields two new matches and one conversation. After each broadcast the
 * clock advances 100 ms so the receivers run before the asserts. A second test covers the empty
 * state.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.ixteria.matches.MatchesAdapter.MatchesAdapter;
import com.ixteria.notifications.Broadcasts;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchesTest extends AppTest {

    @Test
    public void splitsMatchesAndFollowsMessagesAndUnmatches() throws Exception {
        String alex = signIn("10001");
        String bea = signUp("10002");
        String beaMatch = match(alex, bea, "deal-01");
        String cleoMatch = match(alex, signUp("10003"), "deal-01");
        String danMatch = match(alex, signUp("10004"), "deal-01");
        // The body is form-encoded, so '+' becomes a space and the list reads "Hi Alex".
        request("POST", "matches/" + beaMatch + "/message", token(bea) + "&messageBody=Hi+Alex");

        MainActivity main = startMain().get();
        View matches = ((MatchesActivity) main.tabsAdapter.getItem(2)).rootView;
        RecyclerView newMatches = (RecyclerView) matches.findViewById(R.id.new_matches_list);
        MatchesAdapter conversations = (MatchesAdapter) ((ListView) matches.findViewById(R.id.matches_list)).getAdapter();
        // The loading screen going GONE marks the end of the fetch, so the counts are read only
        // after that.
        waitUntil(() -> matches.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        assertEquals(2, newMatches.getAdapter().getItemCount());
        assertEquals(1, conversations.getCount());
        assertEquals("Bea", conversations.getItem(0).name);
        assertEquals("Hi Alex", conversations.getItem(0).lastMessage.body);

        // A pushed first message from a new match puts that conversation at the top as well.
        pushMessage(main, danMatch, "Hi from Dan");
        assertEquals("Dan", conversations.getItem(0).name);

        // A message to the new match moves it into the conversations, at the top.
        new Broadcasts(main).sendNewMessageBroadcast(new Message("Hello Cleo", cleoMatch, "myID", new DateTime(), true));
        advance(100);
        assertEquals(0, newMatches.getAdapter().getItemCount());
        assertEquals(View.GONE, matches.findViewById(R.id.new_matches_label).getVisibility());
        assertEquals("Cleo", conversations.getItem(0).name);
        assertEquals("Hello Cleo", conversations.getItem(0).lastMessage.body);

        // With this match removed, two conversations are left and the pushed one is back at the
        // top.
        new Broadcasts(main).sendRemoveMatchBroadcast(cleoMatch);
        advance(100);
        assertEquals(2, conversations.getCount());
        assertEquals("Dan", conversations.getItem(0).name);

        matches.findViewById(R.id.button_settings).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Unmatching the last match shows the empty state.
        new Broadcasts(main).sendRemoveMatchBroadcast(danMatch);
        // Each removal gets its own 100 ms so it is handled before the next one is sent; after the
        // last match goes, the empty-state title shows.
        advance(100);
        new Broadcasts(main).sendRemoveMatchBroadcast(beaMatch);
        advance(100);
        assertEquals(0, conversations.getCount());
        assertEquals("You have no matches yet", text(matches, R.id.title_text_view));
    }

    @Test
    public void showsTheEmptyStateWithNoMatches() throws Exception {
        signIn("10001");
        MainActivity main = startMain().get();
        View matches = ((MatchesActivity) main.tabsAdapter.getItem(2)).rootView;
        // The title view is looked up only once it can be found, and then it is read.
        waitUntil(() -> matches.findViewById(R.id.title_text_view) != null);
        assertEquals("You have no matches yet", text(matches, R.id.title_text_view));
    }
}
