package com.brareno.ui.activity;

import android.content.DialogInterface;

/**
 * Builds a new confirm dialog rather than re-showing the old one.
 */
class PPPurchasePopActivity$5 implements DialogInterface.OnClickListener {

	final PPPurchasePopActivity this$0;

	PPPurchasePopActivity$5(PPPurchasePopActivity activity) {
		this$0 = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this$0.showConfirmDialog();
	}
}
