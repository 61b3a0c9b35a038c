/*
 * Activity that posts to Twitter or Facebook on behalf of the logged-in member and reports start,
 * success or cancel to the PPDelegate. onCreate picks the path: anonymous members and members
 * without stored tokens go through an SNS login activity first. Others post right away with stored
 * tokens. Each child activity returns through onActivityResult, which chains login, posting and
 * the final step. Anonymous members finish with an extern login, which may detour through a
 * member-merge confirmation. Connected members end by registering the SNS token or finishing
 * directly.
 */
package com.brareno.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.brareno.core.ApiCallback;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.exception.ApiFailException;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.core.model.YN;
import com.brareno.ui.PPDelegate;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.activity.PPPostOnSns;
import com.brareno.ui.dialog.login.DialogUtil;
import com.brareno.ui.dialog.login.LoginControllerDataStore;
import com.brareno.ui.dialog.login.MembershipProcessController;
import com.brareno.ui.dialog.login.PPMemberMergeConfirm;
import com.brareno.ui.internal.UIHelper;

public class SnsPostingController extends PPBaseActivity {
	/**
	 * True for anonymous members; onCreate clears it for everyone else. It selects extern login
	 * versus token registration after posting.
	 */
	private boolean openPosting;
	public static final int REQUEST_POST_FB = 200;
	public static final int REQUEST_POST_TWT = 300;
	public static final int REQUEST_LOGIN = 100;
	public static final int DIALOG_PROGRESS = 999;
	public static final String VALUE_SIGNUP = "signup";
	public static final String VALUE_POST = "post";

	private SnsService snsService;
	private SnsBundle snsBundle;

	/**
	 * Members start in the anonymous mode until onCreate knows the member's status.
	 */
	public SnsPostingController() {
		snsToken = snsTokenSecret = null;
		openPosting = true;
	}

	private final int progressDialogId = DIALOG_PROGRESS;

	/**
	 * Filled either from the SNS login result or from the stored connection tokens, and sent along
	 * with posting, login and registration.
	 */
	private String snsToken = null;
	private String snsTokenSecret = null;

	/**
	 * Twitter passes the openPosting flag as "Y" or "N", while Facebook always gets the signup
	 * value. Any other service starts nothing, so the activity waits with no child.
	 */
	private void startSnsLogin() {
		// SNS 로그인 시작 호출 ...
		if (snsService == SnsService.TWT) {
			Intent i = new Intent(SnsPostingController.this, PPTwtLogin.class);
			i.putExtra("SNS", snsService);
			i.putExtra("SNS_OPEN_POSTING", openPosting ? "Y" : "N");
			startActivityForResult(i, REQUEST_LOGIN);
		} else if (snsService == SnsService.FB) {
			Intent i = new Intent(SnsPostingController.this, PPFbLogin.class);
			i.putExtra("SNS", snsService);
			i.putExtra("SNS_OPEN_POSTING", SnsPostingController.VALUE_SIGNUP);
			startActivityForResult(i, REQUEST_LOGIN);
		}
	}

	private void finishWithResult(int code) {
		Intent i = new Intent();
		setResult(code, i);

		finish();
	}

	/**
	 * isSignup is false after a normal posting and true after the member accepts the merge
	 * confirmation. Success reports posting success and finishes with RESULT_OK.
	 */
	private void loginWithSns(final boolean isSignup) {
		PPCore.getInstance().externLogin(new ApiCallback() {

			@Override
			public void onAlreadyRunning() {
			}

			@Override
			public void onError(Throwable tr) {
				ApiFailException e = (ApiFailException) tr;
				// A merge-required error keeps the activity alive: the apps from the error are
				// stored for the merge screen, and the result returns to onActivityResult.
				if (e.resultCode == ErrorCode.API_ERR_AUTH_ACCOUNT_MERGE_REQUIRE) {
					removeDialog(progressDialogId);

					LoginControllerDataStore.loadAppsFromJson(e.errorParams.get("apps"));
					Intent i = new Intent(SnsPostingController.this, PPMemberMergeConfirm.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("FLOW", MembershipProcessController.LoginFlow.Merge);
					i.putExtras(DialogUtil.buildSnsIntent(e.errorParams.get("nickname").toString(),
							snsService.name(), snsToken, snsTokenSecret));
					// the merge confirmation reuses 999 as its request code
					startActivityForResult(i, DIALOG_PROGRESS);
					return;
				}
				// Any other error ends the whole flow as cancelled.
				removeDialog(progressDialogId);
				finishWithResult(RESULT_CANCELED);
				
			}

			@Override
			public void onPrepare() {
				showDialog(progressDialogId);
			}

			@Override
			public void onSuccess(Object result) {
				removeDialog(progressDialogId);
				PPDelegate d = PPImpl.getInstance().getDelegate();
				d.onSnsPostingSuccess();

				finishWithResult(RESULT_OK);
			}
		}, snsService.name(), snsToken, snsTokenSecret, isSignup);
	}

	/**
	 * Facebook posts through its login activity in post mode with the whole bundle. Twitter gets
	 * only the bundle's message text.
	 */
	private void startPosting() {
		if (snsService == SnsService.FB) {
			Intent i = new Intent(SnsPostingController.this, PPFbLogin.class);
			i.putExtra("SNS_LOGIN_TOKEN", snsToken);
			i.putExtra("SNS_LOGIN_TOKEN_SECRET", snsTokenSecret);
			i.putExtra("bundle", snsBundle);
			i.putExtra("SNS_OPEN_POSTING", SnsPostingController.VALUE_POST);
			startActivityForResult(i, REQUEST_POST_FB);
		} else if (snsService == SnsService.TWT) {
			Intent i = new Intent(SnsPostingController.this, PPPostOnSns.class);
			i.putExtra("SNS", snsService);
			i.putExtra("SNS_LOGIN_TOKEN", snsToken);
			i.putExtra("SNS_LOGIN_TOKEN_SECRET", snsTokenSecret);
			i.putExtra("SNS_OPEN_POSTING", SnsPostingController.VALUE_POST);
			i.putExtra("ETC", snsBundle.getMessage());
			startActivityForResult(i, REQUEST_POST_TWT);
		}
	}

	/**
	 * Runs once posting has returned OK. Twitter members without openPosting finish immediately,
	 * because their registration, if any, began right after login.
	 */
	private void completeSnsFlow() {
		if (openPosting) {
			loginWithSns(false);
		} else {
			if (snsService == SnsService.FB) {
				registerSnsConnection();
			} else {
				PPDelegate d = PPImpl.getInstance().getDelegate();
				d.onSnsPostingSuccess();
				finishWithResult(RESULT_OK);
			}
		}
	}

	private void registerSnsConnection() {
		PPCore.getInstance().registerSnsToken(new ApiCallbackAdapter() {

			@Override
			public void onError(Throwable tr) {
				removeDialog(progressDialogId);
				finishWithResult(RESULT_CANCELED);

			}

			@Override
			public void onPrepare() {
				showDialog(progressDialogId);
			}

			// Connection info is stored for every service, but only Facebook finishes here. For
			// Twitter, finishing is driven by the posting result.
			@Override
			public void onSuccess(Object result) {
				removeDialog(progressDialogId);
				PPCore.getInstance().setSnsConnectionInfo(snsService, snsToken, snsTokenSecret);
				if (snsService == SnsService.FB) {
					PPDelegate d = PPImpl.getInstance().getDelegate();
					d.onSnsPostingSuccess();
					finishWithResult(RESULT_OK);
				}
			}
		}, new SnsServiceToken(snsService, snsToken, snsTokenSecret));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request codes route the flow: REQUEST_LOGIN leads to posting, either posting code leads
		// to completion, and DIALOG_PROGRESS, reused for the merge screen, leads to a signup
		// login.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_LOGIN) {
				snsToken = intent.getStringExtra("SNS_LOGIN_TOKEN");
				snsTokenSecret = intent.getStringExtra("SNS_LOGIN_TOKEN_SECRET");

				// Posting starts right after the registration call, without waiting for its
				// callback. Facebook registers once its posting is done instead.
				if (!openPosting && snsService != SnsService.FB) {
					registerSnsConnection();
				}
				startPosting();
			} else if (requestCode == REQUEST_POST_FB || requestCode == REQUEST_POST_TWT) {
				completeSnsFlow();
			} else if (requestCode == DIALOG_PROGRESS) {
				loginWithSns(true);
			}

		} else if (resultCode == RESULT_CANCELED) {
			// Declining the merge still reports posting success and finishes with RESULT_OK, since
			// the post itself already went through.
			if (requestCode == DIALOG_PROGRESS) {
				PPDelegate d = PPImpl.getInstance().getDelegate();
				d.onSnsPostingSuccess();
				finishWithResult(RESULT_OK);
			} else {
				boolean isCancel = false;
				if (intent != null) {
					isCancel = intent.getBooleanExtra("sns_cancel", false);
				}
				// Any other cancelled child reports a cancel to the delegate and finishes with
				// RESULT_CANCELED.
				PPDelegate d = PPImpl.getInstance().getDelegate();
				d.onSnsPostingCancel();

				finishWithResult(RESULT_CANCELED);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PPDelegate d = PPImpl.getInstance().getDelegate();
		d.onSnsPostingStart();

		// Enum.valueOf throws when the "svc" extra is missing or names no SnsService constant.
		snsService = SnsService.valueOf(getIntent().getStringExtra("svc"));
		snsBundle = (SnsBundle) getIntent().getSerializableExtra("bundle");

		// Anonymous members always go through SNS login. Others reuse the stored tokens when
		// already connected, with index 0 the token and index 1 the secret; a connection known
		// from the login reply has no tokens, so it goes through SNS login too.
		if (PPImpl.getInstance().getLoginMember().getAnonymousYn() == YN.Y) {
			startSnsLogin();// 로그인을 할 시점이다.
		} else {
			openPosting = false;
			// For example, a member shown as connected in the login reply but with a null token at
			// index 0 still takes the login path.
			if (!PPImpl.getInstance().isSnsConnected2(snsService)
					|| PPCore.getInstance().getSnsConnectionToken(snsService)[0] == null) {
				startSnsLogin();
			} else {
				String[] tokens = PPCore.getInstance().getSnsConnectionToken(snsService);
				snsToken = tokens[0];
				snsTokenSecret = tokens[1];
				startPosting();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		// progressDialogId is a private final int set from a constant, so it is a compile-time
		// constant and can serve as a case label. Other ids get null.
		case progressDialogId:
			result = UIHelper.createProgressDialog(SnsPostingController.this, R.string.gb);
			break;
		}
		return result;
	}
}
