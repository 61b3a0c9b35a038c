/*
 * Binds each item into layout aN by setting text view fA from the item's label resource; nothing
 * else in the row is changed.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brareno.ui.R;

public class PPLabelLinkAdapter<T extends PPLabelLinkItem> extends PPCommonBaseAdapter<T> {
    public PPLabelLinkAdapter(Context context) {
        super(context, R.layout.aN);
    }

    @Override
    protected void setItemContent(int position, View view, T item) {
        TextView tvLabel = (TextView)view.findViewById(R.id.fA);
        tvLabel.setText(item.getLabelRes());
    }
}
