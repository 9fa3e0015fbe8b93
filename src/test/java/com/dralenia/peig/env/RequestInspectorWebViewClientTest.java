package com.dralenia.peig.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestInspectorWebViewClientTest {

    private final WebView webView = new WebView(RuntimeEnvironment.getApplication());
    private WebViewRequest replayed;
    private String servedUrl;
    private boolean handledByWebView = false;
    private final WebResourceResponse servedResponse =
            new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(new byte[0]));

    private final RequestInspectorWebViewClient client = new RequestInspectorWebViewClient(webView) {
        @Override
        protected boolean urlShouldBeHandledByWebView(String url) {
            return handledByWebView;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
            replayed = request;
            return null;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            servedUrl = url;
            return servedResponse;
        }
    };

    private static WebResourceRequest request(final String url, final String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    @Test
    public void recordedPostBodyIsHandedToWebViewRequestOnce() {
        client.onPageStarted(webView, "https://service.test/login", null);
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("RequestInspection"));
        RequestInspectorJavaScriptInterface page =
                (RequestInspectorJavaScriptInterface) shadowOf(webView).getJavascriptInterface("RequestInspection");
        page.recordXhr("https://service.test/api/login", "POST", "user=a&pin=1",
                "{\"Content-Type\":\"application/x-www-form-urlencoded\"}", "at send");

        client.shouldInterceptRequest(webView, request("https://service.test/api/login", "POST"));

        assertEquals(WebViewRequestType.XML_HTTP, replayed.getType());
        assertEquals("POST", replayed.getMethod());
        assertEquals("user=a&pin=1", replayed.getBody());
        assertEquals("application/x-www-form-urlencoded", replayed.getHeaders().get("content-type"));

        // the record was taken out: the same URL again carries no body
        client.shouldInterceptRequest(webView, request("https://service.test/api/login", "POST"));
        assertEquals("", replayed.getBody());
    }

    @Test
    public void urlHandledByWebViewGoesToTheUrlOverload() {
        handledByWebView = true;
        WebResourceResponse response = client.shouldInterceptRequest(webView, request("http://peigdirective/style.css", "GET"));
        assertSame(servedResponse, response);
        assertEquals("http://peigdirective/style.css", servedUrl);
        assertEquals(null, replayed);
    }
}
