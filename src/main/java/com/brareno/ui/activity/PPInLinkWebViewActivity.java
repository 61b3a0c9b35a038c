/*
 * Shows the URL from the "url" extra in an embedded WebView and keeps its own back/forward list,
 * which drives both the toolbar buttons and the back key. Each finished page load goes to
 * recordPage. That method uses the goingBack and goingForward flags, set by onClick, to tell a
 * history move from a fresh navigation. Both buttons are disabled while a page loads and are
 * re-enabled from the recorded state.
 */
package com.brareno.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.brareno.ui.R;

import java.util.ArrayList;

public class PPInLinkWebViewActivity extends PPBaseActivity implements
        View.OnClickListener {

    private WebView webView;
    private Button closeButton;
    private Button exitButton;

    /**
     * Points one past the entry of the page now shown, so history [A, B] with B showing gives 2.
     * It rises by 1 as each page finishes and drops by 2 on back.
     */
    int historyIndex = 0;
    boolean goingBack;
    boolean goingForward;
    Button backButton;
    Button forwardButton;
    ProgressBar progressBar;
    ArrayList<String> history;

    final boolean canGoBack() {
        return historyIndex > 1;
    }

    /**
     * Runs on each finished load. A back move only advances the index onto the reloaded entry. A
     * forward move or a new page inserts the URL at the index, and a new page first drops every
     * entry from the index on. Example: [A, B] at index 1 after going back, then a link to C,
     * removes B and inserts C, giving [A, C] at 2 with forward off.
     */
    private void recordPage(String url) {
        boolean wasAbleToGoForward = canGoForward();

        if (goingBack) {
            goingBack = false;
        } else {
            if (goingForward) {
                goingForward = false;
            } else if (wasAbleToGoForward) {
                for (int i = history.size() - 1; i >= historyIndex; i--) {
                    history.remove(i);
                }
                wasAbleToGoForward = false;
            }
            history.add(historyIndex, url);
        }
        historyIndex++;
        backButton.setEnabled(canGoBack());
        forwardButton.setEnabled(wasAbleToGoForward);
    }

    final boolean canGoForward() {
        return historyIndex < history.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ah);

        String newurl = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            newurl = b.getString("url");
        }

        bindViews();

        initWebView(newurl);

    }

    private void bindViews() {
        webView = (WebView) findViewById(R.id.gT);
        backButton = (Button) findViewById(R.id.g);
        forwardButton = (Button) findViewById(R.id.i);
        closeButton = (Button) findViewById(R.id.k);
        exitButton = (Button) findViewById(R.id.h);
        progressBar = (ProgressBar) findViewById(R.id.gI);

        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.g) {
            if (canGoBack()) {
                goingBack = true;
                // Subtracting 2 moves from one past the current page to the previous page, and
                // recordPage adds 1 back. From [A, B] at 2 this loads A and ends at 1.
                webView.loadUrl(history.get(historyIndex -= 2));
            }
        } else if (id == R.id.i) {
            if (canGoForward()) {
                goingForward = true;
                webView.loadUrl(history.get(historyIndex));
                // The forward entry is removed because recordPage inserts the URL again at this
                // index when the load finishes, so the list keeps its length.
                history.remove(historyIndex);
            }
        } else if (id == R.id.k) {
            finish();
        } else if (id == R.id.h) {
            finish();
        }
    }

    private void initWebView(String newurl) {
        history = new ArrayList<String>();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setSupportZoom(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
                // Both buttons stay off until onPageFinished, so a second back or forward cannot
                // shift historyIndex while a load is pending.
                backButton.setEnabled(false);
                forwardButton.setEnabled(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);

                recordPage(url);
            }

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e("pplus", "webView error - " + errorCode);
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load clicked links itself, so each one reaches
                // onPageFinished and enters the history.
                return false;
            }
        });

        webView.loadUrl(newurl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is not passed to super. It goes back only when the button is enabled,
            // so not mid-load, and it closes the screen when there is no earlier page.
            if (canGoBack()) {
                if (backButton.isEnabled()) {
                    onClick(backButton);
                }
            } else {
                finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return handled;
    }
}
