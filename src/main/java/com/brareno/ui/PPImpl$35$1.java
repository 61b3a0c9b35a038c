/*
 * Deferred task that retries the unfinished transaction for the stored txid. PPImpl$35 posts it 30
 * seconds after a retriable verification error.
 */
package com.brareno.ui;

import com.brareno.core.LogLevel;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.internal.Utility;

class PPImpl$35$1 implements Runnable {

    private final String txid;

    PPImpl$35$1(PPImpl$35 callback, String txid) {
        this.txid = txid;
    }

    public void run() {
        if(PPCore.isLoggable(LogLevel.DEBUG)) {
            Utility.Log.debug("pplus", "retry incomplete transaction");
        }
        Utility.retryUnfinished(this.txid);
    }
}
