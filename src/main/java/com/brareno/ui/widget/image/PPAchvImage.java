/*
 * Chooses between two images, fixed at construction: the locked image, or a PPUrlImage for the
 * achievement's image URL that handles loading and errors. A null achievement counts as locked and
 * gives the URL image a null URL.
 */
package com.brareno.ui.widget.image;

import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.internal.model.FriendCompare.AchievementCompare;
import com.brareno.core.model.Achievement;

/**
 * An achievement's icon: a locked achievement shows the locked image, any other its own image
 * from its URL (the loading image until it arrives, the error image if it cannot be had).
 */
public class PPAchvImage extends PPImage {
    final BitmapDrawable lockedImg;
    final PPUrlImage urlImage;
    final boolean locked;

    public PPAchvImage(BitmapDrawable loadingImg, BitmapDrawable lockedImg, BitmapDrawable errorImg,
            Achievement achievement) {
        this.lockedImg = lockedImg;
        this.locked = achievement == null || achievement.getStatus() == Achievement.Status.LOCK;
        this.urlImage = new PPUrlImage(loadingImg, errorImg, achievement == null ? null : achievement.getImgUrl());
    }

    public PPAchvImage(BitmapDrawable loadingImg, BitmapDrawable lockedImg, BitmapDrawable errorImg,
            AchievementCompare achievement) {
        // The compared achievement must not be null, though the achievement inside it may be.
        this(loadingImg, lockedImg, errorImg, achievement.getAchievement());
    }

    @Override
    public BitmapDrawable getIcon(PPImageCallback callback) {
        // A locked achievement never starts a download and never uses the callback.
        return locked ? lockedImg : urlImage.getIcon(callback);
    }
}
