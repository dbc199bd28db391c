/*
 * Hosts a three-page tab screen (deals, users, matches) and the overlays that announce matches
 * delivered as ordered broadcasts. onCreate wires the pager and tab bar, shows the cached current
 * user from shared preferences, refreshes it from the server, and hooks up the overlay buttons.
 * While the activity is started, the receiver turns each notification into a single-match overlay
 * or a multi-match list, fetching the liked user first when the notification carries no users.
 * getChatting reads lastMatchedUser, which only displayMatch sets, so the chat buttons rely on a
 * single match having been displayed. Back presses close overlays and profiles before leaving the
 * screen.
 */
package com.ixteria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixteria.matches.MultiMatchNotificationListAdapter.MultiMatchNotificationListAdapter;
import com.ixteria.navtabs.adapter.CustomViewPager;
import com.ixteria.navtabs.adapter.TabsPagerAdapter;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import net.danlew.android.joda.JodaTimeAndroid;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private FrameLayout matchNotification;
    private FrameLayout multiMatchNotification;
    /**
     * Set by displayMatch and read by getChatting; null until a single match has been displayed.
     */
    private User lastMatchedUser;
    private String[] tabs = {
        "Deals", "Users", "Matches"
    };
    SharedPreferences sharedPref;
    CustomViewPager viewPager;
    TabsPagerAdapter tabsAdapter;
    /**
     * Starts at 1 to match setCurrentItem(1). Both tab callbacks write it, and TabLayout reports
     * the unselected tab before the selected one, so after a switch it holds the new tab.
     */
    int currentTab = 1;
    String token;
    Context context;
    public User thisUser;
    private ArrayList<User> lastMatchedUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        JodaTimeAndroid.init(this);
        context = this;

        setContentView(R.layout.main_activity);

        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to "no-token" when nothing has been stored yet.
        token = sharedPref.getString(getResources().getString(R.string.user_token), "no-token");

        // setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        // Swiping stays off here and is re-enabled only while the matches tab (2) is selected.
        viewPager.setPagingEnabled(false);

        tabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this);
        tabsAdapter.viewPager = viewPager;
        viewPager.setAdapter(tabsAdapter);
        // With three pages and a limit of two, every page stays alive from the middle tab, so
        // switching tabs never tears one down.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(1);

        // Give the TabLayout the ViewPager
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout)
        );

        tabLayout.getTabAt(0).setIcon(tabsAdapter.getIconDrawable(0));
        // Tab 1 uses a custom inflated layout instead of an icon; the tab listener swaps this
        // layout for its white variant and back again.
        View wynkIcon = getLayoutInflater().inflate(R.layout.wynk_tab_icon, null);
        tabLayout.getTabAt(1).setCustomView(wynkIcon);
        tabLayout.getTabAt(2).setIcon(tabsAdapter.getIconDrawable(2));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                currentTab = tab.getPosition();

                if (currentTab == 1) {
                    // Clears the old custom view first so the freshly inflated selected-state
                    // layout replaces it.
                    tab.setCustomView(null);
                    View wynkIcon = getLayoutInflater().inflate(R.layout.wynk_tab_icon, null);
                    tab.setCustomView(wynkIcon);
                } else {
                    Drawable icon = tabsAdapter.getIconDrawable(tab.getPosition());
                    // Only the selected tab's icon gets the accent tint; onTabUnselected sets the
                    // adapter's drawable again.
                    icon.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                    tab.setIcon(icon);
                }

                // Paging is enabled for the matches tab only, so swiping cannot move between the
                // deals and users pages.
                viewPager.setPagingEnabled(currentTab == 2);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                currentTab = tab.getPosition();

                // Leaving a feed closes any profile left open on its current card, so returning
                // shows the card stack.
                if (currentTab == 0) {
                    tabsAdapter.dealsFeed.closeProfile(tabsAdapter.dealsFeed.currentCard);
                }

                if (currentTab == 1) {
                    tab.setCustomView(null);
                    View wynkIconGrey = getLayoutInflater().inflate(R.layout.wynk_tab_icon_white, null);
                    tab.setCustomView(wynkIconGrey);
                    tabsAdapter.userFeed.closeProfile(tabsAdapter.userFeed.currentCard);
                } else {
                    Drawable icon = tabsAdapter.getIconDrawable(currentTab);
                    tab.setIcon(icon);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // This local shadows the field but reads the same preference file; the callback below
        // captures it to write the refreshed user.
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);

        // Shows the cached user straight away, before the network refresh; the value is null when
        // no user has been saved yet.
        if(json != null){
            thisUser = gson.fromJson(json, User.class);
            Log.d("USER", thisUser.name);
        }

        // On success this replaces thisUser and rewrites the cache; on failure it only prints the
        // response, so any cached copy stays in use.
        APIClient.get("users/me", context, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject userObj) {
                try {
                    thisUser =  new User(userObj);
                    String json = gson.toJson(thisUser);

                    SharedPreferences.Editor prefsEditor = sharedPref.edit();
                    prefsEditor.putString(String.valueOf(R.string.this_user), json);
                    // commit writes synchronously, so the cache is updated before the callback
                    // returns.
                    prefsEditor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
            }
        });

        matchNotification = (FrameLayout) findViewById(R.id.match_notification);
        Button closeMatchBtn = (Button) findViewById(R.id.keep_looking_btn);
        closeMatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keep-looking button only hides the overlay; lastMatchedUser is left set.
                matchNotification.setVisibility(View.GONE);
            }
        });

        Button chatNowBtn = (Button) findViewById(R.id.chat_now_btn);
        chatNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChatting();
            }
        });

        multiMatchNotification = (FrameLayout) findViewById(R.id.multi_match_notification);
        Button closeMultiMatchBtn = (Button) findViewById(R.id.multi_keep_looking_btn);
        closeMultiMatchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiMatchNotification.setVisibility(View.GONE);
                // Unlike the single overlay, closing the multi-match overlay also drops the stored
                // match list.
                lastMatchedUsers = new ArrayList<>();
            }
        });
    }

    /**
     * Stores the user with its match id as lastMatchedUser so getChatting can open the
     * conversation, then loads both thumbnails into the overlay and shows it. The own picture
     * loads only if thisUser has arrived from the cache or server.
     */
    public void displayMatch(User user, String matchId) throws JSONException {
        Log.d("MATCH", "YES WE MATCHED");

        user.setMatchId(matchId);

        lastMatchedUser = user;
        lastMatchedUser.setMatchId(matchId);

        CircleImageView myProfileImage = (CircleImageView) findViewById(R.id.my_profile);
        CircleImageView matchProfileImage = (CircleImageView) findViewById(R.id.match_profile);
        CircleImageView view = (CircleImageView) findViewById(R.id.deal_picture);
        TextView matchText = (TextView) findViewById(R.id.match_text);

        if(thisUser != null) {
            Picasso.with(context)
                    .load(thisUser.getThumbnail())
                    .fit()
                    .centerCrop()
                    .into(myProfileImage);
        }


        Picasso.with(context)
                .load(user.getThumbnail())
                .fit()
                .centerCrop()
                .into(matchProfileImage);

        matchText.setText("You just matched with " + user.name);

        // Tapping the matched user's picture does the same as the chat-now button.
        matchProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getChatting();
            }
        });

        matchNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Expects at least one user, since the text reads element 0; with three users it reads "You
     * just matched with <first> and 2 others". The receiver calls it only for two or more matches,
     * and it does not change lastMatchedUser.
     */
    public void displayMultiMatch(ArrayList<User> matches, Deal interest) throws JSONException {
        Log.d("MATCH", "YES WE MULTI MATCHED");

        lastMatchedUsers = matches;

        TextView matchText = (TextView) findViewById(R.id.multi_match_text);

        matchText.setText("You just matched with " + matches.get(0).name + " and " + (matches.size() - 1 ) + " others");

        ListView multiMatchList = (ListView) findViewById(R.id.multi_matches_list);
        // The adapter gets both this activity and the context.
        MultiMatchNotificationListAdapter multiMatchListAdapter = new MultiMatchNotificationListAdapter(this, context);

        multiMatchListAdapter.setMatches(lastMatchedUsers);
        multiMatchListAdapter.setMatchedInterest(interest);
        multiMatchList.setAdapter(multiMatchListAdapter);


        multiMatchNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Passes the match id always and the whole user only when its bio is non-null; the single
     * overlay is hidden before the messaging screen starts.
     */
    private void getChatting() {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra("MATCH_ID", lastMatchedUser.matchId);
        if(lastMatchedUser.bio != null) {
            intent.putExtra("MATCHED_USER", lastMatchedUser);
        }
        matchNotification.setVisibility(View.GONE);
        context.startActivity(intent);
    }

    /**
     * Handles match notifications while the activity is started (registered in onStart, removed in
     * onStop).
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // On an ordered broadcast, aborting stops lower-priority receivers from getting this
            // notification while this screen handles it.
            abortBroadcast();

            NotificationObj noti = intent.getExtras().getParcelable("NOTIFICATION");

            // Fills noti.matches from the notification's JSON, so the size checks below have users
            // to count.
            noti.convertJsonArrayToUsers();

            if(noti.matches.size() > 0) {
                try {

                    // Exactly one user gives the single-match overlay; two or more give the list
                    // overlay.
                    if(noti.matches.size() == 1) {
                        displayMatch(noti.matches.get(0), noti.matches.get(0).matchId);
                    } else {
                        displayMultiMatch(noti.matches, noti.interest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // With no users attached, the body's "match" object supplies likedUserId to
                    // fetch and _id as the match id for displayMatch.
                    final JSONObject match = noti.body.getJSONObject("match");

                    // Only success is handled here, so the overlay appears only after the liked
                    // user's profile loads.
                    APIClient.get("users/" + match.getString("likedUserId"), context, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject likedUser) {
                            try {
                                System.out.println(likedUser);
                                User newMatch = new User(likedUser);
                                displayMatch(newMatch, match.getString("_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }
    };

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(new Events().MATCH_NOTIFICATION);
        // Priority 1 places this receiver ahead of priority-0 receivers, which is what lets
        // abortBroadcast keep the notification from them.
        filter.setPriority(1);
        // Requiring C2D_MESSAGE means only senders holding that permission reach this receiver.
        context.registerReceiver(notificationReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart; the overlays are also hidden so a stale match is
        // not on screen when the activity returns.
        context.unregisterReceiver(notificationReceiver);

        multiMatchNotification.setVisibility(View.GONE);
        matchNotification.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed(){
        // Order of back handling: hide any open overlay (made INVISIBLE, not GONE), then close an
        // open profile on the current feed, then return to the users tab, and only from the users
        // tab send the task to the background instead of finishing.
        if(multiMatchNotification.getVisibility() == View.VISIBLE || matchNotification.getVisibility() == View.VISIBLE) {
            matchNotification.setVisibility(View.INVISIBLE);
            multiMatchNotification.setVisibility(View.INVISIBLE);
        } else if (currentTab == 1 && ((UserFeedActivity)tabsAdapter.getItem(1)).isProfileView) {
            UserFeedActivity userFeedActivity = (UserFeedActivity) tabsAdapter.getItem(1);
            userFeedActivity.closeProfile(userFeedActivity.currentCard);
        } else if (currentTab == 0 && ((DealFeedActivity)tabsAdapter.getItem(0)).isProfileView) {
            DealFeedActivity dealsFeedActivity = (DealFeedActivity) tabsAdapter.getItem(0);
            dealsFeedActivity.closeProfile(dealsFeedActivity.currentCard);
        }else if(currentTab != 1) {
            viewPager.setCurrentItem(1);
        } else {
            moveTaskToBack(true);
        }
    }
}
