package com.getcapacitor;

import android.webkit.WebView;

/** Stand-in for Capacitor's WebViewListener: told by the bridge when the WebView has loaded a page. */
public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {
    }
}
