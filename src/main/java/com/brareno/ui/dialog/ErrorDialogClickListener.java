/*
 * Handles the button on the Twitter error confirm dialog by ending the login screen as canceled.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

class ErrorDialogClickListener implements android.content.DialogInterface.OnClickListener {
	final TwitterErrorHandler handler;
	ErrorDialogClickListener(TwitterErrorHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The result must be set before finish() so the caller receives it, together with the SNS
		// extra and any stored token.
		handler.task.listener.login.setResultWithToken(Activity.RESULT_CANCELED);
		handler.task.listener.login.finish();
	}
}
