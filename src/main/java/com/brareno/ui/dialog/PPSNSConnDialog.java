/*
 * Shows a web login inside a fixed-size dialog and reports the outcome through
 * PPChineseoAuthListener. onCreate builds a progress dialog and a WebView that loads the start
 * URI. The nested client shows the spinner when each page starts and hides it when the page
 * finishes. When the page navigates to a URL with the app scheme, the client passes the URI to the
 * listener if it contains the service key, and reports failure otherwise. Back press reports a
 * cancel, while a spinner cancel, a dialog cancel or a load error reports failure.
 */
package com.brareno.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brareno.core.model.SnsService;
import com.brareno.ui.R;

public class PPSNSConnDialog extends Dialog {

	/**
	 * Navigation to any URL with this prefix is intercepted instead of loaded; see
	 * shouldOverrideUrlLoading.
	 */
	private final static String scheme = "brareno://";
	/**
	 * Substring an intercepted URL must contain to count as a successful callback.
	 */
	private final static String serviceKey = "weibo";
	
	/**
	 * Dialog width and height in dp for a display taller than it is wide; onCreate scales them by
	 * screen density.
	 */
	private static final float[] portraitSize = { 280, 465 };
	private static final float[] landscapeSize2 = { 460, 260 };
	
	static final FrameLayout.LayoutParams landscapeSize = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT);
	
	private LinearLayout contentLayout;
	private WebView webView;
	private Activity activity;
	private SnsService snsService;
	private PPChineseoAuthListener authListener;
	private ProgressDialog progressDialog;
	/**
	 * URI first loaded into the WebView; it must be non-null, because setupWebView calls toString
	 * on it.
	 */
	private Uri startUri;

	public PPSNSConnDialog(final Activity activity, final SnsService snsService, final Uri startUri,
			final PPChineseoAuthListener authListener) {
		super(activity);
		this.activity = activity;
		this.snsService = snsService;
		this.startUri = startUri;
		this.authListener = authListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before the WebView starts loading, because the client's onPageStarted shows
		// it without a null check.
		progressDialog = new ProgressDialog(getContext());
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setMessage(activity.getString(R.string.cy));
		// Cancelling the spinner also closes this dialog and counts as a failed auth, not as a
		// cancel.
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismissProgress();
				dismiss();
				authListener.onAuthFailed(snsService);
			}
		});
		
		contentLayout = new LinearLayout(getContext());
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		// Must run before addContentView below for the title bar to be removed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setupWebView();

		final Display display = getWindow().getWindowManager()
				.getDefaultDisplay();
		final float scale = getContext().getResources().getDisplayMetrics().density;
		// Orientation is inferred from width versus height, so a square display gets the landscape
		// size.
		final float[] dimensions = display.getWidth() < display.getHeight() ? portraitSize
				: landscapeSize2;
		// Converts dp to pixels with rounding; at density 1.5 the portrait size 280 x 465 becomes
		// 420 x 698 pixels.
		addContentView(contentLayout, new FrameLayout.LayoutParams(
				(int) (dimensions[0] * scale + 0.5f), (int) (dimensions[1]
						* scale + 0.5f)));

		// A cancel stops loading and reports failure. The catch still dismisses and notifies if
		// stopping or dismissing throws, so the listener hears about the cancel either way.
		setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				try {
					webView.stopLoading();
					if (progressDialog != null && progressDialog.isShowing()) {
						dismissProgress();
					}
					dismiss();
					authListener.onAuthFailed(snsService);
				} catch (Throwable tr) {
					dismiss();
					authListener.onAuthFailed(snsService);
				}
			}
		});
	}

	private void setupWebView() {
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new PPWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		// With no cache, each opening requests the login pages fresh.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		webView.loadUrl(startUri.toString());
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(layout);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		contentLayout.addView(webView);
	}

	/**
	 * Checks for null and for the showing state, so any path can call it, even before onCreate or
	 * after the spinner is already gone.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Back reports onAuthCanceled, while the cancel listeners report onAuthFailed.
	 */
	@Override
	public void onBackPressed() {
		dismissProgress();
		authListener.onAuthCanceled(snsService);
		webView.stopLoading();
		dismiss();
	}

	private class PPWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissProgress();
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Shown on every page start, including redirects; onPageFinished or the callback
			// handling hides it again.
			progressDialog.show();
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith(scheme)) {
				if (url.contains(serviceKey)) {
					Uri receivedUri = Uri.parse(url);
					authListener.onUriReceived(receivedUri);
					dismissProgress();
					dismiss();
				} else {
					dismissProgress();
					authListener.onAuthFailed(snsService);
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissProgress();
			dismiss();
			authListener.onAuthFailed(snsService);
		}
	}

	/**
	 * The dialog calls onUriReceived on a matching callback, onAuthFailed on errors and cancels,
	 * and onAuthCanceled on back press.
	 */
	public interface PPChineseoAuthListener {
		public void onUriReceived(Uri uri);

		public void onAuthFailed(SnsService snsService);

		public void onAuthCanceled(SnsService snsService);
	}
}
