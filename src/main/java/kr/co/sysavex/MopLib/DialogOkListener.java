/*
 * Dismisses the completion dialog, then calls finish on MopPayment to leave the payment screen.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Completion dialog: closes the payment screen. */
final class DialogOkListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	DialogOkListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		payment.finish();
	}
}
