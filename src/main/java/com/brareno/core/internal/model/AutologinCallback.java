/*
 * Declares one method for each way an automatic login can end, so the caller learns which
 * follow-up step it has to take, if any.
 */
package com.brareno.core.internal.model;

import com.brareno.core.model.Member;

/**
 * Hears how PPCore.autoLogin ended.
 */
public interface AutologinCallback {

    void onLoginSuccess(Member member);

    void onAdultAuthRequired(Member member);

    void onPasswdNeeded(String uuid, String minMemberSrl, String maxMemberSrl);

    void onFail(Throwable throwable);

    void onFailedToCertifyAdultPmang();

    void onMemberMergeNeeded(String uuid, String encMemberSrl, String pushToken);
}
