/*
 * Row contract for an icon and two lines of text; only the bottom line takes a Context.
 */
package com.brareno.ui.widget;

import android.content.Context;

import com.brareno.ui.widget.image.PPImage;

/**
 * A list row with an icon and two lines of text. A null string hides its line.
 */
public interface PPCommonBaseItem {
    PPImage getIcon();

    CharSequence getTopString();

    CharSequence getBottomString(Context context);
}
