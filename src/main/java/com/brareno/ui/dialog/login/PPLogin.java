/*
 * Shows an id and password login dialog and reports the outcome to its caller through the activity
 * result. The login button, or Enter or Done in the password field, checks which fields are empty.
 * It then either shows one of four message dialogs or calls submitLogin, which runs PPCore's login
 * behind a progress indicator. Login errors are mapped to an unknown-member dialog, a
 * merge-confirm result carrying the credentials, or the generic error dialog. Typed values survive
 * recreation through a saved string array.
 */
package com.brareno.ui.dialog.login;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.widget.PPDialogEditItem;

public class PPLogin extends PPDialog {
	PPDialogEditItem idInput, passwordInput;
	Button cancelButton, loginButton;
	
	/**
	 * Dialog ids passed to showDialog; getMessageResId maps each one to its message string.
	 */
	final int memberNotFoundDialogId = 931;
	final int passwordEmptyDialogId = 932;
	final int idEmptyDialogId = 933;
	final int bothEmptyDialogId = 934;
	
	@Override
	protected final int getContentLayoutId() {
		return R.layout.t;
	}
	
	@Override
	protected final int getExtraLayoutId() {
		return R.layout.u;
	}
	
	@Override
	protected final String getDialogTitle() {
		return getString(R.string.cD);
	}
	
	/**
	 * Sets listeners on cancelButton and loginButton directly, so it must run after onCreate has
	 * looked them up.
	 */
	private void bindButtons()
	{
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		findViewById(R.id.login_find_passwd).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The reset-password link ends this dialog with its own result code instead of a
				// cancel.
				setResult(LoginController.RESULT_RESET_PASSWORD);
				finish();
			}
		});
		
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 영역 미입력 Validation
				if (idInput.getEdit().length() != 0 && passwordInput.getEdit().length() != 0) {
					submitLogin();
					
				} else if (idInput.getEdit().length() != 0) {	// 비밀번호만 미입력
					showDialog(passwordEmptyDialogId);
					
				} else if (passwordInput.getEdit().length() != 0) {	// 아이디만 미입력
					showDialog(idEmptyDialogId);
				
				} else {	// 아이디, 비밀번호 모두 미입력
					showDialog(bothEmptyDialogId);
				}
			}
		});
	}
	
	/**
	 * Ids not defined in this class fall through to the parent's mapping.
	 */
	@Override
	protected final int getMessageResId(int id) {
		int messageId;
		switch (id) {
		case memberNotFoundDialogId:
			messageId = R.string.cK;
			break;
		case passwordEmptyDialogId:
			messageId = R.string.cG;
			break;
		case idEmptyDialogId:
			messageId = R.string.cF;
			break;
		case bothEmptyDialogId:
			messageId = R.string.cE;
			break;
		default:
			messageId = super.getMessageResId(id);
		}
		return messageId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		idInput = (PPDialogEditItem) findViewById(R.id.bS);
		idInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		
		// Only special-case app ids get a different hint for the id field.
		if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId))
		{
			idInput.getEdit().setHint(R.string.p);
		}
		
		passwordInput = (PPDialogEditItem) findViewById(R.id.bT);
		// The transformation masks the text, and the no-suggestions flag keeps the keyboard from
		// offering typed input as suggestions.
		passwordInput.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		passwordInput.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		passwordInput.getEdit().setTypeface(Typeface.DEFAULT);
		
		// 로그인 버튼 엔터 키 액션 구현
		passwordInput.getEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// event is null for plain IME actions, so it is checked before its key code is
				// read. Returning false leaves the keyboard's own handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					loginButton.performClick();
				}
				return false;
			}
		});
		
		cancelButton = (Button) findViewById(R.id.bz);
		loginButton = (Button) findViewById(R.id.bA);
		
		// bindButtons comes last because it uses both buttons found just above.
		extraLayout.setOrientation(LinearLayout.HORIZONTAL);
		bindButtons();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// save string
		Bundle inner = new Bundle();
		// Both typed values go under one key as [id, password], the order onRestoreInstanceState
		// reads them back in.
		inner.putStringArray(stateKey, new String[] {
			idInput.getEditVal(),
			passwordInput.getEditVal()
		});

		outState.putAll(inner);
		super.onSaveInstanceState(outState); // super오버라이드 : 컨트롤의 상태를 저장하기 위함
	}
	
	private static String stateKey = "VALS";
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); // super 오버라이드 : 컨트롤의 상태를 복원하기 위함
		
		String vals[] = null;
		vals = savedInstanceState.getStringArray(stateKey);
		
		// A missing array, meaning nothing was saved, leaves the fields as they are.
		if(vals != null)
		{
			if(idInput != null)
			{
				idInput.getEdit().setText(vals[0]);
			}
			if(passwordInput != null)
			{
				passwordInput.getEdit().setText(vals[1]);
			}
		}
		
		if(idInput != null)
		{
			// Puts the cursor at the end of the restored id.
			idInput.getEdit().setSelection(idInput.getEditVal().length());
		}
	}
	
	public final void submitLogin()
	{
		// Drops repeated submits while a login task is running, for example a Done key and a
		// button tap in quick succession.
		if (isTaskRunning()) {
			return;
		}
		
		showProgress(PPCore.getInstance().login(new DialogUtil.DialogLoginCallback(this) {
			@Override
			public void onError(Throwable e) {
				
				dismissProgress();
				
				if(e instanceof ApiFailException) 
				{
					ApiFailException ex = (ApiFailException) e;
					if (ex.resultCode == ErrorCode.API_ERR_AUTH_MEMBER)
					{
						showDialog(memberNotFoundDialogId);
					} 
					else if (ex.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE)
					{
						// Stores the server's apps list for the merge flow, then returns the typed
						// id, password and the server's nickname in the result intent so the
						// caller can continue without asking again.
						LoginControllerDataStore.loadAppsFromJson(ex.errorParams.get("apps"));
						setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, DialogUtil.buildEmailIntent(idInput.getEditVal(), passwordInput.getEditVal(), ex.errorParams.get("nickname").toString()));
						finish();
					}
					else
					{
						showErrorDialog(e);
					}
				} 
				else 
				{
					showErrorDialog(e);
				}
			}
		},
		idInput.getEditVal(),
		passwordInput.getEditVal(),
		false,
		UIHelper.getSuffixText()));
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
}
