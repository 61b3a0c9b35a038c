/*
 * Bound to the main Looper so that the background PaymentRequestTask can post to it. For
 * PAYMENT_DONE, it closes the progress dialog. It then shows a type 1 message dialog on 0000, or
 * otherwise a type 2 dialog with the server message and the code.
 */
package kr.co.sysavex.MopLib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Shows the outcome of a PaymentRequestTask on the main thread.
 */
final class ResultHandler extends Handler {
	static final int PAYMENT_DONE = 1;

	private final MopPayment payment;

	ResultHandler(MopPayment payment) {
		super(Looper.getMainLooper());
		this.payment = payment;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what != PAYMENT_DONE) {
			return;
		}
		// The progress dialog is checked first because it may be null or already hidden.
		if (payment.progressDialog != null && payment.progressDialog.isShowing()) {
			payment.progressDialog.dismiss();
		}
		String result = (String) msg.obj;
		if ("0000".equals(result)) {
			payment.showMessageDialog("결제가 완료되었습니다.", 1);
		} else {
			// Example: result 1234 with the message X followed by spaces shows X(1234).
			payment.showMessageDialog(MopPayment.getResultMessage().trim() + "(" + result + ")", 2);
		}
	}
}
