/*
 * Handles the pay button. It reads the ssn input of whichever form is showing, checks its length
 * and, in the ssn form, two checkboxes, then starts the payment thread. A failed check shows the
 * error dialog, which does not finish the activity, so the user can correct the input and press
 * again.
 */
package com.brareno.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

class PPPurchaseGoogleExtraMopActivity$1 implements android.view.View.OnClickListener {
    final PPPurchaseGoogleExtraMopActivity activity;

    PPPurchaseGoogleExtraMopActivity$1(PPPurchaseGoogleExtraMopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // busy is also true during the initial loading and while a payment runs, so a second press
        // at those times is ignored.
        if (activity.busy)
            return;

        // In the ssn form the value is the two fields joined, e.g. 6 plus 7 characters give the 13
        // checked below; the other form reads a single field.
        if (activity.needsSsn) {
            String ssnF = ((EditText) activity.findViewById(R.id.cc)).getText().toString();
            String ssnE = ((EditText) activity.findViewById(R.id.cd)).getText().toString();
            activity.ssn = ssnF + ssnE;
        } else {
            activity.ssn = ((EditText) activity.findViewById(R.id.ce)).getText().toString();
        }

        if (activity.needsSsn && activity.ssn.length() != 13) {
            String wrongSsn = activity.getString(R.string.em);
            activity.showErrorDialog(wrongSsn);
            return;
        }

        if (!activity.needsSsn && activity.ssn.length() != 7) {
            String wrongBirthDate = activity.getString(R.string.en);
            activity.showErrorDialog(wrongBirthDate);
            return;
        }

        // The keyboard is hidden only after both length checks pass.
        UIHelper.hideKeyboard(activity.getApplicationContext(), activity.contentLayout.getWindowToken());

        if (activity.needsSsn) {
            CheckBox checkEula1 = (CheckBox) activity.findViewById(R.id.m);
            if (!checkEula1.isChecked()) {
                String uncheckedEulaMsg = activity.getString(R.string.dy);
                activity.showErrorDialog(uncheckedEulaMsg);
                return;
            }

            CheckBox checkEula2 = (CheckBox) activity.findViewById(R.id.n);
            if (!checkEula2.isChecked()) {
                String uncheckedEulaMsg2 = activity.getString(R.string.el);
                activity.showErrorDialog(uncheckedEulaMsg2);
                return;
            }
        }

        // busy is set before the thread starts, so taps and back presses stay blocked until a
        // handler post in mopPayThread clears it.
        activity.showDialog(activity.progressDialogId);
        activity.busy = true;
        (activity.new mopPayThread()).start();
    }
}
