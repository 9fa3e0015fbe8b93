/*
 * Holds a WebView together with its content client and chrome client so they can be passed around
 * as one object. The setters only store the references. They do not attach either client to the
 * WebView, so wiring them up is left to the caller. Every getter returns null until its setter has
 * been called.
 */
package com.dralenia.peig.ui.common;

import android.webkit.WebView;

import com.dralenia.peig.env.WebChromeClientOne;
import com.dralenia.peig.env.WebViewClientContent;

public class WebViewHelper {

    private WebView webView;
    private WebViewClientContent webViewClientContent;
    private WebChromeClientOne webChromeClientOne;

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
    
    public void setWebViewClientContent(WebViewClientContent webViewClientContent) {
        this.webViewClientContent = webViewClientContent;
    }

    public WebViewClientContent getWebViewClientContent() {
        return webViewClientContent;
    }
    
    public void setWebChromeClientOne(WebChromeClientOne webChromeClientOne) {
        this.webChromeClientOne = webChromeClientOne;
    }

    public WebChromeClientOne getWebChromeClientOne() {
        return webChromeClientOne;
    }

}
