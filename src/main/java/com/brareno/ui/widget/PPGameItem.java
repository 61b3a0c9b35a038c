/*
 * Adapts an App into a list item: the title on top, the last-login time below, and an icon loaded
 * from the app's image URL for the given pixel width.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.internal.model.App;
import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.image.PPImage;
import com.brareno.ui.widget.image.PPUrlImage;

public class PPGameItem implements PPCommonBaseItem {
    final PPImage icon;
    final App app;

    public PPGameItem(App app, BitmapDrawable defaultImg, int imgWidth) {
        // The same drawable serves as both the loading and the default image.
        this.icon = new PPUrlImage(defaultImg, defaultImg, app.getImageUrl(imgWidth));
        this.app = app;
    }

    public App getApp() {
        return app;
    }
    
    @Override
    public CharSequence getBottomString(Context context) {
        // Returns null when the app has no login date, so a row can hide its bottom line.
        return app.getLoginDt() != null ? context.getString(R.string.cm, Utility.formatRelativeDate(app.getLoginDt())) : null;
    }

    @Override
    public PPImage getIcon() {
        return icon;
    }

    @Override
    public CharSequence getTopString() {
        return app.getAppTitle();
    }    
}
