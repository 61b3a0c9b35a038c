/*
 * Hosts an in-app purchase web page and turns what that page reports into an activity result.
 * onCreate reads the intent extras, picks a PayController by pay type, configures the WebView and
 * lets the controller load the first page. The page talks back through the JavaScript bridge and
 * through navigation callbacks. Those feed handleResult and a shared loading flag, a pending
 * timeout runnable and the current page type. finish() always maps the last resultCode to the
 * result handed back to the caller.
 */
package com.brareno.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brareno.core.ErrorCode;
import com.brareno.core.LogLevel;
import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.model.PaymentRequestInfo;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class PPPurchaseGoogleExtraWebActivity extends PPBaseActivity {
	
	private String inappId = "";	
	
	/**
	 * Name of the object the page's scripts use to call CustomBridge.
	 */
	final static String BRIDGE_NAME = "brareno";
	
	WebView webView = null;
	PaymentRequestInfo paymentRequest;
	
	/**
	 * Dialog ids handled by onCreateDialog; showDialog and removeDialog refer to these values.
	 */
	private final int progressDialogId = 888; // progress
	private final int errorDialogId = 890; // error dialog
	
	PayController payController;
	
	/**
	 * Starts as ERR, so closing before the page reports anything returns "cancel" from
	 * buildResultIntent.
	 */
	ResultCode resultCode = ResultCode.ERR;
	
	protected PPConfig.PG pgType;
	
	final String resultKey = "code";
	final String commandKey = "cmd";
	
	/**
	 * True from startLoadingTimeout until updatePageType; while set, shouldOverrideUrlLoading
	 * blocks navigation.
	 */
	final AtomicBoolean loading = new AtomicBoolean(false);

    PageType pageType = PageType.HOME;

	/**
	 * Holds the pending timeout runnable so that updatePageType and a new startLoadingTimeout can
	 * cancel it on the handler.
	 */
	AtomicReference<Runnable> timeoutTask = new AtomicReference<Runnable>();
	Handler handler = PPCore.getInstance().getHandler();
	
	private static int getLayoutId() {
		return R.layout.ay;
	}
	
	/**
	 * Kept so finish() can dismiss a still-open script alert.
	 */
	Dialog jsDialog = null;
	
	private int payType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		this.setContentView(getLayoutId());
		
		setNickname(PPImpl.getInstance().getLoginMember()
				.getNickname());

		applyBackground();
		
		payType = getIntent().getIntExtra("PG_TYPE", 0);
		inappId = getIntent().getStringExtra("INAPP_ID");
		paymentRequest = (PaymentRequestInfo) getIntent().getParcelableExtra("PAYMENT_REQUEST_INFO");
		
		// A payType of 255 selects the Paygate controller; any other value, including the default
		// 0, selects the Mobil controller.
		if (payType == 255) {
			payController = new PPPurchaseGoogleExtraPaygateController(inappId, paymentRequest);
		} else {
			payController = new PPPurchaseGoogleExtraMobilController(inappId, paymentRequest);
		}
		
		// The WebView must be configured and given its bridge before the controller loads a page
		// into it.
		setupWebView();
		payController.loadPage(webView);		
	}
	
	private void setNickname(String nickname) {
		((TextView) findViewById(R.id.gs)).setText(nickname);
		((ImageButton) findViewById(R.id.gt)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The close button reports ERR, which buildResultIntent turns into "cancel".
				resultCode = ResultCode.ERR;
				finish();
			}
		});
	}
	
	private void handleResult(boolean special, String result){
		
		Log.d("pplus_temp", "html result:" + result);
		// If decoding fails, the raw string is parsed as is.
		try{result = URLDecoder.decode(result, "utf-8");}
		catch(Throwable e){
			if (PPCore.isLoggable(LogLevel.WARN)) Log.w("pplus", "payment result decode failed", e);
		}
		resultCode = ResultCode.UNKNOWN;
		HashMap<String, String> resultMap = new HashMap<String, String>();

		try{
			resultMap = parseResultParams(result);
			
			// A "cmd" value takes priority over "code"; parseResultParams always fills "code", so
			// the else branch gets at least "ERR".
			if(resultMap.containsKey(commandKey)){
				resultCode = ResultCode.fromCommand(resultMap.get(commandKey));
                // A "reload" command reloads the page and skips the branch handling below;
                // fromCommand maps "reload" to UNKNOWN.
                if(resultMap.get(commandKey).equals("reload")){
                    webView.reload();
                    return;
                }
			}
			else{
				resultCode = ResultCode.fromCommand(resultMap.get(resultKey));
			}
			
		}catch(Throwable e){
			if (PPCore.isLoggable(LogLevel.WARN)) Log.w("pplus", "payment result parsing failed", e);
		}
		// OK and plain ERR close the activity only when special is true; otherwise the page keeps
		// control.
		if(resultCode == ResultCode.OK){
			if (special) finish();
		}
		else if(resultCode == ResultCode.ERR){
			// For example "code=API_ERR_ALREADY_HAVE_PRODUCT_X" turns an ERR into already
			// purchased, so the caller gets "already" rather than "cancel".
			if (resultMap.get(resultKey).contains(ErrorCode.API_ERR_ALREADY_HAVE_PRODUCT.toString()))
				resultCode = ResultCode.RESULT_OK_ALREADY_PURCHASED;
			else if (special) finish();
		}
		else if(resultCode == ResultCode.EULA){
			showEulaLink();
		}
        else if(resultCode == ResultCode.SELECT){
        	resultCode = ResultCode.SELECT;
            finish();
        }
		else if(resultCode == ResultCode.LINK){
			openHelpPage();
		}
		else if(resultCode == ResultCode.LOADING){
			startLoadingTimeout();
		}
		else if(resultCode == ResultCode.LOADING_END){
			// nothing to do when loading has ended
		}
		else if (resultCode == ResultCode.RESULT_OK_ALREADY_PURCHASED){
			resultCode = ResultCode.RESULT_OK_ALREADY_PURCHASED;
		}
	}
	
	/**
	 * Parses "k=v&k2=v2" into a map seeded with code=ERR. Pairs with no value or the value "null"
	 * are dropped, so "cmd=eula&code=null" keeps code=ERR. "a=b=c" stores a→b.
	 */
	private static HashMap<String, String> parseResultParams(String result){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("code", ResultCode.ERR.serverCode);

		String[] pairs = result.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] p = pairs[i].split("=");
			if(p.length == 1 || p[1].equals("null"))
				continue;
			map.put(p[0], p[1]);

		}
		return map;
	}
	
	private void applyBackground(){
		LinearLayout header = (LinearLayout)findViewById(R.id.P);
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.L);
		bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		header.setBackgroundDrawable(bg);
	}
	
	private void setupWebView() {
		webView = (WebView) findViewById(R.id.gH);

		WebSettings s = webView.getSettings();
		// Scripts must be on for the page's logic and for the bridge.
		s.setJavaScriptEnabled(true);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setBuiltInZoomControls(false);
		s.setSaveFormData(true);
		s.setSavePassword(false);
		s.setSupportZoom(false);
		s.setUserAgentString(null);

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
				
				// Shows script alerts as an app dialog; returning true means the page's alert
				// stays pending until result.confirm() or result.cancel() is called.
				jsDialog = UIHelper.createConfirmDialog(PPPurchaseGoogleExtraWebActivity.this, message, false, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								result.confirm();
							}
						}, R.string.aj);

				jsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				jsDialog.show();
				return true;
			}
		});

		// Every @JavascriptInterface method of CustomBridge becomes callable from the page.
		webView.addJavascriptInterface(new CustomBridge(), BRIDGE_NAME);
	}

	class CustomBridge {
		@JavascriptInterface
		public void onLoading(){
			startLoadingTimeout();
		}
		@JavascriptInterface
		public void onClose(){
			finish();
		}
		@JavascriptInterface
		public void onLoadUrl(String param){
			webView.loadUrl(param);
		}
		@JavascriptInterface
		public void onResult(String result){
			handleResult(false, result);
		}
		@JavascriptInterface
		public void onPaymentResult(String result){
			handleResult(false, result);
		}
		@JavascriptInterface
		public void onCancel(){
			updatePageType(null);
			setResult(Activity.RESULT_CANCELED);
		}
	}

    /**
     * Ends a loading phase: it stops the WebView, cancels the timeout, clears the loading flag and
     * removes the progress dialog. With a URL it also updates pageType from the fragment.
     */
    private void updatePageType(String url) {

        webView.stopLoading();
		handler.removeCallbacks(timeoutTask.get());

        if (url != null) {
            PageType newType = resolvePageType(url);
            pageType = newType;

        }
		loading.set(false);

		try{
			// removeDialog can throw if the dialog was never created; the failure is only logged.
			removeDialog(progressDialogId);
		}catch(Throwable e){
			Log.w("pplus", "dialog remove failed on stopLoading", e);
		}
	}

    /**
     * Uses the text after the last '#' in upper case, so ".../pay#result" gives RESULT. If no name
     * matches, or '#' is the first character, the current page type is kept.
     */
    private PageType resolvePageType(String url) {
        PageType newType = this.pageType;
        final String marker = "#";
        int idx = url.lastIndexOf(marker);
        if (idx > 0) {
            String code = url.substring(idx + marker.length()).toUpperCase();
	        for (PageType type : PageType.values()) {
		        if (type.name().equals(code)) {
			        newType = type;
		        }
	        }
        }
        return newType;
    }

    /**
     * Each call replaces any earlier timeout. If updatePageType has not run within
     * PPCore.HTTP_TIMEOUT, the page is stopped and the error dialog is shown.
     */
    private void startLoadingTimeout() {
		showDialog(progressDialogId);
		loading.set(true);
        // On the result page, a new load clears the outcome to UNKNOWN until the page reports
        // again.
        if (pageType == PageType.RESULT) {
            resultCode = ResultCode.UNKNOWN;
        }
        handler.removeCallbacks(timeoutTask.get());
		timeoutTask.set(new Runnable() {

				public void run() {
					webView.stopLoading();
					loading.set(false);
	
					showErrorPage();
				}
			});
			
		handler.postDelayed(timeoutTask.get(), PPCore.HTTP_TIMEOUT);
	}

	class PPWebViewClient extends WebViewClient {

		@Override
		public void onFormResubmission(WebView view, Message dontResend, Message resend) {
			resend.sendToTarget();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// While the page has declared LOADING, finished loads keep the progress state;
			// handleResult clears it once another result arrives.
			if(resultCode != ResultCode.LOADING){
                updatePageType(url);
				if(url != null){
					String title = webView.getTitle();
					// A page whose title starts with a server error page's title is treated as a
					// failure.
					if(title != null && title.startsWith("Apache Tomcat")){
						resultCode = ResultCode.ERR;
						showErrorPage();
					}
				}
				if(payType == 255){
					// For payType 255, after each load this runs the page's doTransaction on its
					// form, but only when the page defines those globals and has eula_agree set to
					// true.
					webView.loadUrl("javascript:(function(){ if( typeof(paygate) != \"undefined\" && typeof(eula_agree) != \"undefined\" && eula_agree == true) { doTransaction(document.PGIOForm);   } })()");
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			startLoadingTimeout();
			
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.w("pplus", "err:" + errorCode + "," + failingUrl);
			resultCode = ResultCode.ERR;
			// Reusing onPageFinished cancels the timeout and clears loading before the error
			// dialog opens.
			onPageFinished(view, failingUrl);
		
			showErrorPage();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = true;
            Log.d("pplus_temp", "shouldOvv..." + url);
			// Returning true here cancels the navigation.
			if (loading.get()) {
				// don't allow user to request new api when the previous requests not finished.
			} else if (url.startsWith("brareno")) {
				if (resultCode == ResultCode.UNKNOWN) {
					resultCode = ResultCode.ERR;
				}

				finish();
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}
	}
	
	private void showErrorPage(){
		// Blanks the page so nothing stale shows behind the error dialog.
		webView.loadData("", "text/html", "utf-8");
		removeDialog(progressDialogId);
		showDialog(errorDialogId);
	}
	
	/**
	 * Maps OK to "success", already purchased to "already" and ERR to "cancel". EULA adds no
	 * extra, and every other code gives "error".
	 */
	private Intent buildResultIntent() {
		Intent data = new Intent();
		if (resultCode.equals(ResultCode.OK)) {
			data.putExtra("google_extra_result", "success"); 
		} else if (resultCode.equals(ResultCode.RESULT_OK_ALREADY_PURCHASED)) {
			data.putExtra("google_extra_result", "already");
		} else if (resultCode.equals(ResultCode.ERR)) {
			data.putExtra("google_extra_result", "cancel");
		} else if (resultCode.equals(ResultCode.EULA)) { 
			// EULA leaves the result without an extra
		} else {
			data.putExtra("google_extra_result", "error");
		}
		
		return data;
	}
	
	private void showEulaLink() {
        UIHelper.startEula(this, new EulaLinkItem(R.string.ft, R.string.bw));
    }

    private void openHelpPage() {
		UIHelper.openUrlInBrowser(this, "https://km.paygate.net/pages/viewpage.action?pageId=4719172");
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
			case progressDialogId:
			{
				d = UIHelper.createProgressDialog(this, R.string.cy);
			}	
			break;
			
			case errorDialogId:
			{
				AlertDialog dig = UIHelper.createConfirmDialog(this, this.getString(R.string.bm), false,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}, R.string.aj);
				// Dismissing the error dialog in any way also closes the activity.
				dig.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				d = dig;
			}	
			break;
			
			default:
				break;
		}
		return d;
	}
	
	@Override
	public void finish() {
        // Ends a load still in progress so its timeout can't fire after closing.
        if (loading.get()) updatePageType(null);

		if(jsDialog != null && jsDialog.isShowing()){
			try{
				jsDialog.dismiss();
			}catch(Throwable e){
				Log.w("pplus", "js alert close error", e);
			}
		}

		// SELECT returns result code 1 with no data; every other outcome returns RESULT_OK with
		// the mapped extra.
		if(resultCode.equals(ResultCode.SELECT)){
            setResult(1);
		}
		else{
			Intent data = buildResultIntent();
			setResult(Activity.RESULT_OK, data);
		}
		
		super.finish();
	}
	
	@Override
	public void onBackPressed() {
		// While the page is still loading, pages with allowsBack false ignore back.
		if(webView.getProgress() < 100){
			if(!pageType.allowsBack){
				return;
			}
			super.onBackPressed();
		}
		// WEB pages go back in WebView history, but TERMS asks the page to go home instead; APP
		// pages close; NONE does nothing.
		switch (pageType.backType) {
			case WEB:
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
	protected void onDestroy() {
        // Cancels a pending timeout and the progress dialog before the activity goes away.
        updatePageType(null);
		super.onDestroy();
	}
	
	/**
	 * Maps result strings from the page to outcomes; serverCode is the prefix that fromCommand
	 * matches against.
	 */
	enum ResultCode {
		ERR				("ERR",						0),
		ERR_MOBILE_GAMEAUTH("API_ERR_MOBILE_GAMEAUTH",	1123901),
		OK				("API_OK",					-1),
		RESULT_OK_ALREADY_PURCHASED	("API_ERR_ALREADY_HAVE_PRODUCT",	1123899),
		UNKNOWN				("UNKNOWN",				1123900),
		
		SELECT			("select",	873),
		EULA			("eula",	874),
		LINK			("link",	875),
		// LOADING_END before LOADING: fromCommand matches by prefix, and "loading_end" starts with "loading"
		LOADING_END		("loading_end", 877),
		LOADING			("loading",	876),

        ;

		String serverCode;
		int numericCode;
		
		ResultCode(String serverCode, int numericCode) {
			this.serverCode = serverCode;
			this.numericCode = numericCode;
		}
		
		/**
		 * Returns the first value in declaration order whose serverCode prefixes the input.
		 * "API_ERR_ALREADY_HAVE_PRODUCT" gives RESULT_OK_ALREADY_PURCHASED, while null or an
		 * unmatched string gives UNKNOWN.
		 */
		static ResultCode fromCommand(String result) {
			if (result != null) {
				for(ResultCode v : values()){
					if (result.startsWith(v.serverCode)) {
						return v;
					}
				}
			}
			
			return UNKNOWN;
		}	
	}

    /**
     * Page kinds named in the URL fragment. backType drives onBackPressed once loading is done,
     * and allowsBack decides whether back works during a load.
     */
    enum PageType {
        TERMS(BackType.WEB, true),
        HOME(BackType.APP, false),
        CHECK(BackType.APP, false),
        RESULT(BackType.APP, true)
        ;

        BackType backType;
        boolean allowsBack;

        PageType(BackType backType, boolean allowsBack) {
            this.backType = backType;
            this.allowsBack = allowsBack;
        }
    }

    enum BackType {
        NONE,
        APP,
        WEB
    }

}
