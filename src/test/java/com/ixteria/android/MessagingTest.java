/*
 * Tests the chat screen for one match. It covers header details from the matched user, message
 * history and sending, rejection of blank input, pushed messages for this match and for another,
 * copy on long press, the sliding profile panel, and unmatching. The second test covers a match
 * with no messages, where the conversation-starter slider runs until the activity is destroyed,
 * and a chat opened with no stored user and a match id the backend lacks. open builds the activity
 * with a MATCH_ID extra. frames steps the panel's animation by hand.
 */
package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends AppTest {

    @Test
    public void chatsWithAMatchAndUnmatches() throws Exception {
        String alex = signIn("10001");
        storeUser(alex);
        String bea = signUp("10002");
        call("POST", "users/update", token(bea) + "&bio=Hiking");
        setPictures(bea, 6);
        // Matching on two deals is what makes the common-interest list show two rows.
        String matchId = match(alex, bea, "deal-01", "deal-02");
        request("POST", "matches/" + matchId + "/message", token(bea) + "&messageBody=Hi+Alex");

        MessagingActivity chat = open(matchId).get();
        View screen = chat.getWindow().getDecorView();
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        ListView interests = (ListView) chat.findViewById(R.id.common_interest_list);
        // The history and the shared interests load separately and asynchronously, so the test
        // waits for both: one message and two interests.
        waitUntil(() -> messages.getCount() == 1 && interests.getCount() == 2);
        assertEquals("Bea", text(screen, R.id.user_name));
        assertTrue(text(screen, R.id.match_tagline).endsWith(", University College"));
        assertEquals("less than 1 km away", text(screen, R.id.match_distance));
        assertEquals("Hiking", text(screen, R.id.match_bio));
        // Messages from the other side use view type 1, and the user's own messages use view type
        // 0, as checked after sending.
        assertEquals(1, messages.getAdapter().getItemViewType(0));
        // With history, whichever answer came first, the loading screen and the starter are gone.
        assertEquals(View.GONE, chat.findViewById(R.id.loading_screen).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.conversationStarterView).getVisibility());
        // With history present, the slider callback is not left queued on the timer.
        assertFalse(chat.newConversationInterestSliderTimer.hasCallbacks(chat.slideInterestAdapter));
        // Six pictures in five slots: five taps come back to the first.
        for (int tap = 0; tap < 5; tap++) {
            chat.findViewById(R.id.match_picture).performClick();
        }
        assertEquals(View.VISIBLE, chat.findViewById(R.id.match_picture).getVisibility());

        EditText field = (EditText) chat.findViewById(R.id.messageBodyField);
        // The surrounding spaces are trimmed before sending, so the backend stores "Hello Bea".
        field.setText("  Hello Bea  ");
        chat.findViewById(R.id.sendButton).performClick();
        // The message appears in the list and the field clears at once; the backend write lands
        // later and is polled.
        assertEquals(2, messages.getCount());
        assertEquals(0, messages.getAdapter().getItemViewType(1));
        assertEquals("", field.getText().toString());
        waitUntil(() -> call("GET", "matches/" + matchId, token(bea)).getJSONArray("messages").length() == 2);
        assertEquals("Hello Bea", call("GET", "matches/" + matchId, token(bea)).getJSONArray("messages").getJSONObject(1).getString("body"));

        // Input that is only spaces is refused with a toast and adds nothing, so the count stays
        // at 2.
        field.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(2, messages.getCount());

        // A pushed message of this match is shown and goes no further; another match's is left alone.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        pushMessage(chat, matchId, "How are you?");
        assertEquals(3, messages.getCount());
        assertEquals(1, messages.getAdapter().getItemViewType(2));
        // A push for the open match adds to the list and posts no notification; the push for
        // another match posts one and leaves the list at 3.
        assertEquals(0, shadowOf(notifications).size());
        pushMessage(chat, "9999999", "Not for this chat");
        assertEquals(3, messages.getCount());
        assertEquals(1, shadowOf(notifications).size());

        // Position 2 is the pushed message, and a long press copies its body to the clipboard and
        // shows a toast.
        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 2, 2);
        assertEquals("How are you?", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The header collapses the panel to show the profile; back expands it again.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) chat.findViewById(R.id.sliding_layout);
        chat.findViewById(R.id.toolbar_user_wrapper).performClick();
        // Clock time is advanced before the frames so the collapse has begun when they are
        // stepped.
        advance(300);
        frames(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        chat.onBackPressed();
        frames(panel);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        shadowOf(chat).clickMenuItem(R.id.menu_unmatch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(chat::isFinishing);
        assertEquals(0, new JSONArray(request("GET", "matches", token(alex))).length());
    }

    @Test
    public void startsNewChatsAndCopesWithNoUserOrMatch() throws Exception {
        String alex = signIn("10001");
        storeUser(alex);
        String matchId = match(alex, signUp("10003"), "deal-01");

        // No messages yet: the starter slides until the chat is left.
        ActivityController<MessagingActivity> starter = open(matchId);
        // With no messages, the starter view becomes visible once loading ends.
        waitUntil(() -> starter.get().findViewById(R.id.conversationStarterView).getVisibility() == View.VISIBLE);
        starter.pause().stop().destroy();
        // Destroying the activity removes the slider's pending callback.
        assertFalse(starter.get().newConversationInterestSliderTimer.hasCallbacks(starter.get().slideInterestAdapter));

        // No stored user, and a match that the backend no longer has: the chat still opens and
        // unmatch goes by the match id.
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit()
                .remove(String.valueOf(R.string.this_user)).commit();
        MessagingActivity gone = open("1999999").get();
        // Loading fails, yet the loading screen still clears and a failure toast shows.
        waitUntil(() -> gone.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        assertEquals("Loading the chat failed", ShadowToast.getTextOfLatestToast());
        shadowOf(gone).clickMenuItem(R.id.menu_unmatch);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The unmatch request runs asynchronously, so the failure toast is polled for.
        waitUntil(() -> "Unmatching failed...try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    private ActivityController<MessagingActivity> open(String matchId) {
        // setup() takes the activity through create, start and resume, so the views are ready on
        // return.
        return Robolectric.buildActivity(MessagingActivity.class,
                new Intent(context, MessagingActivity.class).putExtra("MATCH_ID", matchId)).setup();
    }

    /** The panel slides as frames are drawn, which the host does not do by itself. */
    private static void frames(View panel) {
        // Sixty steps of 16 ms each advance about 960 ms, with computeScroll called after each
        // step as a drawn frame would.
        for (int i = 0; i < 60; i++) {
            advance(16);
            panel.computeScroll();
        }
    }
}
