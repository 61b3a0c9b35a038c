/*
 * Drives a signup dialog that collects an email, nickname and password, checks each field as it is
 * typed and submits a registration through PPCore. Text watchers validate the format locally and,
 * when the format passes, ask the server for a duplicate check through checkDuplicate, whose
 * callback shows or hides the per-field error views and nickname icons. The approve button
 * re-reads those error views, so the errors set by the watchers and callbacks also block
 * submission. RegisterCallback turns the registration outcome into an activity result, a login
 * attempt for an existing account, or a merge-confirm result. The close, SNS and standalone
 * buttons end the dialog with their own result codes instead.
 */
package com.brareno.ui.dialog.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.exception.RequestFailException;
import com.brareno.core.exception.TimeoutException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.App;
import com.brareno.core.internal.model.MemberAttirbuteDupCheckResult;
import com.brareno.core.internal.model.MemberAttribute;
import com.brareno.core.internal.model.MemberValidator;
import com.brareno.core.internal.model.RegisterResult;
import com.brareno.core.internal.util.Util;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPDialog;
import com.brareno.ui.internal.NonSpaceInputFilter;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;
import com.brareno.ui.widget.PPDialogEditItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @brief 회원가입창
 */
public class PPSignup extends PPDialog {

	/**
	 * Bundle key under which onSaveInstanceState stores the three field values and
	 * onRestoreInstanceState reads them back.
	 */
	private static String		SAVED_VALUES_KEY = "VALS";

	MembershipProcessController.LoginFlow flow;	// 외부에서 결정된 플로우
	/** 이메일 */
	PPDialogEditItem emailItem;
	/** 닉네임 */
	PPDialogEditItem nicknameItem;
	/** 패스워드 */
	PPDialogEditItem passwordItem;

	/**
	 * Error views start hidden in onCreate. Their visibility is later read by validateField and
	 * validateNickname as the record of an outstanding error.
	 */
	TextView emailError;
	TextView nicknameError;
	TextView passwordError;

	/** 닫기 버튼 */
	Button closeButton;

	/** sns 로그인 버튼 */
	LinearLayout snsLoginLayout;
	/** sns 로그인 버튼 */
	LinearLayout snsLoginAltLayout;
	/** 선택사항 */
	LinearLayout optionalLayout;

	/** 버튼 승인 */
	Button approveButton;
	/** 비사용자 */
	Button standaloneButton;

	Bundle savedState = null;

	/**
	 * Same id as the case handled in getMessageResId and the value passed to showDialog when a
	 * login after a duplicate-account signup fails member authentication.
	 */
	final int		dialogId = 931;

	/**
	 * Names for the modes accepted by setNicknameState; callers pass the matching literals 0, 1
	 * and 2.
	 */
	private final int NICKNAME_STATE_NONE = 0;
	private final int NICKNAME_STATE_OK = 1;
	private final int NICKNAME_STATE_ERROR = 2;

	@Override
	protected final int getContentLayoutId() {
		return R.layout.Q;
	}

	@Override
	protected final int getExtraLayoutId() {
		return R.layout.R;
	}

	@Override
	protected final String getDialogTitle() {
		return Utility.getStringOrEntryName(getResources(), R.string.gQ);
	}

	/**
	 * Back closes the dialog with RESULT_CANCELED only in the AutoLoginFirstRunPassword flow.
	 * super is never called, so in any other flow, or when flow is null, back does nothing.
	 */
	@Override
	public void onBackPressed() {
		if (flow == MembershipProcessController.LoginFlow.AutoLoginFirstRunPassword) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

	/**
	 * Maps dialog id 931 to its message resource and hands every other id to PPDialog.
	 */
	@Override
	protected final int getMessageResId(int dialogId) {
		int messageId;
		switch (dialogId) {

		case 931: // 로그인 시 회원 인증 오류
			messageId = R.string.cK;
			break;

		default:
			messageId = super.getMessageResId(dialogId);
			break;
		}
		return messageId;
	}

	/** 중복 클릭 방지 */
	AtomicBoolean clickGuard = new AtomicBoolean(false);
	AtomicBoolean busyFlag = new AtomicBoolean(false);
	AtomicBoolean pendingFlag = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// view
		bindViews();

		// errror 문자열 처리
		emailError.setVisibility(View.GONE);
		nicknameError.setVisibility(View.GONE);
		passwordError.setVisibility(View.GONE);

		// 플로우 처리
		Intent intent = getIntent();
		// The flow comes from the launching intent's "FLOW" extra. If the extra is absent it is
		// null and onBackPressed never matches it.
		flow = (MembershipProcessController.LoginFlow) intent.getSerializableExtra("FLOW");

		// 외곽 레이아웃 수정
		int left = contentLayout.getPaddingLeft();
		int right = contentLayout.getPaddingRight();
		int bottom = contentLayout.getPaddingBottom();
		// setPadding takes pixels. Only the top of the content padding changes, and the left,
		// right and bottom values read just above are kept.
		contentLayout.setPadding(left, 9, right, bottom);
		extraLayout.setBackgroundResource(R.drawable.aK);
		left = extraLayout.getPaddingLeft();
		right = extraLayout.getPaddingRight();
		// The extra layout keeps its horizontal padding but gets new top and bottom values, also
		// in pixels.
		extraLayout.setPadding(left, 7, right, 14);

		UIHelper.setupEula(this);

		// 비사용자 설정
		if (PPCore.getInstance().getConfig().optionalConfig.isStandalone) {
			// The button becomes visible only when the config marks the app as standalone;
			// otherwise it keeps the visibility from the layout.
			standaloneButton.setVisibility(View.VISIBLE);
		}

		// 뷰의 이벤트
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(LoginController.RESULT_LOGIN);
				finish();
			}
		});

		// clickGuard is shared by both SNS layouts and the standalone button, so only the first of
		// these clicks sets a result and finishes. Later clicks on any of the three are ignored.
		// The close and approve buttons do not use it.
		snsLoginLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!clickGuard.getAndSet(true)) { // 클릭 플래그 추가
														// clickListener 들에
														// 대하여
					Intent intent = new Intent();
					intent.putExtra("SNS_LOGIN_REGISTER", "login");
					setResult(LoginController.RESULT_LOGIN_FB, intent);
					finish();
				}
			}
		});

		snsLoginAltLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (!clickGuard.getAndSet(true)) { // 클릭 플래그 추가
														// clickListener 들에
														// 대하여
					Intent intent = new Intent();
					intent.putExtra("SNS_LOGIN_REGISTER", "login");
					setResult(LoginController.RESULT_LOGIN_TWT, intent);
					finish();
				}
			}
		});

		// 이메일 리스너 설정
		emailItem.getEdit().setFilters(new InputFilter[] { new NonSpaceInputFilter() });
		// The base watcher validates the format and calls onEmailChanged only for a well-formed
		// address, so the server duplicate check runs only on valid emails.
		emailItem.getEdit().addTextChangedListener(new EamilTextWatcher(emailError) {

			@Override
			public void onEmailChanged(String email) {
				checkDuplicate(email, MemberAttribute.EMAIL);
			}

			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Prefills an empty nickname from the part before "@": typing "kim@" with an empty
				// nickname appends "kim". Once the nickname is non-empty, later keystrokes leave
				// it alone. The append fires the nickname watcher, which starts its own check.
				if (s.toString().contains("@") && nicknameItem.getEdit().length() == 0) {
					nicknameItem.getEdit().append(s.toString().substring(0, s.toString().indexOf("@")));
				}
			}
		});

		// 닉네임 리스너 설정
		NickNameListener requestNickNameChecker = new NickNameListener();
		// One listener instance handles both text changes and focus loss, so both paths go through
		// the same format check and duplicate request.
		nicknameItem.getEdit().addTextChangedListener(requestNickNameChecker);
		nicknameItem.getEdit().setOnFocusChangeListener(requestNickNameChecker);
		// setFilters replaces any filters the edit had, so the 12-character limit and the space
		// filter must be set together here.
		nicknameItem.getEdit().setFilters(new InputFilter[] { new InputFilter.LengthFilter(12), new NonSpaceInputFilter() });

		// 패스워드 리스너 설정
		PasswordListener passwordListener = new PasswordListener(passwordError, approveButton);
		// The same listener validates each change and turns Done or Enter into an approve click.
		passwordItem.getEdit().addTextChangedListener(passwordListener);
		passwordItem.getEdit().setOnEditorActionListener(passwordListener);

		// 승인 버튼 이벤트 설정
		approveButton.setOnClickListener(new ApproveBtnListener());

		// Returns RESULT_SIGNIN_BUTTON to the caller, guarded by the same shared clickGuard as the
		// SNS buttons.
		standaloneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!clickGuard.getAndSet(true)) { // 클릭 플래그 추가
														// clickListener 들에
														// 대하여
					setResult(PPDefine.RESULT_SIGNIN_BUTTON);
					finish();
				}
			}
		});

	}

	// 뷰 찾기 및 초기 설정
	private void bindViews() {
		// Must run before onCreate touches any field or sets a listener, because every view
		// reference below starts as null.
		emailItem = (PPDialogEditItem) findViewById(R.id.cv);
		emailItem.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		nicknameItem = (PPDialogEditItem) findViewById(R.id.cB);
		passwordItem = (PPDialogEditItem) findViewById(R.id.cF);
		passwordItem.getEdit().setTransformationMethod(new PasswordTransformationMethod());
		passwordItem.getEdit().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Setting a password input type can switch the field to a monospace face, so the default
		// typeface is applied after setInputType.
		passwordItem.getEdit().setTypeface(Typeface.DEFAULT);
		emailError = (TextView) findViewById(R.id.cw);
		nicknameError = (TextView) findViewById(R.id.cC);
		passwordError = (TextView) findViewById(R.id.cG);
		closeButton = (Button) findViewById(R.id.cA);
		snsLoginLayout = (LinearLayout) findViewById(R.id.bP);
		snsLoginAltLayout = (LinearLayout) findViewById(R.id.cI);
		optionalLayout = null;
		approveButton = (Button) findViewById(R.id.ct);
		standaloneButton = (Button) findViewById(R.id.cu);


		// 중국 SNS 사용 시 영역 숨김
		if (PPCore.getInstance().isUsingChineseSNS()) {
			// Hides the whole SNS area when Chinese SNS is in use.
			findViewById(R.id.G).setVisibility(View.GONE);
		}

		// 특수 케이스 처리
		if (Util.isSpecialCase(PPCore.getInstance().getConfig().appId)) {
			closeButton.setText(R.string.o); // 닫기 버튼 텍스트 변경
		}
	}

	/**
	 * 입력값 형식을 검사하고, 잘못되었거나 이미 오류가 표시된 경우 오류 문구를 보여준다.
	 *
	 * @return 오류가 없으면 true
	 */
	private boolean validateField(MemberAttribute attr, PPDialogEditItem item, TextView errorText, int errorMessageId) {
		boolean result = true;
		// A field fails either on its format or when its error view is already visible from a
		// watcher or server check. In the second case the existing message is kept and only a
		// missing message is replaced with errorMessageId.
		if (!MemberValidator.isValidMemberAttrFormat(attr, item.getEditVal()) || errorText.getVisibility() == View.VISIBLE) {
			if (errorText.getVisibility() != View.VISIBLE) {
				errorText.setText(errorMessageId); // 만약 다른 곳에서 에러를
													 // 표시한 경우 그걸 보여준다
			}
			// The error view is made visible only for EMAIL and PASSWORD. Any other attribute just
			// returns false.
			if (attr == MemberAttribute.EMAIL) {
				emailError.setVisibility(View.VISIBLE);
				result = false;
			} else {
				if (attr == MemberAttribute.PASSWORD) {
					passwordError.setVisibility(View.VISIBLE);
				}
				result = false;
			}
		}
		return result;
	}

	/**
	 * The nickname fails when its format is invalid or an error is already showing, and on failure
	 * it always shows the NO icon. The gW message is left in place. Otherwise it is replaced with
	 * gV for a bad format or gT when the format is fine but an error was showing.
	 */
	private boolean validateNickname() {
		boolean result = true;
		if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, nicknameItem.getEditVal()) || nicknameError.getVisibility() == View.VISIBLE) {
			nicknameError.setVisibility(View.VISIBLE);
			setNicknameState(2);
			if (!nicknameError.getText().equals(getString(R.string.gW))) {
				// 욕설 문구가 표시된 경우는 그대로 둔다
				if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, nicknameItem.getEditVal())) {
					nicknameError.setText(R.string.gV);
					result = false;
				}
				else {
					nicknameError.setText(R.string.gT);
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * ID 중복 체크 요청을 전송하고 결과를 정리하는
	 *
	 * @param attribute attribute 중복 체크 속성
	 */
	private void checkDuplicate(String id, final MemberAttribute attribute) {
		// The loading spinner and icons belong to the nickname item, and email checks also toggle
		// them. onError and onSuccess both hide the spinner started in onPrepare.
		ApiCallbackAdapter callback = new ApiCallbackAdapter() {

			@Override
			public void onPrepare() {
				nicknameItem.getLoading().setVisibility(View.VISIBLE);
				nicknameItem.getIconNO().setVisibility(View.GONE);
				nicknameItem.getIconOK().setVisibility(View.GONE);
			}

			@Override
			public void onError(Throwable e) {

				nicknameItem.getLoading().setVisibility(View.GONE);
				// A request failure or timeout means no verdict, so the field's error is hidden
				// rather than blamed on the user. Any other error shows the field's current error
				// text, and for the nickname also the NO icon.
				if (e instanceof RequestFailException || e instanceof TimeoutException) {
					if (attribute == MemberAttribute.NICKNAME) {
						nicknameError.setVisibility(View.GONE);
					} else {
						emailError.setVisibility(View.GONE);
					}
				} else {
					if (attribute == MemberAttribute.NICKNAME) {
						nicknameError.setVisibility(View.VISIBLE);
						setNicknameState(2);
					} else {
						emailError.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onSuccess(Object data) {
				// Email: AVAILABLE clears the error, INVALID shows gR, DUPLICATE shows gS.
				// Nickname: AVAILABLE clears the error and shows the OK icon, DUPLICATE shows gT,
				// NGWORD shows gW. Any other result leaves the views unchanged.
				MemberAttirbuteDupCheckResult checkResult = (MemberAttirbuteDupCheckResult) data;
				nicknameItem.getLoading().setVisibility(View.GONE);

				switch (attribute) {
				case EMAIL:
					if (checkResult == MemberAttirbuteDupCheckResult.AVAILABLE) {
						emailError.setVisibility(View.GONE);

					} else if (checkResult == MemberAttirbuteDupCheckResult.INVALID) {
						emailError.setVisibility(View.VISIBLE);
						emailError.setText(getString(R.string.gR));
					} else if (checkResult == MemberAttirbuteDupCheckResult.DUPLICATE) {
						emailError.setVisibility(View.VISIBLE);
						emailError.setText(getString(R.string.gS));
					}
					break;
				case NICKNAME:
					if (checkResult == MemberAttirbuteDupCheckResult.AVAILABLE) {
						nicknameError.setVisibility(View.GONE);
						setNicknameState(1); // 닉네임일 때만 모드 변경을 해 준다
					} else if (checkResult == MemberAttirbuteDupCheckResult.DUPLICATE) {
						nicknameError.setVisibility(View.VISIBLE);
						nicknameError.setText(getString(R.string.gT));
					} else if (checkResult == MemberAttirbuteDupCheckResult.NGWORD) {
						nicknameError.setVisibility(View.VISIBLE);
						nicknameError.setText(getString(R.string.gW));
					}
					break;
				default:
					break;
				}
			}
		};

		// The callback closes over attribute, so each response updates the field that started the
		// request.
		PPCore.getInstance().checkDuplicate(callback, attribute, id.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Values are restored by position: 0 email, 1 nickname, 2 password. Each setText fires its
		// watcher, so the fields are revalidated and duplicate checks are sent again.
		String[] savedValues = savedInstanceState.getStringArray(SAVED_VALUES_KEY);
		if (savedValues != null) {
			emailItem.getEdit().setText(savedValues[0]);
			nicknameItem.getEdit().setText(savedValues[1]);
			passwordItem.getEdit().setText(savedValues[2]);
		}
		// Moves the email cursor to the end of the restored text; it runs even when nothing was
		// restored.
		emailItem.getEdit().setSelection(emailItem.getEditVal().length());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The values are merged into outState before super runs, so the framework saves them along
		// with the view state.
		Bundle savedInstanceState = new Bundle();
		savedInstanceState.putStringArray(SAVED_VALUES_KEY, new String[] { emailItem.getEditVal(), nicknameItem.getEditVal(), passwordItem.getEditVal() });
		outState.putAll(savedInstanceState);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows gR while the text is not a valid email and hides the error once it is. onEmailChanged
	 * is a no-op hook that subclasses override to act only on valid addresses.
	 */
	static class EamilTextWatcher implements TextWatcher {

		TextView errorView;

		public EamilTextWatcher(TextView errorView) {
			this.errorView = errorView;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// The hook runs after the error is hidden, so a server check that finds a problem can
			// show its own message over the cleared view.
			if (MemberValidator.isValidMemberAttrFormat(MemberAttribute.EMAIL, s.toString())) {
				errorView.setVisibility(View.GONE);
				onEmailChanged(s.toString());
			} else {
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(R.string.gR);
			}
		};

		public void onEmailChanged(String email) {

		}

	}

	/**
	 * Keeps only references to the error view and submit button, so it can live as a static class
	 * and be built from onCreate.
	 */
	static class PasswordListener implements TextWatcher, TextView.OnEditorActionListener {

		Button submitButton;
		TextView passwordErrorView;

		public PasswordListener(TextView passwordErrorView, Button submitButton) {
			this.passwordErrorView = passwordErrorView;
			this.submitButton = submitButton;
		}

		@Override
		public void afterTextChanged(Editable s) {
			String passwordText = s.toString();
			if (MemberValidator.isValidMemberAttrFormat(MemberAttribute.PASSWORD, passwordText)) {
				passwordErrorView.setVisibility(View.GONE);
			} else {
				passwordErrorView.setVisibility(View.VISIBLE);
				passwordErrorView.setText(R.string.gZ);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Done or Enter submits through the approve button's own checks. Returning false
			// leaves the default handling in place.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
				submitButton.performClick();
			}

			return false;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * Inner class, so it can reach the nickname views, setNicknameState and checkDuplicate of the
	 * enclosing dialog.
	 */
	private final class NickNameListener implements TextWatcher, View.OnFocusChangeListener {

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public final void afterTextChanged(Editable s) {
			String nickname = s.toString();
			// An invalid format clears both icons and shows gV without contacting the server; only
			// well-formed nicknames trigger a duplicate check.
			if (!MemberValidator.isValidMemberAttrFormat(MemberAttribute.NICKNAME, nickname)) {
				setNicknameState(0);
				nicknameError.setVisibility(View.VISIBLE);
				nicknameError.setText(getString(R.string.gV));
			} else {
				checkDuplicate(nickname, MemberAttribute.NICKNAME);
			}
		}

		@Override
		public final void onFocusChange(View v, boolean hasFocus) {
			setNicknameState(0);
			String nickname;
			// Each focus change first clears the icons, and losing focus rechecks nicknames of two
			// or more characters: "a" is skipped, "ab" is sent.
			if (!hasFocus && (nickname = nicknameItem.getEdit().getText().toString()).length() > 1) {
				checkDuplicate(nickname, MemberAttribute.NICKNAME);
			}
		}
	}

	/**
	 * Mode 1 shows only the OK icon, mode 2 shows only the NO icon, and any other value, such as
	 * 0, hides both.
	 */
	final void setNicknameState(int mode) {

		switch (mode) {
		case 1:
			nicknameItem.getIconNO().setVisibility(View.GONE);
			nicknameItem.getIconOK().setVisibility(View.VISIBLE);
			break;

		case 2:
			nicknameItem.getIconOK().setVisibility(View.GONE);
			nicknameItem.getIconNO().setVisibility(View.VISIBLE);
			break;

		default:
			nicknameItem.getIconNO().setVisibility(View.GONE);
			nicknameItem.getIconOK().setVisibility(View.GONE);
			break;
		}
	}

	private final class ApproveBtnListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			// While a task is already running, the click is ignored and the fields are not
			// validated.
			if (isTaskRunning()) {
				return;
			}

			boolean validEmail = validateField(MemberAttribute.EMAIL, emailItem, emailError, R.string.gR);
			boolean validNickname = validateNickname();
			boolean validPassword = validateField(MemberAttribute.PASSWORD, passwordItem, passwordError, R.string.gZ);
			if (validEmail && validNickname && validPassword) {
				approveButton.setEnabled(false);
				// Registration runs only when all three checks pass. Each check is evaluated into
				// its own variable, so every invalid field shows its error at once instead of
				// stopping at the first. The button stays disabled until an error that shows an
				// error dialog re-enables it.
				showProgress(PPCore.getInstance().register(new RegisterCallback(), emailItem.getEditVal(), nicknameItem.getEditVal(), passwordItem.getEditVal()));
			}
		}
	}

	/**
	 * Turns the register response into an activity result or a follow-up login. The no-argument
	 * constructor leaves email, password and nickname null.
	 */
	final class RegisterCallback extends ApiCallbackAdapter {
		RegisterCallback() {
		}

		private RegisterCallback(String email, String password, String nickname) {
			this.email = email;
			this.password = password;
			this.nickname = nickname;
		}
		private String email;
		private String password;
		private String nickname;


		@Override
		public final void onSuccess(Object data) {
			RegisterResult registerResult = (RegisterResult) data;
			List<App> apps = registerResult.getApps();
			if (apps != null) {
				LoginControllerDataStore.setApps(apps);
			}

			// With email null the result is 14, otherwise RESULT_OK. When PPCore requires adult
			// authentication, 13 replaces either value.
			int resultCode = email == null ? 14 : Activity.RESULT_OK;
			if (PPCore.getInstance().isRequireAdultAuth())
				resultCode = 13;
			setResult(resultCode);
			dismissProgress();
			PPSignup.this.finish();
		}

		// 입력한 이메일/비밀번호로 로그인 시도
		private void loginWithEntered() {
			// Reuses the entered email and password for a login. The progress shown for
			// registration stays up until this callback's onError dismisses it.
			PPCore.getInstance().login(new DialogUtil.DialogLoginCallback(PPSignup.this) {

				@Override
				public void onError(Throwable e) {
					PPSignup.this.dismissProgress();
					if (e instanceof ApiFailException) {
						ApiFailException apiFailException = (ApiFailException) e;
						// Member-auth failure shows dialog 931. Merge-required returns
						// REQUEST_MERGE_CONFIRM with an email intent built from the fields. Any
						// other error shows an error dialog and re-enables the approve button.
						if (apiFailException.resultCode == ErrorCode.API_ERR_AUTH_MEMBER) {
							PPSignup.this.showDialog(931);
						}
						else if (apiFailException.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
							// Loads the "apps" entry from the error parameters into
							// LoginControllerDataStore before finishing, so the apps are in the
							// store before the merge-confirm result is returned.
							LoginControllerDataStore.loadAppsFromJson(apiFailException.errorParams.get("apps"));

							Intent intent = DialogUtil.buildEmailIntent(emailItem.getEditVal(), passwordItem.getEditVal(), nicknameItem.getEditVal());
							PPSignup.this.setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, intent);
							PPSignup.this.finish();
						}
						else {
							PPSignup.this.showErrorDialog(e);
							approveButton.setEnabled(true);
						}
					} else {
						PPSignup.this.showErrorDialog(e);
						approveButton.setEnabled(true);
					}
				}
			}, emailItem.getEditVal(), passwordItem.getEditVal(), false, UIHelper.getSuffixText());
		}

		@Override
		public final void onError(Throwable e) {
			// A duplicate-account error becomes a login attempt and keeps the progress showing.
			// Every other path dismisses the progress first.
			if (e instanceof ApiFailException) {
				ApiFailException apiFailException = (ApiFailException) e;
				if (apiFailException.resultCode == ErrorCode.API_ERR_REGISTER_DUP_ACCOUNT) {
					// 이미 가입된 계정이면 로그인을 시도.
					loginWithEntered();
				}
				else {
					dismissProgress();
					// Merge-required loads the returned apps and returns REQUEST_MERGE_CONFIRM with an intent
					// carrying the entered values. Other API errors show an error dialog and
					// re-enable the approve button.
					if (apiFailException.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
						LoginControllerDataStore.loadAppsFromJson(apiFailException.errorParams.get("apps"));
						Intent intent = null;
						// With password null, the merge intent is built from the three edit
						// fields; otherwise it is built from the stored email, password and
						// nickname, plus the nickname typed in the field.
						if (password == null) {
							intent = DialogUtil.buildEmailIntent(emailItem.getEditVal(), passwordItem.getEditVal(), nicknameItem.getEditVal());
						} else {
							intent = DialogUtil.buildSnsIntent(nicknameItem.getEditVal(), email, password, nickname);
						}
						setResult(MemberMergeController.REQUEST_MERGE_CONFIRM, intent);
						PPSignup.this.finish();
					}
					else {
						showErrorDialog(e);
						approveButton.setEnabled(true);
					}
				}
			} else {
				dismissProgress();
				showErrorDialog(e);
				approveButton.setEnabled(true);
			}
		}

		/**
		 * A register call already in flight only dismisses the progress this click showed.
		 */
		@Override
		public final void onAlreadyRunning() {
			dismissProgress();
		}
	}

}
