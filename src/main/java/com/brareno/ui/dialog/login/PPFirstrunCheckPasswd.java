/*
 * Dialog screen that signs a member of this device in with a typed e-mail and password on first
 * run. onCreate wires the two fields and two buttons, and the OK button runs checkPassword.
 * checkPassword rejects blank fields, then calls the core login and sets the activity result from
 * its callback before finishing. Failures stay on screen as message dialogs, and the back key is
 * ignored, so the screen ends only with a result.
 */
package com.brareno.ui.dialog.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;

/**
 * First-run password check: autologin found accounts of this device but needs a password.
 * Results: RESULT_OK once signed in, 22 when the member must still pass adult verification, 19
 * to sign in with another account.
 */
public class PPFirstrunCheckPasswd extends PPDialog {
	PPDialogEditItem emailInput, passwordInput;

	/**
	 * Dialog ids handed to showDialog and mapped to messages by getMessageResId; as final ints
	 * with constant values they are constant variables, which lets them serve as case labels.
	 */
	final int wrongPasswordDialogId = 931;
	final int emptyDialogId = 932;

	@Override
	protected final int getContentLayoutId() {
		return R.layout.login_first_passwd;
	}

	@Override
	protected final int getExtraLayoutId() {
		return R.layout.login_first_passwd_extra;
	}

	@Override
	protected final String getDialogTitle() {
		return getString(R.string.fp);
	}

	@Override
	protected final int getMessageResId(int id) {
		switch (id) {
		case wrongPasswordDialogId:
			return R.string.cK;
		case emptyDialogId:
			return R.string.cE;
		default:
			return super.getMessageResId(id);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emailInput = (PPDialogEditItem) findViewById(R.id.first_passwd_email);
		emailInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		passwordInput = (PPDialogEditItem) findViewById(R.id.first_passwd_input);
		passwordInput.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		passwordInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passwordInput.getEdit().setTypeface(Typeface.DEFAULT);

		((Button) findViewById(R.id.first_passwd_other)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(LoginController.RESULT_GO_LOGIN);
				finish();
			}
		});
		((Button) findViewById(R.id.first_passwd_ok)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkPassword();
			}
		});
	}

	private void checkPassword() {
		// While a login is in flight another tap does nothing, so one screen never starts two
		// logins.
		if (isTaskRunning()) {
			return;
		}
		// Lengths are checked as typed, so a field holding only spaces passes this check.
		if (emailInput.getEdit().length() == 0 || passwordInput.getEdit().length() == 0) {
			showDialog(emptyDialogId);
			return;
		}
		showProgress(PPCore.getInstance().login(new ApiCallbackAdapter() {
			@Override
			public void onSuccess(Object data) {
				dismissProgress();
				// A successful login still ends with the adult-verification code when the core
				// reports it is required, and that step is left to the caller.
				setResult(PPCore.getInstance().isRequireAdultAuth() ? LoginController.RESULT_APPROVE_ADULT_SIGNUP : RESULT_OK);
				finish();
			}

			@Override
			public void onError(Throwable e) {
				dismissProgress();
				// Only an API failure with the member-auth error code counts as a wrong password;
				// every other error goes to the generic error dialog.
				if (e instanceof ApiFailException && ((ApiFailException) e).resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
					showDialog(wrongPasswordDialogId);
				} else {
					showErrorDialog(e);
				}
			}
		}, emailInput.getEditVal(), passwordInput.getEditVal(), false, UIHelper.getSuffixText()));
	}

	@Override
	public void onBackPressed() {
		// The check is left only through its buttons.
	}
}
