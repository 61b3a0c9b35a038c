/*
 * Moves focus to the back resident-number field as soon as the front field holds exactly six
 * characters. It never writes PaymentConfig, so only ResidentBackWatcher builds residentId.
 */
package kr.co.sysavex.MopLib;

import android.text.Editable;
import android.text.TextWatcher;

/** Moves to the back field once the 6 front digits of the resident number are typed. */
final class ResidentFrontWatcher implements TextWatcher {
	private final MopPayment payment;

	ResidentFrontWatcher(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() == 6) {
			payment.residentBackInput.requestFocus();
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
