/*
 * Immutable link row: the icon and label fill the row, while the value and the default flag are
 * only carried for the code that handles the click.
 */
package com.brareno.ui.widget;

import android.content.Context;

import com.brareno.ui.widget.image.PPImage;

/**
 * A row that leads somewhere: an icon and a label, optionally carrying a value for the click
 * handler and a default mark.
 */
public class PPLinkItem implements PPCommonBaseItem {
    final PPImage icon;
    final String text;
    final Object value;
    final boolean isDefault;

    public PPLinkItem(PPImage icon, String text) {
        // The short form carries no value and no default mark.
        this(icon, text, null, false);
    }

    public PPLinkItem(PPImage icon, String text, Object value, boolean isDefault) {
        this.icon = icon;
        this.text = text;
        this.value = value;
        this.isDefault = isDefault;
    }

    public Object getValue() {
        return value;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public PPImage getIcon() {
        return icon;
    }

    @Override
    public CharSequence getTopString() {
        // The label is the top line, and the bottom line is always null.
        return text;
    }

    @Override
    public CharSequence getBottomString(Context context) {
        return null;
    }
}
