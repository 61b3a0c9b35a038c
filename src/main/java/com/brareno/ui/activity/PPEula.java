/*
 * Terms-agreement screen that loads one terms page, chosen by an EulaLinkItem extra, into a
 * WebView and shows its label in a title view. The agree bar is visible while the page loads. Once
 * progress reaches 100, the scroll view is reset to the top and the bar is hidden. When the
 * isAgreePmangAgreement extra is non-empty, its value is kept as a token. Agreeing or pressing
 * back returns the token with RESULT_OK. Pausing before that cancels the permission through
 * AdultAuthChecker and finishes with RESULT_CANCELED. Without the item extra the activity finishes
 * at once.
 */
package com.brareno.ui.activity;

import com.taldador.login.AdultAuthChecker;
import com.brareno.core.internal.PPCore;
import com.brareno.core.internal.request.RequestProcessor;
import com.brareno.ui.R;
import com.brareno.ui.internal.EulaLinkItem;
import com.brareno.ui.internal.UIHelper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 *
 * 약관 동의 화면 클래스
 *
 */
public class PPEula extends PPBaseActivity {

    /**
     * 연결된 약관의 타입에 대한 extra key
     */
    public static final String eulaItemExtra   = "eula_item";
    /**
     * Set in onCreate when the token extra is present. It makes agree and back return the token
     * instead of finishing with no result.
     */
    boolean     isAgreeRequested = false;
    /**
     * Set just before the token is returned, so onPause does not cancel a permission that has
     * already been handed back.
     */
    boolean     tokenReturned    = false;
    /**
     * Empty unless the extra is given. It is sent back under the pmangtoken key in every result
     * this screen sets.
     */
    String      pmangToken       = "";

    private void loadEulaLink(WebView webView, EulaLinkItem item) {
        TextView tv = (TextView) findViewById(R.id.gp);
        String url = getString(item.getUrlRes(), RequestProcessor.ApiHost
                .getHostByApiServer(PPCore.getInstance().getConfig().targetServer).getHost());

        tv.setText(getString(item.getEffectiveLabelRes()));
        webView.loadUrl(url);
    }

    private View agreeButtonBar;
    private View agreeButtonView;

    /**
     * Returns early when the agree button view was not found. agreeButtonView is non-null only
     * when agreeButtonBar is, so the bar exists past this check.
     */
    private void setBarVisible(boolean yn) {
        if (agreeButtonView == null) {
            return;
        }
        if (yn) {
            agreeButtonBar.setVisibility(View.VISIBLE);
        } else {
            ScrollView scrollView = (ScrollView) findViewById(R.id.ec);
            if (scrollView != null) {
                scrollView.fullScroll(View.FOCUS_UP);
            }
            agreeButtonBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // With a token, back returns it with RESULT_OK, the same as the agree button. Without a
        // token it just finishes with no result set.
        if (isAgreeRequested) {
            tokenReturned = true;
            Intent data=new Intent();
            data.putExtra("pmangtoken", pmangToken);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.X);
        LinearLayout layout = (LinearLayout) findViewById(R.id.o);
        // Tiles the drawable in both directions across the root layout. The cast expects the
        // resource to be a bitmap drawable.
        BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.L);
        d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        layout.setBackgroundDrawable(d);
        agreeButtonBar = findViewById(R.id.ed);
        agreeButtonView = agreeButtonBar != null ? agreeButtonBar.findViewById(R.id.ee) : null;
        if (agreeButtonView != null) {
            setBarVisible(true);
        }

        final WebView webView = (WebView) findViewById(R.id.db);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    setBarVisible(false);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view,
                    int errorCode, String description, String failingUrl) {
                // On a load error the page is hidden and a confirm dialog is shown. Its button
                // runs onBackPressed, so a pending token is still returned with RESULT_OK.
                webView.setVisibility(View.GONE);
                UIHelper.showConfirmDialog(PPEula.this,
                        getString(R.string.aQ), false,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setBackgroundColor(getResources().getColor(R.color.a));

        // 전달받은 isAgreePmangAgreement값을 기억.
        String isAgreePmangAgreement = PPEula.this.getIntent().getStringExtra("isAgreePmangAgreement");
        if(!TextUtils.isEmpty(isAgreePmangAgreement)) {
            isAgreeRequested = true;
            pmangToken = isAgreePmangAgreement;
        }

        // The URL string resource is formatted with the host for the configured target server as
        // its argument.
        EulaLinkItem item = getIntent().getParcelableExtra(eulaItemExtra);
        if (item != null) {
            TextView tv = (TextView) findViewById(R.id.gp);
            String url = getString(item.getUrlRes(), RequestProcessor.ApiHost
                    .getHostByApiServer(PPCore.getInstance().getConfig().targetServer).getHost());

            tv.setText(getString(item.getEffectiveLabelRes()));
            webView.loadUrl(url);
        } else {
            // finish() does not end onCreate, so the agree button below is still set up before the
            // activity closes.
            finish();
        }

        Button agreeButton = (Button) findViewById(R.id.fx);
        agreeButton.setText(R.string.ab);
        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAgreeRequested) {
                    tokenReturned = true;
                    Intent data=new Intent();
                    data.putExtra("pmangtoken", pmangToken);
                    setResult(RESULT_OK, data);
                }
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        // Runs on every pause, including the one after finish(). tokenReturned keeps the agree and
        // back paths out of this branch. Both callbacks set RESULT_CANCELED with the token and
        // finish, so the caller gets the same result whether the cancel call succeeds or fails.
        if(isAgreeRequested && !tokenReturned) {
            AdultAuthChecker.cancelPermission(pmangToken, new AdultAuthChecker.AdultAuthListener() {
                @Override
                public final void onSuccess() {
                    Intent data=new Intent();
                    data.putExtra("pmangtoken", pmangToken);
                    setResult(RESULT_CANCELED, data);
                    finish();
                }

                @Override
                public final void onError() {
                    Intent data=new Intent();
                    data.putExtra("pmangtoken", pmangToken);
                    setResult(RESULT_CANCELED, data);
                    finish();
                }
            });
        }
        super.onPause();
    }
}
