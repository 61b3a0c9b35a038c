/*
 * Opens UIHelper.startEula with a different second resource than $5; buildCompletionView attaches
 * it to the eula link in both forms.
 */
package com.brareno.ui.activity;

import android.view.View;

import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

class PPPurchaseGoogleExtraMopActivity$7 implements android.view.View.OnClickListener {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$7(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        UIHelper.startEula(activity, new EulaLinkItem(R.string.ft, R.string.bz));
    }
}
