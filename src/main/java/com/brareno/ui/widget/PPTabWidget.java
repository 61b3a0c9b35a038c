/*
 * Builds a FrameLayout in code with two children: an image filling the frame and a badge text
 * pinned to the top right. setCount stores the count and shows the badge only for positive values.
 * getBadgeText checks the badge's visibility, so it returns null for zero or negative counts.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.ui.R;

/**
 * Tab indicator with an image and a count badge in its top right corner; the badge is hidden
 * while the count is 0.
 */
public class PPTabWidget extends FrameLayout {
    final ImageView imageView;
    final TextView badge;
    /**
     * Stored as given, even when negative; only the badge treats values below 1 as hidden.
     */
    int count = 0;

    public PPTabWidget(Context context) {
        super(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // Added first, so the badge added after it draws on top.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        badge = new TextView(context);
        badge.setTextColor(getResources().getColor(R.color.pp_badge_text));
        badge.setBackgroundColor(getResources().getColor(R.color.pp_badge_background));
        badge.setGravity(Gravity.CENTER);
        int pad = getResources().getDimensionPixelSize(R.dimen.pp_badge_padding);
        badge.setPadding(pad, 0, pad, 0);
        badge.setVisibility(View.GONE);
        addView(badge, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
    }

    public void setImage(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setCount(int count) {
        this.count = count;
        // For example, setCount(3) shows "3", while setCount(0) or setCount(-2) hides the badge
        // and leaves the old text in it.
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public int getCount() {
        return count;
    }

    /**
     * The badge text as shown, or null while it is hidden.
     */
    public CharSequence getBadgeText() {
        return badge.getVisibility() == View.VISIBLE ? badge.getText() : null;
    }
}
