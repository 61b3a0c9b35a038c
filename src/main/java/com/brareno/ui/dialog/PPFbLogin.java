/*
 * Runs an FB sign-in, registration or feed-post flow inside an activity and reports the outcome to
 * the caller through setResult. onCreate reads intent extras to set the register, posting and
 * signup flags, then shows one of two dialog IDs whose onCreateDialog cases create a new fbHelper
 * and start its flow. The dialog for these IDs stays null. Results come back through fbListener or
 * SampleDialogListener, which store tokens and the cancelled flag in fields. finishWithResult
 * copies those fields into the result Intent, and the callbacks then call finish.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.brareno.b.a.b_2;
import com.brareno.b.a.c;
import com.brareno.b.a.d;
import com.brareno.b.a.e;
import com.brareno.b.a.g;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsBundle;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;

public class PPFbLogin extends PPBaseActivity {

	private static final String[] PERMISSIONS = { "publish_stream" };
	private boolean registerMode = false;
	private boolean postingMode = false;
	private boolean signupMode = false;
	private boolean cancelled = false;

	private String loginToken = "";
	private String loginTokenSecret = "";

	private d fbHelper;

	/**
	 * In register or posting mode, a(Bundle) keeps the token from the bundle and sets an OK result
	 * first, so the tokens are in the result before finish or externLogin runs. Posting mode then
	 * finishes at once. Register mode shows progress and hands the token to externLogin with a
	 * callback from PPSNSExternLogin. In any other mode the token goes to registerSnsToken:
	 * success saves access_token with an empty secret and returns OK, and an error returns
	 * CANCELED.
	 */
	d.a_2 fbListener = new d.a_2() {
		@Override
		public final void a() {
			finish();
		}

		@Override
		public final void a(final Bundle bundle) {
			if (registerMode || postingMode) {
				final SnsServiceToken token = SnsServiceToken.getFBToken(bundle);
				loginToken = token.getToken();
				loginTokenSecret = token.getTokenSecret();
				finishWithResult(Activity.RESULT_OK);

				if (postingMode) {
					finish();
				} else {
					showDialog(DIALOG_LOGIN_PROGRESS);
					PPCore.getInstance().externLogin(PPSNSExternLogin.newRegisterCallback(SnsService.FB.name(),
							loginToken, loginTokenSecret, PPFbLogin.this), SnsService.FB.name(), loginToken,
							loginTokenSecret, false);
				}
			} else {
				PPCore.getInstance().registerSnsToken(new ApiCallbackAdapter() {
					@Override
					public void onError(Throwable t) {
						removeDialog(DIALOG_LOGIN_PROGRESS);

						finishWithResult(Activity.RESULT_CANCELED);
						finish();
					}

					@Override
					public void onPrepare() {
						showDialog(DIALOG_LOGIN_PROGRESS);
					};

					@Override
					public void onSuccess(Object result) {
						PPCore.getInstance().setSnsConnectionInfo(SnsService.FB, bundle.getString("access_token"), "");
						removeDialog(DIALOG_LOGIN_PROGRESS);

						finishWithResult(Activity.RESULT_OK);
						finish();
					}

					private void saveConnection() {
						PPCore.getInstance().setSnsConnectionInfo(SnsService.FB, bundle.getString("access_token"), "");
						removeDialog(DIALOG_LOGIN_PROGRESS);

						finishWithResult(Activity.RESULT_OK);
						finish();
					}
				}, SnsServiceToken.getFBToken(bundle));
			}
		}

		@Override
		public final void a(c e) {
			showDialog(DIALOG_SNS_ERROR);
		}

		@Override
		public final void a(e e) {
			// The cancelled flag makes finishWithResult add sns_cancel when the error dialog's
			// button later closes the activity.
			if (e.a() == 4001) { // cancelled
				cancelled = true;
			}
			showDialog(DIALOG_SNS_ERROR);
		}
	};

	/**
	 * Only sets the result; callers must call finish themselves. The SNS extra is always added.
	 * The token extras are added only once a callback has filled loginToken, since it starts as
	 * "". Each call replaces the earlier result, so the last call before finish wins.
	 */
	protected final void finishWithResult(int result) {
		final Intent intent = new Intent();
		intent.putExtra("SNS", SnsService.FB);
		if (loginToken.length() > 0) {
			intent.putExtra("SNS_LOGIN_TOKEN", loginToken);
			intent.putExtra("SNS_LOGIN_TOKEN_SECRET", loginTokenSecret);
		}
		if (cancelled) {
			intent.putExtra("sns_cancel", true);
		}
		setResult(result, intent);
	}

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);

		// Any non-empty SNS_LOGIN_REGISTER turns on registerMode. A non-empty SNS_OPEN_POSTING
		// turns on postingMode, and the exact value "signup" also turns on signupMode. For
		// example, SNS_OPEN_POSTING="signup" leads to DIALOG_POST_PROGRESS, and a(Bundle) then
		// keeps the token and finishes.
		if (getIntent() != null && getIntent().getExtras() != null) {
			final Bundle bundle = getIntent().getExtras();

			if (!TextUtils.isEmpty(bundle.getString("SNS_LOGIN_REGISTER"))) {
				registerMode = true;
			}

			final String postType = bundle.getString("SNS_OPEN_POSTING");
			if (!TextUtils.isEmpty(postType)) {
				postingMode = true;
				if (postType.equals("signup")) {
					signupMode = true;
				}
			}
		}

		if (postingMode) {
			if (signupMode) {
				showDialog(DIALOG_POST_PROGRESS); // login dialog
			} else {
				showDialog(DIALOG_FEED_POST); // feed dialog
			}
		} else {
			// A CANCELED result carrying the SNS extra is set up front, so the caller gets it if
			// the activity closes before any callback.
			finishWithResult(RESULT_CANCELED);
			showDialog(DIALOG_POST_PROGRESS); // login dialog
		}
	}

	public static final int DIALOG_LOGIN_PROGRESS = 987;
	private static final int DIALOG_SNS_ERROR = 988;
	private static final int DIALOG_POST_PROGRESS = 989;
	private static final int DIALOG_CANCELABLE_PROGRESS = 993;
	private static final int DIALOG_FEED_POST = 1001;

	public final static int DIALOG_LOGIN_ERROR_RETRY = 1100;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_LOGIN_PROGRESS:
			dialog = UIHelper.createProgressDialog(this, R.string.cz);
			break;
		case DIALOG_CANCELABLE_PROGRESS:
			dialog = UIHelper.createProgressDialog(this, R.string.cz);
			dialog.setCancelable(true);
			break;
		case DIALOG_FEED_POST:
			// Reached only in posting mode, which implies the intent has extras. The case expects
			// an SNS_LOGIN_TOKEN string and a serializable SnsBundle under "bundle".
			fbHelper = newFbHelper();
			fbHelper.a(getIntent().getExtras().getString("SNS_LOGIN_TOKEN"));
			fbHelper.d();
			fbHelper.a(this, "feed",
					toBundle((SnsBundle) getIntent().getSerializableExtra("bundle")), new SampleDialogListener());
			break;
		case DIALOG_SNS_ERROR:
		case DIALOG_LOGIN_ERROR_RETRY:
			{
				String message = "";

				int title;

				// The retry ID uses aU and the other ID uses aJ. That string is the whole message,
				// and the button returns CANCELED and finishes.
				if (id == DIALOG_LOGIN_ERROR_RETRY) {
					title = R.string.aU;
				} else {
					title = R.string.aJ;
				}

				message = getString(title);
				dialog = UIHelper.createConfirmDialog(this, message, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// cancel or close
						finishWithResult(RESULT_CANCELED);
						finish();
					}
				}, -1);
			}
			break;
		case DIALOG_POST_PROGRESS:
			g.a(PPCore.getInstance().getCtx());
			// A new helper replaces any earlier fbHelper each time this case runs, and fbListener
			// receives its callbacks.
			fbHelper = newFbHelper();
			fbHelper.a(this, PERMISSIONS, -1, fbListener);
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing these managed dialogs drops their cached instances, so a new activity instance
		// rebuilds them through onCreateDialog.
		removeDialog(DIALOG_SNS_ERROR);
		removeDialog(DIALOG_LOGIN_PROGRESS);
		removeDialog(DIALOG_POST_PROGRESS);
		removeDialog(DIALOG_FEED_POST);
	}

	private static d newFbHelper() {
		return new d("YOUR_FACEBOOK_APP_ID");
	}

	/**
	 * Every callback ends the activity. a(Bundle) returns OK only when the values contain post_id,
	 * so a bundle without it gives CANCELED. The other callbacks return CANCELED before calling
	 * the superclass method.
	 */
	public class SampleDialogListener extends b_2 {
		@Override
		public final void a(Bundle values) {
			String postId = values.getString("post_id");
			if (postId != null) {
				finishWithResult(RESULT_OK);
				finish();
			} else {
				finishWithResult(RESULT_CANCELED);
				finish();
			}
		}

		@Override
		public final void a() {
			finishWithResult(RESULT_CANCELED);
			finish();

			super.a();
		}

		@Override
		public final void a(c e) {
			finishWithResult(RESULT_CANCELED);
			finish();

			super.a(e);
		}

		@Override
		public final void a(e e) {
			if (e.a() == 4001) { // cancelled
				cancelled = true;
			}
			finishWithResult(RESULT_CANCELED);
			finish();

			super.a(e);
		}
	}

	/**
	 * Copies only the non-null SnsBundle fields under fixed keys, so an SnsBundle whose fields are
	 * all null yields an empty Bundle.
	 */
	private static Bundle toBundle(final SnsBundle bundle) {
		final Bundle result = new Bundle();

		if (bundle.getActions() != null) {
			result.putString("actions", bundle.getActions());
		}

		if (bundle.getCaption() != null) {
			result.putString("caption", bundle.getCaption());
		}

		if (bundle.getLink() != null) {
			result.putString("link", bundle.getLink());
		}

		if (bundle.getMessage() != null) {
			result.putString("message", bundle.getMessage());
		}

		if (bundle.getName() != null) {
			result.putString("name", bundle.getName());
		}

		if (bundle.getPicture() != null) {
			result.putString("picture", bundle.getPicture());
		}

		if (bundle.getDescription() != null) {
			result.putString("description", bundle.getDescription());
		}

		return result;
	}
}
