/*
 * Handles the cancel button: with RESULT_CANCELED, finish sends the caller RESULT_OK carrying the
 * result string "cancel".
 */
package com.brareno.ui.activity;

import android.view.View;

class PPPurchaseGoogleExtraMopActivity$2 implements android.view.View.OnClickListener {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$2(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.resultCode = PPPurchaseGoogleExtraMopActivity.RESULT_CANCELED;
        activity.finish();
    }
}
