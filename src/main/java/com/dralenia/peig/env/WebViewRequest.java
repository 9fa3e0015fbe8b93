package com.dralenia.peig.env;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Snapshot of an intercepted request. It combines the WebResourceRequest with what the JavaScript
 * interface recorded for it.
 */
public class WebViewRequest {
	/**
	 * Type of request - XmlHttp, Fetch, Form, or HTML
	 */
	private WebViewRequestType type;
	/**
	 * The request URL
	 */
	private String url;
	/**
	 * The request method (GET, POST, etc...)
	 */
	private String method;
	/**
	 * The request body
	 */
	private String body;
	/**
	 * The request headers
	 */
	private Map<String, String> headers;
	/**
	 * The request stack
	 */
	private String trace;
	/**
	 * The request enctype (FORM only)
	 */
	private String enctype;
	/**
	 * Is this request for the main frame?
	 */
	private boolean isForMainFrame;
	/**
	 * Is the request for WebView navigation caused by a server-side redirect?
	 */
	private boolean isRedirect;
	/**
	 * Was the request caused by a user gesture, such as a click?
	 */
	private boolean hasGesture;

	public static WebViewRequest create(WebResourceRequest defaultRequest, RequestInspectorJavaScriptInterface.RecordedRequest recordedRequest) {
		WebViewRequest request = new WebViewRequest();
		// Without a recorded request, type defaults to XML_HTTP, and body, enctype and trace are
		// empty strings, never null.
		request.type = recordedRequest != null && recordedRequest.type != null ? recordedRequest.type : WebViewRequestType.XML_HTTP;
		request.url = defaultRequest.getUrl().toString();
		request.method = defaultRequest.getMethod();
		request.body = recordedRequest != null && recordedRequest.body != null ? recordedRequest.body : "";
		
		// The cookie header is always present, holding an empty string when the cookie manager has
		// none.
		String sessionCookie = CookieManager.getInstance().getCookie(request.url) != null ? CookieManager.getInstance().getCookie(request.url) : "";
		
		// first the cookie from the WebView cookie manager
		request.headers = new HashMap<String, String>();
		request.headers.put("cookie", sessionCookie);
		
		if (recordedRequest != null) {
			// Recorded names are lowercased too, so a recorded "Cookie" replaces the
			// cookie-manager value.
			for (String header : recordedRequest.headers.keySet()) {
				// header names are stored in lowercase
				request.headers.put(header.toLowerCase(), recordedRequest.headers.get(header));
			}
		}
		// then the headers of the Android web resource request override the others
		for (String header : defaultRequest.getRequestHeaders().keySet()) {
			request.headers.put(header.toLowerCase(), defaultRequest.getRequestHeaders().get(header));
		}
		
		// isRedirect exists only from API 24. Earlier versions always report false.
		request.isRedirect = Build.VERSION.SDK_INT >= 24 ? defaultRequest.isRedirect() : false;
		request.hasGesture = defaultRequest.hasGesture();
		request.isForMainFrame = defaultRequest.isForMainFrame();
		request.enctype = recordedRequest != null && recordedRequest.enctype != null ? recordedRequest.enctype : "";
		request.trace = recordedRequest != null && recordedRequest.trace != null ? recordedRequest.trace : "";

		return request;
	}
	
	/**
	 * Private, so instances come only from create.
	 */
	private WebViewRequest() {};

	public String toString() {
		String headersString = this.headers.entrySet().toString();
		return "Type: " + this.type +
			"\nURL: " + this.url +
			"\nMethod: " + this.method +
			"\nBody: " + this.body +
			"\nHeaders: " + headersString +
			"\nTrace: " + this.trace +
			"\nEncoding type (form submissions only): " + this.enctype +
			"\nIs for main frame? " + this.isForMainFrame +
			"\nIs redirect? " + this.isRedirect +
			"\nHas gesture? " + this.hasGesture;

	}
	
	public WebViewRequestType getType() {
		return type;
	}
	public String getUrl() {
		return url;
	}
	public String getMethod() {
		return method;
	}
	public String getBody() {
		return body;
	}
	public Map<String, String> getHeaders() {
		return headers;
	}
	public String getTrace() {
		return trace;
	}
	public String getEnctype() {
		return enctype;
	}
	public boolean isForMainFrame() {
		return isForMainFrame;
	}
	public boolean isRedirect() {
		return isRedirect;
	}
	public boolean isHasGesture() {
		return hasGesture;
	}

}
