/*
 * Hosts a payment web page in a WebView and turns what the page reports into an activity result.
 * On create it reads the payment request and product type from the launching intent, picks a pay
 * controller by the configured PG, and lets that controller load the page. The WebViewClient, the
 * JavaScript bridge and a timeout posted to a handler all share the loading flag, the page type
 * and the result code. Each page start shows a progress dialog and arms the timeout, and each page
 * end cancels both. Results arrive as query-style strings, are parsed into a result code and a
 * product intent, and finish() hands both to the caller.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.brareno.core.ApiCallbackAdapter;
import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig.PG;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.core.model.purchase.AppProduct;
import com.brareno.core.model.purchase.ProductBase;
import com.brareno.core.model.purchase.ProductBase.ProductType;
import com.brareno.core.model.purchase.VaProduct;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PPPaymentInputActivity extends PPBaseActivity {

	/**
	 * Name under which CustomBridge is exposed to page JavaScript.
	 */
	final static String BRIDGE_NAME = "brareno";

	WebView webView = null;

	/**
	 * Ids for showDialog and removeDialog; onCreateDialog builds the progress dialog for the first
	 * and an error dialog that finishes the activity on dismiss for the second.
	 */
	private final int loadingDialogId = 888;
	private final int resultDialogId = 890;

	/**
	 * Starts as ERR, so closing before any result reports ERR's value 0 through finish().
	 */
	ResultCode resultCode = ResultCode.ERR;
	Intent resultIntent = null;

	final String RESULT_CODE_KEY = "code";
	/**
	 * True from showLoading until onLoadFinished or the timeout runs; while it is set,
	 * shouldOverrideUrlLoading blocks every navigation.
	 */
	final AtomicBoolean loading = new AtomicBoolean(false);

	// set during page show
	PageType pageType = PageType.HOME;
	// set on create
	PaymentRequestInfo paymentRequest;
	PayController payController;
	ProductType productType;
	protected PG pg;

	/**
	 * Holds the current timeout so it can be removed from the handler before a new one is posted,
	 * and when loading ends.
	 */
	AtomicReference<Runnable> timeoutTask = new AtomicReference<Runnable>();
	Handler handler = PPCore.getInstance().getHandler();

	// dialog shown for javascript alerts
	Dialog alertDialog = null;

	static enum BackType {
		NONE, APP, WEB
	}

	/**
	 * Parsed from the URL fragment; backType picks what the back key does, and
	 * canGoBackWhileLoading says whether back is honored before progress reaches 100.
	 */
	static enum PageType {
		TERMS(BackType.WEB, true), /* 0 */
		HOME(BackType.APP, false), /* 1 */
		CHECK(BackType.APP, false), /* 2 */
		RESULT(BackType.APP, true); /* 3 */
		PageType(BackType backType, boolean canGoBackWhileLoading) {
			this.backType = backType;
			this.canGoBackWhileLoading = canGoBackWhileLoading;
		}

		boolean canGoBackWhileLoading;
		BackType backType;

	}

	private static enum ResultCode {
		/** 서버에서 응답이 성공이고 정상적으로 데이터 처리가 성공 */
		OK("API_OK", -1),
		/** 이미 동일한 상품을 보유 하고 있음 */
		RESULT_OK_ALREADY_PURCHASED("API_OK", 1123899),
		/** 서버에서 응답이 성공이고 정상적으로 데이터 처리가 실패 */
		ERR("ERR", 0),
		// 정상적으로 결제가 된 것인지 완전히 알 수 없는 경우
		UNKNOWN("UNKNOWN", 1123900),
		ERR_MOBILE_GAMEAUTH("API_ERR_MOBILE_GAMEAUTH", 1123901);

		private String statusPrefix;
		private int resultValue;

		private ResultCode(String statusPrefix, int value) {
			this.statusPrefix = statusPrefix;
			this.resultValue = value;
		}

		/**
		 * Returns the first constant whose prefix starts the code, so "API_OK..." always gives OK
		 * and never RESULT_OK_ALREADY_PURCHASED, which has the same prefix but comes later; null
		 * or an unmatched code gives UNKNOWN.
		 */
		static ResultCode fromCode(String code) {
			ResultCode result = UNKNOWN;
			if (code != null) {
				for (ResultCode e : ResultCode.values()) {
					if (code.startsWith(e.statusPrefix)) {
						result = e;
						break;
					}
				}
			}
			return result;
		}
	}

	class PPWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showLoading();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Runs first so the timeout and progress dialog are cleared and pageType is updated
			// before the error checks.
			onLoadFinished(url);
			if (url != null) {
				final String title = webView.getTitle();
				// A page titled like a Tomcat server page counts as a server error: the result
				// becomes ERR and the error dialog is shown, which ends the activity when
				// dismissed.
				if (title != null && title.startsWith("Apache Tomcat")) {
					resultCode = ResultCode.ERR;
					showErrorDialog();
				}
			}
			// For PAYGATE, each finished page runs doTransaction on the PGIOForm form, but only if
			// the page defines paygate and eula_agree and eula_agree is true.
			if (pg == PG.PAYGATE) {
				PPPaymentInputActivity.this.webView
						.loadUrl("javascript:(function(){ if( typeof(paygate) != \"undefined\" && typeof(eula_agree) != \"undefined\" && eula_agree == true) { doTransaction(document.PGIOForm);   } })()");
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w("pplus", "err:" + errorCode + "," + failingUrl);
			// Marks failure, then reuses onPageFinished to stop the timeout and dialog before the
			// error dialog is shown.
			resultCode = ResultCode.ERR;
			onPageFinished(view, failingUrl);
			showErrorDialog();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d("pplus_temp", "shouldOvv..." + url);
			// Navigation is blocked during a load; a URL starting with "brareno" closes the
			// activity with the current result.
			if (loading.get()) {
				return true;
			} else if (url.startsWith("brareno")) {
				finish();
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

	}

	@Override
	public void finish() {
		// A JavaScript alert still on screen is closed first; a failure is only logged, so
		// finishing goes on.
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
			} catch (Throwable t) {
				Log.w("pplus", "js alert close error", t);
			}
		}
		// resultIntent stays null unless a successful or already-purchased result set it.
		setResult(resultCode.resultValue, resultIntent);
		super.finish();
	}

	@Override
	public void onBackPressed() {
		if (webView.getProgress() < 100) {
			// Before the page reaches 100 percent, back is ignored on HOME and CHECK.
			if (!pageType.canGoBackWhileLoading) {
				return;
			} else {
				super.onBackPressed();
			}
		}

		switch (pageType.backType) {
		case NONE:
			break;
		case WEB:
			// On TERMS the page's goHome script runs instead of a history step.
			if (webView.canGoBack()) {
				if (pageType == PageType.TERMS) {
					webView.loadUrl("javascript:goHome()");
				} else {
					webView.goBack();
				}
			}
			break;
		case APP:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ay);
		initBackground();
		// productType later decides between AppProduct and VaProduct when results are built.
		paymentRequest = (PaymentRequestInfo) getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");
		productType = (ProductType) getIntent().getSerializableExtra("PRODUCT_TYPE");

		pg = PPCore.getInstance().getConfig().optionalConfig.pg;
		// PAYGATE gets its own controller; MOBILI and MOP share the Mobiliance one.
		switch (pg) {
		case PAYGATE:
			payController = new PaygateController(productType, paymentRequest);
			break;
		case MOBILI:
		case MOP:
			payController = new MobiliancePayController(productType, paymentRequest);
			break;
		default:
			break;
		}
		// The WebView must be set up before the controller loads its first page into it.
		initWebView();
		payController.loadPage(webView);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		if (id == loadingDialogId) {
			dialog = UIHelper.createProgressDialog(PPPaymentInputActivity.this, R.string.cy);
		} else if (id == resultDialogId) {
			dialog = UIHelper.createConfirmDialog(PPPaymentInputActivity.this, getString(R.string.bm), false, new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, R.string.aj);
			// Any dismissal of the error dialog ends the activity, so every path through
			// showErrorDialog closes the screen.
			dialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					PPPaymentInputActivity.this.finish();
				}
			});
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending timeout and the progress dialog; null leaves pageType unchanged.
		onLoadFinished(null);
		super.onDestroy();
	}

	private void onLoadFinished(String url) {
		webView.stopLoading();
		// Removing the timeout here stops it from firing after a page that did load.
		handler.removeCallbacks(timeoutTask.get());

		if (url != null) {
			pageType = parsePageType(url);
		}
		loading.set(false);
		try {
			removeDialog(loadingDialogId);
		} catch (Throwable t) {
			Log.w("pplus", "dialog remove failed on stopLoading", t);
		}
	}

	/**
	 * Takes the text after the last '#', upper-cased, as a PageType name, so "...#result" gives
	 * RESULT; no fragment, a '#' at index 0 or an unknown name keeps the current pageType.
	 */
	private PageType parsePageType(String url) {
		PageType res = pageType;
		final int hashIndex = url.lastIndexOf("#");
		if (hashIndex > 0) {
			final String nextPage = url.substring(hashIndex + 1).toUpperCase();
			for (PageType p : PageType.values()) {
				if (p.name().equals(nextPage)) {
					res = p;
				}
			}
		}
		return res;
	}

	private void initWebView() {
		webView = (WebView) findViewById(R.id.gH);
		WebSettings settings = webView.getSettings();
		// Page scripts and the bridge need JavaScript on; form data is saved, passwords are not.
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setBuiltInZoomControls(false);
		settings.setSaveFormData(true);
		settings.setSavePassword(false);
		settings.setSupportZoom(false);
		settings.setUserAgentString(null);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setBackgroundColor(getResources().getColor(R.color.a));
		webView.setWebViewClient(new PPWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("pplus", String.format("%s(%d) %s", sourceID, lineNumber, message));
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				alertDialog = UIHelper.createConfirmDialog(PPPaymentInputActivity.this, message, false, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						result.confirm();
					}
				}, R.string.aj);
				alertDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				alertDialog.show();
				return true;
			};
		});
		webView.addJavascriptInterface(new CustomBridge(), BRIDGE_NAME);
	}

	private void showLoading() {
		showDialog(loadingDialogId);
		loading.set(true);
		// A new load started from the result page resets the result to UNKNOWN until the page
		// reports again.
		if (pageType == PageType.RESULT) { // reset if from web-page
			resultCode = ResultCode.UNKNOWN;
		}
		// Only one timeout is pending at a time; if it runs after HTTP_TIMEOUT ms it stops the
		// page and shows the error dialog.
		handler.removeCallbacks(timeoutTask.get());
		timeoutTask.set(new Runnable() {

			@Override
			public void run() {
				webView.stopLoading();
				loading.set(false);
				showErrorDialog();
			}
		});
		handler.postDelayed(timeoutTask.get(), PPCore.HTTP_TIMEOUT);
	}

	private void showErrorDialog() {
		// Blanks the page behind the error dialog, then replaces the progress dialog with it.
		webView.loadData("", "text/html", "utf-8");
		removeDialog(loadingDialogId);
		showDialog(resultDialogId);
	}

	private void initBackground() {
		LinearLayout background = (LinearLayout) findViewById(R.id.P);
		BitmapDrawable bigtile = (BitmapDrawable) getResources().getDrawable(R.drawable.L);
		bigtile.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
		background.setBackgroundDrawable(bigtile);
	}

	private Intent createResultIntent(final HashMap<String, String> resultParams) {
		// Puts the parsed product under the "data" extra; every type other than APP is built as a
		// VaProduct.
		return new Intent().putExtra("data", productType == ProductType.APP ? AppProduct.generateFromMap(resultParams) : VaProduct.generateFromMap(resultParams));
	}

	private ProductBase createProduct(final HashMap<String, String> resultParams) {
		return productType == ProductType.APP ? AppProduct.generateFromMap(resultParams) : VaProduct.generateFromMap(resultParams);
	}

	/**
	 * 결과를 받고 세팅 & 종료하는 부분
	 * 
	 * 결과(code 등)는 query형식으로 전달됨
	 * 
	 * @param isAutoClose
	 * @param encodedResult
	 */
	private void handlePaymentResult(final boolean isAutoClose, String encodedResult) {
		Log.d("pplus_temp", "html result:" + encodedResult);
		try {
			// If decoding fails, the raw string is parsed as it is.
			encodedResult = URLDecoder.decode(encodedResult, "utf-8");
		} catch (Throwable e) {
			if (PPCore.isLoggable(LogLevel.WARN)) {
				Log.w("pplus", "payment result decode failed", e);
			}
		}
		// UNKNOWN stays if parsing throws, so a failed parse is neither success nor a plain error.
		resultCode = ResultCode.UNKNOWN;
		HashMap<String, String> parsedResultValue = new HashMap<String, String>();
		try {
			parsedResultValue = parseResultParams(encodedResult);
			resultCode = ResultCode.fromCode(parsedResultValue.get(RESULT_CODE_KEY));
		} catch (Throwable e) {
			if (PPCore.isLoggable(LogLevel.WARN)) {
				Log.w("pplus", "payment result parsing failed", e);
			}
		}

		// Only OK creates a result intent; bridge calls pass isAutoClose false, so the page or the
		// user must close the activity.
		if (resultCode == ResultCode.OK) {
			resultIntent = createResultIntent(parsedResultValue);
			if (isAutoClose) {
				finish();
			}
		} else if (resultCode == ResultCode.ERR) {
			
			// An ERR whose code contains the already-have-product error becomes
			// RESULT_OK_ALREADY_PURCHASED; for APP products the owned product is fetched and, on
			// success, put in the result intent.
			if (parsedResultValue.get(RESULT_CODE_KEY).contains(ErrorCode.API_ERR_ALREADY_HAVE_PRODUCT.toString())) {
				resultCode = ResultCode.RESULT_OK_ALREADY_PURCHASED;
				if (productType == ProductType.APP) {
					PPImpl.getInstance().requestAppProduct(paymentRequest.getProductId(),
							new ApiCallbackAdapter<AppProduct>() {
								@Override
								public void onError(Throwable e) {
									if (isAutoClose) {
										finish();
									}
								}

								@Override
								public void onSuccess(AppProduct result) {

									resultIntent = new Intent().putExtra("data",
											result);
									if (isAutoClose) {
										finish();
									}
								}
							});
				}
			} else {
				if (isAutoClose) {
					finish();
				}
			}
		}
	}

	/**
	 * The code key is preset to "ERR", so input with no code maps to ERR, not UNKNOWN. Pairs with
	 * no value after '=' or with the value "null" are skipped: "code=API_OK&x=null" gives
	 * {code=API_OK}. For "a=b=c" only "b" is kept.
	 */
	private static HashMap<String, String> parseResultParams(String encodedResult) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", ResultCode.ERR.statusPrefix);
		// split the parameters
		String[] strParams = encodedResult.split("&");

		for (int i = 0; i < strParams.length; i++) {
			String[] strParam = strParams[i].split("=");
			if (strParam.length == 1 || strParam[1].equals("null"))
				continue; // Skip null
			params.put(strParam[0], strParam[1]);
		}

		return params;
	}

	/**
	 * WebView calls these methods on its own background thread, not the UI thread.
	 */
	class CustomBridge {
		/** from javascript */
		@JavascriptInterface
		public void showLoading() {
			PPPaymentInputActivity.this.showLoading();
		}

		/** from javascript */
		@JavascriptInterface
		public void handleResult(String encodedResult) {
			// Bridge results never auto-close; the page must call closeActivity afterwards.
			handlePaymentResult(false, encodedResult);
		}
		
		/** from javascript */
		@JavascriptInterface
		public void cancelPayment() {
			// Clears the loading state and sets RESULT_CANCELED without closing; a later finish()
			// replaces it with the current resultCode value.
			PPPaymentInputActivity.this.onLoadFinished(null);
			PPPaymentInputActivity.this.setResult(Activity.RESULT_CANCELED);
		}
		
		/** from javascript */
		@JavascriptInterface
		public void handleHtmlResult(String html) {
			PPPaymentInputActivity.this.handlePaymentResult(false, html);
		}

		/** from javascript */
		@JavascriptInterface
		public void closeActivity() {
			PPPaymentInputActivity.this.finish();
		}

		/** from javascript */
		@JavascriptInterface
		public void loadUrl(String url) {
			// Lets page script navigate the WebView; while loading is set,
			// shouldOverrideUrlLoading can still block page-initiated navigations.
			PPPaymentInputActivity.this.webView.loadUrl(url);
		}

	}

}
