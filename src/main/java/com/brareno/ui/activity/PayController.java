/*
 * One-method contract for loading a payment page into a given WebView.
 */
package com.brareno.ui.activity;

import android.webkit.WebView;

public interface PayController {
    void loadPage(WebView webview);
}
