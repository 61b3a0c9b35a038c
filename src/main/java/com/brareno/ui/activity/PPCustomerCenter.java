/*
 * Shows a help and inquiry web page in a WebView and tells the UI delegate when the screen closes.
 * onCreate first sets marketUserName from the configured payment gateway. initWebView then
 * installs the WebView clients, and loadHelpPage builds a query string describing the user, app
 * and device and loads the page. When the pay-inquiry page finishes loading, the client fills its
 * market-user-name field with marketUserName. Policy links open in the external browser, and a
 * close URL finishes the activity.
 */
package com.brareno.ui.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brareno.core.PPConfig;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.util.Util;
import com.brareno.core.model.Member;
import com.brareno.core.model.YN;
import com.brareno.ui.PPImpl;
import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;
import com.brareno.ui.internal.Utility;

public class PPCustomerCenter extends PPBaseActivity {
    /**
     * Created in initWebView. onBackPressed uses it to step back through page history before
     * leaving the screen.
     */
    WebView webView;

    /**
     * Value injected into the pay-inquiry form. It stays null unless the gateway is GOOGLEPLAY
     * with at least one account, or TSTORE.
     */
    String  marketUserName;

    /**
     * Policy paths are matched with contains() in shouldOverrideUrlLoading, and any URL holding
     * one of them opens in the browser. tosPath is a prefix of tosIntPath, and privacyPath of
     * privacyIntPath, so the plain paths already match the INT ones.
     */
    private static final String privacyPath      = "/mobile/policies/privacy";
    private static final String privacyIntPath   = "/mobile/policies/privacyINT";
    private static final String tosPath          = "/mobile/policies/tos";
    private static final String tosIntPath       = "/mobile/policies/tosINT";
    private static final String operationPath    = "/mobile/policies/operation";

    /**
     * Sent as user_type: the first when an external session id exists, the second otherwise.
     */
    private static final String kakaoUserType    = "KAKAOTALK";
    private static final String pmangUserType    = "BRARENO";

    /**
     * Sent as store_cd when the gateway is OZSTORE; every other gateway sends pg.name().
     */
    private static final String ozStoreCode      = "OZMARKET";

    /**
     * Turns on JavaScript, which both the injected field script and the page's own alerts depend
     * on.
     */
    private void initWebView() {
        webView = (WebView) findViewById(R.id.bp);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every finished load, but only URLs containing the pay-inquiry path
                // get the value. A null or empty marketUserName injects nothing.
                if (url.contains("/help/inquiry/pay")) {
                    if (!TextUtils.isEmpty(marketUserName)) {
                        // escape the value so it stays inside the JavaScript string literal
                        String escapedName = marketUserName.replace("\\", "\\\\").replace("'", "\\'");
                        // Calls the page's own $ function to set the field. For example, the name
                        // ab'c becomes ab\'c, so the single-quoted literal is not closed early.
                        String javaScript = "javascript:$('#market_user_name').val('" + escapedName + "')";
                        webView.loadUrl(javaScript);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the URL is handled here. The close URL finishes the
                // activity and then returns false. Policy URLs open in the browser and return
                // true. All other URLs load in the WebView.
                if (url.equals("brareno://close=true")) {
                    // 닫아 닫아!
                    finish();
                } else if (url.contains(tosIntPath) || url.contains(privacyIntPath)
                        || url.contains(tosPath) || url.contains(privacyPath) || url.contains(operationPath)) {
                    UIHelper.openUrlInBrowser(PPCustomerCenter.this, url);
                    return true;
                }
                return false;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                try {
                    new AlertDialog.Builder(PPCustomerCenter.this)
                            .setTitle("알림")
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                } catch (Exception e) {

                }
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
    }

    /**
     * A non-null external session id sets both user_type and user_name. Otherwise the name is the
     * nickname for anonymous members (anonymousYn Y) and the email for all others. Only the name
     * is URI-encoded.
     */
    private void loadHelpPage() {
        PPCore core = PPCore.getInstance();
        boolean isKakaoUser = (core.getExternalSessionId() != null);
        String userType = (isKakaoUser ? kakaoUserType : pmangUserType);
        Member loginMember = core.getLoginMember();
        String userName = (isKakaoUser ? core.getExternalSessionId() : loginMember.getAnonymousYn() == YN.Y ?
                loginMember.getNickname() :loginMember.getEmail());

        PPConfig.PG pg = core.getConfig().optionalConfig.pg;
        String storeCode = (pg == PPConfig.PG.OZSTORE ? ozStoreCode : pg.name());

        StringBuilder sb = new StringBuilder();
        // Ten %s slots are filled in argument order. jailbreak_yn takes the name() of the enum
        // returned by isRootedDevice().
        String url_param_format = "app_id=%s&member_id=%s&user_type=%s&user_name=%s&store_cd=%s&os_ver=%s&app_ver=%s&Local_cd=%s&jailbreak_yn=%s&device_name=%s";
        sb.append(String.format(
                url_param_format,
                core.getConfig().appId, core.getMemerId(), userType, Uri.encode(userName), storeCode,
                android.os.Build.VERSION.RELEASE,
                Util.getAppVersion(this),
                Util.getLocaleCode(),
                core.isRootedDevice().name(),
                android.os.Build.MODEL
                ));

        String host = "www.service.example";
        // The target server picks the host: QA and DEV each have their own, and any other value
        // keeps the default.
        PPConfig.ApiServer apiServer = PPCore.getInstance().getConfig().targetServer;
        if (apiServer == PPConfig.ApiServer.QA) {
            host = "qa.www.service.example";
        } else if (apiServer == PPConfig.ApiServer.DEV) {
            host = "dev.www.servcie.example";
        }
        webView.loadUrl("https://" + host + "/mobile/help?" + sb.toString());
    }

    @Override
    public void finish() {
        // UI Callback
        PPImpl.getInstance().getDelegate().onUiClosed();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first; the activity's own back handling runs only when
        // there is no page to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.j);

        // The gateway decides where marketUserName comes from: the first com.google account for
        // GOOGLEPLAY, the phone number for TSTORE, and nothing for any other gateway. An empty
        // account list or a lookup exception is only logged and leaves the value null.
        PPConfig.PG pg = PPCore.getInstance().getConfig().optionalConfig.pg;

        if (pg == PPConfig.PG.GOOGLEPLAY) {
            try {
                AccountManager manager = AccountManager.get(getApplicationContext());
                Account[] accounts = manager.getAccountsByType("com.google");
                if (accounts.length > 0) {
                    marketUserName = accounts[0].name;
                } else {
                    Utility.Log.debug("pplus", "failed to load google account");
                }
            } catch (Exception e) {
                Utility.Log.debug("pplus", "PPCustomerCenter exception : " + e.toString());
            }
        } else if (pg == PPConfig.PG.TSTORE) {
            marketUserName = PPCore.getInstance().getPhoneNumber();
        }
        // initWebView must run before loadHelpPage, which loads through webView.
        initWebView();
        loadHelpPage();
    }
}
