package com.ixteria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;

import com.ixteria.navtabs.adapter.CustomViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void loadsTheUserAndWalksTabsAndBack() throws Exception {
        signUp("10002");
        signIn("10001");
        MainActivity main = startMain().get();

        waitUntil(() -> storedUser() != null);
        assertEquals("Alex", storedUser().name);
        assertEquals(3, storedUser().fbPictures.size());

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tab_layout);
        CustomViewPager pager = (CustomViewPager) main.findViewById(R.id.pager);
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());
        assertFalse(swipes(pager));
        int unselected = main.getResources().getColor(R.color.unselectedTab);
        assertEquals(new PorterDuffColorFilter(unselected, PorterDuff.Mode.SRC_IN), tabs.getTabAt(2).getIcon().getColorFilter());

        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(swipes(pager));
        int accent = main.getResources().getColor(R.color.colorAccent);
        assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), tabs.getTabAt(2).getIcon().getColorFilter());

        // Back: first the overlay, then the centre tab.
        View overlay = main.findViewById(R.id.match_notification);
        overlay.setVisibility(View.VISIBLE);
        main.onBackPressed();
        assertTrue(overlay.getVisibility() != View.VISIBLE);
        assertEquals(2, pager.getCurrentItem());
        main.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        assertFalse(swipes(pager));

        // An open card on the centre tab closes before the task moves back.
        UserFeedActivity people = main.tabsAdapter.userFeed;
        waitUntil(() -> people.cardStack.getChildCount() > 0);
        people.cardStack.getChildAt(0).performClick();
        assertTrue(people.isProfileView);
        main.onBackPressed();
        advance(1000);
        assertFalse(people.isProfileView);
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    private static boolean swipes(CustomViewPager pager) {
        long now = SystemClock.uptimeMillis();
        return pager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
