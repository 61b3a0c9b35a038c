/*
 * Validates the payment form when its confirm button is pressed. If both checks pass, it closes
 * the form, shows a progress dialog and starts PaymentRequestTask on a new thread. ResultHandler
 * later closes that progress dialog.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Payment form: checks the agreement and the resident number, then pays. */
final class CompletionClickListener implements DialogInterface.OnClickListener {
	private final MopPayment payment;

	CompletionClickListener(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!payment.agreeCheckBox.isChecked()) {
			payment.showAlert("약관에 동의해 주세요.");
			return;
		}
		// PaymentConfig.residentId has 13 characters only when ResidentBackWatcher saw 6 front and
		// 7 back characters; otherwise it is empty, so this check fails.
		if (PaymentConfig.residentId.length() != 13) {
			payment.showAlert("주민등록번호를 확인해 주세요.");
			return;
		}
		dialog.dismiss();
		// The progress dialog is stored on MopPayment so that ResultHandler can dismiss it when
		// the result is posted.
		payment.progressDialog = android.app.ProgressDialog.show(payment, "", "로딩중...", true);
		new Thread(new PaymentRequestTask(payment)).start();
	}
}
