/*
 * Shows a swipeable deck of user cards fetched in pages through APIClient, and reports each swipe
 * to the server as a pass or a like. onCreateView builds the deck around the fragment's feed list,
 * which the adapter shares, so updateFeed appends server results straight into the deck.
 * cardWasSwiped counts swipes to decide when to fetch more and when to show a one-time prompt.
 * Tapping a card calls openProfile, which stores the card's size, offset and radius so
 * closeProfile can animate it back; isProfileView tells the buttons to close the profile before
 * swiping. A loading animation and a randomly chosen empty-state screen cover the deck while data
 * is missing, and a broadcast receiver clears and reloads everything on request.
 */
package com.ixteria.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.daprlabs.aaron.swipedeck.SwipeDeck;
import com.ixteria.customViews.EmptyStateScreen;
import com.ixteria.navtabs.adapter.CustomViewPager;
import com.ixteria.notifications.Broadcasts;
import com.ixteria.notifications.Events;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to MainActivity in onCreateView, so this fragment must be attached to
 * that activity.
 */
public class UserFeedActivity extends Fragment {

    private Context context;
    public CustomViewPager tabsViewPager;
    /**
     * Users received so far. The same list object is handed to SwipeDeckAdapter, so additions and
     * clears here change the deck directly. It is created only once per fragment instance, so it
     * survives a rebuilt view.
     */
    private ArrayList<User> feed;
    private SwipeDeckAdapter adapter;
    SwipeDeck cardStack;
    protected AppCompatActivity mActivity;
    View rootView;
    MainActivity main;
    RelativeLayout profileFiller, rootViewWrapper, buttons;
    ScrollView profileScrollView;
    /**
     * True while the loading overlay should animate; LoadingView.onDraw reads it on every frame.
     */
    public Boolean loading = true;
    FrameLayout userFeedLayout;
    SharedPreferences sharedPref;

    Bundle savedInstanceState;
    CardView detailsCard;
    TextView userNameTextDetails;
    TextView userBioText;
    TextView userLocationText;
    TextView userEducationText;
    String token;

    EmptyStateScreen noUsersScreen;

    /**
     * Card width, height, y offset and corner radius, captured by openProfile just before
     * expanding. closeProfile animates back to these values, so they only hold meaning after an
     * open.
     */
    int initialWidth;
    int initialHeight;
    Float initialRadius;
    Float initialOffset;
    /**
     * Cards swiped since the last reset. Subtracting it from the adapter count gives the cards
     * still left in the deck. Rewind lowers it, and the refresh broadcast sets it back to zero.
     */
    int numberOfSwipes = 0;
    boolean receiverRegistered = false;
    /**
     * Preferences key for the prompt shown at the fifth swipe. It defaults to true, meaning show,
     * and is written false once the prompt's button is tapped.
     */
    String SHOW_LYNK_PROMPT_KEY = "DONT_SHOW_SWIPE_LYNKS_PROMPT";

    /**
     * Duration in milliseconds of every open and close animator. The pass and like buttons wait
     * 1.2 times this, which is 300 ms, before swiping an open card.
     */
    long animDuration = 250;

    /**
     * Card expanded by the last openProfile; the buttons and showLoadingAnimation pass it to
     * closeProfile.
     */
    CardView currentCard;
    private User thisUser;

    /**
     * Set at the start of openProfile and cleared only when closeProfile's fade finishes, so it
     * stays true for the whole closing animation.
     */
    boolean isProfileView = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_user_feed, container, false);
        this.savedInstanceState = savedInstanceState;

        context = getActivity();
        // The host's current user supplies the picture in the loading screen.
        main = (MainActivity) getActivity();

        if(feed == null) {
            feed = new ArrayList<>();
        }

        // get views
        rootViewWrapper = (RelativeLayout) rootView.findViewById(R.id.root_wrapper_view);
        buttons = (RelativeLayout) rootView.findViewById(R.id.buttons);

        // initialise loading screen
        CircleImageView userLoadingImage = (CircleImageView) rootView.findViewById(R.id.user_loading_pictture);
        // When main.thisUser is null, the loading image is left as laid out.
        if(main.thisUser!=null)
            Picasso.with(context).load(main.thisUser.getThumbnail()).fit().centerCrop().into(userLoadingImage);
        userFeedLayout = (FrameLayout) rootView.findViewById(R.id.user_feed_frame_layout);
        // The loading overlay is a LoadingView drawn inside this frame. stopLoadingAnimation and
        // showLoadingAnimation toggle it by hiding or showing the frame.
        userFeedLayout.addView(new LoadingView(context));

        // initialise UI components
        cardStack = (SwipeDeck) rootView.findViewById(R.id.user_swipe_deck);

        profileScrollView = (ScrollView) rootView.findViewById(R.id.profile_scroll_view);
        profileFiller = (RelativeLayout) rootView.findViewById(R.id.profile_filler);
        detailsCard = (CardView) rootView.findViewById(R.id.details_card_view);
        userNameTextDetails = (TextView) rootView.findViewById(R.id.profile_name_age_details);
        userBioText = (TextView) rootView.findViewById(R.id.profile_bio);
        userLocationText = (TextView) rootView.findViewById(R.id.profile_distance);
        userEducationText = (TextView) rootView.findViewById(R.id.profile_education);

        // shared preferences
        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        token = sharedPref.getString(getResources().getString(R.string.user_token), "no-token");

        // set up card stack
        adapter = new SwipeDeckAdapter(feed, context);

        // The adapter's item id is its position, so the stableId passed to the swipe callbacks
        // below is the index into feed.
        cardStack.setAdapter(adapter);
        cardStack.setLeftImage(R.id.left_image);
        cardStack.setRightImage(R.id.right_image);
        // Each swipe first updates the swipe count, which may start another fetch, then reports
        // the choice for that user to the server.
        cardStack.setCallback(new SwipeDeck.SwipeDeckCallback() {
            @Override
            public void cardSwipedLeft(long stableId) {
                cardWasSwiped();
                User user = adapter.getUserByPosition((int) stableId);
                // Only the success response is handled, and only by logging it.
                APIClient.post("users/pass/" + user._id, context, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        System.out.println(response);
                    }
                });
            }

            @Override
            public void cardSwipedRight(long stableId) {
                cardWasSwiped();
                final User user = adapter.getUserByPosition((int) stableId);
                APIClient.post("users/like/" + user._id, context, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        System.out.println(response);
                        try {
                            // When the reply marks a match, the user gets the id of the new match
                            // object and is sent as a one-item list through the new-match
                            // broadcast. A reply without those fields lands in the catch and is
                            // only logged.
                            if (response.getString("match").equals("true")) {
                                user.setMatchId(response.getJSONObject("match_obj").getString("_id"));
                                ArrayList<User> matchList = new ArrayList<User>();
                                matchList.add(user);
                                new Broadcasts(context).sendNewMatchBroadcast(matchList, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // The first page, at offset 0, is requested as soon as the view exists, while the loading
        // overlay is showing.
        updateFeed(0);

        ImageView btn = (ImageView) rootView.findViewById(R.id.button_pass);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An open profile is collapsed first. The swipe is posted 1.2 × animDuration later
                // (300 ms with 250), after the close animators have finished, so the card is back
                // at its deck size when it flies off.
                if(isProfileView) {
                    closeProfile(currentCard);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardStack.swipeTopCardLeft(500);
                        }
                    }, (long) (animDuration*1.2));
                } else {
                    cardStack.swipeTopCardLeft(500);
                }
            }
        });

        ImageView btn2 = (ImageView) rootView.findViewById(R.id.button_like);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the pass button: collapse the open profile, then swipe right once
                // the close animation has run.
                if(isProfileView) {
                    closeProfile(currentCard);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardStack.swipeTopCardRight(180);
                        }
                    }, (long) (animDuration*1.2));
                } else {
                    cardStack.swipeTopCardRight(180);
                }
            }
        });

        FloatingActionButton btn3 = (FloatingActionButton) rootView.findViewById(R.id.button_rewind);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardStack.unSwipeCard();
                // The card that comes back is counted again when it is swiped again.
                if (numberOfSwipes > 0) {
                    numberOfSwipes--;
                }
            }
        });

        return rootView;
    }

    /*
        view swiped logic
     */
    public void cardWasSwiped() {
        // Called from both swipe callbacks before the server request. With 10 cards loaded, the
        // 5th swipe leaves 5 remaining and asks for more with offset 5. Reaching 0 remaining asks
        // again with offset 0. Only exactly 5 or exactly 0 remaining triggers a fetch.
        numberOfSwipes ++;
        int remainingUsers = adapter.getCount() - (numberOfSwipes);
        if(remainingUsers == 5)
            updateFeed(5);
        else if (remainingUsers == 0) {
            updateFeed(0);
        }

        // The prompt appears when the swipe count is exactly 5 and the preference has not been
        // turned off. Because rewind and the refresh broadcast lower the count, it can appear
        // again until its button is tapped.
        if (numberOfSwipes == 5 && sharedPref.getBoolean(SHOW_LYNK_PROMPT_KEY, true)) {
            new SweetAlertDialog(context, SweetAlertDialog.CUSTOM_IMAGE_TYPE)
                    .setTitleText("Having Fun?")
                    .setContentText("\nDon't forget to like some Lynks. Without these you won't find your match.\n")
                    .setConfirmText("View Lynks")
                    .setCustomImage(R.drawable.lynk)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog
                                    .dismissWithAnimation();
                            // The button moves the pager to its first page and stores false, so
                            // later fifth swipes show nothing.
                            tabsViewPager.setCurrentItem(0, true);
                            sharedPref.edit().putBoolean(SHOW_LYNK_PROMPT_KEY, false).commit();
                        }
                    })
                    .show();
        }
    }

    /**
     * Picks one of two empty-state screens with equal chance from nextInt(2). A 1 gives a button
     * that moves the pager to page 0. A 0 gives a button that sends a plain-text ACTION_SEND
     * invite. The screen is added to rootViewWrapper and kept in noUsersScreen so hideNoUserScreen
     * can remove it.
     */
    public void showNoUserScreen() {
        // show Empty State
            int randomInt = new Random().nextInt(2);
            switch (randomInt) {
                case 1:
                    noUsersScreen = new EmptyStateScreen(
                            context,
                            rootViewWrapper,
                            R.drawable.location_map,
                            "There's nobody new nearby",
                            "Why not checkout some Lynks?",
                            "Browse Lynks");

                    noUsersScreen.getActionButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // tabsViewPager is public and never assigned in this class, so it is
                            // checked before use here.
                            if(tabsViewPager != null) {
                                tabsViewPager.setCurrentItem(0, true);
                            }
                        }
                    });
                    break;

                default:
                    noUsersScreen = new EmptyStateScreen(
                            context,
                            rootViewWrapper,
                            R.drawable.location_map,
                            "There's nobody new nearby",
                            "Why not invite a friend?",
                            "Invite Friends");

                    noUsersScreen.getActionButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "Checkout Wynk, the new way to meet people! https://meetapp.example");
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);

                        }
                    });
                    break;
            }
            rootViewWrapper.addView(noUsersScreen);
    }

    /**
     * Removes the empty-state screen held in noUsersScreen. Both loading toggles call it, so that
     * screen is taken off before the deck or the loader shows.
     */
    public void hideNoUserScreen() {
        rootViewWrapper.removeView(noUsersScreen);
    }

    /**
     * Called from both fetch callbacks. Clearing loading also stops LoadingView's rings, because
     * onDraw checks the flag.
     */
    public void stopLoadingAnimation() {
        loading = false;
        hideNoUserScreen();
        userFeedLayout.setVisibility(View.GONE);
    }

    /**
     * Used by the refresh broadcast. Any open profile is collapsed first, then the overlay frame
     * is shown again and LoadingView resumes drawing rings.
     */
    public void showLoadingAnimation() {
        loading = true;
        hideNoUserScreen();
        if(isProfileView)
            closeProfile(currentCard);
        userFeedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks users/feed for a page starting at offset and appends the results to feed in order,
     * without checking for users already present.
     */
    public void updateFeed(int offset) {
        RequestParams params = new RequestParams();
        params.put("offset", offset);
        APIClient.get("users/feed", context, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failed load logs the error, removes the overlay and shows a toast. The deck
                // keeps whatever it already had.
                System.out.println(errorResponse);
                stopLoadingAnimation();
                Toast.makeText(context, "Loading people failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                System.out.println(response);
                // Either answer hides the loading overlay and any empty-state screen.
                stopLoadingAnimation();

                // Each element becomes a User. One that fails to parse is logged and skipped,
                // while the rest are still added. The adapter is notified after each addition.
                for(int i=0; i<response.length(); i++){
                    try {
                        User user = new User(response.getJSONObject(i));
                        feed.add(user);
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The empty screen shows only when no cards are left unswiped and this page
                // brought none. Example: with 8 loaded and 8 swiped, an empty reply gives 8 − 8 =
                // 0 and shows it. With 8 swiped of 10, it does not.
                if(adapter.getCount() - numberOfSwipes == 0 && response.length() == 0) {
                    showNoUserScreen();
                }
            }
        });
    }

    /**
     * Backs the deck with the list given to it, which in onCreateView is feed itself; it keeps no
     * separate copy.
     */
    public class SwipeDeckAdapter extends BaseAdapter {
        private List<User> data;
        private Context context;

        public SwipeDeckAdapter(List<User> data, Context context) {
            this.data = data;
            this.context = context;
        }

        /**
         * Clears the shared list, which empties feed too, and tells the deck to redraw.
         */
        public void clearDeck() {
            data.clear();
            notifyDataSetChanged();
        }

        /**
         * The position must be within the list, or List.get throws IndexOutOfBoundsException.
         */
        public User getUserByPosition(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the position makes the deck's stable id equal to the index that
            // getUserByPosition expects.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates user_card only when no recycled view is given, storing a holder with the
            // first picture, name and detail views in its tag. A reused view takes its holder from
            // the tag. In both cases the first large picture, the name and an "age, education"
            // text are bound for this position.
            final User user = (User) getItem(position);
            final View v;
            if (convertView == null) {
                v = getLayoutInflater(savedInstanceState).inflate(R.layout.user_card, parent, false);

                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.detailsPreview = (LinearLayout) v.findViewById(R.id.quick_details);
                viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image));
                viewHolder.userNameText = (TextView) v.findViewById(R.id.user_name);
                viewHolder.userDetailsText = (TextView) v.findViewById(R.id.user_details);
                v.setTag(viewHolder);

                // Tapping the card expands it into the full profile through openProfile.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View dv) {
                        openProfile(v, user);
                    }
                });
                convertView = v;
            }

            final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // Only picture 0 is loaded here; openProfile loads the rest when the card is opened.
            Picasso.with(context).load(user.getLargePicture(0)).fit().centerCrop().into(viewHolder.imageViews.get(0));
            viewHolder.userNameText.setText(user.name);
            viewHolder.userDetailsText.setText(user.age() + ", " + user.education);

            return convertView;
        }
    }

    /*
        Opens User profile
     */
    public void openProfile(View v, final User user) {
        // Builds a separate holder with the card and all five picture views, since getView's
        // holder only knows the first picture. The card becomes currentCard, and isProfileView
        // turns true before any animation runs.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.card = (CardView) v.findViewById(R.id.card_view);
        viewHolder.detailsPreview = (LinearLayout) v.findViewById(R.id.quick_details);
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image));
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image_2));
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image_3));
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image_4));
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image_5));

        viewHolder.userNameText = (TextView) v.findViewById(R.id.user_name);
        currentCard = viewHolder.card;
        isProfileView = true;


        // The scroll view holding the details card becomes visible at once. closeProfile hides it
        // again only after its fade ends.
        profileScrollView.setVisibility(View.VISIBLE);

        // Picture 0 is already shown by getView in the profile_image view. Later pictures go into
        // profile_image_2 onward, one view per index, up to the five views.
        for(int i=1; i<user.fbPictures.size() && i<viewHolder.imageViews.size(); i++)
            Picasso.with(context).load(user.getLargePicture(i)).fit().centerCrop().into(viewHolder.imageViews.get(i));

        // Sizes and position are read before any animator starts, so closeProfile returns to the
        // deck layout rather than a half-expanded one.
        initialWidth = v.getWidth();
        initialHeight = v.getHeight();
        initialOffset = viewHolder.card.getY();
        initialRadius = viewHolder.card.getRadius();

        // On API 21 and up, the buttons are raised 6 dp over the expanding card. The dp value is
        // turned into pixels by the display density, for example 18 px at density 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            buttons.setElevation(6 * context.getResources().getDisplayMetrics().density);
        }

        // Six animators run together for animDuration: the corner radius goes to 0, the width to
        // the pager's width, the top to y 0, the height to 1.1 times the pager's width, the filler
        // from the pager's height to its width, and the quick-details preview fades out. With a
        // 1080 px wide pager, the card grows to 1080 × 1188.
        ValueAnimator radiusAnimator = ValueAnimator.ofFloat(viewHolder.card.getRadius(), 0);
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                viewHolder.card.setRadius(value);
            }
        });

        ValueAnimator widthAnimator = ValueAnimator.ofFloat(viewHolder.card.getMeasuredWidth(), tabsViewPager.getWidth());
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewHolder.card.getLayoutParams();
                layoutParams.width = (int) val;
                viewHolder.card.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator yOffsetAnimator = ValueAnimator.ofFloat(viewHolder.card.getY(), 0);
        yOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                viewHolder.card.setY(val);
            }
        });

        ValueAnimator heightAnimator = ValueAnimator.ofFloat(viewHolder.card.getMeasuredHeight(), tabsViewPager.getWidth() * 1.1f);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewHolder.card.getLayoutParams();
                layoutParams.height = (int) val;
                viewHolder.card.setLayoutParams(layoutParams);
            }
        });

        // The filler's height sets where the details card starts below the enlarged card. It
        // begins at the pager height, the same value closeProfile animates back to, and ends at
        // the pager width.
        ValueAnimator detailsCardOffset = ValueAnimator.ofFloat(tabsViewPager.getMeasuredHeight(), tabsViewPager.getMeasuredWidth());
        detailsCardOffset.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = profileFiller.getLayoutParams();
                layoutParams.height = (int) val;
                profileFiller.setLayoutParams(layoutParams);
            }
        });

        ValueAnimator percentAnimator = ValueAnimator.ofFloat(1, 0);
        percentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                viewHolder.detailsPreview.setAlpha(val);
            }
        });

        radiusAnimator.setDuration(animDuration);
        widthAnimator.setDuration(animDuration);
        yOffsetAnimator.setDuration(animDuration);
        heightAnimator.setDuration(animDuration);
        percentAnimator.setDuration(animDuration);
        detailsCardOffset.setDuration(animDuration);
        // The overshoot interpolator makes the size changes pass their target briefly before
        // settling. Radius, y and the fade move without it.
        widthAnimator.setInterpolator(new OvershootInterpolator());
        heightAnimator.setInterpolator(new OvershootInterpolator());
        detailsCardOffset.setInterpolator(new OvershootInterpolator());

        radiusAnimator.start();
        widthAnimator.start();
        yOffsetAnimator.start();
        heightAnimator.start();
        percentAnimator.start();
        detailsCardOffset.start();

        // The details card texts are filled after the animators start, with the age appended to
        // the name after a comma.
        userNameTextDetails.setText(user.name + ", " + String.valueOf(user.age()));

        // A location of 0 or less is shown as less than 1 km.
        if(user.location>0)
            userLocationText.setText(user.location + " km away");
        else
            userLocationText.setText("less than 1 km away");

        userEducationText.setText(user.education);
        userBioText.setText(user.bio);

        // Tapping the filler steps through the pictures, hiding the current one and showing the
        // next.
        profileFiller.setOnClickListener(new View.OnClickListener() {

            int currentPicture = 0;
            @Override
            public void onClick(View v) {
                viewHolder.imageViews.get(currentPicture).setVisibility(View.INVISIBLE);
                // The index wraps around the number of pictures shown, so with 3 pictures taps show
                // 0, 1, 2, 0. Each openProfile installs a new listener, so the index starts again
                // at 0.
                currentPicture = (currentPicture + 1) % Math.min(user.fbPictures.size(), viewHolder.imageViews.size());
                viewHolder.imageViews.get(currentPicture).setVisibility(View.VISIBLE);
            }
        });
    }

    public void closeProfile(final CardView card) {
        // Does nothing unless a profile is open. It reverses openProfile's six animators, running
        // from the card's current values back to the stored initial ones with the same duration
        // and interpolators; the filler returns to the pager height.
        if(isProfileView) {
            final ViewHolder viewHolder = new ViewHolder();
            // Only the preview is looked up here, so it can fade back in.
            viewHolder.detailsPreview = (LinearLayout) card.findViewById(R.id.quick_details);


            ValueAnimator radiusAnimator = ValueAnimator.ofFloat(card.getRadius(), initialRadius);
            radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    card.setRadius(value);
                }
            });

            ValueAnimator widthAnimator = ValueAnimator.ofFloat(card.getWidth(), initialWidth);
            widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                    layoutParams.width = (int) val;
                    card.setLayoutParams(layoutParams);
                }
            });

            ValueAnimator yOffsetAnimator = ValueAnimator.ofFloat(card.getY(), initialOffset);
            yOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    card.setY(val);
                }
            });

            ValueAnimator heightAnimator = ValueAnimator.ofFloat(card.getMeasuredHeight(), initialHeight);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                    layoutParams.height = (int) val;
                    card.setLayoutParams(layoutParams);
                }
            });

            ValueAnimator detailsCardOffset = ValueAnimator.ofFloat(profileFiller.getMeasuredHeight(), tabsViewPager.getMeasuredHeight());
            detailsCardOffset.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = profileFiller.getLayoutParams();
                    layoutParams.height = (int) val;
                    profileFiller.setLayoutParams(layoutParams);
                }
            });

            ValueAnimator percentAnimator = ValueAnimator.ofFloat(0, 1);
            percentAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    viewHolder.detailsPreview.setAlpha(val);
                }
            });

            radiusAnimator.setDuration(animDuration);
            widthAnimator.setDuration(animDuration);
            yOffsetAnimator.setDuration(animDuration);
            heightAnimator.setDuration(animDuration);
            percentAnimator.setDuration(animDuration);
            detailsCardOffset.setDuration(animDuration);
            widthAnimator.setInterpolator(new OvershootInterpolator());
            heightAnimator.setInterpolator(new OvershootInterpolator());
            detailsCardOffset.setInterpolator(new OvershootInterpolator());

            radiusAnimator.start();
            widthAnimator.start();
            yOffsetAnimator.start();
            heightAnimator.start();
            percentAnimator.start();
            detailsCardOffset.start();

            // The end of the fade marks the close as finished. The scroll view is hidden,
            // isProfileView is cleared and the buttons' elevation is reset to 0.
            percentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    profileScrollView.setVisibility(View.INVISIBLE);
                    isProfileView = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        buttons.setElevation(0);
                }
            });
        }
    }

    /**
     * Filled in three shapes: getView sets one picture and the texts, openProfile sets the card
     * and five pictures, and closeProfile sets only the preview.
     */
    static class ViewHolder {
        CardView card;
        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        LinearLayout detailsPreview;
        TextView userNameText;
        TextView userDetailsText;
    }

    /**
     * Draws growing concentric rings around the view's center while loading is true.
     */
    public class LoadingView extends View {

        /**
         * radius is the outermost ring; each further ring sits threshold, 200 px, inside the
         * previous one.
         */
        int radius = 150;
        int numCircles = 1;
        int threshold = 200;
        Paint paint = new Paint();

        public LoadingView(Context c) { super(c); }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if(loading) {
                // Each frame the rings grow by 3 px. A new ring is added when radius passes
                // numCircles × 200 + 100: for example, at 301 a second ring appears at 101. Past
                // 1590 (8 × 200 − 10), everything restarts at one ring of 150.
                radius += 3;

                canvas.translate(this.getWidth() / 2.0f, this.getHeight() / 2.0f);
                if (radius > numCircles * threshold + 100)
                    numCircles++;
                if (radius > threshold * 8 - 10) {
                    numCircles = 1;
                    radius = 150;
                }

                // At most four rings are drawn, although numCircles can climb to 8 before the
                // reset.
                for (int i = 0; i < numCircles && i < 4; i++) {
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    paint.setColor(Color.parseColor("#158C82"));
                    // Opacity is modified by adjusting the paint's alpha value.
                    int alpha = (int) ((600.0 - (radius - threshold * i)) / 600.0 * 255);
                    // A ring wider than 600 px gives a negative value, which is clamped to 0. For
                    // example, a ring of radius 300 gets (600 − 300) / 600 × 255 = 127.
                    if (alpha <= 0) alpha = 0;
                    paint.setAlpha(alpha);
                    canvas.drawCircle(0, 0, radius - threshold * i, paint);
                }
            }
            // Called on every draw, so the view keeps requesting frames even when loading is false
            // and nothing is drawn.
            invalidate();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored as AppCompatActivity, so the cast throws ClassCastException for any other host.
        mActivity = (AppCompatActivity) activity;
    }

    /**
     * Handles the feed-update event. It aborts the broadcast so lower-priority receivers of an
     * ordered broadcast do not get it, empties the deck, shows the loading overlay, resets the
     * swipe count so the remaining-card count starts over, and requests page 0.
     */
    private BroadcastReceiver updateAndClearFeed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            feed.clear();
            adapter.clearDeck();
            showLoadingAnimation();
            numberOfSwipes = 0;
            updateFeed(0);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Registered once, and kept while other screens cover this one, so the preferences screen
        // can refresh the feed; it is released at destroy.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        // Priority 1 places this receiver ahead of default-priority receivers for ordered
        // delivery, which is what gives abortBroadcast in the receiver its effect.
        IntentFilter filter2 = new IntentFilter(new Events().UPDATE_FEED_NOTIFICATION);
        filter2.setPriority(1);
        context.registerReceiver(updateAndClearFeed, filter2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unregisters what onStart registered; unregisterReceiver throws
        // IllegalArgumentException for a receiver that was never registered.
        if (receiverRegistered) {
            context.unregisterReceiver(updateAndClearFeed);
        }
    }

}
