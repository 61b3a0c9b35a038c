/*
 * Lists members with a button that sends a friend request, and leaves out the logged-in member. A
 * tap marks the item as processing and redraws, then calls sendFriendRequest; the callback removes
 * the item on success or clears processing on error. With setNotifyOnChange(false), list changes
 * are shown only through explicit notify calls.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.BasicMember;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPFriendRequestAdapter extends PPCommonButtonAdapter<PPFriendRequestItem> {
    BitmapDrawable loadingImg;
    BitmapDrawable defaultImg;
    View.OnClickListener btnListener;
    
    public PPFriendRequestAdapter(Context context) {
        super(context, context.getString(R.string.gq));
        loadingImg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.dn));
        defaultImg = new BitmapDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.eP));
        setNotifyOnChange(false);
        btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expects the clicked view's tag to hold its PPFriendRequestItem.
                final PPFriendRequestItem item = (PPFriendRequestItem)v.getTag();
                item.setProcessing(true);
                // Redraws at once so the row can show its processing state while the request runs.
                notifyDataSetInvalidated();
                
                ApiCallbackAdapter<Boolean> callback = new ApiCallbackAdapter<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        onBtnSuccess(item);
                    }
                    @Override
                    public void onError(Throwable e) {
                        onBtnError(item, e);
                    }
                };
                
                PPCore.getInstance().sendFriendRequest(callback, item.getMemberId());
            }
        };
    }

    /**
     * Cached id of the logged-in member; 0 means it has not been fetched yet.
     */
    long my_id = 0;
    
    /**
     * Skips the logged-in member; every other member gets an icon that loads the profile image,
     * and all share btnListener.
     */
    public void add(BasicMember friend) {
        if (my_id == 0) {
            my_id = PPImpl.getInstance().getLoginMember().getMemberId();
        }
        if (friend.getMemberId() == my_id) {
            return;
        }
        PPUrlImage icon = new PPUrlImage(loadingImg, defaultImg, friend.getProfileImgUrl());
        add(new PPFriendRequestItem(icon, friend, btnListener));
    }
    
    public void onBtnError(PPFriendRequestItem item, Throwable e) {
        item.setProcessing(false);
        notifyDataSetInvalidated();
    }
    
    /**
     * Removes the item and calls notifyDataSetChanged explicitly, because automatic notification
     * is off.
     */
    public void onBtnSuccess(PPFriendRequestItem item) {
        item.setProcessing(false);
        remove(item);
        notifyDataSetChanged();
    }
}
