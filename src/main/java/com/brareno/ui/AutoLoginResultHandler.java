/*
 * Receives the outcome of an auto-login attempt as exactly one of several callbacks that take no
 * arguments.
 */
package com.brareno.ui;

/**
 * Hears how the last auto login ended (PP.autoLogin2).
 */
public interface AutoLoginResultHandler {

    void onSuccess();

    void onAdultAuthRequired();

    void onPasswordNeeded();

    void onMemberMergeNeeded();

    void onOngoing();

    void onNotTried();

    void onFail();
}
