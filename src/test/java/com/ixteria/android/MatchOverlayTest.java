/*
 * Tests the match overlays on the main screen. It covers the multi-match list after one deal like
 * matches two users, the single overlay built from a ready user list, and a pushed match that
 * carries only the match body, for which the liked user is fetched. In setup, two other accounts
 * each like the signed-in user and a deal and are liked back. Each case is fed through deliver,
 * which sends the app's match broadcast. The results are checked through overlay visibility,
 * overlay text, and the MATCH_ID of the next started activity.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatchOverlayTest extends AppTest {

    @Test
    public void showsSingleMultiAndPushedMatchesAndOpensTheChat() throws Exception {
        // The signed-in user's token is used for every call made on that user's behalf.
        String alex = signIn("10001");
        String alexId = call("GET", "users/me", token(alex)).getString("_id");
        String[] ids = new String[2];
        // Each of the two other accounts likes the signed-in user and deal-01 and is liked back,
        // so the signed-in user's later like of that deal yields matches with both of them.
        for (int i = 0; i < 2; i++) {
            String other = signUp(i == 0 ? "10002" : "10003");
            call("POST", "users/like/" + alexId, token(other));
            ids[i] = call("GET", "users/me", token(other)).getString("_id");
            call("POST", "deals/like/deal-01", token(other));
            call("POST", "users/like/" + ids[i], token(alex));
        }
        MainActivity main = startMain().get();
        View single = main.findViewById(R.id.match_notification);
        View multi = main.findViewById(R.id.multi_match_notification);

        // A deal like that matches two users: the list overlay, whose rows open their chats.
        DealFeedActivity deals = main.tabsAdapter.dealsFeed;
        // The like button acts on the top card, so the test waits for a card first.
        waitUntil(() -> deals.cardStack.getChildCount() > 0);
        deals.rootView.findViewById(R.id.button_like).performClick();
        // The broadcast the app sent is captured, and its matches and interest are repacked into a
        // new NotificationObj, which deliver redelivers the way a device would.
        waitUntil(() -> broadcast(new Events().MATCH_NOTIFICATION) != null);
        NotificationObj sent = broadcast(new Events().MATCH_NOTIFICATION).getParcelableExtra("NOTIFICATION");
        deliver(main, new NotificationObj("match", sent.jsonMatches, sent.interest));
        assertEquals(View.VISIBLE, multi.getVisibility());
        // The text names the first match and counts the rest: two matches give "and 1 others".
        assertEquals("You just matched with Bea and 1 others", text(main.getWindow().getDecorView(), R.id.multi_match_text));
        ListView rows = (ListView) main.findViewById(R.id.multi_matches_list);
        // The row view is built straight from the adapter and clicked. The chat it starts carries
        // the id of the second match in the backend's list, so the rows follow the backend's
        // order.
        rows.getAdapter().getView(1, null, rows).performClick();
        JSONArray matches = new JSONArray(request("GET", "matches", token(alex)));
        assertEquals(matches.getJSONObject(1).getString("_id"), shadowOf(main).getNextStartedActivity().getStringExtra("MATCH_ID"));
        main.findViewById(R.id.multi_keep_looking_btn).performClick();
        assertEquals(View.GONE, multi.getVisibility());

        // One matched user: the single overlay and "chat now".
        ArrayList<User> one = new ArrayList<>();
        // The user is built from the backend's JSON and given the first match's id, which the
        // chat-now button then passes on, as the assertion two steps later checks.
        one.add(new User(call("GET", "users/" + ids[0], token(alex))));
        one.get(0).setMatchId(matches.getJSONObject(0).getString("_id"));
        deliver(main, new NotificationObj("match", one, null));
        assertEquals(View.VISIBLE, single.getVisibility());
        assertEquals("You just matched with Bea", text(main.getWindow().getDecorView(), R.id.match_text));
        main.findViewById(R.id.chat_now_btn).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(matches.getJSONObject(0).getString("_id"), chat.getStringExtra("MATCH_ID"));
        assertEquals(View.GONE, single.getVisibility());

        // A push with only the match body: the liked user is fetched.
        JSONObject match = new JSONObject().put("_id", matches.getJSONObject(1).getString("_id")).put("likedUserId", ids[1]);
        // Only the match body is sent, with likedUserId, and no user list, so the overlay appears
        // after the user is fetched; that is why the test waits for it.
        deliver(main, new NotificationObj("match", new JSONObject().put("match", match)));
        waitUntil(() -> single.getVisibility() == View.VISIBLE);
        assertEquals("You just matched with Cleo", text(main.getWindow().getDecorView(), R.id.match_text));
        main.findViewById(R.id.match_profile).performClick();
        assertEquals(match.getString("_id"), shadowOf(main).getNextStartedActivity().getStringExtra("MATCH_ID"));
        // assertNotEquals against VISIBLE accepts either GONE or INVISIBLE.
        assertNotEquals(View.VISIBLE, single.getVisibility());
    }

    /** Delivers the app's own match broadcast as a device does, with C2D_MESSAGE, which the app holds. */
    private static void deliver(MainActivity main, NotificationObj noti) {
        // setPackage limits delivery to this app's receivers.
        sendAsDevice(main, new Intent(new Events().MATCH_NOTIFICATION).setPackage(main.getPackageName())
                .putExtra("NOTIFICATION", noti), Manifest.permission.C2D_MESSAGE);
    }
}
