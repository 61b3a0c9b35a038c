/*
 * Edits one member attribute (email, nickname or password), chosen by an integer code in the
 * launching intent. initContent resolves the attribute, sets up the input field and notice text,
 * and wires the confirm button. For email and password, onPostResume keeps asking for the current
 * password until verifyPassword confirms it and stores it in the password field. On confirm, the
 * value is format-checked. Email and nickname then go through a duplicate check
 * (DuplicationValueCallback) before updateMemberAttr, while password updates directly.
 * ChangeValueCallback either finishes with RESULT_OK or shows an alert that depends on the error.
 */
package com.brareno.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PasswordDiagFactory;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;

public class PPMemberSettingInput extends PPTitleActivity {
	
	/**
	 * Maps each attribute to its label, its two hint strings and its keyboard input type.
	 */
	enum MemberAttributeExt {
		EMAIL(R.string.aA, R.string.cV, R.string.P, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
		NICKNAME(R.string.eq, R.string.cW, R.string.eq, InputType.TYPE_CLASS_TEXT),
		PASSWORD(R.string.fa, R.string.cX, R.string.fa, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		int labelRes, hintRes, altHintRes, inputType;
		
		private MemberAttributeExt(int labelRes, int hintRes, int altHintRes, int inputType) {
			this.labelRes = labelRes;
			this.hintRes = hintRes;
			this.altHintRes = altHintRes;
			this.inputType = inputType;
		}
		
		/**
		 * Resolves by constant name, so every MemberAttribute passed here must have a same-named
		 * constant in this enum, or valueOf throws IllegalArgumentException.
		 */
		static MemberAttributeExt fromAttribute(MemberAttribute attr) {
			return MemberAttributeExt.valueOf(attr.name());
		}
	}

	Button confirmButton;
	EditText inputField;

	/**
	 * Ids passed to showDialog, dismissDialog and removeDialog, each turned into a concrete dialog
	 * by onCreateDialog.
	 */
	private final int progressDialogId = 888;
	private final int passwordDialogId = 890;
	private final int passwordFactoryDialogId = 892;
	private final int authErrorDialogId = 894;
	private final int infoDialogId = 896;
	private final int wrongPasswordDialogId = 898;

	MemberAttribute attribute;
	String attrValue;
	int pendingAction = -1;
	/**
	 * Stays null until the server confirms the current password. It is then sent with
	 * updateMemberAttr, and while it is null onPostResume shows the password dialog for email and
	 * password edits.
	 */
	String password = null;

	@Override
	protected final void loadData() {}

	private boolean isLandscape() {
		return UIHelper.getOrientation(this) == 2;
	}

	private void initInputField(boolean isLandscape) {
		if (!isLandscape) {
			// The full-screen extract editor is suppressed only when not in landscape.
			inputField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		}
		// append prefills the current value with the cursor at its end; password edits clear it
		// again below.
		inputField.append(getIntent().getExtras().getString("ATTR_VALUE"));
		MemberAttributeExt mae = MemberAttributeExt.fromAttribute(attribute);

		setTitleText(getString(R.string.R, getString(mae.labelRes)));
		inputField.setHint(getString(isLandscape ? mae.hintRes : mae.altHintRes));
		inputField.setInputType(mae.inputType);
		
		// filter for each different member attribute
		switch(attribute)
		{
		case EMAIL:
			inputField.setFilters(new InputFilter[] {new NonSpaceInputFilter()});
			break;
		case NICKNAME:
			// Nicknames are capped at 12 characters and pass through NonSpaceInputFilter as well.
			inputField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12), new NonSpaceInputFilter()});
			break;
		case PASSWORD:
			inputField.setTransformationMethod(new PasswordTransformationMethod());
			inputField.setText("");
			// Applying a password input type switches the field to a monospace typeface, so the
			// default typeface is restored.
			inputField.setTypeface(Typeface.DEFAULT);
			break;
		}

		// listener that call confirm button listener
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// The Done key behaves exactly like tapping confirm; returning false still
					// lets the IME run its default action.
					confirmButton.performClick();
				}
				return false;
			}
		});
	}

	@Override
	final void initContent() {
		final boolean isLandscape = UIHelper.getOrientation(this) == 2;
		
		// get notice text
		final TextView notice = (TextView) findViewById(R.id.fY);
		
		// get confirm button
		confirmButton = (Button) findViewById(R.id.fV);
		
		// get member attribute by attribute code
		attribute = attributeFromCode(getIntent().getExtras().getInt("ATTR_CODE"));

		// hide notice in landscape mode
		if (isLandscape) {
			notice.setVisibility(View.GONE);
		}

		// get input field
		inputField = (EditText) findViewById(R.id.fX);
		
		// Must run after attribute and inputField are assigned, because it reads both.
		initInputField(isLandscape);

		// set notice according member attribute
		switch (attribute) {
		case EMAIL:
			notice.setVisibility(View.GONE);
			break;
		case NICKNAME:
			notice.setText(R.string.gV);
			break;
		case PASSWORD:
			notice.setText(R.string.gZ);
			break;
		}

		// confirm button click listener
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Disabled to block repeat submissions; the format failure, the duplicate-check
				// outcomes and the update error each re-enable it.
				confirmButton.setEnabled(false);
				
				final String value = inputField.getText().toString();
				
				// check format
				if (MemberValidator.isValidMemberAttrFormat(attribute, value) == false) {
					UIHelper.showSimpleAlert(PPMemberSettingInput.this, getAttributeLabel(attribute));
					confirmButton.setEnabled(true);
					return;
				}

				// call duplication check API when it is email or nickname
				switch (attribute) {
				case EMAIL:
				case NICKNAME:
					// The update is not sent here; DuplicationValueCallback sends it only when the
					// result is AVAILABLE.
					PPCore.getInstance().checkDuplicate(new DuplicationValueCallback(value), attribute, value);
					break;
				case PASSWORD:
					// Password changes skip the duplicate check and send the verified current
					// password along with the new value.
					PPCore.getInstance().updateMemberAttr(new ChangeValueCallback(), attribute, value, password);
					break;
				}
			}
		});
		hideLoading();
	}

	/**
	 * Translates the intent's ATTR_CODE extra into an attribute, returning null for unmapped
	 * codes.
	 */
	private static MemberAttribute attributeFromCode(int code) {
		MemberAttribute attr = null;
		switch (code) {
		case 1123204:
			attr = MemberAttribute.NICKNAME;
			break;
		case 1123202:
			attr = MemberAttribute.PASSWORD;
			break;
		case 1123200:
			attr = MemberAttribute.EMAIL;
			break;
		}
		return attr;
	}

	@Override
	final int getContentLayoutId() {
		return R.layout.as;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case passwordDialogId:
			// Creating the prompt clears any stored password. The entered text is checked by
			// verifyPassword, and cancelling leaves the screen through onBackPressed.
			password = null;
			return PasswordDiagFactory.createPasswordInputDialog(this, passwordFactoryDialogId,
				getString(attribute == MemberAttribute.EMAIL ? R.string.T : R.string.U), false,
				new PasswordDiagFactory.OnPasswordCheckListener() {

					@Override
					public final void onPasswordEntered(String value) {
						verifyPassword(value);
					}
			}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					onBackPressed();
				}
			});
			
		// dialog for notice that member authentication failed
		case authErrorDialogId:
			return UIHelper.createSimpleDialog(this, getString(R.string.W));
		case infoDialogId:
			return UIHelper.createSimpleDialog(this, getString(R.string.aQ));
		case passwordFactoryDialogId:
			return PasswordDiagFactory.createPasswordResetDialog(this);
		// dialog for notice that password for verification is wrong. have to input again
		case wrongPasswordDialogId:
			// Shows the same text as the authentication-error dialog; the password dialog is not
			// removed, so the user can enter the password again.
			return UIHelper.createSimpleDialog(this, getString(R.string.W));
		case progressDialogId:
			return UIHelper.createProgressDialog(this, R.string.gb);
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Checks the entered password. If password is wrong, then dialog will show wrong message.
	 */
	protected final void verifyPassword(final String value) {
		PPCore.getInstance().checkPassword(new ApiCallbackAdapter() {

			@Override
			public void onPrepare() {
				showDialog(progressDialogId);
			}

			@Override
			public void onSuccess(Object resultObject) {
				Boolean result = (Boolean) resultObject;
				dismissDialog(progressDialogId);

				if (result.booleanValue()) {
					// removeDialog, unlike dismiss, drops the cached dialog, so a later showDialog
					// rebuilds it and clears password again.
					removeDialog(passwordDialogId);
					password = value;
					inputField.requestFocus();
				} else {
					showDialog(wrongPasswordDialogId);
				}
			}

			@Override
			public void onError(Throwable exception) {
				dismissDialog(progressDialogId);
				// member authentication failed
				if (exception instanceof ApiFailException
					&& ((ApiFailException) exception).resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
					showDialog(authErrorDialogId);
				} else {
					handleError(exception);
				}
			}
		}, value);
	}

	/**
	 * Keeps the value as it was when confirm was tapped, so the update sends exactly the value
	 * that was checked, even if the field changes meanwhile.
	 */
	private final class DuplicationValueCallback extends ApiCallbackAdapter {
		
		private final String value;

		private DuplicationValueCallback(String value) {
			this.value = value;
		}
		
		@Override
		public final void onSuccess(Object result) {
			handleDupResult((MemberAttirbuteDupCheckResult) result);
		}
		
		@Override
		public final void onError(Throwable exception) {
			confirmButton.setEnabled(true);
			UIHelper.showSimpleAlert(PPMemberSettingInput.this, getString(R.string.be));
		}

		private void handleDupResult(MemberAttirbuteDupCheckResult dupCheckResult) {
			confirmButton.setEnabled(true);
			if (dupCheckResult == MemberAttirbuteDupCheckResult.AVAILABLE) {
				PPCore.getInstance().updateMemberAttr(new ChangeValueCallback(), attribute, value, password);
			} else {
				int messageId;
				// NGWORD shows the word-rejection message. Any other non-AVAILABLE result shows
				// the duplicate message for email or for nickname.
				if (dupCheckResult == MemberAttirbuteDupCheckResult.NGWORD) {
					messageId = R.string.gX;
				} else {
					if (attribute == MemberAttribute.EMAIL) {
						messageId = R.string.gS;
					} else {
						messageId = R.string.gU;
					}
				}
				UIHelper.showSimpleAlert(PPMemberSettingInput.this, getString(messageId));
			}
		}
	}

	private final class ChangeValueCallback extends ApiCallbackAdapter {
		
		@Override
		public final void onPrepare() {
			showDialog(progressDialogId);
		}
		
		@Override
		public final void onSuccess(Object result) {
			finishChange();
		}
		
		@Override
		public final void onError(Throwable exception) {
			removeDialog(progressDialogId);
			confirmButton.setEnabled(true);
			String message = getString(R.string.be);
			// Only ApiFailException result codes are mapped: three nickname codes get specific
			// texts and other codes get fL. Any other exception keeps the generic be message.
			if (exception instanceof ApiFailException) {
				switch (((ApiFailException) exception).resultCode) {
				case API_ERR_REQ_INVALID_NICKNAME:
					message = getString(R.string.gX);
					break;
				case API_ERR_REQ_ILLEGAL_NICKNAME:
					message = getString(R.string.fK);
					break;
				case API_ERR_NICKNAME_CHANGE_EXCEEDED:
					message = getString(R.string.fM);
					break;
				default:
					message = getString(R.string.fL);
					break;
				}
			}
			UIHelper.showSimpleAlert(PPMemberSettingInput.this, message);
		}

		private void finishChange() {
			removeDialog(progressDialogId);
			confirmButton.setEnabled(true);
			setResult(RESULT_OK);
			
			// Runs after every successful change, including email and password. It passes the
			// logged-in member's current nickname to the delegate.
			PPImpl.getInstance().getDelegate().onNicknameChanged(PPImpl.getInstance().getLoginMember().getNickname());
			finish();
		}
	}
	@Override
	protected void onPostResume() {
		super.onPostResume();
		
		// Email and password edits need a verified current password first, so the prompt reappears
		// on each resume until one is stored.
		if (password == null && (attribute == MemberAttribute.EMAIL || attribute == MemberAttribute.PASSWORD)) {
			showDialog(passwordDialogId);
		}
		
		// Nickname edits need no password, so focus and the keyboard go straight to the field.
		if (attribute == MemberAttribute.NICKNAME) {
			inputField.requestFocus();
			inputField.getWindowToken();
			UIHelper.showKeyboard(this, inputField);
		}
	}

	/**
	 * Supplies the message for the invalid-format alert; an attribute outside the three cases gets
	 * an empty string.
	 */
	protected final String getAttributeLabel(final MemberAttribute attribute) {
		String title = "";
		switch (attribute) {
		case NICKNAME:
			title = getString(R.string.aM);
			break;
		case PASSWORD:
			title = getString(R.string.aN);
			break;
		case EMAIL:
			title = getString(R.string.aL);
			break;
		}
		return title;
	}

}
