package com.brareno.ui.dialog.login;

import android.app.Activity;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;

/**
 * Callback for the password login tried after registration reported a duplicate account.
 */
class PPMemberMerge$9$1 extends ApiCallbackAdapter {
    final PPMemberMerge$9 outer;
    PPMemberMerge$9$1(PPMemberMerge$9 outer) {
        this.outer = outer;
    }

    private void finishLoggedIn() {
        outer.owner.dismissProgress();
        outer.owner.setResult(Activity.RESULT_OK);
        outer.owner.finish();
    }

    @Override
    public void onSuccess(Object result) {
        outer.owner.dismissProgress();
        outer.owner.setResult(Activity.RESULT_OK);
        outer.owner.finish();
    }

    @Override
    public void onError(Throwable error) {
        // Progress is dismissed on every error before it is handled.
        outer.owner.dismissProgress();
        if (error instanceof ApiFailException) {
            ApiFailException ex = (ApiFailException) error;
            // An existing member opens the dialog whose message getMessageResId supplies.
            if (ex.resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
                outer.owner.showDialog(outer.owner.memberExistsDialogId);
            } else if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                // The merge result carries the typed email and password with memberName as the
                // nickname.
                outer.owner.setResult(777, DialogUtil.buildEmailIntent(outer.owner.emailInput.getEditVal(), outer.owner.passwordInput.getEditVal(), outer.owner.memberName));
                outer.owner.finish();
            } else {
                outer.owner.showErrorDialog(error);
                outer.owner.confirmButton.setEnabled(true);
            }
        } else {
            outer.owner.showErrorDialog(error);
            outer.owner.confirmButton.setEnabled(true);
        }
    }

}
