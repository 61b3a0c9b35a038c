/*
 * Moves focus from the front ssn field to the back one once the front holds exactly 6 characters
 * and the back is empty; the other two callbacks do nothing.
 */
package com.brareno.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;

class PPPurchaseGoogleExtraMopActivity$6 implements TextWatcher {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$6(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Requiring an empty back field keeps later edits to the front from pulling focus away.
        if (activity.ssnFrontEdit.getText().length() == 6 && activity.ssnBackEdit.getText().length() == 0) {
            activity.ssnBackEdit.requestFocus();
        }
    }
}
