/*
 * Callback for a button inside a list row, given the row view and its tag.
 */
package com.brareno.ui.widget;

import android.view.View;

/**
 * Told which row's button was tapped, with the tag the row's item gave the button.
 */
public interface OnRowItemBtnClickListener {
    void onClick(View row, Object tag);
}
