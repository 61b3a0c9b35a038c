/*
 * Auto-login callback that records each outcome in PPImpl.autoLoginResult before passing the call
 * on to AutologinCallbackImpl, so the result can be read after the callback has run.
 */
package com.brareno.ui;

import com.brareno.core.model.Member;

class PPImpl$7 extends PPImpl.AutologinCallbackImpl {

    final PPImpl ppImpl;

    PPImpl$7(PPImpl impl) {
        // impl.super() binds the inner superclass to the same PPImpl instance.
        impl.super();
        this.ppImpl = impl;
    }

    public void onPasswdNeeded(String id, String type, String token) {
        this.ppImpl.autoLoginResult = PPImpl.AutoLoginResult.ERR_PASSWD_NEEDED;
        super.onPasswdNeeded(id, type, token);
    }

    public void onMemberMergeNeeded(String id, String type, String token) {
        this.ppImpl.autoLoginResult = PPImpl.AutoLoginResult.ERR_MEMBER_MERGE;
        super.onMemberMergeNeeded(id, type, token);
    }

    public void onAdultAuthRequired(Member member) {
        this.ppImpl.autoLoginResult = PPImpl.AutoLoginResult.ERR_ADULT_AUTH;
        super.onAdultAuthRequired(member);
    }

    public void onLoginSuccess(Member member) {
        this.ppImpl.autoLoginResult = PPImpl.AutoLoginResult.OK;
        super.onLoginSuccess(member);
    }

    public void onFail(Throwable error) {
        this.ppImpl.autoLoginResult = PPImpl.AutoLoginResult.ERR_FAIL;
        // Only the failure path stores the error in lastError; other outcomes leave it unchanged.
        this.ppImpl.lastError = error;
        super.onFail(error);
    }
}
