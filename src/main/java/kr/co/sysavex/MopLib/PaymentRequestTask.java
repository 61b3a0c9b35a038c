/*
 * Runs off the main thread and calls the SMS payment entry point or the regular one of MopPayment
 * with the PaymentConfig fields. It then posts the returned code to MopPayment.handler as
 * PAYMENT_DONE, so ResultHandler handles it on the main thread.
 */
package kr.co.sysavex.MopLib;

/**
 * Sends the payment prepared in PaymentConfig on its own thread and hands the result code to the
 * activity's ResultHandler.
 */
final class PaymentRequestTask implements Runnable {
	private final MopPayment payment;

	PaymentRequestTask(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void run() {
		String result;
		// Only SmsConfirmClickListener sets smsFlag to Y. The SMS path sends the 7 characters in
		// smsResidentId instead of the 13-character residentId. Phone number and amount are
		// trimmed of padding, and live mode is the inverse of testMode.
		if ("Y".equals(PaymentConfig.smsFlag)) {
			result = payment.startSmsPayment(PaymentConfig.appId, PaymentConfig.phoneNumber.trim(), PaymentConfig.carrier,
					PaymentConfig.amount.trim(), PaymentConfig.smsResidentId, PaymentConfig.productName,
					PaymentConfig.orderId, PaymentConfig.userId, PaymentConfig.extra1, PaymentConfig.extra2,
					PaymentConfig.extra3, !PaymentConfig.testMode);
		} else {
			result = payment.startPayment(PaymentConfig.appId, PaymentConfig.phoneNumber.trim(), PaymentConfig.carrier,
					PaymentConfig.amount.trim(), PaymentConfig.residentId, PaymentConfig.productName,
					PaymentConfig.orderId, PaymentConfig.userId, PaymentConfig.extra1, PaymentConfig.extra2,
					PaymentConfig.extra3, !PaymentConfig.testMode);
		}
		// The result string travels as msg.obj, and ResultHandler casts it back to String.
		payment.handler.sendMessage(payment.handler.obtainMessage(ResultHandler.PAYMENT_DONE, result));
	}
}
