/*
 * Handles the SMS form's confirm button. It checks the seven characters kept by SmsBackWatcher and
 * marks the payment as SMS by setting smsFlag to Y. It then shows a progress dialog and starts
 * PaymentRequestTask on a new thread.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** SMS payment form: checks the 7 digits, then pays. */
final class SmsConfirmClickListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	SmsConfirmClickListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (PaymentConfig.smsResidentId.length() != 7) {
			payment.showAlert("주민등록번호 뒤 7자리를 확인해 주세요.");
			return;
		}
		dialog.dismiss();
		// This must happen before the thread starts, because PaymentRequestTask reads smsFlag to
		// choose the SMS call. It stays Y afterwards, and ReturnDialogClickListener uses that to
		// reopen the SMS form.
		PaymentConfig.smsFlag = "Y";
		payment.progressDialog = android.app.ProgressDialog.show(payment, "", "로딩중...", true);
		new Thread(new PaymentRequestTask(payment)).start();
	}
}
