/*
 * Closes the dialog it is attached to when the cancel button is pressed.
 */
package kr.co.sysavex.MopLib;

import android.content.DialogInterface;

/** Payment form: cancel. */
final class CancelClickListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
