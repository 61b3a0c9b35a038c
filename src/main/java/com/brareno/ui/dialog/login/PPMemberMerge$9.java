package com.brareno.ui.dialog.login;

import android.app.Activity;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.UIHelper;

/**
 * Callback for register from the confirm flow.
 */
class PPMemberMerge$9 extends ApiCallbackAdapter {
    final PPMemberMerge owner;

    PPMemberMerge$9(PPMemberMerge owner) {
        this.owner = owner;
    }

    private void loginWithPassword() {
        PPCore.getInstance().login(new PPMemberMerge$9$1(this),
                owner.emailInput.getEditVal(),
                owner.passwordInput.getEditVal(), false, UIHelper.getSuffixText());
    }

    private void finishRegistered() {
        owner.setResult(Activity.RESULT_OK);
        owner.dismissProgress();
        PPImpl.getInstance().getDelegate().onMemberRegistered();
        owner.finish();
    }

    @Override
    public void onSuccess(Object result) {
        // The registered event fires before finish, so listeners run while the dialog still
        // exists.
        owner.setResult(Activity.RESULT_OK);
        owner.dismissProgress();
        PPImpl.getInstance().getDelegate().onMemberRegistered();
        owner.finish();
    }

    @Override
    public void onAlreadyRunning() {
        owner.dismissProgress();
    }

    @Override
    public void onError(Throwable error) {
        if (error instanceof ApiFailException) {
            ApiFailException ex = (ApiFailException) error;
            // Duplicate account: progress stays up while the same credentials are tried as a
            // login, and that login's callback dismisses it.
            if (ex.resultCode == ErrorCode.API_ERR_REGISTER_DUP_ACCOUNT) {
                // if there was dupplied account, call login api with
                // password
                PPCore.getInstance().login(new PPMemberMerge$9$1(this),
                        owner.emailInput.getEditVal(),
                        owner.passwordInput.getEditVal(), false, UIHelper.getSuffixText());
            } else if (ex.resultCode == ErrorCode.API_ERR_REGISTER_DUP_EMAIL) {
                // Duplicate email opens dialog 913.
                owner.dismissProgress();
                owner.confirmButton.setEnabled(true);
                owner.showDialog(913);
            } else {
                // Every other API error dismisses progress and enables confirm again before the
                // code-specific handling.
                owner.dismissProgress();
                owner.confirmButton.setEnabled(true);
                if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
                    LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
                    // The nickname here comes from the server's error params, not memberName as in
                    // the login callback.
                    owner.setResult(777, DialogUtil.buildEmailIntent(owner.emailInput.getEditVal(), owner.passwordInput.getEditVal(), ex.errorParams.get("nickname")));
                    owner.finish();
                } else {
                    owner.showErrorDialog(error);
                }
            }
        } else {
            // Non-API errors also enable confirm again so the user can retry.
            owner.dismissProgress();
            owner.showErrorDialog(error);
            owner.confirmButton.setEnabled(true);
        }
    }

}
