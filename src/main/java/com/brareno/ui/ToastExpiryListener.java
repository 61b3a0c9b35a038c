/*
 * On expiry of a default toast, asks PPDelegateImpl to show the next queued toast with
 * PP.FLAG_TWO, but only when the listener was built with requeue true.
 */
package com.brareno.ui;

import com.brareno.ui.internal.ExtendedToast;

class ToastExpiryListener implements ExtendedToast.OnToastListener {
    private final boolean requeueOnExpire;
    final PPDelegateImpl owner;

    ToastExpiryListener(PPDelegateImpl ppDelegateImpl, boolean requeue) {
        this.owner = ppDelegateImpl;
        this.requeueOnExpire = requeue;
    }

    @Override
    public final void onToastExpired() {
        if (requeueOnExpire)
            owner.showQueuedToast(PP.FLAG_TWO);
    }
}
