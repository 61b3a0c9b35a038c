/*
 * Shows the promotion banners returned by PPCore as slides the user can page through and then
 * close. onCreate wraps either the single banner picked by the "APPBANNER_IDX" extra or every
 * banner in an AppBannerWrapper, then builds the views, binds listeners and shows index 0. Two
 * slide views take turns: during a slide the visible one moves out while the other loads the
 * target banner and moves in, and currentIndex follows the banner on screen. Load callbacks from
 * the slide views drive a delayed progress bar and the nav buttons, and the close button turns on
 * after the first load finishes or after three seconds. Every finish also tells the delegate that
 * the banner was closed.
 */
package com.brareno.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brareno.core.internal.PPCore;
import com.brareno.core.model.AppBanner;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.AppBannerWrapper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPPromotionSlideItemView;
import com.brareno.ui.widget.image.PPUrlImage;

import java.util.ArrayList;
import java.util.List;

public class PPPromotionBanner extends PPBaseActivity {

    Button closeButton;
    ArrayList<AppBannerWrapper> banners;
    ImageButton nextButton;
    ImageButton prevButton;
    private PPPromotionSlideItemView slideViewA;
    private PPPromotionSlideItemView slideViewB;

    private Drawable placeholder;

    private Display display;
    /**
     * Stays -1 until onCreate has built the views and sets it to 0.
     */
    private int currentIndex = -1;

    /**
     * Both animations are kept so isAnimating can block navigation until the current slide ends.
     */
    private SlideTranslateAnimation slideOutAnimation;
    private SlideTranslateAnimation slideInAnimation;

    ProgressBar loadingBar;
    /**
     * Read by the delayed runnable in setLoading to decide whether the progress bar should still
     * appear.
     */
    boolean loading;

    /**
     * Background applied to both slide views and set again each time a banner is shown.
     */
    private int backgroundColor = Color.rgb(38, 38, 38);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aD);

        List<AppBanner> bannerList = PPCore.getInstance().getPromotionBannerList();
        banners = new ArrayList<AppBannerWrapper>();
        // With no banners the activity finishes before any view is looked up; because finish is
        // overridden, the delegate is still told the banner closed.
        if (bannerList == null || bannerList.size() == 0) {
            finish();
            return;
        }

        Intent intent = getIntent();
        boolean hasIntendet = false;
        if (intent != null) {
            // Only an in-range index selects a single banner: with three banners, 2 shows only the
            // third, while 3 or the default -1 falls back to showing all of them.
            int idx = intent.getIntExtra("APPBANNER_IDX", -1);
            if (idx >= 0 && idx < bannerList.size()) {
                hasIntendet = true;
                AppBanner banner = bannerList.get(idx);
                String url = banner.getImgUrl();
                PPUrlImage img = null;
                // Banners without an image URL are wrapped with a null image.
                if (url != null) {
                    img = new PPUrlImage(null, null, url);
                }
                banners.add(new AppBannerWrapper(banner, img));
            }
        }

        if (!hasIntendet) {
            for (AppBanner banner : bannerList) {
                String url = banner.getImgUrl();
                PPUrlImage img = null;
                if (url != null) {
                    img = new PPUrlImage(null, null, url);
                }
                banners.add(new AppBannerWrapper(banner, img));
            }
        }

        // The placeholder has to exist before initViews, which passes it to both slide views.
        placeholder = Utility.getDrawableFromResource(R.drawable.K, getResources());

        initViews();
        bindListeners();

        // initViews has already hidden slideViewB, so the first banner goes into slideViewA, the
        // visible view.
        currentIndex = 0;
        showBanner(slideViewA, currentIndex);


    }

    /**
     * Only moves horizontally, by absolute pixel offsets, and sets its fixed 400 ms duration in
     * initialize.
     */
    private class SlideTranslateAnimation extends TranslateAnimation {
        public SlideTranslateAnimation(float fromXDelta, float toXDelta) {
            super(fromXDelta, toXDelta, 0, 0);
        }
        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            setDuration(400);
        }
    }

    /**
     * Both fields are null until the first slide, which counts as not animating.
     */
    private boolean isAnimating() {
        return ((slideOutAnimation != null && !slideOutAnimation.hasEnded())
                || (slideInAnimation != null && !slideInAnimation.hasEnded()));
    }

    private boolean canGoPrevious() {
        // With three banners, moving back is allowed from index 1 or 2, never from 0 or while a
        // slide runs.
        return !isAnimating() && banners.size() > 1 && currentIndex > 0;
    }

    private boolean canGoNext() {
        // With three banners, moving forward is allowed from index 0 or 1.
        return !isAnimating() && banners.size() > 1 && currentIndex < (banners.size()-1);
    }

    private void updateNavButtons() {
        // Only reached after a slide, which needs more than one banner, so the first and last
        // index are never the same here.
        if (currentIndex == 0) {
            prevButton.setEnabled(false);
            nextButton.setEnabled(true);
        } else if (currentIndex == (banners.size()-1)) {
            prevButton.setEnabled(true);
            nextButton.setEnabled(false);
        } else {
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    public final boolean slideToPrevious() {
        if (canGoPrevious()) {

            PPPromotionSlideItemView outItem;
            PPPromotionSlideItemView inItem;

            // Whichever view is visible moves out and the hidden one moves in, so the two views
            // swap roles on each slide.
            if (slideViewA.getVisibility() == View.VISIBLE) {
                outItem = slideViewA;
                inItem = slideViewB;
            } else {
                outItem = slideViewB;
                inItem = slideViewA;
            }

            inItem.setVisibility(View.VISIBLE);

            // The target banner starts loading into the incoming view before either animation
            // begins.
            showBanner(inItem, currentIndex - 1);

            // Moving back, the current slide leaves to the right by the display width and the
            // previous one enters from the left edge.
            slideOutAnimation = new SlideTranslateAnimation(0, display.getWidth());
            outItem.startAnimation(slideOutAnimation);

            slideInAnimation = new SlideTranslateAnimation(-display.getWidth(), 0);
            inItem.startAnimation(slideInAnimation);

            currentIndex--;

            // Hiding the outgoing view leaves the incoming one as the only visible view, which the
            // next slide uses to pick its roles.
            outItem.setVisibility(View.INVISIBLE);
            updateNavButtons();
            return true;
        }
        return false;
    }

    public final boolean slideToNext() {
        if (canGoNext()) {

            PPPromotionSlideItemView outItem;
            PPPromotionSlideItemView inItem;

            if (slideViewA.getVisibility() == View.VISIBLE) {
                outItem = slideViewA;
                inItem = slideViewB;
            } else {
                outItem = slideViewB;
                inItem = slideViewA;
            }

            inItem.setVisibility(View.VISIBLE);

            showBanner(inItem, currentIndex + 1);

            // Moving forward mirrors slideToPrevious: the current slide leaves to the left and the
            // next one enters from the right.
            slideOutAnimation = new SlideTranslateAnimation(0, -display.getWidth());
            outItem.startAnimation(slideOutAnimation);

            slideInAnimation = new SlideTranslateAnimation(display.getWidth(), 0);
            inItem.startAnimation(slideInAnimation);

            currentIndex++;

            outItem.setVisibility(View.INVISIBLE);
            updateNavButtons();
            return true;
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The delegate is called after the base finish on every path that closes this screen: the
        // close button, the timeout dialog's negative button, and an empty banner list.
        PPImpl.getInstance().getDelegate().onPromotionBannerClosed();
    }

    private void showBanner(final PPPromotionSlideItemView itemView, int index) {
        // Callers keep index inside banners, either starting at 0 or going through canGoPrevious
        // and canGoNext.
        AppBannerWrapper wrapper = banners.get(index);

        itemView.setBackgroundColor(backgroundColor);
        // The placeholder stays in place until downloadView replaces it with the banner image.
        itemView.setImageDrawable(placeholder);
        itemView.downloadView(wrapper);
    }

    private void setLoading(boolean enabled) {
        // Nav buttons are only touched with several banners; with one banner initViews has already
        // hidden them.
        if (banners.size() > 1) {
            if (enabled) {
                prevButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }
        loading = enabled;

        if (loading) {
            // The bar appears only if loading is still true 200 ms later, so a load that finishes
            // sooner never shows it.
            loadingBar.postDelayed(new Runnable() {
                public void run() {
                    if (loading == true) {
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }
            }, 200);
        } else {
            loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews() {
        slideViewA = (PPPromotionSlideItemView) findViewById(R.id.B);
        slideViewB = (PPPromotionSlideItemView) findViewById(R.id.C);
        // slideViewB starts hidden so slideViewA is the visible view that the first slide moves
        // out.
        slideViewB.setVisibility(View.INVISIBLE);
        prevButton = (ImageButton) findViewById(R.id.j);
        nextButton = (ImageButton) findViewById(R.id.l);
        loadingBar = (ProgressBar) findViewById(R.id.gJ);
        loadingBar.setVisibility(View.INVISIBLE);

        display = getWindowManager().getDefaultDisplay();

        slideViewA.setBackgroundColor(backgroundColor);
        slideViewB.setBackgroundColor(backgroundColor);

        slideViewA.setInitialParams(this, placeholder, ImageView.ScaleType.FIT_XY);
        slideViewB.setInitialParams(this, placeholder, ImageView.ScaleType.FIT_XY);

        // A single banner needs no navigation; otherwise only "previous" is disabled, because
        // display starts at index 0.
        if (banners.size() <= 1) {
            prevButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            prevButton.setEnabled(false);
        }

        closeButton = (Button)findViewById(R.id.h);
        // The close button stays disabled until three seconds pass or the first banner finishes
        // loading, whichever comes first.
        closeButton.setEnabled(false);
        closeButton.postDelayed(new Runnable() {
            public void run() {
                if (closeButton.isEnabled() == false) {
                    closeButton.setEnabled(true);
                }
            }
        }, 1000*3);
    }

    private void bindListeners() {
        final PPPromotionBanner activity = this;

        PPPromotionSlideItemView.OnSlideItemListener slideItemListener = new PPPromotionSlideItemView.OnSlideItemListener() {
            public void onStartSlideItemLoad() {
                setLoading(true);
            }

            public void onTimeOut(final PPPromotionSlideItemView itemView, final AppBannerWrapper banner) {
                // Any exception from building or showing the dialog is logged instead of being
                // passed on to the slide view.
                try {
                    setLoading(false);
                    new AlertDialog.Builder(activity)
                        .setMessage(R.string.aH)
                        .setPositiveButton(R.string.aj, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Retry downloads the same wrapper again into the same view, which
                                // starts a new load cycle.
                                itemView.downloadView(banner);
                            }
                        })
                        .setNegativeButton(R.string.Q, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        })
                        .show();
                } catch(Exception e) {
                    Utility.Log.errorWithThrowable("pplus", "error on promotion banner timeout loop.", e);
                }
            }

            public void onFinishSlideItemLoad() {
                setLoading(false);

                // A finished load enables the close button early instead of waiting the full three
                // seconds.
                if (closeButton.isEnabled() == false) {
                    closeButton.setEnabled(true);
                }
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // One listener serves the close button and both slide views; only a slide view's
                // click is passed on to onClickView.
                if (v.getId() == R.id.h) {
                    activity.finish();

                } else {
                    if (v instanceof PPPromotionSlideItemView) {
                        PPPromotionSlideItemView itemView = (PPPromotionSlideItemView) v;
                        itemView.onClickView();
                    }
                }
            }
        };

        slideViewA.setOnSlideItemListener(slideItemListener);
        slideViewB.setOnSlideItemListener(slideItemListener);

        slideViewA.setOnClickListener(clickListener);
        slideViewB.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        // With a single banner the nav buttons are hidden and get no listeners.
        if (banners.size() > 1) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.slideToPrevious();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.slideToNext();
                }
            });
        }
    }
}
