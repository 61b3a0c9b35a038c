/*
 * Routes an SNS to its login screen and, once that screen finishes, turns its result into the next
 * SNS step or a failure callback. handleActivityResult accepts only two request codes, so a login
 * meant for it must be started with one of them.
 */
package com.brareno.ui.internal;

import android.app.Activity;
import android.content.Intent;

import com.brareno.core.model.SnsService;
import com.brareno.ui.dialog.PPChineseSnsLogin;
import com.brareno.ui.dialog.PPFbLogin;
import com.brareno.ui.dialog.PPTwtLogin;

/**
 * Starts the login screen of an SNS, which connects the SNS to the logged-in member, and carries on
 * from its result.
 */
public class SnsLoginHelper {

	/**
	 * The login screen answers with the SnsService under "SNS". PPChineseSnsLogin reads the
	 * service's name from the same extra.
	 */
	public static void startSnsLogin(Activity activity, SnsService sns, int requestCode) {
		Class<?> loginScreen;
		// TWT has its own screen, WEIBO and KAIXIN share one, and every other service falls to
		// PPFbLogin.
		switch (sns) {
		case TWT:
			loginScreen = PPTwtLogin.class;
			break;
		case WEIBO:
		case KAIXIN:
			loginScreen = PPChineseSnsLogin.class;
			break;
		default:
			loginScreen = PPFbLogin.class;
			break;
		}
		Intent intent = new Intent(activity, loginScreen);
		intent.putExtra(UIHelper.SNS, sns.name());
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Takes the results of logins started with REQUEST_SNS_LOGIN (friend search follows) and
	 * REQUEST_CODE_1123401 (posting follows), and returns false for any other request code.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
			SnsLoginListener listener) {
		// Returning false leaves other request codes to the caller.
		if (requestCode != UIHelper.REQUEST_SNS_LOGIN && requestCode != UIHelper.REQUEST_CODE_1123401) {
			return false;
		}
		// A missing intent or extra counts as a failure, just like a result other than RESULT_OK.
		SnsService sns = data == null ? null : (SnsService) data.getSerializableExtra(UIHelper.SNS);
		if (resultCode == Activity.RESULT_OK && sns != null) {
			if (requestCode == UIHelper.REQUEST_SNS_LOGIN) {
				UIHelper.startSnsFriendFind(activity, sns, listener);
			} else {
				UIHelper.startPostOnSns(activity, sns, listener);
			}
		} else {
			listener.onLoginFailure();
		}
		return true;
	}
}
