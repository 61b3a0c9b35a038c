/*
 * Handles the close button: RESULT_NO_CARRIER makes finish skip its own result, so the caller
 * receives only RESULT_FIRST_USER from showCompletionDialog.
 */
package com.brareno.ui.activity;

import android.view.View;

class PPPurchaseGoogleExtraMopActivity$3 implements android.view.View.OnClickListener {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$3(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.resultCode = PPPurchaseGoogleExtraMopActivity.RESULT_NO_CARRIER;
        activity.showCompletionDialog();
    }
}
