/*
 * Polls once per CHECK_INTERVAL by reposting itself on the Looper of the thread it runs on. Each
 * run ends in one of three ways: resultHandled is already set, an auth number has arrived, or
 * TIME_LIMIT has passed since payment.startTime; otherwise it reposts. finish unregisters
 * payment.smsReceiver and quits the current Looper, so no further runs follow.
 */
package kr.co.sysavex.MopLib;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs on the payment thread's Looper after a request was accepted ("0000"): it waits for the SMS
 * auth number, confirms it with the server, reports the outcome and ends the Looper. Without an SMS
 * within the time limit the payment fails with "9998".
 */
final class TimeoutTask implements Runnable {
	static final long CHECK_INTERVAL = 1000L;
	static final long TIME_LIMIT = 180000L;
	// 인증 방식: SMS 로 받은 인증번호
	static final String AUTH_CODE_SMS = "S";

	private final MopPayment payment;

	TimeoutTask(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void run() {
		if (PaymentConfig.resultHandled) {
			finish();
			return;
		}
		String authNumber = PaymentConfig.smsAuthNumber;
		if (authNumber != null && authNumber.length() > 0) {
			// The number is cleared before it is submitted, so a later run cannot submit it a
			// second time.
			PaymentConfig.smsAuthNumber = "";
			String result = payment.submitRequest(PaymentConfig.sessionId, authNumber, AUTH_CODE_SMS);
			// resultHandled is set before the callbacks so that any stray repost stops at once.
			PaymentConfig.resultHandled = true;
			if (result.equals("0000")) {
				payment.onPaymentResult(result, PaymentConfig.authKey);
			} else {
				PaymentConfig.resultCode = result;
				payment.onPaymentError(PaymentConfig.resultCode, PaymentConfig.resultMessage);
			}
			finish();
		} else if (System.currentTimeMillis() - payment.startTime > TIME_LIMIT) {
			PaymentConfig.resultHandled = true;
			PaymentConfig.resultCode = "9998";
			PaymentConfig.resultMessage = "인증번호 입력 시간이 초과되었습니다.";
			payment.onPaymentError(PaymentConfig.resultCode, PaymentConfig.resultMessage);
			finish();
		} else {
			// new Handler() binds to the calling thread's Looper, so reposts stay on the thread
			// that runs this task.
			new Handler().postDelayed(this, CHECK_INTERVAL);
		}
	}

	private void finish() {
		try {
			// IllegalArgumentException means the receiver was not registered, so a repeated finish
			// is ignored.
			payment.context.unregisterReceiver(payment.smsReceiver);
		} catch (IllegalArgumentException e) {
			/* not registered */
		}
		Looper.myLooper().quit();
	}
}
