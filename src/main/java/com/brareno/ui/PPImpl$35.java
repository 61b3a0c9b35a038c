/*
 * Callback for a store receipt verification request. Success reports the purchase to the delegate.
 * Request failures and timeouts count as retriable: they either open PPPurchasePopActivity with
 * the purchase data, or report the purchase pending and schedule PPImpl$35$1 to retry after 30
 * seconds. Any other error finalizes the payment and reports failure.
 */
package com.brareno.ui;

import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.LogLevel;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.activity.PPPurchasePopActivity;
import com.brareno.ui.internal.Utility;

class PPImpl$35 extends ApiCallbackAdapter {

    final PPImpl ppImpl;
    private final String inappId;
    private final String transactionId;
    private final long time;
    private final String applicationId;
    private final String txid;
    private final String receipt;
    private final String gameAuth;
    private final String retryTxid;
    private final boolean usePopup;

    PPImpl$35(PPImpl impl, boolean usePopup, String inappId, String transactionId, long time, String applicationId, String txid, String receipt, String retryTxid) {
        this.ppImpl = impl;
        this.usePopup = usePopup;
        this.inappId = inappId;
        this.transactionId = transactionId;
        this.time = time;
        this.applicationId = applicationId;
        this.txid = txid;
        this.receipt = receipt;
        // gameAuth is fixed to null here, so the popup always receives a null gameauth extra.
        this.gameAuth = null;
        this.retryTxid = retryTxid;
    }

    public void onSuccess(Object result) {
        if(PPCore.isLoggable(LogLevel.DEBUG)) {
            Utility.Log.debug("pplus", "verifyStore onSuccess : " + this.inappId);
        }

        PPImpl.getInstance().getDelegate().notifyPurchaseSuccess(this.inappId, this.transactionId, this.time, false);
    }

    public void onError(Throwable error) {
        if(PPCore.isLoggable(LogLevel.DEBUG)) {
            Utility.Log.debug("pplus", "verifyStore onError: " + error.toString());
        }

        // Only these two exception types count as transient, and the purchase stays open for a
        // later attempt instead of being finalized.
        if(error instanceof RequestFailException || error instanceof TimeoutException) {
            if(this.usePopup) {
                // Every purchase field goes to the popup as an intent extra, so the popup receives
                // the full purchase.
                Intent intent = new Intent(PPCore.getInstance().getCtx(), PPPurchasePopActivity.class);
                intent.setFlags(268435456);
                intent.putExtra("inapp_id", this.inappId);
                intent.putExtra("transaction_id", this.transactionId);
                intent.putExtra("time", this.time);
                intent.putExtra("application_id", this.applicationId);
                intent.putExtra("txid", this.txid);
                intent.putExtra("receipt", this.receipt);
                intent.putExtra("gameauth", this.gameAuth);
                PPCore.getInstance().getCtx().startActivity(intent);
            } else {
                PPImpl.getInstance().getDelegate().notifyPurchasePending(this.inappId);
                // The retry uses retryTxid, not txid, and runs on the core handler 30000 ms later.
                PPCore.getInstance().getHandler().postDelayed(new PPImpl$35$1(this, this.retryTxid), 30000L);
            }
        } else {
            // Non-transient errors end the purchase: the transaction is finalized first, then the
            // delegate gets the failure with the original error.
            this.ppImpl.finalizePayment(this.transactionId);
            PPImpl.getInstance().getDelegate().notifyPurchaseFailure(this.inappId, this.time, error);
        }

    }
}
