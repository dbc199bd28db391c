/*
 * Supplies the three pages of a tabbed pager: position 0 is a deal feed, 1 a user feed and 2 a
 * matches list. Each is created on its first request and then kept in a field, so the same
 * fragment is returned every later time. The user feed is handed the pager stored in viewPager,
 * and tab icons are tinted with the unselected-tab color.
 */
package com.ixteria.navtabs.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ixteria.android.DealFeedActivity;
import com.ixteria.android.MatchesActivity;
import com.ixteria.android.R;
import com.ixteria.android.UserFeedActivity;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 3;
    public DealFeedActivity dealsFeed;
    public UserFeedActivity userFeed;
    MatchesActivity matchesList;
    private Context context;
    /**
     * Must be assigned before page 1 is first requested, because the user feed copies this
     * reference only once, when it is created.
     */
    public CustomViewPager viewPager;

    /**
     * Ordered to match the positions in getItem; the position passed to getIconDrawable must lie
     * in 0 to 2 or the array lookup throws.
     */
    private int[] imageResId = {
            R.drawable.lynk,
            R.drawable.wynk_word,
            R.drawable.ic_forum_white_24dp,
    };

    public TabsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int index) {
        Fragment returnVal = null;

        // Any index other than 0, 1 or 2 matches no case and returns null.
        switch (index) {
            case 0:
                if(dealsFeed == null) {
                    Log.d("TABS", "INIT DEALS");
                    dealsFeed = new DealFeedActivity();
                }
                returnVal = dealsFeed;
                break;

            case 1:
                if(userFeed == null) {
                    Log.d("TABS", "INIT USERS");
                    userFeed = new UserFeedActivity();
                    userFeed.tabsViewPager = this.viewPager;
                }
                returnVal = userFeed;
                break;

            case 2:
                if(matchesList == null) {
                    Log.d("TABS", "INIT MATCHES");
                    matchesList = new MatchesActivity();
                }
                returnVal = matchesList;
                break;
        }

        return returnVal;
    }


    @Override
    public int getCount() {
        return this.PAGE_COUNT;
    }

    public Drawable getIconDrawable(int position) {
        Drawable icon = ContextCompat.getDrawable(this.context, this.imageResId[position]);
        // SRC_IN keeps the icon's shape and replaces its colors with the unselected-tab color.
        icon.setColorFilter(this.context.getResources().getColor(R.color.unselectedTab), PorterDuff.Mode.SRC_IN);
        return icon;
    }
}
