/*
 * Handles each start command as an unbound, started service. A fresh IabHelper is set up, the
 * owned items are queried, and the delegate is told the result. Every ending path calls stopSelf
 * with that command's start id, whether it succeeded or failed.
 */
package com.brareno.ui.billing.googleplay;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.internal.GoogleplayUtil;
import com.brareno.ui.internal.Utility;

/**
 * Google Play billing actions sent by Utility. "&lt;package&gt;.RESTORE_TRANSACTIONS" reads the items
 * still owned (bought but not consumed) and sends each to the server verification, which reports it
 * to the delegate like a new purchase; the delegate then hears that the restore is done.
 */
public class BillingService extends Service {
	private static final String TAG = "pplus_gg_restore";

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported. The work is driven only through startService.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		String action = intent == null ? null : intent.getAction();
		// A missing intent, a missing action or any other action stops this start id and does
		// nothing else. The check only needs the suffix, so the package prefix can be anything.
		if (action == null || !action.endsWith(".RESTORE_TRANSACTIONS")) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		Utility.Log.debug(TAG, "[restoreTransactions]");
		final IabHelper helper = new IabHelper(this);
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult setupResult) {
				if (!setupResult.isSuccess()) {
					restoreFailed(setupResult, startId);
					return;
				}
				helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inv) {
						if (!result.isSuccess()) {
							restoreFailed(result, startId);
							return;
						}
						for (Purchase purchase : inv.getAllPurchases()) {
							// Each purchase is sent with its transaction id and a null second
							// argument. The verification reports it to the delegate like a new
							// purchase.
							GoogleplayUtil.googleVerify(purchase.getTransactionId(), null);
						}
						// Called once the loop has handed off every purchase. An empty inventory
						// goes straight to this callback.
						PPImpl.getInstance().getDelegate().onRestoreCompletedPurchases();
						stopSelf(startId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Runs for both a setup failure and a query failure, so the delegate cannot tell the two apart
	 * except by the message.
	 */
	private void restoreFailed(IabResult result, int startId) {
		Utility.Log.error(TAG, "restore error : " + result);
		PPDelegate delegate = PPImpl.getInstance().getDelegate();
		delegate.onRestoreCompletedPurchasesFailed(new IllegalStateException(result.getMessage()));
		stopSelf(startId);
	}
}
