/*
 * Builds a labelled text input from a layout inflated into itself, reading text, hint and textSize
 * through Utility.getAttrString, and keeps a status that follows whether the input is empty. The
 * TextWatcher sets EMPTY or NON_EMPTY after each edit, setStatus lets callers set ERROR or OK, and
 * DefaultOnClickListener uses the status to decide whether to clear the field. Getters expose the
 * label, the input, the OK/NO icons and the progress bar for callers to drive.
 */
package com.brareno.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brareno.ui.R;
import com.brareno.ui.internal.Utility;

public class PPDialogEditItem extends RelativeLayout {

    /**
     * Each constant carries a drawable resource id in resId.
     */
    enum EditStatus {
        EMPTY(R.drawable.aT), NON_EMPTY(R.drawable.aT), ERROR(R.drawable.aT), OK(
                R.drawable.aT);

        int resId;

        EditStatus(int resId) {
            this.resId = resId;
        }
    }

    TextView label;
    EditText edit;
    ImageView iv_ok, iv_no;
    ProgressBar loading;
    /**
     * Starts as EMPTY and is overwritten on every text change, so an ERROR or OK set by a caller
     * lasts only until the next edit.
     */
    EditStatus status;

    public PPDialogEditItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.p, this, true);

        String strText = Utility.getAttrString(getResources(), attrs, "text");
        String strHint = Utility.getAttrString(getResources(), attrs, "hint");
        String strTextSize = Utility.getAttrString(getResources(), attrs,
                "textSize");

        // The container takes no focus itself; taps on it are passed to the input by the click
        // listener below.
        setFocusable(false);

        label = (TextView) findViewById(R.id.z);
        edit = (EditText) findViewById(R.id.w);
        iv_ok = (ImageView) findViewById(R.id.y);
        iv_no = (ImageView) findViewById(R.id.x);
        loading = (ProgressBar) findViewById(R.id.cU);

        status = EditStatus.EMPTY;

        if (strText != null && strText.length() > 0) {
            label.setText(strText);
            label.setVisibility(View.VISIBLE);
        } else {
            // Without text the label is removed from the layout, so getLabel then returns a
            // detached view.
            removeView(label);
        }

        edit.setHint(strHint);

        // Expects a value ending in a two-character unit, such as "18sp", which gives 18 sp; a
        // value of one character makes substring throw, and a non-numeric remainder makes
        // parseFloat throw.
        if (strTextSize != null) {
            edit.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    Float.parseFloat(strTextSize.substring(0, strTextSize
                            .length() - 2)));
        }

        // set Listener
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit.requestFocus();
            }
        });

        edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable et) {
                // Length 0 maps to EMPTY, and anything longer maps to NON_EMPTY.
                if (et.length() <= 0) {
                    setStatus(EditStatus.EMPTY);

                } else {
                    setStatus(EditStatus.NON_EMPTY);
                }

            }
        });
    }

    public EditText getEdit() {
        return edit;
    }

    /**
     * Reads the current text; gives an empty string when the field is blank.
     */
    public String getEditVal() {
        return edit.getEditableText().toString();
    }

    public ImageView getIconNO() {
        return iv_no;
    }

    public ImageView getIconOK() {
        return iv_ok;
    }

    public TextView getLabel() {
        return label;
    }

    public ProgressBar getLoading() {
        return loading;
    }

    public void setStatus(EditStatus status) {
        this.status = status;
    }

    /**
     * Clears the input only when status is NON_EMPTY; clearing fires the watcher, which sets
     * EMPTY. Other statuses leave the text alone.
     */
    public class DefaultOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
        	switch (status) {
        	case NON_EMPTY:
        	    edit.setText("");
        	    break;
        	}
        }

    }

}
