/*
 * Replaces the list's background, in every constructor, with a rounded box that has a 1-pixel
 * border in the resource colors. It also turns off the vertical scrollbar.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.brareno.ui.R;

/**
 * A list drawn as one rounded box, used for the grouped rows of the dashboard screens.
 */
public class RoundedRectListView extends ListView {

    public RoundedRectListView(Context context) {
        super(context);
        init();
    }

    public RoundedRectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedRectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        GradientDrawable box = new GradientDrawable();
        box.setColor(getResources().getColor(R.color.pp_list_background));
        box.setStroke(1, getResources().getColor(R.color.pp_list_border));
        box.setCornerRadius(getResources().getDimensionPixelSize(R.dimen.pp_list_corner_radius));
        setBackgroundDrawable(box);
        // A zero cache color hint keeps the list from filling its background with a solid color
        // while scrolling, so the rounded box stays visible.
        setCacheColorHint(0);
        setVerticalScrollBarEnabled(false);
    }
}
