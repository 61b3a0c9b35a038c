package com.brareno.ui.dialog.login;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor.ApiHost;
import com.brareno.core.internal.request.RequestScheme;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.dialog.PPNoScrollDialog;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.SMSBroadcastReceiver;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.util.EncodingUtils;

public class PPAdultApprove extends PPNoScrollDialog {
	/**
	 * Created in setUpWebView rather than inflated, so it stays null until onCreate has called
	 * that method; every later step in onCreate relies on it.
	 */
	WebView webView = null;
	/**
	 * Package-visible so PPAdultApproveAnonymous can relabel it after this class's onCreate has
	 * run.
	 */
	Button cancelButton;
	
	/**
	 * Shown alternately with loadingView: a load error hides this and shows loadingView, and the
	 * retry button reverses that.
	 */
	View webContainer = null;
	View loadingView = null;
	
	Dialog alertDialog = null;

	@Override
	protected final int getContentLayoutId() {
		return R.layout.l;
	}
	
	@Override
	protected final int getExtraLayoutId() {
		return R.layout.R;
	}
	
	@Override
	protected final String getDialogTitle() {
		return Utility.getStringOrEntryName(getResources(), R.string.s);
	}
	
	/**
	 * Restarts itself from onFinish, so it keeps running until onDestroy cancels it.
	 */
	private CountDownTimer pollTimer;
	
	/**
	 * Kept together with postData so the retry button can repeat exactly the first POST.
	 */
	String authUrl = "";
	byte[] postData = null;
	
    /**
     * True until the first page finishes loading, which is when the progress dialog 914 opened
     * from onCreate is dismissed.
     */
    boolean initialLoad = true;
    
    /**
     * Cleared after it is written into the adult_auth2 page, so later loads of that page are not
     * filled again.
     */
    String phoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		cancelButton = (Button) findViewById(R.id.cA);
		cancelButton.setText(R.string.w);
		
		((LinearLayout) findViewById(R.id.G)).setVisibility(View.GONE);
		
		webContainer = (View) findViewById(R.id.gF);
		loadingView = (View) findViewById(R.id.gE);
		
		bindButtons();
		
		setUpWebView();
		
		webView.setBackgroundColor(Color.rgb(40, 40, 40));
		
		phoneNumber = PPCore.getInstance().getPhoneNumber();
		
		// REAL_GLOBAL is served by the REAL host; only QA is reached over plain HTTP, and every
		// other host over HTTPS.
		ApiHost host = ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		if (host == ApiHost.REAL_GLOBAL)
			host = ApiHost.REAL;
		RequestScheme scheme = (host == ApiHost.QA) ? RequestScheme.HTTP : RequestScheme.HTTPS;
		
		authUrl = host.getBaseUrl(scheme) + "/kmc/adult_auth";
		
		StringBuffer params = new StringBuffer();
		
		// The token is URL-encoded because the body is sent as form data; it is the only
		// parameter.
		params.append("access_token=" + Uri.encode(PPCore.getInstance().getAccessToken()));
	    
		postData = EncodingUtils.getBytes(params.toString(), "utf-8");
	    
		webView.postUrl(authUrl, postData);
		
		// Checks every second for a received SMS code and fills it into the page
		pollTimer = new CountDownTimer(1000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {}
			
			@Override
			public void onFinish() {
				String url = webView.getUrl();
				if (url != null) {
					if (url.endsWith("kmc/adult_check") && SMSBroadcastReceiver.verificationCode.length() > 0) {
						Utility.Log.debug("pplus_ui", "SMSBroadcastReceiver.receivedSMS received");
						String javascript = "javascript:$('#smsNum').val(" + quoteForScript(SMSBroadcastReceiver.verificationCode) + ")";
						webView.loadUrl(javascript);
						// Clearing the shared static code means each received code is written into
						// the page once, not on every tick.
						SMSBroadcastReceiver.verificationCode = "";
					}
				}
				
				// Restarting here is what makes the one-shot timer repeat; the chain stops only
				// when onDestroy cancels it.
				pollTimer.start();
			}
		};
		pollTimer.start();
		
		// Shown 100 ms later rather than immediately; onPageFinished dismisses it on the first
		// finished load.
		webView.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				showDialog(914);
			}
		}, 100);
    }
	
	private void bindButtons() {
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		((Button) findViewById(R.id.gG)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry path after a load error: brings the WebView back and repeats the original
				// POST with the same token body.
				webContainer.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				
				webView.postUrl(authUrl, postData);
				Utility.Log.debug("pplus_ui", "postUrl : " + authUrl);
			}
		});
	}
	
	private void setUpWebView() {
		// Added in code into the gF container, the same view that webContainer refers to.
		webView = new WebView(this);
		((LinearLayout) findViewById(R.id.gF)).addView(webView);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// No cache and no saved form data or passwords, so pages are fetched fresh each time and
		// typed values are not stored by the WebView.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setSupportZoom(false);
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.d("pplus", String.format("%s(%d) %s", sourceID, lineNumber, message));
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// JavaScript alert() calls are shown as the app's confirm dialog. OK confirms the
				// JsResult and cancelling the dialog cancels it, so the page script resumes either
				// way.
				alertDialog = UIHelper.createConfirmDialog(PPAdultApprove.this, message, false, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						result.confirm();
					}
				}, R.string.aj);
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				alertDialog.show();
				// Returning true tells the WebView the alert is handled here, so it shows no
				// dialog of its own.
				return true;
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Utility.Log.debug("pplus_ui", "[onPageFinished] : " + url);
				super.onPageFinished(view, url);
				
                // Fills the phone field once on the adult_auth2 page. The value goes through
                // quoteForScript so it enters the script as a quoted, escaped string literal.
                if(url.contains("kmc/adult_auth2") && phoneNumber.length() != 0) {
                    String javaScript = "javascript:$('#phoneNo').val(" + quoteForScript(phoneNumber) + ")";
                    webView.loadUrl(javaScript);
                    phoneNumber = "";                    
                }
                
				if (initialLoad) {
					dismissDialog(914);
					initialLoad = false;
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Utility.Log.debug("pplus_ui", "[onPageStarted] : " + url);
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Utility.Log.debug("pplus_ui", "[onReceivedError] : " + String.format("errorCode:%d,  description:%s, failingUrl:%s", errorCode, description, failingUrl));
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				dismissProgressDialog();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.Log.debug("pplus_ui", "[shouldOverrideUrlLoading] : " + url);
				
				// true means the URL is handled here and the WebView must not load it; false hands
				// it to the default handling, which loads it.
				boolean doBrowser = false;
				
				// Agreement pages open in the external browser instead of the WebView.
				if(url.endsWith("AgreePop.html")) {
					UIHelper.openUrlInBrowser(PPAdultApprove.this, url);
					doBrowser = true;					
					
				} else if(url.equals("brareno://link=eula1")) {
					UIHelper.startEula(PPAdultApprove.this, new EulaLinkItem(
							R.string.bq,
							R.string.bG));
					doBrowser = true;

				} else if(url.equals("brareno://link=eula2")) {
					UIHelper.startEula(PPAdultApprove.this, new EulaLinkItem(
							R.string.bD,
							R.string.bE));
					doBrowser = true;
				
				} else if(url.equals("brareno://link=eula3")) {
					UIHelper.startEula(PPAdultApprove.this, new EulaLinkItem(
							R.string.bu,
							R.string.bv));
					doBrowser = true;

				} else if(url.length() > 21 && url.substring(0, 15).equals("brareno://close")) {
					
					String protocol;
					protocol = url.substring(0,20);
					
					if(protocol.equals("brareno://close=true")) {
						if(url.startsWith("&result=OK", 20)) {
							PPImpl.getInstance().getLoginMember().setAdultAuthYn(YN.Y);
							
							setResult(RESULT_OK);
							finish();
							
						}
					} else if(protocol.equals("brareno://close=fals")) {
						url.startsWith("&result=OK", 21);
					}
					doBrowser = true;
				}
					
				return doBrowser ? true : super.shouldOverrideUrlLoading(view, url);
			}
		});
	}
	
    private static String quoteForScript(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 2);
		sb.append('\'');
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		sb.append('\'');
		return sb.toString();
    }
	
    /**
     * Called on a load error; shows the loading view, with its retry button, in place of the
     * WebView.
     */
    private void dismissProgressDialog()
    {
		webContainer.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
    }
	
	@Override
	public void onBackPressed() {
		// The back key is ignored on this screen
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling stops the self-restarting poll, which would otherwise keep reading the
		// WebView after the screen is gone.
		if (pollTimer != null) {
			pollTimer.cancel();
		}
		super.onDestroy();
	}
	
	private static String readStream(InputStream is) {
		StringBuffer sb = new StringBuffer();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String s = null;
		try {
			while((s = br.readLine()) != null) {
				sb.append(s + "\n");
			}
		} catch(IOException ie) {}
		return sb.toString();
	}
	
	private void alwaysAllowed()
	{
		webContainer.setVisibility(View.VISIBLE);
		loadingView.setVisibility(View.GONE);
		
		webView.postUrl(authUrl, postData);
		Utility.Log.debug("pplus_ui", "postUrl : " + authUrl);
	}

	private static String showExitConfirm() {
		
		ApiHost host = ApiHost.getHostByApiServer(PPCore.getInstance().getConfig().targetServer);
		if (host == ApiHost.REAL_GLOBAL)
			host = ApiHost.REAL;
		RequestScheme scheme = (host == ApiHost.QA) ? RequestScheme.HTTP : RequestScheme.HTTPS;
		
		
		String url = host.getBaseUrl(scheme) + "/kmc/adult_auth";
		
		return url;
	}
}
