/*
 * Runs a login with one of two services and reports the outcome through setResult. The choice
 * comes from the "SNS" string extra. For WEIBO, a worker thread sets up the authorization and
 * posts back to the main thread through handler, which opens a PPSNSConnDialog. When that dialog
 * returns a URI, a second worker thread reads its oauth_verifier, keeps the token pair and posts
 * registerTokenRunnable, which registers it with PPCore. Any other value takes the KAIXIN path,
 * where kxClient reports back through AuthListener. The URI and token fields are written on worker
 * threads and read only in runnables posted to handler. Every exit path sets a result and
 * finishes.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import b.h;
import b.v;
import b.w;
import b.a.a_2;
import b.a.j;

import com.a.a.b_2;
import com.a.a.d;
import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.SnsServiceToken;
import com.brareno.core.model.SnsService;
import com.brareno.ui.R;
import com.brareno.ui.activity.PPBaseActivity;
import com.brareno.ui.internal.UIHelper;

public class PPChineseSnsLogin extends PPBaseActivity {

	private Handler handler = new Handler();
	/**
	 * Handoff between threads. A null value seen by weiboAuthDoneRunnable means the setup failed,
	 * so the login is cancelled.
	 */
	Uri callbackUri = null;
	private String token = null;
	private String tokenSecret = null;
	ProgressDialog progressDialog;
	
	Thread thread;
	

	private static final int DIALOG_AUTH_FAILED = 980;
	private static final int DIALOG_AUTH_ERROR = 981;
	private static final int DIALOG_CANCELED_WEIBO = 990;
	private static final int DIALOG_CANCELED_KAIXIN = 991;
	/**
	 * Static, so it is shared by all instances; it decides which cancel message onBackPressed
	 * shows.
	 */
	private static SnsService currentService;

	/**
	 * A received URI shows progress and starts the token exchange off the main thread. Failure and
	 * cancel both return RESULT_CANCELED for the service passed in and close the activity.
	 */
	private PPSNSConnDialog createSnsDialog(SnsService sns, Uri uri) {
		PPSNSConnDialog.PPChineseoAuthListener listener = new PPSNSConnDialog.PPChineseoAuthListener() {

			@Override
			public final void onUriReceived(Uri uri) {
				progressDialog.show();
				callbackUri = uri;
				startTokenFetchThread();
			}

			@Override
			public final void onAuthFailed(SnsService sns) {
				showDialog(DIALOG_AUTH_FAILED);
				setLoginResult(Activity.RESULT_CANCELED, sns);
				finish();
			}

			@Override
			public final void onAuthCanceled(SnsService sns) {
				showDialog(DIALOG_CANCELED_WEIBO);
				setLoginResult(Activity.RESULT_CANCELED, sns);
				finish();
			}
		};
		return new PPSNSConnDialog(this, sns, uri, listener);
	}

	private void startWeiboAuthThread() {
		thread = new Thread(null, weiboAuthRunnable, "WEIBO");
		thread.start();
	}

	private Runnable weiboAuthRunnable = new Runnable() {
		@Override
		public void run() {
			requestWeiboAuthorization();
		}
	};

	/**
	 * Runs on the worker thread, so it touches no views itself.
	 */
	private void requestWeiboAuthorization() {
		System.setProperty("weibo4j.oauth.consumerKey", v.a);
		System.setProperty("weibo4j.oauth.consumerSecret", v.b_4);

		v oauth = new v();
		try {
			j requestToken = oauth.a("brareno://weibo");
			h.a().a(requestToken);
			// "&display=mobile" is appended to the URI opened in the dialog; the dialog later
			// returns its own URI through onUriReceived.
			callbackUri = Uri.parse(requestToken.d() + "&display=mobile");

		} catch (w e) {
			e.printStackTrace();
		}
		// Posted outside the try, so the UI step runs on both success and a w exception. After a
		// failure callbackUri is still null, which leads to the cancel branch.
		handler.post(weiboAuthDoneRunnable);
	}

	private Runnable weiboAuthDoneRunnable = new Runnable() {
		@Override
		public void run() {
			progressDialog.dismiss();
			if (callbackUri != null) {
				createSnsDialog(SnsService.WEIBO, callbackUri).show();
				// Cleared once the dialog is open; onUriReceived fills it again with the URI that
				// fetchAccessToken reads.
				callbackUri = null;		
			} else {
				showDialog(DIALOG_CANCELED_WEIBO);
				setLoginResult(Activity.RESULT_CANCELED, SnsService.WEIBO);
				finish();
			}
		}
	};

	private void startTokenFetchThread() {
		thread = new Thread(null, fetchTokenRunnable, "Register");
		thread.start();
	}

	Runnable fetchTokenRunnable = new Runnable() {
		@Override
		public void run() {
			fetchAccessToken();
		}
	};

	/**
	 * Runs on the worker thread. The token and secret are stored before registerTokenRunnable is
	 * posted, so the main thread sees both. A w exception posts a cancel instead.
	 */
	private void fetchAccessToken() {
		try {
			if (callbackUri != null) {
				a_2 accessToken = h.a().b().b(callbackUri.getQueryParameter("oauth_verifier"));
				h.a().a(accessToken);

				token = accessToken.b();
				tokenSecret = accessToken.a();
				handler.post(registerTokenRunnable);
			}

		} catch (w e) {
			e.printStackTrace();
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressDialog.dismiss();
					setLoginResult(Activity.RESULT_CANCELED, SnsService.WEIBO);
					finish();
				}
			});
		}
	}

	private Runnable registerTokenRunnable = new Runnable() {
		@Override
		public void run() {
			// Registers only when both parts are present. Success returns RESULT_OK with WEIBO; an
			// error returns RESULT_CANCELED.
			if (tokenSecret != null && token != null) {
				PPCore.getInstance().registerSnsToken(new ApiCallbackAdapter() {
					@Override
					public void onPrepare() {
					}

					@Override
					public void onSuccess(Object result) {
						finishLogin();
					}

					@Override
					public void onError(Throwable e) {
						progressDialog.dismiss();
						setLoginResult(Activity.RESULT_CANCELED, SnsService.WEIBO);
						finish();
					}

					private void finishLogin() {
						progressDialog.dismiss();
						setLoginResult(Activity.RESULT_OK, SnsService.WEIBO);
						finish();
					}
				}, SnsServiceToken.getChineseSNSToken(SnsService.WEIBO, token, tokenSecret));
			}
		}
	};

	/**
	 * The caller gets the SnsService enum itself under "SNS", while onCreate reads that key as the
	 * enum's name string.
	 */
	protected final void setLoginResult(int resultCode, SnsService sns) {
		Intent result = new Intent();
		result.putExtra("SNS", sns);
		setResult(resultCode, result);
	}

	@Override
	public void onBackPressed() {
		// Any service other than WEIBO is handled as KAIXIN here.
		if (currentService == SnsService.WEIBO) {
			showDialog(DIALOG_CANCELED_WEIBO);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.WEIBO);
			finish();
		} else {
			showDialog(DIALOG_CANCELED_KAIXIN);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
			finish();
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(getResources().getString(R.string.cy));
		progressDialog.show();
		
		d.a(this);
		Intent i = getIntent();
		// The launching intent must carry this extra: a null would make the equals call throw. Any
		// string other than WEIBO's name selects KAIXIN.
		String snsstr = i.getStringExtra("SNS");

		if (snsstr.equals(SnsService.WEIBO.name())) {
			currentService = SnsService.WEIBO;
			thread = new Thread(null, weiboAuthRunnable, "WEIBO");
			thread.start();
		} else {
			currentService = SnsService.KAIXIN;
			String[] kxPermissions = { "basic", "create_records", "user_records", "send_message" };

			b_2 kxClient = b_2.a();
			b_2.a(this);
			// Progress is hidden while kxClient.a runs its own flow. AuthListener shows it again
			// in onPrepare while the token is being registered.
			progressDialog.dismiss();
			kxClient.a(PPChineseSnsLogin.this, kxPermissions, new AuthListener());
		}
	}

	// Receives the result of the Kaixin authorization
	class AuthListener implements com.a.a.b.b_2 {

		@Override
		public final void a() {
			showDialog(DIALOG_CANCELED_KAIXIN);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
			finish();
		}

		@Override
		public final void a(Bundle values) {
			PPCore.getInstance().registerSnsToken(new ApiCallbackAdapter() {

				@Override
				public void onPrepare() {
					progressDialog.show();
				}

				@Override
				public void onSuccess(Object result) {
					finishLogin();
				}

				@Override
				public void onError(Throwable e) {
					progressDialog.dismiss();
					setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
					finish();
				}

				private void finishLogin() {
					progressDialog.dismiss();
					setLoginResult(Activity.RESULT_OK, SnsService.KAIXIN);
					finish();
				}

			}, SnsServiceToken.getChineseSNSToken(SnsService.KAIXIN, values.getString("access_token"), ""));
		}

		@Override
		public final void b() {
			showDialog(DIALOG_AUTH_ERROR);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
			finish();
		}

		@Override
		public final void c() {
			showDialog(DIALOG_AUTH_ERROR);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
			finish();
		}

		@Override
		public final void d() {
			showDialog(DIALOG_CANCELED_KAIXIN);
			setLoginResult(Activity.RESULT_CANCELED, SnsService.KAIXIN);
			finish();
		}

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_CANCELED_WEIBO:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.ba));
			break;

		case DIALOG_CANCELED_KAIXIN:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.aY));
			break;

		case DIALOG_AUTH_ERROR:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.aO));
			break;
			
		case DIALOG_AUTH_FAILED:
			dialog = UIHelper.createSimpleDialog(this, getString(R.string.bi));
			break;
			
		}
		return dialog;
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
