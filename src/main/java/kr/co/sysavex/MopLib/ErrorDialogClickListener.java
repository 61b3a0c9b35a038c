/*
 * The button of the message dialog: dismisses the dialog, then calls finish on MopPayment to leave
 * the payment screen.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Message dialog (type 1): closes the payment screen. */
final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	ErrorDialogClickListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		payment.finish();
	}
}
