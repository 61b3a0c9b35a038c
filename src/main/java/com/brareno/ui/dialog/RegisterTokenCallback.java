/*
 * Finishes the normal Twitter login after the core has registered the fetched token. On success it
 * saves the token pair as the TWT connection and closes the login screen with RESULT_OK. On
 * failure it shows the register-fail dialog and leaves the screen open.
 */
package com.brareno.ui.dialog;

import android.app.Activity;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.model.SnsService;

import twitter4j.auth.AccessToken;

class RegisterTokenCallback extends ApiCallbackAdapter {
	final TokenFetchTask task;
	private final AccessToken token;

	RegisterTokenCallback(TokenFetchTask task, AccessToken token) {
		this.task = task;
		this.token = token;
	}

	private void saveConnection() {
		PPCore.getInstance().setSnsConnectionInfo(SnsService.TWT, token.getToken(), token.getTokenSecret());
		
		task.listener.login.dismissProgress();
		task.listener.login.setResultWithToken(Activity.RESULT_OK);
		task.listener.login.finish();
	}
	
	@Override
	public void onSuccess(Object result) {
		saveConnection();
	}

	@Override
	public void onError(Throwable throwable) {
		task.listener.login.dismissProgress();
		task.listener.login.showDialog(task.listener.login.registerFailDialogId);
	}
}
