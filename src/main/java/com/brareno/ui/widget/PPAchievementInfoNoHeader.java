/*
 * Achievement info view that inflates its own layout and ignores the total game count, so no title
 * text is ever set.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.brareno.ui.R;

public class PPAchievementInfoNoHeader extends PPAchievementInfo {

    public PPAchievementInfoNoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.c;
    }

    @Override
    public void setTotalGameCount(long totalGameCount) {
    }

}
