/*
 * Worker that calls checkPayment with the activity's app id, phone number, carrier and server
 * flag. It then posts $4$1$1 to PPCore's handler, so the view work runs there and not on this
 * thread.
 */
package com.brareno.ui.activity;

import com.brareno.core.internal.PPCore;

class PPPurchaseGoogleExtraMopActivity$4$1 implements Runnable {
    final PPPurchaseGoogleExtraMopActivity$4 callback;

    PPPurchaseGoogleExtraMopActivity$4$1(PPPurchaseGoogleExtraMopActivity$4 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        final String payResult = callback.activity.checkPayment(callback.activity.mopAppId, callback.activity.phoneNumber,
                callback.activity.carrier, callback.activity.isLiveServer);

        PPCore.getInstance().getHandler().post(new PPPurchaseGoogleExtraMopActivity$4$1$1(this, payResult));
    }
}
