/*
 * Builds the extras intents that login dialogs return, and supplies API callbacks that turn a
 * successful login or registration into a dialog result. The email intent carries the email, the
 * password under "ETC" and the member name; the SNS intent carries the SNS name, token, token
 * secret and member name. DialogLoginCallback casts the success payload to a Member and picks the
 * result code. DialogLoginCallbackExtern takes the Member out of a RegisterResult and hands it to
 * an inner DialogLoginCallback, so both paths end in the same handleLogin.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.ui.PPImpl;
import com.brareno.ui.dialog.PPDialog;

public class DialogUtil {

	public static Intent buildEmailIntent(final String email, final String password, final String memberName) {
		final Intent intent = new Intent();
		intent.putExtra("EMAIL", email);
		intent.putExtra("ETC", password);
		intent.putExtra("MEMBER_NAME", memberName);
		return intent;
	}

	public static Intent buildSnsIntent(final String memberName, final String memberSns,
		final String snsLoginToken, final String snsLoginTokenSecret) {
		final Intent intent = new Intent();
		intent.putExtra("SNS", memberSns);
		intent.putExtra("SNS_LOGIN_TOKEN", snsLoginToken);
		intent.putExtra("SNS_LOGIN_TOKEN_SECRET", snsLoginTokenSecret);
		intent.putExtra("MEMBER_NAME", memberName);
		return intent;
	}

	static class DialogLoginCallback extends ApiCallbackAdapter {
		PPDialog dialog;

		public DialogLoginCallback(PPDialog dialog) {
			this.dialog = dialog;
		}

		/**
		 * Dismisses the progress indicator, sets a result code and finishes the dialog. When adult
		 * auth is required, the result is RESULT_ADULT_CERT_FAILED only if the configured app id
		 * is a special case and the member's registration path equals the checked literal; in that
		 * case the delegate is notified first. Otherwise the result is RESULT_APPROVE_ADULT_LOGIN.
		 * Without adult auth the result is RESULT_OK.
		 */
		public  void handleLogin(Member member) {
		    dialog.dismissProgress();
		    if (PPCore.getInstance().isRequireAdultAuth()) {
		        // Defaulting to an empty string keeps the equals check below from running on a
		        // null path.
		        String regPath = "";
		        if( !TextUtils.isEmpty(member.getRegPath())) {
		            regPath = member.getRegPath();
		        }

		        // check special case
		        final long appId = PPCore.getInstance().getConfig().appId;
		        if (Util.isSpecialCase(appId) && regPath.equals("PMANG")) {
		            PPImpl.getInstance().getDelegate().onSpecialCaseLogin();
		            dialog.setResult(LoginController.RESULT_ADULT_CERT_FAILED);
		        } else {
		            dialog.setResult(LoginController.RESULT_APPROVE_ADULT_LOGIN);
		        }
		    } else {
		        dialog.setResult(Activity.RESULT_OK);
		    }
		    dialog.finish();
		}

		@Override
		public void onSuccess(Object data) {
			handleLogin((Member) data);
		}
	}

	static class DialogLoginCallbackExtern extends ApiCallbackAdapter {
		DialogLoginCallback callback;

		public DialogLoginCallbackExtern(PPDialog dialog) {
			callback = new DialogLoginCallback(dialog);
		}

		private void handleRegisterResult(RegisterResult rr) {
		    callback.handleLogin(rr.getMember());
		}

		@Override
		public void onSuccess(Object data) {
			handleRegisterResult((RegisterResult) data);
		}
	}
}
