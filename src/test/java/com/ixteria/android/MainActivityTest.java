/*
 * Tests the main tabbed screen: loading the signed-in user, keeping tabs and pager in step, the
 * order in which back closes things, the failure toasts when every request is refused, how the
 * loading rings draw, and receiver bookkeeping across the activity lifecycle. Each test signs in
 * through the shared base class, starts MainActivity, and polls with waitUntil because the screens
 * load asynchronously. The helper receivers counts the screens' own registered receivers for the
 * four app actions. The helper swipes reports whether the pager takes a touch-down, which shows
 * whether swiping is on.
 */
package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;

import com.ixteria.navtabs.adapter.CustomViewPager;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.PushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void loadsTheUserAndWalksTabsAndBack() throws Exception {
        signUp("10002");
        signIn("10001");
        MainActivity main = startMain().get();

        // The user arrives asynchronously after start, so the stored user is polled before it is
        // read.
        waitUntil(() -> storedUser() != null);
        assertEquals("Alex", storedUser().name);
        assertEquals(3, storedUser().fbPictures.size());

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        // The centre tab, index 1, is selected at start and the pager follows it; on this tab the
        // pager refuses the touch, so swiping is off.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(swipes(pager));
        int unselected = main.getResources().getColor(R.color.unselectedTab);
        // Icons are tinted with SRC_IN, which keeps the icon's shape and replaces its colour; an
        // unselected tab carries the unselectedTab colour.
        assertEquals(new PorterDuffColorFilter(unselected, PorterDuff.Mode.SRC_IN), tabs.getTabAt(2).getIcon().getColorFilter());

        // Selecting tab 2 moves the pager to page 2, turns swiping on there, and retints that
        // tab's icon with the accent colour.
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(swipes(pager));
        int accent = main.getResources().getColor(R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), tabs.getTabAt(2).getIcon().getColorFilter());

        // Back: first the overlay, then the centre tab.
        View overlay = main.findViewById(R.id.match_notification);
        // The overlay is forced visible so the first back closes it and leaves page 2 in place;
        // only the second back returns to page 1, where swiping is off again.
        overlay.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertTrue(overlay.getVisibility() != View.VISIBLE);
        assertEquals(2, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(swipes(pager));

        // An open card on the centre tab closes before the task moves back.
        UserFeedActivity people = main.tabsAdapter.userFeed;
        // Cards load asynchronously, so the test waits for the first one before tapping it, and
        // the tap opens the profile view.
        waitUntil(() -> people.cardStack.getChildCount() > 0);
        people.cardStack.getChildAt(0).performClick();
        assertTrue(people.isProfileView);
        main.onBackPressed();
        // Closing the profile view takes time, and 1000 ms of clock lets it finish before the flag
        // is checked.
        advance(1000);
        assertFalse(people.isProfileView);
        // With nothing left open on the centre tab, this back does not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void failedRequestsEndTheLoadingScreens() throws Exception {
        signIn("10001");
        // A restarted backend no longer knows the stored token, so every request is refused.
        useData(shippedData());
        MainActivity main = startMain().get();
        DealFeedActivity deals = main.tabsAdapter.dealsFeed;
        UserFeedActivity people = main.tabsAdapter.userFeed;
        View matches = ((MatchesActivity) main.tabsAdapter.getItem(2)).rootView;
        // All three loading layouts must reach GONE, so the failure path hides each loading screen
        // as a success would; the toasts show that each screen reported its own failure.
        waitUntil(() -> deals.interestFeedLayout.getVisibility() == View.GONE && people.userFeedLayout.getVisibility() == View.GONE
                && matches.findViewById(R.id.loading_screen).getVisibility() == View.GONE);
        assertTrue(ShadowToast.showedToast("Loading Lynks failed"));
        assertTrue(ShadowToast.showedToast("Loading people failed"));
        assertTrue(ShadowToast.showedToast("Loading matches failed"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void loadingRingsLeaveWhatIsBehindThemShowing() throws Exception {
        signIn("10001");
        MainActivity main = startMain().get();
        // Both feeds are marked as loading so their LoadingViews draw rings; NATIVE graphics mode
        // makes draw rasterise real pixels into the bitmap.
        main.tabsAdapter.dealsFeed.loading = true;
        main.tabsAdapter.userFeed.loading = true;
        // Each view is created as an inner instance of the feed whose loading flag was just set.
        for (View rings : new View[]{main.tabsAdapter.dealsFeed.new LoadingView(main), main.tabsAdapter.userFeed.new LoadingView(main)}) {
            rings.layout(0, 0, 400, 400);
            Bitmap frame = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
            rings.draw(new Canvas(frame));
            // The first ring, 153 px from the centre, is drawn; the corner stays clear.
            assertTrue(Color.alpha(frame.getPixel(353, 200)) > 0);
            assertEquals(0, Color.alpha(frame.getPixel(5, 5)));
        }
    }

    @Test
    public void aRestartKeepsOneReceiverEachAndDestroyReleasesThem() throws Exception {
        signIn("10001");
        ActivityController<MainActivity> main = startMain();
        // The count taken just after start is the baseline: a restart must not register any
        // screen's receiver twice, and destroy must bring the count to zero.
        int registered = receivers();
        main.pause().stop().restart().resume();
        assertEquals(registered, receivers());
        main.pause().stop().destroy();
        assertEquals(0, receivers());
    }

    /** The screens' receivers registered for the match, message, unmatch and feed-update broadcasts. */
    private int receivers() {
        // The action names are instance fields, so an Events object is created to read them.
        Events events = new Events();
        int count = 0;
        for (String action : new String[]{events.MATCH_NOTIFICATION, events.MESSAGE_NOTIFICATION, events.UNMATCH_NOTIFICATION, events.UPDATE_FEED_NOTIFICATION}) {
            for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(action))) {
                // PushReceiver entries are left out, so the before and after counts compare only
                // the screens' own receivers.
                count += receiver instanceof PushReceiver ? 0 : 1;
            }
        }
        return count;
    }

    private static boolean swipes(CustomViewPager pager) {
        // Down time and event time are both now; a true result from onTouchEvent means the pager
        // took the gesture.
        long now = SystemClock.uptimeMillis();
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
