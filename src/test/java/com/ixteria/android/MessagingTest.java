package com.ixteria.android;

import static com.ixteria.android.DealFeedTest.text;
import static org.junit.Assert.assertEquals;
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
        String matchId = match(alex, bea, "deal-01", "deal-02");
        request("POST", "matches/" + matchId + "/message", token(bea) + "&messageBody=Hi+Alex");

        MessagingActivity chat = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(context, MessagingActivity.class).putExtra("MATCH_ID", matchId)).setup().get();
        View screen = chat.getWindow().getDecorView();
        ListView messages = (ListView) chat.findViewById(R.id.listMessages);
        ListView interests = (ListView) chat.findViewById(R.id.common_interest_list);
        waitUntil(() -> messages.getCount() == 1 && interests.getCount() == 2);
        assertEquals("Bea", text(screen, R.id.user_name));
        assertTrue(text(screen, R.id.match_tagline).endsWith(", University College"));
        assertEquals("less than 1 km away", text(screen, R.id.match_distance));
        assertEquals("Hiking", text(screen, R.id.match_bio));
        assertEquals(1, messages.getAdapter().getItemViewType(0));

        EditText field = (EditText) chat.findViewById(R.id.messageBodyField);
        field.setText("  Hello Bea  ");
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals(2, messages.getCount());
        assertEquals(0, messages.getAdapter().getItemViewType(1));
        assertEquals("", field.getText().toString());
        waitUntil(() -> call("GET", "matches/" + matchId, token(bea)).getJSONArray("messages").length() == 2);
        assertEquals("Hello Bea", call("GET", "matches/" + matchId, token(bea)).getJSONArray("messages").getJSONObject(1).getString("body"));

        field.setText("   ");
        chat.findViewById(R.id.sendButton).performClick();
        assertEquals("Please enter a message", ShadowToast.getTextOfLatestToast());
        assertEquals(2, messages.getCount());

        // A pushed message of this match is shown and goes no further; another match's is left alone.
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        pushMessage(chat, matchId, "How are you?");
        assertEquals(3, messages.getCount());
        assertEquals(1, messages.getAdapter().getItemViewType(2));
        assertEquals(0, shadowOf(notifications).size());
        pushMessage(chat, "9999999", "Not for this chat");
        assertEquals(3, messages.getCount());
        assertEquals(1, shadowOf(notifications).size());

        messages.getOnItemLongClickListener().onItemLongClick(messages, null, 2, 2);
        assertEquals("How are you?", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());

        // The header collapses the panel to show the profile; back expands it again.
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) chat.findViewById(R.id.sliding_layout);
        chat.findViewById(R.id.toolbar_user_wrapper).performClick();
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

    /** The panel slides as frames are drawn, which the host does not do by itself. */
    private static void frames(View panel) {
        for (int i = 0; i < 60; i++) {
            advance(16);
            panel.computeScroll();
        }
    }
}
