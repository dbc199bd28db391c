/*
 * Runs the chat screen for one match, whose id arrives in the MATCH_ID extra. onCreate wires the
 * views and starts two requests: one for the match's profile and message history, one for the
 * interests both users share. Both callbacks feed showStartConversationView, which hides the
 * loading screen and shows either the history or a starter view with an auto-sliding interest
 * pager. New messages come from the send button, which posts to the server, and from an ordered
 * message broadcast that the receiver registered in onStart consumes when it belongs to this
 * match. A sliding panel moves only from code, and the menu can unmatch and close the screen.
 */
package com.ixteria.android;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixteria.messaging.CommonInterestAdapter.CommonInterestAdapter;
import com.ixteria.messaging.InterestPageAdapter;
import com.ixteria.messaging.MessageAdapter.MessageAdapter;
import com.ixteria.notifications.Broadcasts;
import com.ixteria.notifications.Events;
import com.ixteria.notifications.NotificationObj;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingActivity extends AppCompatActivity {
    private ListView messagesList;
    private MessageAdapter messageAdapter;
    private EditText messageBodyField;
    /**
     * Holds the last trimmed text that sendMessage read from the input field.
     */
    private String messageBody;
    private String recipientId;

    Context context;
    /**
     * Filled in onCreate with the five picture views in order; setMatchDetails loads picture i
     * into index i, and the tap handler cycles through them.
     */
    ArrayList<ImageView> matchPicture = new ArrayList<ImageView>();
    CircleImageView matchPictureView;

    TextView matchNameText;
    TextView matchTagLine;
    TextView matchDistance;
    TextView matchBio;

    RelativeLayout newConversationStartView;
    RelativeLayout loadingScreen;
    ViewPager newConversationInterestViewPager;
    InterestPageAdapter newConversationInterestAdapter;
    /**
     * Created in onCreate on the main thread, so the slide loop's posts run on that thread too.
     */
    Handler newConversationInterestSliderTimer;

    /**
     * Advances the interest pager by one page and wraps at the end. With 5 pages, current page 4
     * gives (4+1) % 5 = 0, so it returns to the first page. The finally block reschedules every
     * 2000 ms even if the page change throws. The loop stops only through removeCallbacks in
     * showStartConversationView and onDestroy.
     */
    Runnable slideInterestAdapter = new Runnable() {
        @Override
        public void run() {
            try {
                newConversationInterestViewPager.setCurrentItem((newConversationInterestViewPager.getCurrentItem()+1) % newConversationInterestAdapter.getCount(), true);
            } finally {
                newConversationInterestSliderTimer.postDelayed(slideInterestAdapter, 2000);
            }
        }
    };

    CircleImageView newConversationMatchProfile;
    CircleImageView newConversationUserProfile;

    /**
     * Cleared for the length of a header tap and set again when the tap ends.
     */
    Boolean panelLocked = true;

    private User matchedUser;
    public User thisUser;
    /**
     * Taken from the MATCH_ID extra; it forms every request path and decides which broadcast
     * messages belong to this screen.
     */
    private String matchId;

    private SlidingUpPanelLayout mLayout;
    private CommonInterestAdapter commonInterestAdapter;
    private ListView commonInterestsList;

    /**
     * Index of the picture view currently shown; it is shared by every picture's tap handler and
     * kept below the number of pictures shown by the modulo there.
     */
    int pictureCount = 0;
    SharedPreferences sharedPref;

    /**
     * Handles the message-notification broadcast while the screen is started. Only notifications
     * whose message field is null are read from body; one whose matchId equals this screen's is
     * added as an incoming message and consumed, while others pass on to lower-priority receivers.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationObj noti = intent.getExtras().getParcelable("NOTIFICATION");
            if (noti.message == null) {
                try {
                    String to = noti.body.getString("matchId");
                    JSONObject m = noti.body.getJSONObject("message");
                    if(to.equals(matchId)) {
                        Log.d("FCM MESSAGING", "Aborting Broadcast");
                        // sent_at_dt must match yy-MM-dd HH:mm:ss; text that doesn't parse throws
                        // ParseException, which is printed, and the message is dropped.
                        Date javaSentTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(m.getString("sent_at_dt"));
                        DateTime sentTime = new DateTime(javaSentTime);

                        Message writableMessage = new Message(m.getString("body"), m.getString("to"), m.getString("from"), sentTime, false);
                        // Added with 1, the same value the history loop uses for messages whose
                        // sender is the match.
                        messageAdapter.addMessage(writableMessage, 1);
                        // With at least one message now listed, this hides the starter view and
                        // the loading screen and stops the slider.
                        showStartConversationView();

                        // Stops the ordered broadcast from reaching receivers of lower priority;
                        // this receiver is registered with priority 2 in onStart.
                        abortBroadcast();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Wires views and listeners, shows any match passed in the intent at once, then starts the two
     * requests whose callbacks finish setting up the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity);
        context = this;

        // Keeps the keyboard closed when the screen opens, even though the message field is on
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.loadingScreen = (RelativeLayout) findViewById(R.id.loading_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        RelativeLayout userInfoWrapper = (RelativeLayout) toolbar.findViewById(R.id.toolbar_user_wrapper);

        this.matchPictureView = (CircleImageView) toolbar.findViewById(R.id.deal_picture);
        this.matchNameText = (TextView) toolbar.findViewById(R.id.user_name);

        this.matchTagLine = (TextView) findViewById(R.id.match_tagline);
        this.matchDistance = (TextView) findViewById(R.id.match_distance);
        this.matchBio = (TextView) findViewById(R.id.match_bio);

        // Order matters: the view at index i shows the match's picture i.
        this.matchPicture.add((ImageView)findViewById(R.id.match_picture));
        this.matchPicture.add((ImageView)findViewById(R.id.match_picture_2));
        this.matchPicture.add((ImageView)findViewById(R.id.match_picture_3));
        this.matchPicture.add((ImageView)findViewById(R.id.match_picture_4));
        this.matchPicture.add((ImageView)findViewById(R.id.match_picture_5));

        this.newConversationStartView = (RelativeLayout)findViewById(R.id.conversationStarterView);

        this.newConversationMatchProfile = (CircleImageView)findViewById(R.id.match_profile);
        this.newConversationUserProfile = (CircleImageView)findViewById(R.id.my_profile);

        newConversationStartView.setVisibility(View.GONE);
        newConversationInterestViewPager = (ViewPager)findViewById(R.id.conversation_start_interest_pager);
        newConversationInterestAdapter = new InterestPageAdapter(context);

        newConversationInterestViewPager.setAdapter(newConversationInterestAdapter);
        // Keeps up to five pages on each side alive instead of recreating them as the pager
        // slides.
        newConversationInterestViewPager.setOffscreenPageLimit(5);
        newConversationInterestSliderTimer = new Handler();

        commonInterestsList = (ListView)findViewById(R.id.common_interest_list);

        messagesList = (ListView) findViewById(R.id.listMessages);

        messageAdapter = new MessageAdapter(this);
        messagesList.setAdapter(messageAdapter);

        commonInterestsList = (ListView)findViewById(R.id.common_interest_list);
        commonInterestAdapter = new CommonInterestAdapter(this, this);

        commonInterestsList.setAdapter(commonInterestAdapter);

        Intent intent = getIntent();
        matchId = intent.getStringExtra("MATCH_ID");
        // A match passed in the intent is shown at once; the matches request later replaces it
        // with the server's copy and calls setMatchDetails again.
        matchedUser = intent.getParcelableExtra("MATCHED_USER");

        if(matchedUser != null) { // The case of no match will be handled in call back
            try {
                setMatchDetails();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        sharedPref = this.getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The key is the resource id's number written as text, not the string resource's value, so
        // whatever stores this user must use the same key form.
        String json = sharedPref.getString(String.valueOf(R.string.this_user), null);
        if (json != null) {
            thisUser = gson.fromJson(json, User.class);
        }
        if (thisUser != null) {
            // Picture 0 of the current user fills the starter view's own avatar; while thisUser is
            // null, showStartConversationView will not show the starter view.
            Picasso.with(context).load(thisUser.getLargePicture(0)).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).fit().centerCrop().into(newConversationUserProfile);
        }

        messageBodyField = (EditText) findViewById(R.id.messageBodyField);

        // A long press copies that row's text to the clipboard under the label MESSAGE_TEXT and
        // confirms with a toast; returning true consumes the press so it doesn't also count as a
        // click.
        messagesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                String text = messageAdapter.getMessageText(pos);
                ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("MESSAGE_TEXT", text);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        // Loads the match's profile and full message history. On failure only the loading screen
        // is hidden and a toast is shown; on success the match is replaced and the screen rebuilt.
        APIClient.get("matches/" + matchId, context, null , new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
                loadingScreen.setVisibility(View.GONE);
                Toast.makeText(context, "Loading the chat failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("MESSAGES", response.toString());
                try {
                    // Replaces any user from the intent; setMatchDetails then redraws the header
                    // and profile and sets its matchId.
                    matchedUser = new User(response.getJSONObject("matchedUser"));
                    setMatchDetails();

                    Log.d("Got Remote Match Deta", matchedUser.name);

                    JSONArray messagesAr = response.getJSONArray("messages");
                    // Any history at all hides the starter view straight away, before
                    // showStartConversationView runs.
                    if(messagesAr.length() > 0) {
                        newConversationStartView.setVisibility(View.GONE);
                    }
                    for(int i = 0; i < messagesAr.length(); i++) {
                        JSONObject m = response.getJSONArray("messages").getJSONObject(i);
                        Date javaSentTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").parse(m.getString("sent_at_dt"));
                        DateTime sentTime = new DateTime(javaSentTime);

                        Message writableMessage = new Message(m.getString("body"), m.getString("to"), m.getString("from"), sentTime, false);
                        // A message whose from equals the match's _id is added with 1, any other
                        // with 0, the value sendMessage also uses for outgoing text. For example,
                        // with the match's _id "a", a message from "a" gets 1 and one from anyone
                        // else gets 0.
                        if(writableMessage.from.equals(matchedUser._id)) {
                            messageAdapter.addMessage(writableMessage, 1);
                        } else {
                            messageAdapter.addMessage(writableMessage, 0);
                        }
                    }
                    // With the history in, the starter view and the loading screen are settled.
                    showStartConversationView();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        // Loads the interests both users share; each one goes into the profile list and into the
        // starter pager.
        APIClient.get("matches/" + matchId + "/interests", context, null , new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("COMMON INTERESS", response.toString());

                try {
                    Log.d("COMMON_INTERESTS_LENGTH", String.valueOf(response.getJSONArray("commonInterests").length()));
                    for (int i = 0; i < response.getJSONArray("commonInterests").length(); i++) {
                        Deal deal = new Deal(response.getJSONArray("commonInterests").getJSONObject(i));
                        Log.d("COMMON_INTERESTS", deal.cardTitle);
                        commonInterestAdapter.addInterest(deal);
                        newConversationInterestAdapter.addInterest(deal);
                        // The first interest is what makes commonInterestAdapter non-empty, so the
                        // starter check runs once here. Example: if an empty history came back
                        // first, its check saw no interests and did nothing; this call then shows
                        // the starter view.
                        if(i == 0) {
                            showStartConversationView();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("COMMON_INTERESTS_AD", String.valueOf(commonInterestAdapter.getCount()));
                // Sized after every interest is added, so the list's height covers all rows.
                setListViewHeightBasedOnChildren(commonInterestsList, commonInterestAdapter, commonInterestAdapter.getCount());
            }
        });

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        // Sliding Panels
        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Drags are turned off; the panel moves only through setPanelState in the header tap, the
        // fade tap, the back press and openMatchProfile.
        mLayout.setTouchEnabled(false);

        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i("MESSAGING_ACTIVITY", "onPanelSlide, offset " + slideOffset + " " + panelLocked);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                Log.i("MESSAGING_ACTIVITY", "onPanelStateChanged " + newState);
            }
        });

        // Tapping the faded area collapses the panel.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        userInfoWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                panelLocked = false;
                // A panel that is anchored or expanded is collapsed through openMatchProfile; from
                // any other state it expands.
                if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    openMatchProfile();
                } else {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
                panelLocked = true;
            }
        });

        ImageView backButton = (ImageView)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Collapses the sliding panel. When a view has focus, the keyboard hide is requested first and
     * the collapse is posted 250 ms later; with no focused view it collapses at once.
     */
    public void openMatchProfile() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }, 250);
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /**
     * Chooses what the chat area shows once data is in; it is called from each async path, so it
     * must work in any order. The starter view needs no messages, both users known and at least
     * one shared interest, while any message hides it instead. When neither holds, for example no
     * messages yet and interests still loading, nothing changes and the loading screen stays.
     */
    public void showStartConversationView() {
        if(messageAdapter.getCount() == 0 && thisUser != null && matchedUser != null && commonInterestAdapter.getCount() > 0) {
            loadingScreen.setVisibility(View.GONE);
            newConversationStartView.setVisibility(View.VISIBLE);
            // Starts the slide loop; it keeps reposting itself from here on. A loop already
            // running is stopped first, so only one runs.
            newConversationInterestSliderTimer.removeCallbacks(slideInterestAdapter);
            slideInterestAdapter.run();
        } else if (messageAdapter.getCount() > 0){
            loadingScreen.setVisibility(View.GONE);
            newConversationStartView.setVisibility(View.GONE);
            newConversationInterestSliderTimer.removeCallbacks(slideInterestAdapter);
        }
    }

    /**
     * Fills the header and profile panel from matchedUser and gives it this screen's matchId.
     */
    public void setMatchDetails() throws ParseException {
        matchedUser.matchId = matchId;
        matchNameText.setText(matchedUser.name);
        matchNameText.setTextColor(getResources().getColor(R.color.blackTitle));
        matchTagLine.setText(matchedUser.age() + ", " + matchedUser.education);

        // A location of 0 or less reads as under 1 km; a location of 12 reads "12 km away".
        if(matchedUser.location > 0) {
            matchDistance.setText(String.valueOf(matchedUser.location) + " km away");
        } else {
            matchDistance.setText("less than 1 km away");
        }
        matchBio.setText(matchedUser.bio);
        Picasso.with(context).load(matchedUser.getThumbnail()).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).fit().centerCrop().into(matchPictureView);
        Picasso.with(context).load(matchedUser.getLargePicture(0)).placeholder(R.drawable.image_placeholder).error(R.drawable.image_placeholder).fit().centerCrop().into(newConversationMatchProfile);

        // Tapping the starter view's match avatar collapses the panel the same way a header tap
        // does.
        newConversationMatchProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMatchProfile();
            }
        });

        // Runs the starter check now that matchedUser is set; the other conditions may still be
        // missing.
        showStartConversationView();

        // matchPicture holds five views, so at most five pictures are shown. Each picture gets the
        // view at the same index.
        for(int i = 0; i < matchedUser.fbPictures.size() && i < matchPicture.size(); i++) {
            Picasso.with(context).load(matchedUser.getLargePicture(i)).fit().centerCrop().into(matchPicture.get(i));

            matchPicture.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cycles to the next picture and wraps. With 3 pictures and pictureCount 2,
                    // view 0 becomes visible, view 2 invisible, and pictureCount becomes 0; with a
                    // single picture a tap does nothing.
                    int shown = Math.min(matchedUser.fbPictures.size(), matchPicture.size());
                    if(shown > 1 ) {
                        matchPicture.get((pictureCount + 1) % shown).setVisibility(View.VISIBLE);
                        matchPicture.get(pictureCount).setVisibility(View.INVISIBLE);
                        pictureCount = (pictureCount + 1) % shown;
                    }
                }
            });
        }

    }

    /**
     * Sets the list's height to the sum of its measured rows plus len - 1 dividers, none for an
     * empty list. For example, 3 rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304.
     * Callers pass the adapter's count as len.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, CommonInterestAdapter listAdapter, int len) {
        // A null adapter leaves the list's height untouched.
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;

        // One row view is passed back as the convert view for each position, so every row is built
        // and measured without keeping more than one view.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(len - 1, 0));
        listView.setLayoutParams(params);
    }

    /**
     * Shows the message locally, announces it, then posts it; the list and the field don't wait
     * for the server's answer.
     */
    private void sendMessage() {
        messageBody = messageBodyField.getText().toString().trim();
        // Whitespace-only input trims to empty and is refused with a toast, so nothing is added or
        // sent.
        if (messageBody.isEmpty()) {
            Toast.makeText(this, "Please enter a message", Toast.LENGTH_LONG).show();
            return;
        }

        Message writableMessage = new Message(messageBody, matchId, "myID", new DateTime(), true);

        // Added with 0, the value the history loop gives messages not sent by the match.
        messageAdapter.addMessage(writableMessage, 0);
        showStartConversationView();

        // Other components hear of the new message through a broadcast before the request is made.
        new Broadcasts(context).sendNewMessageBroadcast(writableMessage);

        RequestParams params = new RequestParams();
        params.put("messageBody", messageBody);

        APIClient.post("matches/" + matchId  + "/message", context, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                System.out.println(errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.i("MESSAGE_SENT", response.toString());
            }
        });

        // Cleared straight after the request is queued, whatever its result.
        messageBodyField.setText("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the slide loop so the handler doesn't keep reposting it after the screen is gone.
        newConversationInterestSliderTimer.removeCallbacks(slideInterestAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.messaging_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.menu_unmatch:

                // Asks for confirmation first; the title names the match only once matchedUser is
                // known.
                AlertDialog confirm = new AlertDialog.Builder(this)
                        .setTitle(matchedUser != null ? "Unmatch " + matchedUser.name + "?" : "Unmatch?")
                        .setMessage("Are you sure you want to unmatch?")
                        .setIcon(android.R.drawable.ic_menu_delete)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Log.d("Unmatching", matchId);
                                // Only on success is the removal broadcast and the screen closed;
                                // a failure leaves the match in place and shows a toast.
                                APIClient.post("matches/" + matchId + "/unmatch" , context, null, new JsonHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // called before request is started
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        System.out.println(errorResponse);
                                        Toast.makeText(MessagingActivity.this, "Unmatching failed...try again", Toast.LENGTH_LONG).show();

                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        System.out.println(response);
                                        new Broadcasts(MessagingActivity.this.context).sendRemoveMatchBroadcast(matchId);

                                        MessagingActivity.this.finish();
                                    }
                                });
                            }})
                        .setNegativeButton(android.R.string.no, null)
                        .create();

                // Button colors are set when the dialog shows, since getButton returns null before
                // the dialog is shown.
                confirm.setOnShowListener( new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(MessagingActivity.this.getResources().getColor(R.color.blackTitle));
                        confirm.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(MessagingActivity.this.getResources().getColor(R.color.colorAccent));
                    }
                });
                confirm.show();

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back while collapsed expands the panel instead of leaving; in any other state it closes
        // the screen as usual.
        if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Priority 2 puts this receiver ahead of lower-priority ones for the ordered message
        // broadcast, so abortBroadcast in the receiver can keep a matching message from them.
        IntentFilter filter = new IntentFilter(new Events().MESSAGE_NOTIFICATION);
        filter.setPriority(2);
        registerReceiver(notificationReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so messages arriving while the screen is stopped
        // are left to other receivers.
        unregisterReceiver(notificationReceiver);
    }
}
