/*
 * Binds App rows like a plain game list, but decides for each row whether to show an arrow and
 * enable the row. setItemContent fills an icon, a top title and an optional bottom line through a
 * Tag of view lookups, loading the icon asynchronously. showArrow supplies the arrow rule, so
 * subclasses can change it.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareno.core.internal.model.App;
import com.brareno.core.model.YN;
import com.brareno.ui.R;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPImageCallback;

/**
 * PPGameAdapterForMemberShipApp
 * @see PPGameAdapter
 */
public class PPGameAdapterForMemberShipApp extends PPCommonAdapter<PPGameItem> {
    BitmapDrawable defaultImg;
    Context ctx;
    int imgWidth;
    
    public PPGameAdapterForMemberShipApp(Context ctx) {
        super(ctx, R.layout.aH);
        this.ctx = ctx;
        defaultImg = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dk));
        imgWidth = getContext().getResources().getDimensionPixelSize(R.dimen.F);
    }

    /**
     * Holds the four child views of one row so they are looked up together.
     */
    public static class Tag {
        public final ImageView imageView;
        public final TextView textViewTop;
        public final TextView textViewBottom;
        public final ImageView ivArrow;

        public Tag(View view) {
            imageView = (ImageView)view.findViewById(R.id.dF);
            textViewTop = (TextView)view.findViewById(R.id.eT);
            textViewBottom = (TextView)view.findViewById(R.id.dJ);
            ivArrow = (ImageView)view.findViewById(R.id.fy);
        }
    };
    
    public void add(App app) {
        add(new PPGameItem(app, defaultImg, imgWidth));
    }

    /**
     * 기본의 set ItemContent 에서 애로까지 붙이는 변경하여 애로를 붙이는 조건을 변경해야한다.
     */
	@Override
    protected void setItemContent(final int position, View view, PPGameItem item) {
        Tag tag = (Tag) view.getTag();
        // A view with no tag gets a fresh set of lookups.
        if (tag == null) {
            tag = new Tag(view);
        }

        final PPImage icon = item.getIcon();
        // Without an icon, the image view is hidden only if it has no drawable yet, and its
        // pressed state follows the row.
        if (icon == null) {
            if (tag.imageView.getDrawable() == null) {
                tag.imageView.setVisibility(View.GONE);
            }
            tag.imageView.setPressed(view.isPressed());
        } else {
            final ImageView iv = tag.imageView;
            // Tagging the view with this icon lets the callback detect a recycled view: the loaded
            // image is applied only if the view still shows the same icon and the row is not
            // position 0; otherwise the list is asked to redraw.
            iv.setTag(icon);
            BitmapDrawable img = icon.getIcon(new PPImageCallback() {
                @Override
                public void onImageLoaded(BitmapDrawable loadedIcon) {
                    if ((icon == iv.getTag()) && (position != 0)) {
                        iv.setBackgroundDrawable(loadedIcon);
                    } else {
                        requestInvalidate();
                    }
                }
            });
            // getIcon's immediate result is used as the background now; the callback may replace
            // it later.
            img.setDither(false);
            tag.imageView.setBackgroundDrawable(img);
        }

        if (item.getTopString() == null) {
            tag.textViewTop.setVisibility(View.GONE);
        } else {
            tag.textViewTop.setVisibility(View.VISIBLE);
            tag.textViewTop.setText(item.getTopString());
        }
        // The bottom line is shown only when showBottom() is true and the item has a bottom
        // string.
        if (!(showBottom() && (item.getBottomString(getContext()) != null))) {
            tag.textViewBottom.setVisibility(View.GONE);
        } else {
            tag.textViewBottom.setVisibility(View.VISIBLE);
            tag.textViewBottom.setText(item.getBottomString(getContext()));
        }

        // 업적 또는 리더보드가 있는 게임에만 애로를 붙임.
        if (showArrow(item) == false) {
            // Rows without an arrow are also disabled.
            view.setEnabled(false);
            tag.ivArrow.setVisibility(View.GONE);
        } else {
            view.setEnabled(true);
            tag.ivArrow.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 아이템에 애로를 표시할지 여부를 리턴합니다.
     * 
     * @param item
     *          표시할 item
     *          
     * @return 업적 또는 리더보드가 N 이 아니면 true
     */
    protected boolean showArrow(PPGameItem item) {
    	// Example: achievement N with leaderboard Y gives true; only both N gives false.
    	if (item.getApp().getAchievementYn() == YN.N && item.getApp().getLeaderboardYn() == YN.N) {
            return false;
        } else {
            return true;
        }
    }
}
