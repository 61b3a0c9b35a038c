/*
 * Presents a Twitter id and password login as a PPDialog screen and returns the outcome through an
 * Intent result. onCreate reads the register and posting flags from the launching Intent, wires up
 * the fields, buttons and watchers, and sets a canceled result up front. Login or submit validates
 * the fields and hands them to LoginClickListener, which runs TokenFetchTask. That task and its
 * callbacks write the token and result back here and finish the screen. The dialog id constants
 * map to message strings through getMessageResId.
 */
package com.brareno.ui.dialog;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPTwtLogin extends PPDialog {
	/**
	 * Dialog ids that getMessageResId maps to messages; the callbacks show them with showDialog.
	 */
	final int errorDialogId = 931;
	final int registerFailDialogId = 933;
	final int mergeDialogId = 1100;

	/**
	 * Set when the launching Intent has a non-empty SNS_LOGIN_REGISTER extra; TokenFetchTask reads
	 * it to choose the register path.
	 */
	boolean registerMode = false;
	/**
	 * True whenever SNS_OPEN_POSTING is non-empty; postEnabled also needs the value "Y".
	 */
	boolean postingMode = false;
	private boolean postEnabled = false;
	
	private LinearLayout registerLayout;
	
	Button loginButton;
	Button submitButton;
	Button cancelButton;
	
	EditText idEdit;
	EditText passwordEdit;
	TextView idError;
	TextView passwordError;
	
	/**
	 * Empty until TokenFetchTask fills them on the register or posting path.
	 */
	String loginToken = "";
	String loginTokenSecret = "";
	
	/**
	 * The result Intent always carries the SNS extra, and carries both token extras only when
	 * loginToken is non-empty. In onCreate, RESULT_CANCELED carries only SNS. After a posting-mode
	 * fetch, RESULT_OK carries SNS, SNS_LOGIN_TOKEN and SNS_LOGIN_TOKEN_SECRET.
	 */
	final void setResultWithToken(int resultCode) {
		Intent data = new Intent();
		data.putExtra("SNS", SnsService.TWT);
		if (loginToken.length() > 0) {
			data.putExtra("SNS_LOGIN_TOKEN", loginToken);
			data.putExtra("SNS_LOGIN_TOKEN_SECRET", loginTokenSecret);
		}
		setResult(resultCode, data);
	}
	
	/**
	 * Any other id falls back to the parent mapping.
	 */
	@Override
	final protected int getMessageResId(int dialogId) {
		if (dialogId == errorDialogId) {
			return R.string.bd;
		}
		if (dialogId == registerFailDialogId) {
			return R.string.aZ;
		} 
		if (dialogId == mergeDialogId) {
			return R.string.aV;
		}
		return super.getMessageResId(dialogId);
	}
	
	@Override
	final protected int getContentLayoutId() {
		return R.layout.U;
	}

	@Override
	final protected int getExtraLayoutId() {
		 return R.layout.V;
	}

	/**
	 * Maps each failure to a dialog id: timeouts and request failures to 911, duplicate-email API
	 * errors to 913, SNS-register errors to the merge dialog 1100, and everything else to 912.
	 */
	@Override
	public final void showErrorDialog(Throwable throwable) {
		if (throwable instanceof TimeoutException  ||
				throwable instanceof RequestFailException) {
			showDialog(911);
		} else if (throwable instanceof ApiFailException) {
			ApiFailException e = (ApiFailException) throwable;
			if (e.resultCode == ErrorCode.API_ERR_REQ_DUP_EMAIL) {
				showDialog(913);
			} else if (e.resultCode == ErrorCode.API_ERR_REQ_SNS_REGISTER) {
				showDialog(1100);
			} else {
				showDialog(912);
			}
		} else {
			showDialog(912);
		}
	}

	@Override
	protected final boolean shouldInitUtility() {
		return false;
	}
	
	/**
	 * One shared instance watches both fields and hides both error labels on any edit.
	 */
	class EmptyTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
			idError.setVisibility(View.GONE);
			passwordError.setVisibility(View.GONE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}
	
	/**
	 * Shows the error label for each empty field and returns false if either field is empty. The
	 * password is checked before the id, so when both are empty the id field ends up with focus.
	 */
	final protected boolean validateInput() {
		boolean enabled = true;
		if (passwordEdit.getText().length() == 0) {
			enabled = false;
			passwordError.setVisibility(View.VISIBLE);
			passwordEdit.requestFocus();
		}
		if (idEdit.getText().length() == 0) {
			enabled = false;
			idError.setVisibility(View.VISIBLE);
			idEdit.requestFocus();
		}
		return enabled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The mode flags are read before super.onCreate, so the overridden hooks and the rest of
		// onCreate already see them.
		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			
			String checkMode = bundle.getString("SNS_LOGIN_REGISTER");
			if (!TextUtils.isEmpty(checkMode)) {
				registerMode = true;
			}
			
			checkMode = bundle.getString("SNS_OPEN_POSTING");
			if (!TextUtils.isEmpty(checkMode)) {
				postingMode = true;
				// Only the exact value "Y" enables posting; any other non-empty value sets
				// postingMode alone.
				if (checkMode.equals("Y")) {
					postEnabled = true;
				}
			}
		}
		
		super.onCreate(savedInstanceState);
		
		PPDialogEditItem idItem = (PPDialogEditItem) findViewById(R.id.cK);
		PPDialogEditItem passwordItem = (PPDialogEditItem) findViewById(R.id.cL);
		idError = (TextView) findViewById(R.id.cM);
		passwordError = (TextView) findViewById(R.id.cN);
		loginButton = (Button) findViewById(R.id.cJ);
		submitButton = (Button) findViewById(R.id.ct);
		cancelButton = (Button) findViewById(R.id.cu);
			
		idEdit = idItem.getEdit();
		passwordEdit = passwordItem.getEdit();
		
		// Masks the input and turns off suggestions. setTypeface puts back the default font, which
		// a password input type otherwise switches to monospace.
		passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passwordEdit.setTypeface(Typeface.DEFAULT);
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Done or Enter runs the same path as tapping login. performClick fires even while
				// loginButton is hidden, and returning false lets default handling continue.
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loginButton.performClick();
				}
				return false;
			}
		});

		// Register mode or enabled posting hides the login button and shows the register section,
		// the EULA and the register button.
		if (registerMode || postEnabled) {
			registerLayout = (LinearLayout) findViewById(R.id.F);
			registerLayout.setVisibility(View.VISIBLE);
			
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) registerLayout.getLayoutParams();
			lp.bottomMargin = Utility.dpToPx(4.0f, getResources());

			UIHelper.setupEula(this);
			
			View registerButton = (View) findViewById(R.id.H);
			registerButton.setVisibility(View.VISIBLE);

			loginButton.setVisibility(View.GONE);
		}
		
	    EmptyTextWatcher passwordWatcher = new EmptyTextWatcher();
	    passwordEdit.addTextChangedListener(passwordWatcher);
	    idEdit.addTextChangedListener(passwordWatcher);

		LoginClickListener loginClickListener = new LoginClickListener(PPTwtLogin.this, idItem, passwordItem);
		loginButton.setOnClickListener(loginClickListener);
		submitButton.setOnClickListener(loginClickListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// The default result is canceled, so any exit before a success path reports
		// RESULT_CANCELED with only the SNS extra.
		setResultWithToken(RESULT_CANCELED);
	}

	@Override
	protected final String getDialogTitle() {
		// Uses the same condition as the register layout, so the title matches what is shown.
		if (registerMode || postEnabled) {
			return getResources().getString(R.string.hv);
		}
		return getResources().getString(R.string.hs);
	}

}
