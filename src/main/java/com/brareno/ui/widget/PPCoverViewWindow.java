/*
 * Shows a bitmap in a popup window sized to the frame drawable's intrinsic size and placed centred
 * at the top of the activity's content area, and lets it slide between an expanded and a collapsed
 * position. The Activity constructor places the window, may schedule an automatic collapse, and
 * installs handlers on the content image, the two toggle icons and a touch forwarder. resizeView
 * is the animation loop: it moves the inner view's bottom edge by PLUS pixels every MOVE_TIME
 * milliseconds until it reaches minBottom or maxBottom. The flags isShowMode, isSizeChanging and
 * isUserChangeThis are shared by that loop, the timer and the click handlers.
 */
package com.brareno.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.CoverView;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class PPCoverViewWindow extends PopupWindow {

    /**
     * Pixels the inner view's bottom edge moves in one animation frame.
     */
    private final int PLUS = 30;
    /**
     * Delay in milliseconds between animation frames, so the edge moves about 30 px every 20 ms.
     */
    private final int MOVE_TIME = 20;
    /**
     * Milliseconds after opening before a cover view collapses itself, unless the user has toggled
     * it first.
     */
    private final int AUTO_HIDE_TIME = 8000;
    /**
     * Collapsed bottom edge of the inner view, set to 36 dp in pixels; maxBottom is the expanded
     * edge, equal to the frame height.
     */
    private int minBottom = 0;
    private int maxBottom = 0;
    /**
     * True when the last finished state is expanded; resizeView then shrinks toward minBottom and
     * flips this flag only on arrival.
     */
    private boolean isShowMode = true;
    /**
     * Set while a resize animation runs so a button tap does not start a second loop; cleared when
     * resizeView reaches either end.
     */
    private boolean isSizeChanging = false;
    /**
     * Set by either toggle icon; the auto-collapse timer checks it and does nothing once the user
     * has toggled.
     */
    private boolean isUserChangeThis = false;

    private ImageView ivFrame = null;

    private ImageView ivNews = null;
    private ImageView ivClose = null;
    
    private ImageView ivContent = null;

    private final String defaultLinkUrl = "http://cover-link.example/home";

    private Activity parentAct = null;
    
    /**
     * Leaves every view field null and shows nothing; resizeView and setContentImage rely on
     * fields set only by the Activity constructor.
     */
    public PPCoverViewWindow(Context context) {
        super(context);
    }

    public Activity getParentActivity() {
        return parentAct;
    }
    
    /**
     * Expects the view to contain the frame, news, close and content images plus the inner view
     * R.id.bl; the frame must have a drawable, because its intrinsic size becomes the window size.
     */
    public PPCoverViewWindow(final Activity act, final View view, Bitmap imgContent, boolean isCoverView) {
        super(view);
        parentAct = act;
        ivFrame = (ImageView) view.findViewById(R.id.bo);

        ivNews = (ImageView) view.findViewById(R.id.am);
        ivClose = (ImageView) view.findViewById(R.id.al);

        ivContent = (ImageView) view.findViewById(R.id.bm);
        ivContent.setImageBitmap(imgContent);
        
        int realWidth = ivFrame.getDrawable().getIntrinsicWidth();
        int realHeight = ivFrame.getDrawable().getIntrinsicHeight();

        setWidth(realWidth);
        setHeight(realHeight);

        minBottom = Utility.dpToPx(36.0F, act.getResources());
        maxBottom = realHeight;

        // The content view's height is used to find where the content area starts on screen.
        final View parentView = act.getWindow().getDecorView().findViewById(android.R.id.content);

        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080 x 1920 display, a 600 px frame and a 1776 px content area give left 240
        // and top 144.
        final int left = (metrics.widthPixels - realWidth) / 2;
        final int top = metrics.heightPixels - parentView.getHeight();

        // parentView.getHeight() is read before this call, so the content view needs to have been
        // laid out for top to be meaningful.
        showAtLocation(parentView, Gravity.NO_GRAVITY, left, top);
        
        // A cover view starts expanded and collapses after AUTO_HIDE_TIME; otherwise, if
        // stateShowed is false, it opens already collapsed, and with stateShowed true it stays
        // expanded.
        if (isCoverView) {
            ivContent.postDelayed(new Runnable() {
                public void run() {
                    // 사용자가 변경(작아졌다 커졌다)한 적이 없다.
                    if (isUserChangeThis == false) {
                        // Marked before the loop starts so a later tap does not start a competing
                        // one.
                        isSizeChanging = true;
                        resizeView(getContentView().findViewById(R.id.bl));
                    }
                }
            }, AUTO_HIDE_TIME);
        } else if (!((PPImpl)PPImpl.getInstance()).coverViewManager.stateShowed) {
            // Hidden first so the expanded layout is not seen during the one-second wait before it
            // is moved to the collapsed position.
            final View innerView = getContentView().findViewById(R.id.bl);
            innerView.setVisibility(View.INVISIBLE);
            innerView.postDelayed(new Runnable() {
                public void run() {
                    // Sets the collapsed state directly rather than animating: isShowMode false,
                    // news icon shown, close icon hidden.
                    isShowMode = false;
                    ivNews.setVisibility(View.VISIBLE);
                    ivClose.setVisibility(View.INVISIBLE);
                    
                    int bottom = minBottom;
                    // Places the view so its bottom edge sits at minBottom while keeping its
                    // height.
                    innerView.layout(innerView.getLeft(), bottom - innerView.getHeight(),
                                     innerView.getRight(), bottom);
                    isSizeChanging = false;
                    innerView.setVisibility(View.VISIBLE);
                }
            }, 1000);
        }
        
        // Opens the link in a browser and notifies the delegate; nothing happens when the link is
        // null or empty.
        ivContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CoverView coverView = ((PPImpl)PPImpl.getInstance()).coverViewManager.coverViewData;
                String marketLinkUrl = null;
                // Without loaded cover data the fixed default link is used, and no tracking
                // parameters are added.
                if (coverView == null) {
                    marketLinkUrl = defaultLinkUrl;
                } else {
                    marketLinkUrl = coverView.getMarketLnkUrl();
                }
                if (marketLinkUrl != null && marketLinkUrl.length() > 0) {
                    StringBuilder sb = new StringBuilder(marketLinkUrl);
                    // Tracking parameters only exist when cover view data was loaded
                    if (coverView != null) {
                        String ud_id = Util.getMd5(PPCore.getInstance().getUdid());
                        
                        // Appended as a query string starting with '?', so marketLinkUrl is taken
                        // to have no query of its own; a base L becomes
                        // L?coverview_id=…&from_app_id=…&to_app_id=…&ud_id= followed by the MD5 of
                        // the udid.
                        String coverview_id = "?coverview_id=" + coverView.getAppCoverviewId();
                        String from_app_id = "&from_app_id=" + PPCore.getInstance().getConfig().appId;
                        String to_app_id = "&to_app_id=" + coverView.getAppId();
                        String ud_id_param = "&ud_id=" + ud_id;
                        
                        sb.append(coverview_id).append(from_app_id).append(to_app_id).append(ud_id_param);
                    }
                    UIHelper.openUrlInBrowser(parentAct.getApplicationContext(), sb.toString());
                    PPImpl.getInstance().getDelegate().notifyCoverViewClicked();
                }
            }
        });
        
        // Toggles the view and records stateShowed true, so later windows opened with isCoverView
        // false stay expanded.
        ivNews.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isUserChangeThis = true;
                if (!isSizeChanging) {
                    isSizeChanging = true;
                    resizeView(getContentView().findViewById(R.id.bl));
                }
                
                ((PPImpl)PPImpl.getInstance()).coverViewManager.stateShowed = true;
            }
        });

        // Same toggle as ivNews, but records stateShowed false, so later non-cover windows open
        // collapsed.
        ivClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isUserChangeThis = true;
                if (!isSizeChanging) {
                    isSizeChanging = true;
                    resizeView(getContentView().findViewById(R.id.bl));
                }
                
                ((PPImpl)PPImpl.getInstance()).coverViewManager.stateShowed = false;
            }
        });
        
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Moves popup-local coordinates into the activity's frame; a touch at (10, 20)
                // with left 240 and top 144 becomes (250, 164).
                event.setLocation(event.getX() + left, event.getY() + top);
                act.dispatchTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Performs one animation frame and reschedules itself on ivFrame every MOVE_TIME ms until the
     * edge reaches its target. Example, collapsing with minBottom 72 and maxBottom 400: the
     * bottoms go 370, 340, … 100, then 70 is clamped to 72, and the next call sees 72, sets
     * isShowMode false, clears isSizeChanging and swaps the icons.
     */
    public void resizeView(final View coverView) {

        int bottom = coverView.getBottom();
        if (!isShowMode) {
            // 원상복귀 됨.
            if (bottom == maxBottom) {
                isShowMode = true;
                isSizeChanging = false;
                
                ivNews.setVisibility(View.INVISIBLE);
                ivClose.setVisibility(View.VISIBLE);
                return;
            } else {
                bottom += PLUS;
                if (bottom > maxBottom) {
                    bottom = maxBottom;
                }
            }
            
        } else {
            // 작게 되었다.
            if (minBottom == bottom) {
                isShowMode = false;
                isSizeChanging = false;
                
                ivNews.setVisibility(View.VISIBLE);
                ivClose.setVisibility(View.INVISIBLE);
                return;
            } else {
                bottom -= PLUS;
                if (bottom < minBottom) {
                    bottom = minBottom;
                }
            }
        }
        
        
        // Moves the view without changing its height.
        coverView.layout(coverView.getLeft(), bottom - coverView.getHeight(),
                         coverView.getRight(), bottom);

        ivFrame.postDelayed(new Runnable() {
            public void run() {
                resizeView(coverView);
            }
        }, MOVE_TIME);
    }

    /**
     * Replaces the displayed bitmap; needs the Activity constructor to have run.
     */
    public void setContentImage(Bitmap bitmap) {
        ivContent.setImageBitmap(bitmap);
    }
}
