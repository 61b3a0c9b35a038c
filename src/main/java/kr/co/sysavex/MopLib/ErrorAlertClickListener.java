/*
 * Dismisses an alert and sets PaymentConfig.resultHandled. The next run of a pending TimeoutTask
 * then stops polling and quits its Looper.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Alert: acknowledges the error. */
final class ErrorAlertClickListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	ErrorAlertClickListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		PaymentConfig.resultHandled = true;
	}
}
