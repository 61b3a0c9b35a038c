/*
 * Row item for one member: the icon and nickname fill the row, the caller's listener handles the
 * button, and the processing flag stays on the item between binds.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;

import com.brareno.core.model.BasicMember;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

/**
 * A member row with a friend-request button. The button carries the item itself as its tag.
 */
public class PPFriendRequestItem implements PPCommonButtonItem {
    final PPUrlImage icon;
    final BasicMember member;
    final View.OnClickListener buttonListener;
    /**
     * Starts false; the item only stores what setProcessing gives it.
     */
    boolean processing = false;

    public PPFriendRequestItem(PPUrlImage icon, BasicMember member, View.OnClickListener buttonListener) {
        this.icon = icon;
        this.member = member;
        this.buttonListener = buttonListener;
    }

    public long getMemberId() {
        // Reads through to the member on every call; nothing is cached.
        return member.getMemberId();
    }

    public BasicMember getMember() {
        return member;
    }

    @Override
    public PPImage getIcon() {
        return icon;
    }

    @Override
    public CharSequence getTopString() {
        return member.getNickname();
    }

    @Override
    public CharSequence getBottomString(Context context) {
        // A null bottom line leaves the nickname alone in the row.
        return null;
    }

    @Override
    public Object getButtonTagInfo() {
        // The listener gets the whole item back as the tag, and the member with it.
        return this;
    }

    @Override
    public View.OnClickListener getButtonClickListener() {
        return buttonListener;
    }

    @Override
    public boolean isProcessing() {
        return processing;
    }

    @Override
    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    @Override
    public int getItemId() {
        return (int) member.getMemberId();
    }
}
