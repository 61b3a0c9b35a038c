/*
 * Opens the page UIHelper.startEula shows for this EulaLinkItem; buildCompletionView attaches it
 * to the help link only in the ssn form.
 */
package com.brareno.ui.activity;

import android.view.View;

import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

class PPPurchaseGoogleExtraMopActivity$5 implements android.view.View.OnClickListener {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$5(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UIHelper.startEula(activity, new EulaLinkItem(R.string.ft, R.string.bw));
    }
}
