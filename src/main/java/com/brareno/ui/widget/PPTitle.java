/*
 * Builds a horizontal bar in code: the title takes all spare width, and the button, hidden at
 * first, sits at the right end. setButtonText both sets the text and makes the button visible. No
 * method of this class hides the button again.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.ui.R;

/**
 * Title bar of a screen: the title text and an optional button at its right end, shown once it
 * is given a text.
 */
public class PPTitle extends LinearLayout {
    final TextView titleText;
    final Button button;

    public PPTitle(Context context) {
        this(context, null);
    }

    public PPTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        titleText = new TextView(context);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setTextColor(getResources().getColor(R.color.pp_title_text));
        titleText.setSingleLine(true);
        // Zero width with weight 1 gives the title whatever the button leaves, so a long
        // single-line title is cut short instead of pushing the button off the bar.
        addView(titleText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        button = new Button(context);
        button.setVisibility(View.GONE);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        titleText.setText(text);
    }

    public CharSequence getText() {
        return titleText.getText();
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    /**
     * Lets callers change the button in ways the setters do not cover.
     */
    public Button getButton() {
        return button;
    }
}
