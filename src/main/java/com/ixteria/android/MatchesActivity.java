/*
 * Fragment that shows the user's matches in two lists: a horizontal strip of new matches with no
 * messages yet, and a vertical list of conversations that shows each last message. onCreateView
 * builds the views and fetches "matches" through APIClient, sorting each entry by whether its
 * messages array is empty. onStart registers three broadcast receivers once, and onDestroy
 * unregisters them; in between, the receivers move users between the two lists as match, message
 * and unmatch events arrive. new_matches is passed to the CustomRecyclerView adapter, and it is
 * read here for its size and by index alongside that adapter's addItem and deleteItem calls.
 */
package com.ixteria.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.customViews.EmptyStateScreen;
import com.ixteria.matches.MatchesAdapter.MatchesAdapter;
import com.ixteria.matches.horizontal_list.CustomRecyclerView;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchesActivity extends Fragment {

    View rootView;
    Bundle savedInstanceState;
    private Context context;
    RelativeLayout rootViewWrapper;
    private RelativeLayout loadingScreen;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private CustomRecyclerView mAdapter;
    /**
     * Users with no messages yet, shown in the horizontal strip; its size decides whether the
     * strip and its label are visible.
     */
    private ArrayList<User> new_matches = new ArrayList<>();
    /**
     * Users added to matchesAdapter; only its size is read, to count dividers for the list height,
     * so the position a user is added at does not matter.
     */
    private ArrayList<User> active_matches = new ArrayList<>();
    private ListView matchesList;
    private MatchesAdapter matchesAdapter;
    protected AppCompatActivity mActivity;
    private FloatingActionButton settingsButton;
    private EmptyStateScreen noMatchesScreen;
    private TextView newMatchesTV;
    private TextView messagesTV;
    private ScrollView matchesScrollView;
    /**
     * Set on the first onStart so that later onStart calls register nothing; onDestroy checks it
     * so that it never unregisters receivers that were not registered.
     */
    private boolean receiversRegistered = false;

    public MatchesActivity() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.matches_activity, container, false);
        this.savedInstanceState = savedInstanceState;
        // The host activity is the context the receivers are registered on, so onDestroy must
        // unregister them from this same object.
        context = getActivity();
        rootViewWrapper = (RelativeLayout) rootView.findViewById(R.id.root_wrapper_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.new_matches_list);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new CustomRecyclerView(new_matches, context);
        mRecyclerView.setAdapter(mAdapter);
        loadingScreen = (RelativeLayout) rootView.findViewById(R.id.loading_screen);
        // A horizontal layout turns the new-matches RecyclerView into a strip that scrolls
        // sideways.
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        newMatchesTV = (TextView) rootView.findViewById(R.id.new_matches_label);
        messagesTV = (TextView) rootView.findViewById(R.id.messages_title);
        settingsButton = (FloatingActionButton) rootView.findViewById(R.id.button_settings);
        matchesList = (ListView) rootView.findViewById(R.id.matches_list);
        matchesAdapter = new MatchesAdapter(getActivity(), context);
        matchesList.setAdapter(matchesAdapter);
        matchesScrollView = (ScrollView) rootView.findViewById(R.id.matches_scroll_view);

        // The response arrives after rootView has been returned, so the callbacks reach the views
        // through fields rather than locals.
        APIClient.get("matches", context, null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            // On failure the loading screen is hidden and a toast is shown, but the empty-state
            // screen is not, so both lists stay empty.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
                loadingScreen.setVisibility(View.GONE);
                Toast.makeText(context, "Loading matches failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                System.out.println(response);
                // Each entry needs "matchedUser", "_id" and "messages". An empty messages array
                // puts the user in the strip; otherwise the element at the last index, for example
                // index 2 of 3, becomes the shown last message. An exception skips only that
                // entry.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        User user = new User(response.getJSONObject(i).getJSONObject("matchedUser"));
                        user.setMatchId(response.getJSONObject(i).getString("_id"));
                        JSONArray messages = response.getJSONObject(i).getJSONArray("messages");
                        if (messages.length() == 0) {
                            mAdapter.addItem(user);
                        } else {
                            JSONObject lastMessage = messages.getJSONObject(messages.length() - 1);
                            // The text must match the two-digit-year pattern "yy-MM-dd HH:mm:ss";
                            // any other shape throws ParseException, and that entry is dropped.
                            Date javaSentTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(lastMessage.getString("sent_at_dt"));
                            DateTime sentTime = new DateTime(javaSentTime);
                            Message m = new Message(lastMessage.getString("body"), user.matchId, "myId", sentTime, true);
                            user.setLastMessage(m);
                            matchesAdapter.addMatch(user);
                            active_matches.add(user);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Called once after the loop, so the strip's visibility and the list height are
                // worked out from the full result.
                updateNewMatches();
                matchesScrollView.fullScroll(ScrollView.FOCUS_UP);
                loadingScreen.setVisibility(View.GONE);

                // The empty-state screen depends on the raw response length, so it appears only
                // when the server returned no entries, not when every entry failed to parse.
                if (response.length() == 0) {
                    showNoMatchesScreen();
                }

            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                startActivity(intent);
            }
        });

        return rootView;
    }

    /**
     * Each call builds and adds a new EmptyStateScreen. INVISIBLE hides the scroll view but keeps
     * its layout space.
     */
    public void showNoMatchesScreen() {
        noMatchesScreen = new EmptyStateScreen(context, rootViewWrapper, R.drawable.chat, "You have no matches yet", "To match with someone you must both like each other and have some Lynks in common", null);
        rootViewWrapper.addView(noMatchesScreen);
        matchesScrollView.setVisibility(View.INVISIBLE);
    }

    /**
     * Only the screen held in noMatchesScreen is removed, which is the one most recently created
     * by showNoMatchesScreen.
     */
    public void hideNoMatchesScreen() {
        rootViewWrapper.removeView(noMatchesScreen);
        matchesScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the strip and its label when new_matches is empty, then resizes the conversation list
     * and refreshes the strip adapter.
     */
    public void updateNewMatches() {
        if (new_matches.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            newMatchesTV.setVisibility(View.GONE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            newMatchesTV.setVisibility(View.VISIBLE);
        }

        setListViewHeightBasedOnChildren(matchesList, matchesAdapter, active_matches.size());
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Sets the ListView's height to the sum of its measured rows plus one divider per gap, so the
     * whole list fits inside the enclosing ScrollView. For example, 3 rows of 80px with a 2px
     * divider and count 3 give 240 + 2×2 = 244. The divider count comes from count, not from the
     * adapter.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, MatchesAdapter listAdapter, int count) {
        if (listAdapter == null) {
            return;
        }

        // UNSPECIFIED mode puts no limit on the row width, so each row is measured at its natural
        // size.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back as the convertView, so the adapter may reuse
            // one view object for every row.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // Layout params are set only on the first view, since later rows may reuse that
                // same view.
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Math.max keeps a count of 0 from giving -1 dividers and shrinking the height.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(count-1, 0));
        listView.setLayoutParams(params);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered once, and kept while the chat covers this screen, so the lists follow the
        // messages and unmatches made there; they are released at destroy.
        if (receiversRegistered) {
            return;
        }
        receiversRegistered = true;

        // Priority only orders delivery of ordered broadcasts: match and message receivers run at
        // 2, ahead of the unmatch receiver at 1.
        IntentFilter filter = new IntentFilter(new Events().MATCH_NOTIFICATION);
        filter.setPriority(2);

        context.registerReceiver(updateMatchListFromNewMatch, filter);

        IntentFilter filter2 = new IntentFilter(new Events().MESSAGE_NOTIFICATION);
        filter2.setPriority(2);
        context.registerReceiver(newMessageFromMatch, filter2);

        IntentFilter filter3 = new IntentFilter(new Events().UNMATCH_NOTIFICATION);
        filter3.setPriority(1);
        context.registerReceiver(removeUserFromMatchList, filter3);
    }

    /**
     * Handles a new match. Users carried in the notification are added at the front of the strip;
     * without them, the liked user is fetched by id and then added. Each addition resizes the
     * lists.
     */
    private BroadcastReceiver updateMatchListFromNewMatch = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("MATCH NOTIFICATION", "RECIEVED IN MATCH ACTIVITY");
            hideNoMatchesScreen();

            // convertJsonArrayToUsers is called before noti.matches is read.
            NotificationObj noti = intent.getExtras().getParcelable("NOTIFICATION");
            noti.convertJsonArrayToUsers();
            if (noti.matches.size() > 0) {
                for (int i = 0; i < noti.matches.size(); i++) {

                    Log.d("MATCH IS MATCH", String.valueOf(noti.matches.get(i).isMatch));

                    // Only entries whose isMatch is false are added to the strip, each at index 0,
                    // so the last one in the notification ends up first.
                    if (!noti.matches.get(i).isMatch) {
                        mAdapter.addItem(noti.matches.get(i), 0);
                        updateNewMatches();
                    }
                }
            } else {

                try {
                    // match is final so the response callback can read its "_id" after the request
                    // completes.
                    final JSONObject match = noti.body.getJSONObject("match");

                    APIClient.get("users/" + match.getString("likedUserId"), context, null, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject likedUser) {

                            try {
                                User newMatch = new User(likedUser);
                                newMatch.setMatchId(match.getString("_id"));
                                mAdapter.addItem(newMatch, 0);
                                updateNewMatches();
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

    /**
     * Handles an unmatch. It removes the first user with the given match id from each list, then
     * shows the empty state if both lists are now empty.
     */
    private BroadcastReceiver removeUserFromMatchList = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String removeMatchId = intent.getExtras().getString("MATCH_ID");

            for (int i = 0; i < new_matches.size(); i++) {
                if (removeMatchId.equals(new_matches.get(i).matchId)) {
                    mAdapter.deleteItem(i);
                    updateNewMatches();
                    break;
                }
            }

            for (int i = 0; i < matchesAdapter.getCount(); i++) {
                if (removeMatchId.equals(matchesAdapter.getItem(i).matchId)) {
                    // The user is removed from active_matches before removeMatch(i), because
                    // getItem(i) would return a different user once the row is gone.
                    active_matches.remove(matchesAdapter.getItem(i));
                    matchesAdapter.removeMatch(i);
                    break;
                }
            }

            // The empty state is shown only when both the strip adapter and the conversation
            // adapter report zero items.
            if (matchesAdapter.getCount() + mAdapter.getItemCount() == 0) {
                showNoMatchesScreen();
            }

        }

    };

    /**
     * Handles a new message. The notification holds either a parcelled message or a raw body with
     * "matchId" and "message". A user still in the strip moves to the top of the conversation
     * list; a user already there has its row updated in place. found stops both searches at the
     * first hit.
     */
    private BroadcastReceiver newMessageFromMatch = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationObj noti = intent.getExtras().getParcelable("NOTIFICATION");
            if (noti.message != null) {
                boolean found = false;
                for (int i = 0; i < new_matches.size() && !found; i++) {
                    // The message's "to" is compared with matchId, so it holds the match id rather
                    // than a user id.
                    if (noti.message.to.equals(new_matches.get(i).matchId)) {
                        User conversation = new_matches.get(i);
                        conversation.lastMessage = noti.message;
                        matchesAdapter.addMatchToStart(conversation);
                        active_matches.add(conversation);
                        mAdapter.deleteItem(i);
                        updateNewMatches();
                        found = true;
                    }

                }

                if (!found) {
                    // This loop runs only when no strip entry matched, so a user is never both
                    // moved and updated.
                    for (int i = 0; i < matchesAdapter.getCount() && !found; i++) {
                        Log.d("MESSAGES - TO", noti.message.to);
                        if (noti.message.to.equals(matchesAdapter.getItem(i).matchId)) {
                            User conversation = matchesAdapter.getItem(i);
                            conversation.lastMessage = noti.message;
                            matchesAdapter.updateMatch(conversation, i);
                            found = true;
                        }

                    }
                }

            } else {

                try {
                    boolean found = false;
                    // A missing "matchId" or "message" throws JSONException, and the whole
                    // notification is ignored.
                    String to = noti.body.getString("matchId");
                    JSONObject m = noti.body.getJSONObject("message");
                    for (int i = 0; i < new_matches.size() && !found; i++) {
                        if (to.equals(new_matches.get(i).matchId)) {
                            User conversation = new_matches.get(i);
                            // A "sent_at_dt" that does not match the pattern throws ParseException
                            // and leaves this user's lists unchanged.
                            Date javaSentTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(m.getString("sent_at_dt"));
                            DateTime sentTime = new DateTime(javaSentTime);
                            Message msg = new Message(m.getString("body"), conversation.matchId, "myId", sentTime, false);
                            conversation.setLastMessage(msg);
                            matchesAdapter.addMatchToStart(conversation);
                            active_matches.add(0, conversation);
                            // The user is removed from new_matches directly here, while the
                            // parcelled branch above goes through mAdapter.deleteItem;
                            // updateNewMatches then refreshes the strip.
                            new_matches.remove(i);
                            updateNewMatches();
                            found = true;
                        }

                    }

                    if (!found) {
                        for (int i = 0; i < matchesAdapter.getCount() && !found; i++) {
                            if (to.equals(matchesAdapter.getItem(i).matchId)) {
                                User conversation = matchesAdapter.getItem(i);
                                Date javaSentTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(m.getString("sent_at_dt"));
                                DateTime sentTime = new DateTime(javaSentTime);
                                Message msg = new Message(m.getString("body"), conversation.matchId, "myId", sentTime, false);
                                conversation.setLastMessage(msg);
                                matchesAdapter.updateMatch(conversation, i);
                                found = true;
                            }

                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }


            }
        }

    };

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Receivers live until destroy; unregistering one that was never registered throws
     * IllegalArgumentException, which the flag check prevents.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (receiversRegistered) {
            context.unregisterReceiver(updateMatchListFromNewMatch);
            context.unregisterReceiver(newMessageFromMatch);
            context.unregisterReceiver(removeUserFromMatchList);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that is not an AppCompatActivity makes this cast throw
        // ClassCastException.
        mActivity = (AppCompatActivity) activity;
    }

}
