/*
 * Cancels the SMS payment form dialog and leaves PaymentConfig unchanged.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** SMS payment form: cancel. */
final class SmsCancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
