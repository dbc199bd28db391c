/*
 * Shows a swipeable deck of deals fetched page by page from the server, and reports each left
 * swipe as a pass and each right swipe as a like. The fragment and its inner adapter share one
 * list: updateFeed appends server results to it, the adapter draws cards from it, and swipe counts
 * measured against its size decide when to ask for more. Tapping a card grows it into a detail
 * view through parallel animations, and closeProfile plays them back to the sizes openProfile
 * recorded. A pulsing ring view covers the deck until the first feed response, and an empty-state
 * screen appears once no cards remain.
 */
package com.ixteria.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.daprlabs.aaron.swipedeck.SwipeDeck;
import com.ixteria.customViews.EmptyStateScreen;
import com.ixteria.notifications.Broadcasts;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealFeedActivity extends Fragment{

    protected AppCompatActivity mActivity;
    Bundle savedInstanceState;
    FrameLayout interestFeedLayout;
    /**
     * Read by LoadingView on every frame; stopLoadingAnimation clears it after the first feed
     * response, success or failure.
     */
    public Boolean loading = true;
    EmptyStateScreen noLynksScreen;
    /**
     * The same list instance is handed to the adapter, so deals appended here show up in the deck
     * after notifyDataSetChanged; entries are only ever appended, never removed.
     */
    private ArrayList<Deal> feed;
    private Context context;
    SwipeDeck cardStack;
    View rootView;
    SharedPreferences sharedPref;
    String token;
    private SwipeDeckAdapter adapter;
    /**
     * Duration in milliseconds of every open and close animator; the pass and like buttons wait
     * 1.2 times this before swiping an open card.
     */
    long animDuration = 250;
    ScrollView profileScrollView;
    RelativeLayout profileFiller;
    /**
     * True from openProfile until the close animation ends, so the buttons know they must shrink
     * the card before swiping it.
     */
    boolean isProfileView = false;
    /**
     * The card last expanded by openProfile, which the buttons pass to closeProfile.
     */
    CardView detailsCard, currentCard;
    TextView interestNameDetails, interestDescriptionText, interestLocationText;
    Button interestOpenButton;
    /**
     * Card geometry captured by openProfile before it animates, and used by closeProfile as the
     * targets to animate back to; closeProfile only runs while isProfileView is set, which happens
     * after these are recorded.
     */
    int initialWidth, initialHeight;
    Float initialOffset, initialRadius;
    MainActivity main;
    RelativeLayout rootViewWrapper;
    RelativeLayout buttons;

    /**
     * Counts swipes in both directions since the view was created, less the cards brought back
     * with the rewind button.
     */
    int numberOfSwipes = 0;

    /**
     * Set while a feed request is on its way, so that the deck asks for one page at a time.
     */
    boolean feedRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_deal_feed, container, false);
        this.savedInstanceState = savedInstanceState;
        context = getActivity();
        main = ((MainActivity) getActivity());

        rootViewWrapper = (RelativeLayout) rootView.findViewById(R.id.root_wrapper_view);

        // The list lives on the fragment, so a recreated view reuses deals that were already
        // loaded instead of starting empty.
        if (feed == null) {
            feed = new ArrayList<>();
        }

        CircleImageView userLoadingImage = (CircleImageView) rootView.findViewById(R.id.user_loading_pictture);
        // The loading picture is only filled in when the main activity already holds a user;
        // otherwise the view keeps its layout default.
        if (main.thisUser != null) {
            Picasso.with(context).load(main.thisUser.getThumbnail())
                    .fit().centerCrop()
                    .into(userLoadingImage);
        }

        buttons = (RelativeLayout) rootView.findViewById(R.id.buttons);

        interestFeedLayout = (FrameLayout) rootView.findViewById(R.id.interest_feed_frame_layout);
        // The pulsing rings sit over the deck until stopLoadingAnimation hides this layout.
        interestFeedLayout.addView(new LoadingView(context));
        cardStack = (SwipeDeck) rootView.findViewById(R.id.deals_swipe_deck);
        sharedPref = context.getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Falls back to "no-token" when nothing is stored under the token key.
        token = sharedPref.getString(getResources().getString(R.string.user_token), "no-token");


        profileScrollView = (ScrollView) rootView.findViewById(R.id.profile_scroll_view);
        profileFiller = (RelativeLayout) rootView.findViewById(R.id.profile_filler);
        detailsCard = (CardView) rootView.findViewById(R.id.details_card_view);
        interestNameDetails = (TextView) rootView.findViewById(R.id.interest_name_detail);
        interestLocationText = (TextView) rootView.findViewById(R.id.interest_location);
        interestDescriptionText = (TextView) rootView.findViewById(R.id.interest_description);
        interestOpenButton = (Button) rootView.findViewById(R.id.interest_open_button);

        adapter = new SwipeDeckAdapter(feed, context);
        cardStack.setAdapter(adapter);
        cardStack.setLeftImage(R.id.left_image);
        cardStack.setRightImage(R.id.right_image);
        // The stableId passed to these callbacks is the adapter position, because getItemId
        // returns the position unchanged.
        cardStack.setCallback(new SwipeDeck.SwipeDeckCallback() {
            @Override
            public void cardSwipedLeft(long stableId) {
                Log.i("MainActivity", "card was swiped left, position in adapter: " + stableId);
                // Counting the swipe first lets the deck request the next page as soon as the last
                // card goes, before the pass is posted.
                cardWasSwiped();

                String dealId = adapter.getDealByPosition((int) stableId).uuid;

                // The pass is sent without a body, with the deal id in the path; a successful
                // response is only printed.
                APIClient.post("deals/pass/" + dealId, context, null,  new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        System.out.println(response);
                    }
                });

            }


            @Override
            public void cardSwipedRight(long stableId) {
                Log.i("MainActivity", "card was swiped right, position in adapter: " + stableId);
                cardWasSwiped();
                // Kept final so the response handler can hand the liked deal to the match
                // broadcast.
                final Deal deal = adapter.getDealByPosition((int) stableId);

                APIClient.post("deals/like/" + deal.uuid, context, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        System.out.println(response);
                        try {
                            // The server reports a match as the string "true"; any other value
                            // means no match and nothing is broadcast.
                            if (response.getString("match").equals("true")) {
                                JSONArray matches = response.getJSONArray("matchedUsers");
                                // Entries of matchedUsers and matches are paired by index: with
                                // two matched users, user 0 gets the _id and existing flag of
                                // matches[0], user 1 those of matches[1], stored as match_id and
                                // the boolean is_match.
                                for (int i = 0; i < matches.length(); i++) {
                                    matches.getJSONObject(i).put("match_id", response.getJSONArray("matches").getJSONObject(i).getString("_id"));
                                    matches.getJSONObject(i).put("is_match", response.getJSONArray("matches").getJSONObject(i).getString("existing").equals("true"));
                                }

                                new Broadcasts(context).sendNewMatchBroadcast(matches, deal);
                            }
                        } catch (JSONException e) {
                            // A missing or mistyped field stops the loop and skips the broadcast;
                            // the like itself has already been recorded by the server.
                            e.printStackTrace();
                        }
                    }
                });
            }

        });

        // Requests the first page right away; until it answers, the loading rings stay visible and
        // the deck is empty.
        this.updateFeed();

        ImageView btn = (ImageView) rootView.findViewById(R.id.button_pass);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a card expanded, the close animation runs first and the swipe is posted 300
                // ms later (250 ms times 1.2), so the card is back to deck size before it flies
                // off.
                if (DealFeedActivity.this.isProfileView) {
                    closeProfile(DealFeedActivity.this.currentCard);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardStack.swipeTopCardLeft(500);
                        }
                    }, (long) (animDuration * 1.20));
                } else {
                    cardStack.swipeTopCardLeft(500);
                }
            }
        });
        
        ImageView btn2 = (ImageView) rootView.findViewById(R.id.button_like);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same ordering as the pass button: shrink an open card, then swipe it right once
                // the close animation has had its 250 ms.
                if (DealFeedActivity.this.isProfileView) {
                    closeProfile(DealFeedActivity.this.currentCard);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardStack.swipeTopCardRight(180);
                        }
                    }, (long) (animDuration * 1.20));
                } else {
                    cardStack.swipeTopCardRight(180);
                }
            }
        });

        FloatingActionButton btn3 = (FloatingActionButton) rootView.findViewById(R.id.button_rewind);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is floored at zero so that rewinding with no swipes recorded cannot
                // make the remaining count exceed the deck size.
                cardStack.unSwipeCard();
                // The card that comes back is counted again when it is swiped again.
                if (numberOfSwipes > 0) {
                    numberOfSwipes--;
                }
            }
        });


        return rootView;
    }

    /**
     * Clearing the flag stops LoadingView drawing rings, and hiding the frame uncovers the deck.
     */
    public void stopLoadingAnimation(){
        this.loading = false;
        this.interestFeedLayout.setVisibility(View.GONE);
    }

    /**
     * Appends the next page of deals to the shared list; the feedRequested flag makes extra calls
     * while a request is pending return at once, so the prefetch checks in getItem and
     * cardWasSwiped can call it freely.
     */
    public void updateFeed() {
        if (feedRequested) {
            return;
        }
        feedRequested = true;
        APIClient.get("deals/feed", context, null, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so a failed request does not block later
                // fetches.
                feedRequested = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the rings are hidden and a toast is shown; the deck keeps whatever
                // cards it already had.
                System.out.println(errorResponse);
                stopLoadingAnimation();
                Toast.makeText(context, "Loading Lynks failed", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                stopLoadingAnimation();
                // Each valid entry is appended and the adapter notified right away, so cards
                // become swipeable one by one as they are parsed.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        Deal deal = new Deal(response.getJSONObject(i));
                        feed.add(deal);
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        // An entry that cannot be parsed into a Deal is skipped and the rest of
                        // the page is still loaded.
                        e.printStackTrace();
                    }
                }

                // The empty screen needs both conditions: for example 12 cards loaded and 12
                // swiped with an empty page shows it, while an empty page with cards still
                // unswiped does not.
                if (adapter.getCount() - numberOfSwipes == 0 && response.length() == 0) {
                    showNoLynksScreen();
                }
            }

        });
    }

    /**
     * Tracks swipes so that remaining cards can be computed as deck size minus swipes; for example
     * with 20 deals loaded, the 20th swipe leaves 0 and triggers updateFeed.
     */
    public void cardWasSwiped() {

        numberOfSwipes++;

        int remainingLynks = adapter.getCount() - numberOfSwipes;

        if (remainingLynks == 0) {
            updateFeed();
        }
    }

    /**
     * Feeds the swipe deck from the fragment's deal list and triggers prefetching as cards near
     * the end of that list are requested.
     */
    public class SwipeDeckAdapter extends BaseAdapter {

        private List<Deal> data;
        private Context context;

        public SwipeDeckAdapter(List<Deal> data, Context context) {
            this.data = data;
            this.context = context;
        }

        public Deal getDealByPosition(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Requesting a card four from the end or the last card starts a fetch: with 10 deals,
            // positions 6 and 9 trigger updateFeed, which ignores the call if a request is already
            // pending.
            if(data.size()-position == 4 || data.size() - position == 1){
                updateFeed();
            }
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the stable id, which is what the swipe callbacks use to look
            // the deal up again.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled card view is refilled in place; only when none is given is a new card
            // inflated.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = getLayoutInflater(savedInstanceState);
                v = inflater.inflate(R.layout.deal_card, parent, false);
            }


            ImageView imageView = (ImageView) v.findViewById(R.id.profile_image);
            TextView dealTitleText = (TextView) v.findViewById(R.id.deal_title);
            TextView dealLocationText = (TextView) v.findViewById(R.id.deal_location);
            TextView dealPriceText = (TextView) v.findViewById(R.id.deal_price);
            ImageView dealLinkIcon = (ImageView) v.findViewById(R.id.deal_link_icon);
            RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.quick_details);

            // Going through getItem rather than the list makes every bound card run the prefetch
            // check.
            final Deal deal = (Deal) getItem(position);
            // Only the first picture is shown, so each deal is expected to carry at least one
            // picture URL.
            Picasso.with(context).load(deal.pictures.get(0))
                    .fit().centerCrop()
                    .into(imageView);
            dealTitleText.setText(deal.cardTitle);
            dealLocationText.setText(deal.city);
            dealPriceText.setText(deal.price);


            v.setClickable(true);
            // Tapping anywhere on the card expands it; the link icon has its own listener that
            // opens the deal's URL directly.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProfile(v, deal);
                }
            });

            dealLinkIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openLink(deal);
                }
            });

            return v;
        }
    }

    /**
     * Collects the views of one card so the animator listeners in openProfile and closeProfile can
     * capture them as a single final reference.
     */
    static class ViewHolder {
        CardView card;
        ArrayList<ImageView> imageViews = new ArrayList<>();
        TextView interestNameText;
        RelativeLayout detailsPreview;
    }



    // Pulsing rings shown while the feed is loading
    public class LoadingView extends View{
        /**
         * The outer ring radius in pixels, the number of rings drawn, and the spacing between
         * rings; radius and numCircles change on every frame.
         */
        int radius = 150;
        int numCircles = 1;
        int threshold = 200;
        Paint paint = new Paint();

        public LoadingView(Context context) {
            super(context);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (loading) {
                int x = getWidth();
                int y = getHeight();
                // The outer radius grows by 3 pixels per frame, measured from the centre the
                // canvas is moved to next.
                radius = radius+3;

                canvas.translate(x / 2.0f, y / 2.0f);
        
                // A new ring is added each time the outer radius passes the next step: past 300
                // there are two rings, past 500 three, past 700 four.
                if(radius>numCircles*threshold+100){
                    numCircles++;
                }

                // Past 1590 pixels the cycle restarts with one ring at radius 150.
                if(radius>(threshold*8)-10){
                    numCircles = 1;
                    radius = 150;
                }

                // At most four rings are drawn even when numCircles goes higher; ring i sits 200
                // pixels inside the outer one.
                for(int i = 0; i<numCircles && i <4; i++){
                    Paint paint = new Paint();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    paint.setColor(Color.parseColor("#158C82"));
                    // Fades rings as they grow: a ring of radius 300 gets (600 - 300) / 600 * 255
                    // = 127, and any ring at 600 pixels or more is clamped to fully transparent.
                    int alpha = (int) ((600.0-(radius-(threshold*i)))/600.0*255.0);
                    if(alpha<= 0){
                        alpha = 0;
                    }
                    paint.setAlpha(alpha);
                    canvas.drawCircle(0, 0, radius-(threshold*i), paint);
                }

            }
            // Called on every draw, so the view keeps redrawing itself; once loading is false each
            // frame draws nothing.
            invalidate();
        }
    }

    /**
     * Places the empty-state screen over the whole fragment, built with the chain icon and the
     * out-of-deals text.
     */
    public void showNoLynksScreen(){

        noLynksScreen = new EmptyStateScreen(
            context,
            rootViewWrapper,
            R.drawable.chain,
            "You've ran out of Lynks",
            "New Lynks are added every day, be sure to come back and check them out",
            null
        );

        rootViewWrapper.addView(noLynksScreen);
    }

    /**
     * Expands the tapped card into a detail view: it records the card's size, offset and corner
     * radius, then runs six 250 ms animators at once and fills the detail texts for the deal.
     */
    public void openProfile(View v, Deal interest){
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.card = (CardView) v.findViewById(R.id.card_view);
        viewHolder.detailsPreview = (RelativeLayout) v.findViewById(R.id.quick_details);
        viewHolder.imageViews.add((ImageView) v.findViewById(R.id.profile_image));
        viewHolder.interestNameText = (TextView) v.findViewById(R.id.deal_title);
        currentCard = viewHolder.card;

        isProfileView = true;

        profileScrollView.setVisibility(View.VISIBLE);

        // These values are the targets closeProfile animates back to, so they must be read before
        // any animator changes the card.
        initialWidth = v.getWidth();
        initialHeight = v.getHeight();
        initialOffset = viewHolder.card.getY();
        initialRadius = viewHolder.card.getRadius();

        // Raising the button bar by 6 dp (12 px at density 2) keeps it drawn above the expanded
        // card; elevation exists only from Lollipop on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            float elevation = 6.0f;
            float density = context.getResources().getDisplayMetrics().density;
            buttons.setElevation(elevation * density);
        }


        // Corners go from their current radius to square, width to the scroll view's width, and
        // the top edge to 0.
        ValueAnimator radiusAnimator = ValueAnimator.ofFloat(viewHolder.card.getRadius(), 0);
        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                float value = (float) animation.getAnimatedValue();
                viewHolder.card.setRadius(value);
            }
        });

        final ValueAnimator widthAnimator = ValueAnimator.ofFloat(viewHolder.card.getMeasuredWidth(), profileScrollView.getWidth());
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


        // The expanded height is set from the scroll view's width times 1.1, giving a card
        // slightly taller than it is wide.
        ValueAnimator heightAnimator = ValueAnimator.ofFloat(viewHolder.card.getMeasuredHeight(), profileScrollView.getWidth()*1.1f);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = viewHolder.card.getLayoutParams();
                layoutParams.height = (int) val;
                viewHolder.card.setLayoutParams(layoutParams);
            }
        });

        // The filler height, which pushes the details card down inside the scroll view, animates
        // from the card's height to the scroll view's width.
        final ValueAnimator detailsCardOffset = ValueAnimator.ofFloat(v.getMeasuredHeight(), profileScrollView.getMeasuredWidth());
        detailsCardOffset.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = profileFiller.getLayoutParams();
                layoutParams.height = (int) val;
                profileFiller.setLayoutParams(layoutParams);
            }
        });

        // The quick-details overlay on the card fades out as the card expands.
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

        // Overshoot makes the size animations go slightly past their targets before settling.
        widthAnimator.setInterpolator(new OvershootInterpolator());
        heightAnimator.setInterpolator(new OvershootInterpolator());
        detailsCardOffset.setInterpolator(new OvershootInterpolator());

        radiusAnimator.start();
        widthAnimator.start();
        yOffsetAnimator.start();
        heightAnimator.start();
        percentAnimator.start();
        detailsCardOffset.start();

        interestNameDetails.setText(interest.cardTitle);
        interestLocationText.setText(interest.city);
        // The description is rendered as HTML, and the open button on the details card opens the
        // same link as the card's icon.
        interestDescriptionText.setText(Html.fromHtml(interest.description));
        interestOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(interest);
            }
        });

    }

    /**
     * Reverses openProfile using the values it recorded; it does nothing when no card is expanded,
     * so the buttons can call it without checking.
     */
    public void closeProfile(final CardView card){

        if (isProfileView) {
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.detailsPreview = (RelativeLayout) card.findViewById(R.id.quick_details);

            // These animators come from the nineoldandroids library, whose listener types match
            // the end listener added below.
            com.nineoldandroids.animation.ValueAnimator radiusAnimator = com.nineoldandroids.animation.ValueAnimator.ofFloat(card.getRadius(), initialRadius);
            radiusAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {

                    float value = (float) animation.getAnimatedValue();
                    card.setRadius(value);
                }
            });


            com.nineoldandroids.animation.ValueAnimator widthAnimator = com.nineoldandroids.animation.ValueAnimator.ofFloat(card.getWidth(), initialWidth);
            widthAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                    layoutParams.width = (int) val;
                    card.setLayoutParams(layoutParams);
                }
            });


            com.nineoldandroids.animation.ValueAnimator yOffsetAnimator = com.nineoldandroids.animation.ValueAnimator.ofFloat(card.getY(), initialOffset);
            yOffsetAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    card.setY(val);
                }
            });


            com.nineoldandroids.animation.ValueAnimator heightAnimator = com.nineoldandroids.animation.ValueAnimator.ofFloat(card.getMeasuredHeight(), initialHeight);
            heightAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = card.getLayoutParams();
                    layoutParams.height = (int) val;
                    card.setLayoutParams(layoutParams);
                }
            });


            // The filler grows to the scroll view's full height, sliding the details card out of
            // view while the card shrinks.
            final com.nineoldandroids.animation.ValueAnimator detailsCardOffset = com.nineoldandroids.animation.ValueAnimator.ofFloat(profileFiller.getMeasuredHeight(), profileScrollView.getMeasuredHeight());
            detailsCardOffset.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
                    float val = (float) animation.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = profileFiller.getLayoutParams();
                    layoutParams.height = (int) val;
                    profileFiller.setLayoutParams(layoutParams);
                }
            });

            com.nineoldandroids.animation.ValueAnimator percentAnimator = com.nineoldandroids.animation.ValueAnimator.ofFloat(0, 1);
            percentAnimator.addUpdateListener(new com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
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

            // When the fade-in of the quick details ends, 250 ms after start, the details are
            // hidden, the profile flag is cleared and the buttons lose their raised elevation.
            percentAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    profileScrollView.setVisibility(View.INVISIBLE);
                    isProfileView = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        buttons.setElevation(0);
                    }

                }
            });

        }

    }

    /**
     * Hands the deal's URL to whatever activity handles a view intent for it.
     */
    public void openLink(Deal deal){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deal.url));
        startActivity(browserIntent);
    }

    /**
     * Keeps the host activity as an AppCompatActivity; attaching to any other activity type fails
     * at this cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
