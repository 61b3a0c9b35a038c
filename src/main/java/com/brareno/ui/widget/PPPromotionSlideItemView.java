/*
 * Shows one promotion banner. downloadView records the banner in current, tells the listener a
 * load has started, and ends the load through finishLoad: at once when there is no image or it is
 * already loaded, otherwise when the image callback fires. While the image is outstanding, a task
 * posted on the view reports a time-out after LOAD_TIMEOUT_MS. current and timeoutTask are shared
 * by both paths: each downloadView cancels the old task, and results for a banner that is no
 * longer current are dropped. setInitialParams should run first, or the placeholder is null and a
 * banner without an image clears the view.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brareno.ui.internal.AppBannerWrapper;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.image.PPImageCallback;

/**
 * One slide of the promotion banner screen. It downloads its banner's image, tells the listener
 * when loading starts and ends, and reports a time-out if the image does not arrive in time.
 */
public class PPPromotionSlideItemView extends ImageView {

    public interface OnSlideItemListener {
        void onStartSlideItemLoad();

        void onFinishSlideItemLoad();

        void onTimeOut(PPPromotionSlideItemView itemView, AppBannerWrapper banner);
    }

    /**
     * Ten seconds, given to postDelayed in milliseconds.
     */
    static final long LOAD_TIMEOUT_MS = 10000L;

    Activity activity;
    Drawable placeholder;
    OnSlideItemListener listener;
    /**
     * Banner of the latest downloadView; the image callback and the time-out task compare against
     * it to ignore older banners.
     */
    AppBannerWrapper current;
    /**
     * Pending time-out task, or null when none is posted; cancelTimeout and the task itself reset
     * it.
     */
    Runnable timeoutTask;

    public PPPromotionSlideItemView(Context context) {
        super(context);
    }

    public PPPromotionSlideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitialParams(Activity activity, Drawable placeholder, ScaleType scaleType) {
        this.activity = activity;
        this.placeholder = placeholder;
        setScaleType(scaleType);
    }

    public void setOnSlideItemListener(OnSlideItemListener listener) {
        this.listener = listener;
    }

    public AppBannerWrapper getBanner() {
        return current;
    }

    /**
     * Shows the banner's image, downloading it first if needed.
     */
    public void downloadView(final AppBannerWrapper wrapper) {
        current = wrapper;
        // A time-out still posted for the previous banner would otherwise fire during this load.
        cancelTimeout();
        if (listener != null) {
            listener.onStartSlideItemLoad();
        }
        // Without an image, the placeholder shows and the load ends at once, with no time-out
        // posted.
        if (wrapper.image == null) {
            setImageDrawable(placeholder);
            finishLoad();
            return;
        }
        // getIcon may return a placeholder and call back later; by then another banner may be
        // current, in which case the callback does nothing.
        BitmapDrawable icon = wrapper.image.getIcon(new PPImageCallback() {
            @Override
            public void onImageLoaded(BitmapDrawable image) {
                if (current != wrapper) {
                    return;
                }
                cancelTimeout();
                setImageDrawable(image);
                finishLoad();
            }
        });
        // When the image is already loaded, icon is the image itself and no time-out is needed.
        if (wrapper.image.isLoaded()) {
            setImageDrawable(icon);
            finishLoad();
            return;
        }
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                timeoutTask = null;
                // Reports only if this banner is still current and its image never arrived; it
                // does not call finishLoad.
                if (current == wrapper && !wrapper.image.isLoaded() && listener != null) {
                    listener.onTimeOut(PPPromotionSlideItemView.this, wrapper);
                }
            }
        };
        postDelayed(timeoutTask, LOAD_TIMEOUT_MS);
    }

    private void finishLoad() {
        if (listener != null) {
            listener.onFinishSlideItemLoad();
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    /**
     * A tap on the slide opens the banner's link in the browser.
     */
    public void onClickView() {
        if (current == null || current.banner == null) {
            return;
        }
        String url = current.banner.getLinkUrl();
        if (url != null && url.length() > 0) {
            UIHelper.openUrlInBrowser(getContext(), url);
        }
    }
}
