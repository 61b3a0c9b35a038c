/*
 * Handles SMS broadcasts. It joins the bodies of all PDUs in the intent and finds MARKER. It then
 * stores the first six consecutive digits at or after the marker in PaymentConfig.smsAuthNumber,
 * where TimeoutTask polls for it.
 */
package kr.co.sysavex.MopLib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Takes the 6-digit auth number from the payment SMS ("... 인증번호는 123456 ...") for TimeoutTask.
 */
final class PaymentReceiver extends BroadcastReceiver {
	static final String MARKER = "인증번호";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!"android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
			return;
		}
		Bundle bundle = intent.getExtras();
		// A missing extras bundle or pdus entry ends handling quietly.
		Object[] pdus = bundle == null ? null : (Object[]) bundle.get("pdus");
		if (pdus == null) {
			return;
		}
		// A multipart message arrives as several PDUs; joining the bodies keeps a number that is
		// split across parts intact.
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
			if (sms != null && sms.getMessageBody() != null) {
				body.append(sms.getMessageBody());
			}
		}
		int start = body.indexOf(MARKER);
		if (start < 0) {
			return;
		}
		// Scans every 6-character window, starting at the marker itself. Digits after the marker
		// and a space, such as 1234567, yield 123456, the first window that matches. If nothing
		// matches, the previous value stays in place.
		for (int i = start; i + 6 <= body.length(); i++) {
			String candidate = body.substring(i, i + 6);
			if (candidate.matches("[0-9]{6}")) {
				PaymentConfig.smsAuthNumber = candidate;
				return;
			}
		}
	}
}
