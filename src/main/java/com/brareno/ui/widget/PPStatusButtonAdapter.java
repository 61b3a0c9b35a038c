/*
 * Adapts PPStatusButtonItem rows to a layout with a title and a button. setItemContent fills both
 * from the item and sends button taps to onBtnClicked, which does nothing unless a subclass
 * overrides it.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brareno.ui.R;

/**
 * Rows of a title and a state button. A tap on the button goes to onBtnClicked with the row's
 * item; selected rows show the button highlighted.
 */
public class PPStatusButtonAdapter extends PPCommonBaseAdapter<PPStatusButtonItem> {

    public PPStatusButtonAdapter(Context context) {
        super(context, R.layout.pp_status_button_row);
    }

    /**
     * Called when the button of a row is tapped.
     */
    public void onBtnClicked(PPStatusButtonItem item) {
    }

    @Override
    protected void setItemContent(int position, View view, final PPStatusButtonItem item) {
        TextView title = (TextView) view.findViewById(R.id.pp_status_title);
        Button button = (Button) view.findViewById(R.id.pp_status_button);
        title.setText(item.getTitle());
        button.setText(item.getButtonText());
        button.setSelected(item.isSelected());
        // A new listener is set on every bind, so a recycled row view always reports the item it
        // currently shows.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnClicked(item);
            }
        });
    }
}
