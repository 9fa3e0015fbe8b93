/*
 * Acts as a WebView client that can load page requests through one shared OkHttp client instead of
 * the WebView's own loader. Either shouldInterceptRequest overload picks a wrapper by HTTP method
 * (get, post, put, delete, options), and getHtmlResponse turns the OkHttp Response into a
 * WebResourceResponse. The OkHttp client turns off automatic redirects, so getHtmlResponse handles
 * 3xx codes itself, either by fetching the target in-process or by telling the WebView to
 * navigate. The OkHttp client and cookie jar are static: the first instance builds them and every
 * later instance reuses them.
 */
package com.dralenia.peig.env;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslCertificate;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.dralenia.common.log.Log;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.communication.InternalSSLSocketFactory;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.ConnectionSpec;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.conscrypt.Conscrypt;

@SuppressWarnings("nls")
public class ExtWebViewClient extends RequestInspectorWebViewClient {
	
	/**
	 * Used for the Date header of generated responses. The pattern has no zone, and the caller
	 * appends " GMT", so the formatter is set to GMT. HH is the 0-23 hour field.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
	{
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
    /**
     * Fallback body type for POST when the page's header map has no "content-type" entry.
     */
    private final MediaType mediaType = MediaType.parse("text/html; charset=utf-8");
    private final String CONTENT_TYPE_HTML = "text/html"; 
	/**
	 * Shared by all instances and persisted to SharedPreferences; createClient builds it once per
	 * process and then empties it.
	 */
	private static CookieJar cookieJar;
	/**
	 * Built by the first createClient call and reused by every instance, so only the first Context
	 * decides the cookie store and the cache directory.
	 */
	private static OkHttpClient client = null;
	protected Context context;
	protected WebView webView;

	private String TAG = "ExtWebViewClient";
	private String userAgent = null;
	/**
	 * Gates all verbose request and response logging in this class.
	 */
	protected boolean log = true;
	private WebGuiAndroid webGui = null;
	/**
	 * Last X.509 server certificate seen. It is written on the interception thread and read by the
	 * Runnable posted to the view.
	 */
	protected SslCertificate sslCertificate;

	/**
	 * Copies the WebView's user-agent string so OkHttp requests identify themselves the way the
	 * WebView would. createClient runs last because it needs the context.
	 */
	public ExtWebViewClient(Context context, WebView view) {
		super(view);
		this.context = context;
		this.webView = view;
		this.userAgent = webView.getSettings().getUserAgentString();
		this.webGui = PeigApplication.getWebGui();
		createClient();
	}

	public void destroy() {
		Log.d(TAG, ".destroy");
	}

	/**
	 * Returns at once if the static client already exists. The cookie jar is created and cleared
	 * only the first time, so cookies stored by an earlier process are dropped at startup. Connect
	 * timeout is 10 s, read and write 120 s, and only the RESTRICTED_TLS spec is offered.
	 */
	protected void createClient() {
		if (client != null) {
			return;
		}
		
		CookieJar cookieJar1 = cookieJar;
	    if (cookieJar1 == null) {
			cookieJar1 = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
			cookieJar = cookieJar1;
			clearCache();
	    }
		
		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
				                                 .connectTimeout(10, TimeUnit.SECONDS)
				                                 .writeTimeout(120, TimeUnit.SECONDS)
				                                 .readTimeout(120, TimeUnit.SECONDS)
		                                         .connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS))
		                                         .cookieJar(cookieJar1)
												 .followRedirects(false)
												 .followSslRedirects(false);

	    // If building the TLS context fails, the stack trace is printed and the builder keeps
	    // OkHttp's default socket factory.
	    try {
			// The same Conscrypt trust manager goes to both the SSLContext and OkHttp, so
			// certificate checks and OkHttp's chain cleaning agree.
			X509TrustManager trustManager = Conscrypt.getDefaultX509TrustManager();
			SSLContext sslContext = SSLContext.getInstance("TLS", PeigApplication.getSslProvider());
	        sslContext.init(null, new TrustManager[] {trustManager}, null);
	        InternalSSLSocketFactory sslSocketFactory = new InternalSSLSocketFactory(sslContext.getSocketFactory());
	        clientBuilder = clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

		// Disk cache of 10 * 1024 * 1024 = 10,485,760 bytes in a "responses" folder under the app
		// cache directory.
		File cacheDirectory = new File(context.getCacheDir(), "responses");
		client = clientBuilder.cache(new Cache(cacheDirectory, 10 * 1024 * 1024))
				.build();
	}
	
	/**
	 * Clears session cookies, then all persisted ones. The casts need cookieJar to be a non-null
	 * PersistentCookieJar, which createClient ensures before it calls this.
	 */
	protected void clearCache() {
		((PersistentCookieJar) cookieJar).clearSession();
		((PersistentCookieJar) cookieJar).clear();
	}
	
	/**
	 * Both branches return true, so with this override every URL goes to the WebView's own
	 * handling.
	 */
	@Override
	protected boolean urlShouldBeHandledByWebView(String url) {
		if (url.startsWith("file:")) {
			return true;
		} else {
			return true;
		}
	}
	
	/**
	 * Builds a 200 OK text/html response around the given string. This is used as an empty
	 * placeholder page when a redirect is handed to the WebView or a code is not handled. getBytes
	 * uses the platform default charset, which is UTF-8 on Android.
	 */
	@SuppressLint("NewApi")
	private WebResourceResponse getHtmlResponse(String html) {
		byte[] buffer = html.getBytes();
	    ByteArrayInputStream inputStream = new ByteArrayInputStream(buffer);
	    Map<String, String> responseHeaders = new HashMap<String, String>();
	    Date date = new Date();
	    String formatDate;
	    // SimpleDateFormat is not thread-safe, and interception calls can arrive on several
	    // threads at once.
	    synchronized (formatter) {
	    	formatDate = formatter.format(date);
	    }
	    responseHeaders.put("Connection", "close");
	    responseHeaders.put("Date", formatDate + " GMT");
	    // These headers allow any origin and credentials for the listed methods and headers, and
	    // let a preflight result be cached for 600 s.
	    responseHeaders.put("Access-Control-Allow-Origin", "*"); 
	    responseHeaders.put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
	    responseHeaders.put("Access-Control-Max-Age", "600");
	    responseHeaders.put("Access-Control-Allow-Credentials", "true");
	    responseHeaders.put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
	    return new WebResourceResponse(CONTENT_TYPE_HTML, "UTF-8", 200, "OK", responseHeaders, inputStream);
	}

	/**
	 * Converts an OkHttp response for the WebView. It recurses for redirects and re-fetches,
	 * passing httpRequest along so the main-frame check still applies on later hops.
	 */
	@SuppressLint("NewApi")
    @SuppressWarnings("null")
	private WebResourceResponse getHtmlResponse(WebView view, Response response, WebViewRequest httpRequest) throws IOException {
		int responseCode = response.code();
		String contentType = response.header("content-type");
		if (this.log) {
			String url = response.request().url().toString();
			Log.v(TAG, "---> " + responseCode + " " + url + " " + response.request().method() + " " + contentType);
			if (response.headers() != null && this.log) {
				Log.v(TAG, "--> headers: " + response.headers().toMultimap());
			}
			if (httpRequest != null && this.log) {
				Log.v(TAG, "--> main frame: " + httpRequest.isForMainFrame());
			}
		}
		// The range includes 399, which has its own case below.
		if (responseCode >= 300 && responseCode <= 399) {
			final String location;
			String responseLocation = response.header("location");
			if (responseLocation != null) {
				location = response.request().url().resolve(responseLocation).toString();
			} else {
				location = response.request().url().toString();
			}
			if (this.log) {
				Log.v(TAG, responseCode + " --> location " + location + ", redirect " + response.isRedirect());
			}
			// Only the status and headers are needed from here on; every branch either builds a
			// placeholder page or starts a new call.
			response.close();

			switch (responseCode) {
				// A 304 whose network response has no body is fetched again without the page's
				// headers, so no conditional headers are sent; otherwise an empty page is
				// returned.
				case HttpURLConnection.HTTP_NOT_MODIFIED: {
					Response hasNetworkResponse = response.networkResponse();
					Response hasCacheResponse = response.cacheResponse();
					if (this.log) {
						Log.v(TAG, "--> cache " + hasCacheResponse);
						Log.v(TAG, "--> network " + hasNetworkResponse);
					}
					if (hasNetworkResponse != null && hasNetworkResponse.body() == null) {
						Response networkResponse = get(location, null);
						return getHtmlResponse(view, networkResponse, null);
					} else {
						return getHtmlResponse("");
					}
				}
				// Redirects are not followed by the client; handled here
				case HttpURLConnection.HTTP_MULT_CHOICE:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
				case 308:
				case 307:
					Request redirectRequest;
					redirectRequest = buildRedirectRequest(response);
					if (this.log) {
						Log.v(TAG, "Redirect request: " + redirectRequest);
					}
					// Only sub-resource requests with a known WebViewRequest are followed
					// in-process. Main-frame requests, calls from the URL-only overload
					// (httpRequest null), and redirects that buildRedirectRequest rejects are
					// posted to the UI thread as loadUrl, so the WebView itself navigates to the
					// target.
					if (redirectRequest != null && httpRequest != null && !httpRequest.isForMainFrame()) {
						if (this.log) {
							Log.v(TAG, "Redirect request headers: " + redirectRequest.headers().toMultimap());
						}
						// The new response goes back through this method, so each further hop is
						// handled the same way.
						Response redirectResponse = client.newCall(redirectRequest).execute();
						return getHtmlResponse(view, redirectResponse, httpRequest);
					} else {
						view.post(new Runnable() {
							@Override
							public void run() {
								view.loadUrl(location);
							}
						});
						return getHtmlResponse("");
					}
				// 399 is fetched again as a plain GET of the resolved location, without the page's
				// headers.
				case 399:
					Response defaultResponse = get(location, null);
					return getHtmlResponse(view, defaultResponse, httpRequest);
				// Other codes in the range, such as 305 or 306, produce an empty page.
				default:
					return getHtmlResponse("");
			}

		} else {
			if (responseCode >= 400) {
				if (this.log) {
					Log.v(TAG, "    error " + responseCode + " " + response.request().headers().toMultimap());
				}
			}

			// Stays empty when the content type carries no parameter after ';'.
			String charset = "";
			boolean isHtml = false;
			if (contentType != null && contentType.startsWith(CONTENT_TYPE_HTML))
				isHtml = true;

			// Only the first parameter is read. "text/html; charset=UTF-8" gives contentType
			// "text/html", split[1] " charset=UTF-8", then "UTF-8", then "utf-8" once whitespace
			// is stripped and case is lowered.
			if (contentType != null && contentType.contains(";")) {
				String[] split = contentType.split(";");
				contentType = split[0];
				charset = split[1].contains("charset") ? split[1].split("=")[1] : split[1];
				charset = charset.replaceAll("\\s", "").toLowerCase().replace("charset=", "");
			}
			// The body is streamed, not buffered, so the WebView reads it straight from the open
			// OkHttp connection.
			WebResourceResponse responseRespose = new WebResourceResponse(contentType, charset, response.body().byteStream());
			if (response.headers() != null) {
				HashMap<String, String> headers = new HashMap<String, String>();
				// OkHttp's header(name) returns the last value, so a header repeated in the
				// response keeps only one value in this map.
				for (String name : response.headers().names()) {
					headers.put(name, response.header(name));
				}
				responseRespose.setResponseHeaders(headers);				
				responseRespose.setResponseHeaders(headers);
			}
			// WebResourceResponse refuses an empty reason phrase, so a response without one (as
			// over HTTP/2) is labelled "OK".
			String phrase = response.message();
			if (phrase == null || phrase.isEmpty()) {
				phrase = "OK";
			}
			responseRespose.setStatusCodeAndReasonPhrase(response.code(), phrase);
			// The loop stops at the first X.509 certificate in the peer chain, which is the
			// server's own certificate.
			Certificate[] certs = response.handshake().peerCertificates().toArray(new Certificate[0]);
			for (Certificate cert : certs) {
				if (cert instanceof X509Certificate) {
					sslCertificate = new SslCertificate((X509Certificate) cert);
					view.post(new Runnable() {//View.post(Runnable) pushes the Runnable to be executed in the message-queue of the UI thread.
						@Override
						public void run() {
							view.setCertificate(sslCertificate);
						}
					});
					break;
				}

			}
			
			return responseRespose;
		}
	}
	
	/**
	 * URL-only overload: every intercepted URL would be fetched as GET without the page's headers.
	 * An IOException falls back to the WebView's own loading.
	 */
	@Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (this.log) {
			Log.d(TAG, ".shouldInterceptRequest, url=" + url);
		}

		if (urlShouldBeHandledByWebView(url)) {
			return super.shouldInterceptRequest(view, url);
		} else {
			try {
				Response response = get(url, null);
				return getHtmlResponse(view, response, null);
			} catch (IOException e) {
				Log.e(TAG, e);
				e.printStackTrace();
			}
			
			return super.shouldInterceptRequest(view, url);
		}
	}

	/**
	 * Picks a wrapper by method and passes the page's headers and body on. An IOException, or a
	 * method with no branch such as HEAD or PATCH, falls through to the WebView's own handling.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
		if (urlShouldBeHandledByWebView(request.getUrl())) {
			return super.shouldInterceptRequest(view, request);
		}
		
		if (this.log) {
			Log.d(TAG, ".shouldInterceptRequest, " + request.getMethod() + ", " + request.getUrl());
		}
		String method = request.getMethod();
		
		if (method.equalsIgnoreCase("GET")) {
			try {
				Response response = get(request.getUrl(), request.getHeaders());
				return getHtmlResponse(view, response, request);
			} catch (IOException e) {
				Log.e(TAG, "shouldInterceptRequest GET", e);
			}
		} else if (method.equalsIgnoreCase("POST")) {
			try {
				if (this.log) {
					Log.v(TAG, "-->post " + request.getUrl());
				}
				if (this.log) {
					Log.v(TAG, "-->post " + request.getBody());
				}
				
				// The body string becomes bytes in the platform default charset.
				Response response = post(request.getUrl(), request.getBody().getBytes(), request.getHeaders());
				return getHtmlResponse(view, response, request);
			} catch (IOException e) {
				Log.e(TAG, "shouldInterceptRequest POST", e);
			}
		} else if (method.equalsIgnoreCase("PUT")) {
			try {
				if (this.log) {
					Log.v(TAG, "-->put " + request.getUrl());
				}
				if (this.log) {
					Log.v(TAG, "-->put " + request.getBody());
				}
				Response response = put(request.getUrl(), request.getBody().getBytes(), request.getHeaders());
				return getHtmlResponse(view, response, request);
			} catch (IOException e) {
				Log.e(TAG, "shouldInterceptRequest PUT", e);
			}
		} else if (method.equalsIgnoreCase("DELETE")) {
			try {
				if (this.log) {
					Log.v(TAG, "-->delete " + request.getUrl());
				}
				if (this.log) {
					Log.v(TAG, "-->delete " + request.getBody());
				}
				Response response = delete(request.getUrl(), request.getBody().getBytes(), request.getHeaders());
				return getHtmlResponse(view, response, request);
			} catch (IOException e) {
				Log.e(TAG, "shouldInterceptRequest DELETE", e);
			}
		} else if (method.equalsIgnoreCase("OPTIONS")) {
			try {
				if (this.log) {
					Log.v(TAG, "-->options " + request.getUrl());
				}
				if (this.log) {
					Log.v(TAG, "-->options " + request.getBody());
				}
				Response response = options(request.getUrl(), request.getBody().getBytes(), request.getHeaders());
				return getHtmlResponse(view, response, request);
			} catch (IOException e) {
				Log.e(TAG, "shouldInterceptRequest OPTIONS", e);
			}
		} else {
			if (this.log) {
				Log.v(TAG, " --> " + method + " TODO " + request.getUrl());
			}
		}
		
		return super.shouldInterceptRequest(view, request);
	}
	
	/*
	 * WRAPPERS
	 */
	
	// Request methods
	protected Response get(String url, Map<String, String> headers) throws IOException {
		// The page's headers replace the builder's headers first. The user-agent is set
		// afterwards, so it overrides any user-agent the page sent. Cookies come from the client's
		// cookie jar when the call runs.
		Request.Builder builder = new Request.Builder().url(url).get();
		if (headers != null) {
			builder = builder.headers(Headers.of(headers));
		}
		builder.header("user-agent", userAgent);
		Request request = cookieHeader(builder, HttpUrl.parse(url)).build();
		return client.newCall(request).execute();
	}

	/**
	 * The content type is looked up only under the lowercase key "content-type". A map keyed
	 * "Content-Type" therefore gets the text/html utf-8 fallback type for the body.
	 */
	private Response post(String url, byte[] postData, Map<String, String> headers) throws IOException {
		MediaType contentType = null;
		if (headers != null && headers.get("content-type") != null) {
			contentType = MediaType.parse(headers.get("content-type"));
		}
		RequestBody body = RequestBody.create(contentType != null ? contentType : mediaType, postData);
		
		Request.Builder builder = new Request.Builder().url(url).post(body);
		if (headers != null) {
			builder = builder.headers(Headers.of(headers));
		}
		builder.header("user-agent", userAgent);
		Request request = cookieHeader(builder, HttpUrl.parse(url)).build();
		return client.newCall(request).execute();
	}

	private Response put(String url, byte[] data, Map<String, String> headers) throws IOException {
		// The body goes without a type of its own, so the page's content-type header stays.
		RequestBody body = RequestBody.create((MediaType) null, data);
		Request.Builder requestBuilder = new Request.Builder()
				.url(url)
				.put(body);
		if (headers != null) {
			requestBuilder = requestBuilder.headers(Headers.of(headers));
		}
		requestBuilder.header("user-agent", userAgent);
		Request request = cookieHeader(requestBuilder, HttpUrl.parse(url)).build();
		return client.newCall(request).execute();
	}

	private Response delete(String url, byte[] data, Map<String, String> headers) throws IOException {
		// Same shape as put: the body has no media type of its own.
		RequestBody body = RequestBody.create((MediaType) null, data);
		Request.Builder requestBuilder = new Request.Builder()
				.url(url)
				.delete(body);
		if (headers != null) {
			requestBuilder = requestBuilder.headers(Headers.of(headers));
		}
		requestBuilder.header("user-agent", userAgent);
		Request request = cookieHeader(requestBuilder, HttpUrl.parse(url)).build();
		return client.newCall(request).execute();
	}

	private Response options(String url, byte[] data, Map<String, String> headers) throws IOException {
		// The builder has no OPTIONS shortcut, so the method is set by name together with the
		// body.
		RequestBody body = RequestBody.create((MediaType) null, data);
		Request.Builder requestBuilder = new Request.Builder()
				.url(url)
				.method("OPTIONS", body);
		if (headers != null) {
			requestBuilder = requestBuilder.headers(Headers.of(headers));
		}
		requestBuilder.header("user-agent", userAgent);
		Request request = cookieHeader(requestBuilder, HttpUrl.parse(url)).build();
		return client.newCall(request).execute();
	}
	
	// Redirection handling
	private Request buildRedirectRequest(Response response) {
		// Returns null when there is no Location header or when the target changes scheme (http to
		// https or back). The caller then hands the URL to the WebView. Starting from the original
		// request's builder keeps its headers.
		String location = response.header("location");
		if (location == null) {
			return null;
		}
		int responseCode = response.code();
		HttpUrl url = response.request().url().resolve(location);
		if (!url.scheme().equals(response.request().url().scheme())) {
			return null;
		}
		Request.Builder builder = response.request().newBuilder();
		// For methods that can carry a body: POST with 302 becomes GET with no body; POST with 307
		// or 308 stays POST and keeps its body; PROPFIND keeps its method and body for any code.
		if (permitsRequestBody(response.request().method())) {
			boolean redirectBody = false;
			if (redirectsWithBody(response.request().method())) {
				redirectBody = true;
			}
			else if (responseCode == 308 || responseCode == 307) { 
				redirectBody = true;
			}
			if (redirectsToGet(response.request().method())) {
				if (responseCode != 308 && responseCode != 307) {
					builder.method("GET", null);
				} else {
					builder.method(response.request().method(), redirectBody ? response.request().body() : null);
				}	
			} else {
				builder.method(response.request().method(), redirectBody ? response.request().body() : null);
			}
			// Without a body, these headers would describe content that is no longer sent.
			if (!redirectBody) {
				builder.removeHeader("transfer-encoding");
				builder.removeHeader("content-length");
				builder.removeHeader("content-type");
			}
		}
		// Authorization is dropped when host, scheme or port changes, so credentials reach only
		// the same origin.
		if (!canReuseConnectionFor(response.request().url(), url)) {
			builder.removeHeader("Authorization");
		}
		builder.header("user-agent", userAgent);
		builder = cookieHeader(builder, url);
		return builder.url(url).build();
	}
	
	/**
	 * GET and HEAD skip the body handling above, so their method and headers stay as they are.
	 */
	private static boolean permitsRequestBody(String method) {
		return !(method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD"));
	}

	private static boolean redirectsWithBody(String method) {
		return method.equalsIgnoreCase("PROPFIND");
	}

	private static boolean redirectsToGet(String method) {
		return !method.equalsIgnoreCase("PROPFIND");
	}

	private static boolean canReuseConnectionFor(HttpUrl a, HttpUrl b) {
		return a.host().equalsIgnoreCase(b.host())
				&& a.scheme().equalsIgnoreCase(b.scheme())
				&& a.port() == b.port();
	}

	// Cookie handling
	private Request.Builder cookieHeader(Request.Builder builder, HttpUrl url) {
		// Returns the builder unchanged; cookies come from the client's cookie jar.
		return builder;
	}
	
}
