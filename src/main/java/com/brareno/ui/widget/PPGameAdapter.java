/*
 * Turns App records into PPGameItem rows in layout aH, all sharing one default drawable and an
 * icon width in pixels taken from dimension F. With setNotifyOnChange(false), add does not refresh
 * the list, so callers must notify.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.brareno.core.internal.model.App;
import com.brareno.ui.R;

public class PPGameAdapter extends PPCommonAdapter<PPGameItem> {
    BitmapDrawable defaultImg;
    Context ctx;
    int imgWidth;
    
    public PPGameAdapter(Context ctx) {
        super(ctx, R.layout.aH);
        this.ctx = ctx;
        defaultImg = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.dk));
        setNotifyOnChange(false);
        imgWidth = getContext().getResources().getDimensionPixelSize(R.dimen.F);
    }

    public void add(App app) {
        add(new PPGameItem(app, defaultImg, imgWidth));
    }
}
