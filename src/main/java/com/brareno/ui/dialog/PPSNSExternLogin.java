/*
 * Builds API callbacks for an external SNS login or registration, which finish either a plain
 * Activity or a PPDialog with a result code. On success the callback stores any returned app list
 * and finishes with RESULT_OK, or with 13 when the core requires adult authentication. On an
 * account-merge error with a token secret, it finishes with the merge-confirm request code and an
 * SNS intent. In other error cases it hides the waiting UI, shows an error and marks the result as
 * canceled.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.ui.dialog.login.DialogUtil;
import com.brareno.ui.dialog.login.LoginControllerDataStore;
import com.brareno.ui.dialog.login.MemberMergeController;

import java.util.List;

public class PPSNSExternLogin {
	
	public static RegisterCallback newRegisterCallback(String sns, String userToken, String snsUserId, Activity activity) {
		return new RegisterCallback(sns, userToken, snsUserId, activity);
	}
	public static RegisterCallback newRegisterCallback(String sns, String userToken, String snsUserId, PPDialog dialog) {
		return new RegisterCallback(sns, userToken, snsUserId, dialog);
	}


	/**
	 * Each constructor sets only one of activity and dialog, and every method branches on which
	 * one is non-null.
	 */
	public static final class RegisterCallback extends ApiCallbackAdapter {
		private String token;
		private String tokenSecret;
		private String snsId;
		private Activity activity;
		private PPDialog dialog;
		
		private RegisterCallback(String token, String tokenSecret, String snsId, Activity activity) {
			setCredentials(token, tokenSecret, snsId);
			this.activity = activity;
		}
		
		private RegisterCallback(String token, String tokenSecret, String snsId, PPDialog dialog) {
			setCredentials(token, tokenSecret, snsId);
			this.dialog = dialog;
		}
		
		private void setCredentials(String token, String tokenSecret, String snsId) {
			this.token = token;
			this.tokenSecret = tokenSecret;
			this.snsId = snsId;
		}
		
		@Override
		public final void onSuccess(Object obj) {
			RegisterResult result = (RegisterResult) obj;
			List<App> apps = result.getApps();
			if (apps != null) {
				LoginControllerDataStore.setApps(apps);
			}
			// The caller sees 13 instead of RESULT_OK when the core flags adult authentication.
			finishWithResult(PPCore.getInstance().isRequireAdultAuth() ? 13 : Activity.RESULT_OK, null);
		}
		
		@Override
		public final void onError(Throwable throwable) {
			boolean showMergeDialog = false;
			
			if (throwable instanceof ApiFailException) {
				ApiFailException e = (ApiFailException) throwable;
				// Merge-required errors reload the stored app list from the error's apps parameter
				// before anything else happens.
				if (e.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
					LoginControllerDataStore.loadAppsFromJson(e.errorParams.get("apps"));
					// Without a token secret no merge intent is built, and control falls through
					// to the generic error handling below.
					if (tokenSecret != null) {
						Intent intent = DialogUtil.buildSnsIntent(e.errorParams.get("nickname"), token, tokenSecret, snsId);
						finishWithResult(MemberMergeController.REQUEST_MERGE_CONFIRM, intent);
						return;
					} 
					
				} else if (e.resultCode == ErrorCode.API_ERR_REQ_SNS_REGISTER) {
					// This flag only takes effect on the activity path, where it shows dialog
					// 1100; other errors there close the activity.
					showMergeDialog = true;
				}
			}
			
			// On the dialog path both showErrorDialog and a canceled result run, and the dialog
			// stays open. The activity finishes unless dialog 1100 is shown.
			dismissWaiting();
			if (dialog != null) {
				dialog.showErrorDialog(throwable);
			}
			if (activity != null) {
				activity.setResult(Activity.RESULT_CANCELED);
				if (showMergeDialog) {
					activity.showDialog(1100);
				} else {
					activity.finish();
				}
			} else if (dialog != null) {
				dialog.setResult(Activity.RESULT_CANCELED);
			}
		}

		@Override
		public final void onAlreadyRunning() {
			dismissWaiting();
		}
		
		/**
		 * The dialog takes precedence if both hosts were set, and the result is set before finish
		 * so the caller receives it.
		 */
		private void finishWithResult(int resultCode, Intent data) {
			dismissWaiting();
			if (dialog != null) {
				dialog.setResult(resultCode, data);
				dialog.finish();
			} else if (activity != null) {
				activity.setResult(resultCode, data);
				activity.finish();
			}
		}
		
		/**
		 * Hides the waiting UI of whichever host is set; every outcome path calls this first.
		 */
		private void dismissWaiting() {
			if (dialog != null) {
				dialog.dismissProgress();
			}
			if (activity != null) {
				activity.dismissDialog(987);
			}
		}
	}
}
