/*
 * Runs on PPCore's handler with the payResult from checkPayment. It ends loading, picks the ssn
 * form or the shorter form, inflates it and wires it through buildCompletionView, or else shows an
 * error message that finishes the activity on dismiss.
 */
package com.brareno.ui.activity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

class PPPurchaseGoogleExtraMopActivity$4$1$1 implements Runnable {
    final PPPurchaseGoogleExtraMopActivity$4$1 checkTask;

    PPPurchaseGoogleExtraMopActivity$4$1$1(PPPurchaseGoogleExtraMopActivity$4$1 checkTask, String payResult) {
        this.checkTask = checkTask;
        this.payResult = payResult;
    }

    @Override
    public void run() {
        PPPurchaseGoogleExtraMopActivity activity = checkTask.callback.activity;
        activity.dismissDialog(activity.loadingDialogId);
        activity.busy = false;

        // "9200" selects the ssn form and "0000" the shorter one. Any other code stops here with a
        // message from getErrorMessage, which throws NumberFormatException for a non-numeric code.
        if (payResult.equals("9200")) {
            activity.needsSsn = true;
        } else if (payResult.equals("0000")) {
            activity.needsSsn = false;
        } else {
            String msg = activity.getErrorMessage(payResult, PPPurchaseGoogleExtraMopActivity.getResultMessage());
            Log.d("pplus_temp", "checkMop Fail:" + msg);
            activity.showMessageDialog(msg);
            return;
        }

        LinearLayout ssnArea = (LinearLayout) activity.findViewById(R.id.bt);
        ssnArea.setVisibility(View.VISIBLE);

        // Five or more counted failures force the ssn form even after "0000"; resetRetryCounter
        // keeps such a count when a new screen opens.
        if (UIHelper.counter >= 5) {
            activity.needsSsn = true;
        }

        if (activity.needsSsn) {
            activity.getLayoutInflater().inflate(R.layout.D, (ViewGroup) activity.findViewById(R.id.cb));
        } else {
            activity.getLayoutInflater().inflate(R.layout.E, (ViewGroup) activity.findViewById(R.id.cb));
        }

        // This must follow the inflate, since buildCompletionView chooses view ids by needsSsn in
        // the layout just added.
        activity.buildCompletionView();
    }

	private final String payResult;
}
