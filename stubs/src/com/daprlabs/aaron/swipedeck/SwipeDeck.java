/*
 * Stand-in for the swipe deck view (com.daprlabs.aaron.swipedeck), which no registry here serves.
 * Written from the app's calls alone: it shows the adapter's card at the current position on top,
 * swipes it away to the left or right and reports the card's item id, and brings the last swiped
 * card back on unSwipeCard.
 */
package com.daprlabs.aaron.swipedeck;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

public class SwipeDeck extends FrameLayout {

    public interface SwipeDeckCallback {
        void cardSwipedLeft(long stableId);

        void cardSwipedRight(long stableId);
    }

    private BaseAdapter adapter;
    private SwipeDeckCallback callback;
    private int leftImage;
    private int rightImage;
    /** Adapter position of the card on top. */
    private int position = 0;
    private View topCard;
    private final Handler handler = new Handler();
    private boolean showPending = false;
    /** Data changes come one item at a time, so the top card is built once they have all come. */
    private final Runnable showWhenEmpty = new Runnable() {
        @Override
        public void run() {
            showPending = false;
            if (topCard == null) {
                showTopCard();
            }
        }
    };

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(BaseAdapter _adapter) {
        adapter = _adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() == 0) {
                    // The data was cleared: the deck starts again from the first card.
                    position = 0;
                    showTopCard();
                } else if (topCard == null && !showPending) {
                    showPending = true;
                    handler.post(showWhenEmpty);
                }
            }
        });
        showTopCard();
    }

    public void setCallback(SwipeDeckCallback _callback) {
        callback = _callback;
    }

    public void setLeftImage(int id) {
        leftImage = id;
    }

    public void setRightImage(int id) {
        rightImage = id;
    }

    public void swipeTopCardLeft(int duration) {
        swipe(-1, duration);
    }

    public void swipeTopCardRight(int duration) {
        swipe(1, duration);
    }

    public void unSwipeCard() {
        if (position > 0) {
            position--;
            showTopCard();
        }
    }

    private void swipe(int direction, int duration) {
        if (topCard == null) {
            return;
        }
        final View card = topCard;
        int swiped = position;
        setMarker(card, direction < 0 ? leftImage : rightImage, VISIBLE);
        card.animate().translationX(direction * getWidth()).rotation(direction * 15).setDuration(duration)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        removeView(card);
                    }
                });
        topCard = null;
        position++;
        showTopCard();
        if (direction < 0) {
            callback.cardSwipedLeft(adapter.getItemId(swiped));
        } else {
            callback.cardSwipedRight(adapter.getItemId(swiped));
        }
    }

    /** Builds the card at the current position beneath any card still flying away. */
    private void showTopCard() {
        if (topCard != null) {
            removeView(topCard);
            topCard = null;
        }
        if (adapter != null && position < adapter.getCount()) {
            topCard = adapter.getView(position, null, this);
            setMarker(topCard, leftImage, INVISIBLE);
            setMarker(topCard, rightImage, INVISIBLE);
            addView(topCard, 0);
        }
    }

    private static void setMarker(View card, int id, int visibility) {
        View marker = card.findViewById(id);
        if (marker != null) {
            marker.setVisibility(visibility);
        }
    }
}
