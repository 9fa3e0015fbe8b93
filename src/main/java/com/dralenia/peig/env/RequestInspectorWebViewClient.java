package com.dralenia.peig.env;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base of the app's WebView clients. It has the page report its requests (see
 * RequestInspectorJavaScriptInterface) and answers each request of the WebView in one of two
 * ways:
 * <ul>
 * <li>a URL that the WebView handles itself (urlShouldBeHandledByWebView) goes to the URL-only
 * shouldInterceptRequest(WebView, String), as the WebView does by default. The control page is
 * served there, all its files included;</li>
 * <li>any other URL goes to shouldInterceptRequest(WebView, WebViewRequest), with the method,
 * headers and body that the page recorded for it, so that a subclass can replay it.</li>
 * </ul>
 * A null answer lets the WebView load the URL itself.
 */
public class RequestInspectorWebViewClient extends WebViewClient {

	private final RequestInspectorJavaScriptInterface interceptionJavascriptInterface;

	public RequestInspectorWebViewClient(WebView webView) {
		interceptionJavascriptInterface = new RequestInspectorJavaScriptInterface(webView);
	}

	/**
	 * Whether the WebView loads the URL itself. Only http and https can be replayed.
	 */
	protected boolean urlShouldBeHandledByWebView(String url) {
		return !(url.startsWith("http://") || url.startsWith("https://"));
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		String url = request.getUrl().toString();
		// The record is taken out in both cases, so that none is left behind for a later request.
		RequestInspectorJavaScriptInterface.RecordedRequest recordedRequest =
				interceptionJavascriptInterface.findRecordedRequestForUrl(url);
		if (urlShouldBeHandledByWebView(url)) {
			return shouldInterceptRequest(view, url);
		}
		return shouldInterceptRequest(view, WebViewRequest.create(request, recordedRequest));
	}

	/**
	 * Answers a recorded request. Here the WebView loads it.
	 */
	public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
		return null;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		view.evaluateJavascript(RequestInspectorJavaScriptInterface.getScript(), null);
	}

	/**
	 * The script is run again when the page is complete, for a page that replaced the document
	 * that onPageStarted reached; it installs itself only once.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.evaluateJavascript(RequestInspectorJavaScriptInterface.getScript(), null);
	}
}
