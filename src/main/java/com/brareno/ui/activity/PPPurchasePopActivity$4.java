package com.brareno.ui.activity;

import android.content.DialogInterface;

import com.brareno.ui.PPImpl;

/**
 * Reports a cancel only if no outcome was reported yet, then always closes the activity.
 */
class PPPurchasePopActivity$4 implements DialogInterface.OnClickListener {

	final PPPurchasePopActivity this$0;

	PPPurchasePopActivity$4(PPPurchasePopActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A pg value not listed skips the listener but still finishes.
		switch (this$0.pg) {
		case GOOGLEPLAY:
		case OLLEHMARKET:
		case TSTORE:
			if (!this$0.done) {
				PPImpl.getInstance().getDelegate().onPurchaseCanceled(this$0.inappId);
				this$0.done = true;
			}
			break;
		}
		this$0.finish();
	}
}
