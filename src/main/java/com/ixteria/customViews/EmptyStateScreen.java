/*
 * Shows an empty-state panel with an image, a title, a subtitle and an optional action button,
 * inflated from one layout into this FrameLayout. Both constructors call init first, which
 * inflates the layout and looks up the child views, so the fields are set before anything writes
 * to them. Callers attach behaviour through getActionButton.
 */
package com.ixteria.customViews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixteria.android.R;

public class EmptyStateScreen extends FrameLayout {

    private FrameLayout contentWrapper;
    private ImageView imageView;
    private TextView titleView;
    private TextView subTitleView;
    private Button actionButton;

    public EmptyStateScreen(Context context) {
        super(context);
        init();
    }

    public EmptyStateScreen(Context context, RelativeLayout parent, int imageSrc, String title, String subTitle, String actionText) {
        super(context);
        init();
        imageView.setImageDrawable(ContextCompat.getDrawable(context, imageSrc));
        titleView.setText(title);
        subTitleView.setText(subTitle);
        // A null actionText sets the button to GONE, so it takes no space instead of showing
        // blank.
        if (actionText != null)
            actionButton.setText(actionText);
        else
            actionButton.setVisibility(GONE);
        // Uses the parent's last measured height, so the parent should already have been laid out;
        // otherwise this is 0 and gives no useful minimum.
        contentWrapper.setMinimumHeight(parent.getMeasuredHeight());
    }

    public Button getActionButton() {
        return actionButton;
    }

    private void init() {
        inflate(getContext(), R.layout.empty_state_view, this);
        contentWrapper = (FrameLayout) findViewById(R.id.content_wrapper);
        imageView = (ImageView) findViewById(R.id.image_view);
        titleView = (TextView) findViewById(R.id.title_text_view);
        subTitleView = (TextView) findViewById(R.id.subtitle_text_view);
        actionButton = (Button) findViewById(R.id.action_button);
    }
}
