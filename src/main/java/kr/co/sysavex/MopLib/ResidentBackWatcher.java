/*
 * Rebuilds PaymentConfig.residentId after each edit of the back resident-number field, from the
 * front field plus this one. CompletionClickListener can then check a single 13-character value.
 */
package kr.co.sysavex.MopLib;

import android.text.Editable;
import android.text.TextWatcher;

/** Keeps the whole 13-digit resident number in PaymentConfig once both fields are full. */
final class ResidentBackWatcher implements TextWatcher {
	private final MopPayment payment;

	ResidentBackWatcher(MopPayment payment) {
		this.payment = payment;
	}

	@Override
	public void afterTextChanged(Editable s) {
		String front = payment.residentFrontInput.getText().toString();
		// Any other combination of lengths clears residentId; deleting one back digit empties it
		// until both fields are full again. Edits to the front field alone never update it.
		PaymentConfig.residentId = (front.length() == 6 && s.length() == 7) ? front + s : "";
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
