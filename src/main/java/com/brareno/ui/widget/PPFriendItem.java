/*
 * Adapts a Friend into a list item: the nickname on top, the last-login time below, and an icon
 * that loads the profile image from its URL using the given loading and default drawables.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.model.Friend;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPFriendItem implements PPCommonBaseItem {
    protected final PPImage icon;
    protected final Friend frnd;
    protected final String lastAccessStr;
    
    public PPFriendItem(Friend frnd, BitmapDrawable loadingImg, BitmapDrawable defaultImg) {
        this.icon = new PPUrlImage(loadingImg, defaultImg, frnd.getProfileImgUrl());
        this.frnd = frnd;
        // Formatted once here, so the relative time text stays as it was when the item was built.
        this.lastAccessStr = Utility.formatRelativeDate(frnd.getRecentLoginDt());
    }

    @Override
    public CharSequence getBottomString(Context context) {
        // Null when no formatted date exists; otherwise fills string resource cm with it.
        return lastAccessStr == null ? null : context.getString(R.string.cm, lastAccessStr);
    }

    public Friend getFrnd() {
        return frnd;
    }

    @Override
    public PPImage getIcon() {
        return icon;
    }
    
    @Override
    public CharSequence getTopString() {
        return frnd.getNickname();
    }

}
