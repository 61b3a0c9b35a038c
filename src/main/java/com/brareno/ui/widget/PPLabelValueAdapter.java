/*
 * Binds each item into layout aO, writing the item's label into text view fA and its value into
 * fL; the row's other views stay as the layout defines them.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.brareno.ui.R;

public class PPLabelValueAdapter<T extends PPLabelValueItem> extends PPCommonBaseAdapter<T> {

    public PPLabelValueAdapter(Context context) {
        super(context, R.layout.aO);
    }

    @Override
    protected void setItemContent(int position, View view, T item) {
        TextView tvLabel = (TextView)view.findViewById(R.id.fA);
        TextView tvValue = (TextView)view.findViewById(R.id.fL);
        tvLabel.setText(item.getLabel());
        tvValue.setText(item.getValue()); 
    }
}
