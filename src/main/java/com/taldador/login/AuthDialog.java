/*
 * Shows an OAuth authorize page in a full-screen translucent dialog holding a WebView and a close
 * button, and turns the page's final redirect into a result for PortalAuthCallback. A
 * ProgressDialog covers each page load, and the WebView and button stay hidden until the first
 * page finishes. AuthWebViewClient watches navigation. A URL under CALLBACK_URL ends the flow with
 * its parameters, a visit to AGREE_URL sets a flag copied into that result, and a load error ends
 * it with onError. Back, the close button and cancelling the progress dialog all report onCancel.
 */
package com.taldador.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareno.ui.R;
import com.brareno.ui.internal.UIHelper;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public final class AuthDialog extends Dialog {
    /**
     * This has the same value as View.INVISIBLE.
     */
    static final int INVISIBLE = 4;
    static final int ZOOM_LEVEL_FLAG = 2;

    static final float[] PORTRAIT_MARGINS = {20.0f, 60.0f};
    static final float[] LANDSCAPE_MARGINS = {40.0f, 60.0f};
    /**
     * This one static instance is reused as the WebView's layout params.
     */
    static final FrameLayout.LayoutParams MATCH_PARENT_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * Package-private so that CloseClickListener can report a cancel.
     */
    PortalAuthCallback loginListener;

    /**
     * Set once a page under AGREE_URL is requested and never cleared while the dialog lives.
     */
    private boolean agreedToAgreement = false;

    private Activity activity;
    private ProgressDialog progressDialog;
    private String url;
    private ImageView closeButton;
    private WebView webView;
    private FrameLayout container;

    public AuthDialog(Activity activity, String url, PortalAuthCallback listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.url = url;
        this.loginListener = listener;
        this.activity = activity;
    }

    private void createCloseButton() {
        this.closeButton = new ImageView(getContext());
        closeButton.setOnClickListener(new CloseClickListener(this));
        Drawable closeIcon = getContext().getResources().getDrawable(R.drawable.c);
        closeButton.setImageDrawable(closeIcon);
        closeButton.setVisibility(INVISIBLE);
    }

    private void addWebView(int padding) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        webView = new WebView(getContext());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        if (UIHelper.getOrientation(activity) == 2) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }
        // Loading starts here, so progressDialog must already exist because onPageStarted shows
        // it.
        webView.loadUrl(this.url);
        webView.setLayoutParams(MATCH_PARENT_PARAMS);
        webView.setVisibility(INVISIBLE);

        webViewContainer.setPadding(padding, padding, padding, padding);
        webViewContainer.addView(webView);
        container.addView(webViewContainer);
    }

    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is created before addWebView starts loading the page.
        this.progressDialog = new ProgressDialog(getContext());
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setMessage(getContext().getString(R.string.cy));
        // Cancelling the spinner while a page loads closes the whole login dialog as a cancel.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                loginListener.onCancel();
                dismiss();
            }
        });
        // Window features must be requested before addContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = new FrameLayout(getContext());

        createCloseButton();
        // A 48-pixel close icon gives a 24-pixel inset around the page, so the button sits over
        // the page's top-left corner. The button must be created first for this value to exist.
        int padding = closeButton.getDrawable().getIntrinsicWidth() / 2;

        addWebView(padding);

        // The button is added after the WebView container, so the FrameLayout draws it on top.
        this.container.addView(closeButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        // This runs on back or cancel(). Stopping the load and closing the spinner come before
        // onCancel, and any exception is swallowed.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                try {
                    webView.stopLoading();
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    loginListener.onCancel();
                } catch (Throwable th) {
                }
            }
        });
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Consume every key except back and delete
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
                        return false;
                    }
                    return true;
                }
            });
        } else {
            // Only the search key is consumed, so back still reaches the cancel listener.
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private final class AuthWebViewClient extends WebViewClient {
        private AuthWebViewClient() {
        }

        // The fragment is turned into a query so that its parameters are read too
        private Bundle parseRedirectUrl(String url) {
            // For example, CALLBACK_URL#access_token=abc&expires_in=3600 becomes a query that
            // yields access_token=abc and expires_in=3600.
            String normalized = url.replace("#", "?");
            Bundle bundle = new Bundle();
            try {
                URL parsed = new URL(normalized);
                bundle = parseQuery(parsed.getQuery());
                Bundle fragment = parseQuery(parsed.getRef());
                if (fragment != null) {
                    bundle.putAll(fragment);
                }
                return bundle;
            } catch (MalformedURLException e) {
                return bundle;
            }
        }

        private Bundle parseQuery(String query) {
            Bundle b = new Bundle();
            if (query != null) {
                for (String pair : query.split("&")) {
                    // A pair without a value is skipped, "a=b=c" keeps only "b", and a repeated
                    // key keeps its last value. Only values are URL-decoded.
                    String[] keyValue = pair.split("=");
                    if (keyValue.length > 1) {
                        try {
                            b.putString(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                }
            }
            return b;
        }


        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the callback URL. dismiss(), unlike
            // cancel(), does not fire the cancel listener, so onCancel is not sent as well.
            if (url.startsWith(PortalAuth.CALLBACK_URL)) {
                Bundle result = parseRedirectUrl(url);
                result.putBoolean("isAgreePmangAgreement", agreedToAgreement);
                loginListener.onSuccess(result);
                dismiss();
                return true;
            } else if (url.startsWith(PortalAuth.AGREE_URL)) {
                // Returning false lets the agreement page load as usual.
                agreedToAgreement = true;
            }
            return false;
        }

        @Override
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            // The spinner is shown for every page, including redirects, and closed in
            // onPageFinished.
            progressDialog.show();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressDialog.dismiss();
            container.setBackgroundColor(Color.TRANSPARENT);
            // The page and close button become visible only after the first load completes.
            webView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error ends the flow. dismiss keeps the cancel listener from also reporting
            // onCancel.
            loginListener.onError();
            dismiss();
        }
    }
}
