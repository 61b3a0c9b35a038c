/*
 * Shows the error UI for a failed token fetch after hiding the progress. A network problem shows
 * dialog 911. Error code 89 shows a confirm dialog whose button cancels the login screen. Any
 * other error shows errorDialogId.
 */
package com.brareno.ui.dialog;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import twitter4j.TwitterException;

class TwitterErrorHandler implements Runnable {
	final TokenFetchTask task;
	private final TwitterException exception;
	
	TwitterErrorHandler(TokenFetchTask task, TwitterException exception) {
		this.task = task;
		this.exception = exception;
	}
	
	@Override
	public void run() {
		task.listener.login.dismissProgress();
		if (exception.isCausedByNetworkIssue()) {
			task.listener.login.showDialog(911);
		} else if (exception.getErrorCode() == 89) {
			UIHelper.showConfirmDialog(task.listener.login, task.listener.login.getString(R.string.bc), false, 
				new ErrorDialogClickListener(this));

		} else {
			exception.getErrorCode();
			task.listener.login.showDialog(task.listener.login.errorDialogId);
			
		}
	}
}
