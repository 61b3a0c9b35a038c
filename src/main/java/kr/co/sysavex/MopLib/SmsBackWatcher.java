/*
 * Copies the field into PaymentConfig.smsResidentId only when it holds exactly seven characters
 * and clears it otherwise. Until seven are typed, the length check in SmsConfirmClickListener
 * fails.
 */
package kr.co.sysavex.MopLib;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the 7 digits asked for the SMS payment in PaymentConfig once they are typed. */
final class SmsBackWatcher implements TextWatcher {
	private final MopPayment payment;

	SmsBackWatcher(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void afterTextChanged(Editable s) {
		PaymentConfig.smsResidentId = (s.length() == 7) ? s.toString() : "";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
