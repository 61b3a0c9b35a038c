/*
 * Starts the background token fetch when login or submit is pressed, but only after the id and
 * password fields pass validation.
 */
package com.brareno.ui.dialog;

import android.os.AsyncTask;
import android.view.View;

import com.brareno.ui.widget.PPDialogEditItem;

class LoginClickListener implements View.OnClickListener {
	final PPTwtLogin login;
	private final PPDialogEditItem idItem;
	private final PPDialogEditItem passwordItem;

	LoginClickListener(PPTwtLogin login, PPDialogEditItem idItem, PPDialogEditItem passwordItem) {
		this.login = login;
		this.idItem = idItem;
		this.passwordItem = passwordItem;
	}

	@Override
	public void onClick(View v) {
		if (login.validateInput()) {
			// The task keeps this listener, and its callbacks reach the login screen through the
			// listener's login field.
			new TokenFetchTask(this, idItem, passwordItem).execute(new String[0]);
			login.showProgress((AsyncTask) null);
		}
	}
}
