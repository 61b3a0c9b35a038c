/*
 * Dismisses the failure message and reopens a form chosen by PaymentConfig.smsFlag: the SMS form
 * if SmsConfirmClickListener left it at Y, otherwise the regular form.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Message dialog (type 2): back to the payment form for another try. */
final class ReturnDialogClickListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	ReturnDialogClickListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if ("Y".equals(PaymentConfig.smsFlag)) {
			payment.showSmsPaymentDialog();
		} else {
			payment.showPaymentDialog();
		}
	}
}
