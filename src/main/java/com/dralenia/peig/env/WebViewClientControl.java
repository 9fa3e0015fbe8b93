package com.dralenia.peig.env;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.dralenia.common.log.Log;
import com.dralenia.env.WebGuiAction;
import com.dralenia.env.WebGuiActionType;
import com.dralenia.peig.PeigApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Client for the control WebView, which shows the app's own screens. Nearly every request is
 * answered locally from webGui resources, and an unmatched one gets an empty HTML page instead of
 * a network load.
 */
public class WebViewClientControl extends ExtWebViewClient {

	final String TAG = "WebViewClientControl";
	protected  WebGuiAndroid webGui;
	/**
	 * Constructor
	 * @param webView see android.webkit.WebView
	 * @param context see android.content.Context
	 */
	public WebViewClientControl(final Context context, final WebView webView){
		super(context, webView);
		// Logging is off for this client, so none of its Log.d calls run.
		log = false;
		// The field has no initializer, so this always assigns it from the application.
		if (webGui==null){
			webGui = PeigApplication.getWebGui();
		}
   }
	/**
	 * Locale.US keeps day and month abbreviations in English whatever the device locale is. HH is
	 * the hour of day from 0 to 23.
	 */
	static final SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss", Locale.US);
	static {
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param html html string
	 * @return resource response 
	 */	
	@SuppressLint("NewApi") private WebResourceResponse getHtmlResponse(String html) {
		InputStream stream = new ByteArrayInputStream(html.getBytes());
		// These CORS headers let pages of any origin call the locally served response. A browser
		// may cache the preflight for 600 seconds.
		Map<String, String> map = new HashMap<String, String>();
		
		Date current = new Date();
		String s;
		synchronized (formatter) {
			s = formatter.format(current);
		}
		map.put("Connection", "close");
		map.put("Date", s + " GMT");
		map.put("Access-Control-Allow-Origin", "*");
		map.put("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
		map.put("Access-Control-Max-Age", "600");
		map.put("Access-Control-Allow-Credentials", "true");
		map.put("Access-Control-Allow-Headers", "accept, authorization, Content-Type");
	    return new WebResourceResponse("text/html", "UTF-8", 200, "OK", map, stream);
	}

	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param css css string
	 * @return resource response 
	 */	
	private WebResourceResponse getCssResponse(String css) {
	    InputStream stream = new ByteArrayInputStream(css.getBytes());
		return new WebResourceResponse("text/css", "UTF-8", stream);		
	}

	/**
	 * Creates WebResourceResponse used as webView resource response
	 * @param js javaScript string
	 * @return resource response 
	 */	
	private WebResourceResponse getJsResponse(String js) {
	    InputStream stream = new ByteArrayInputStream(js.getBytes());
		return new WebResourceResponse("text/javascript", "UTF-8", stream);	
	}

	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param svg svg file string
	 * @return resource response 
	 */	
	private WebResourceResponse getSvgResponse(String svg) {
	    InputStream stream = new ByteArrayInputStream(svg.getBytes());
		return new WebResourceResponse("image/svg+xml;", "UTF-8", stream);	
	}
	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param bytes byte[] font ttf file
	 * @return resource response 
	 */	
	private WebResourceResponse getFontResponse(byte[] bytes) {
	    InputStream stream = new ByteArrayInputStream(bytes);
		return new WebResourceResponse("font/ttf", "UTF-8", stream);	
	}
	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param bytes byte[] jpeg file
	 * @return resource response 
	 */	
	private WebResourceResponse getJpegResponse(byte[] bytes) {
	    InputStream stream = new ByteArrayInputStream(bytes);
		return new WebResourceResponse("image/jpeg", "UTF-8", stream);	
	}
	/**
	 * Creates WebResourceResponse used as webview resource response
	 * @param bytes byte[] png file
	 * @return resource response 
	 */	
	private WebResourceResponse getPngResponse(byte[] bytes) {
	    InputStream stream = new ByteArrayInputStream(bytes);
		return new WebResourceResponse("image/png", "UTF-8", stream);	
	}	
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {
		if(log){
			Log.d(TAG, ".shouldInterceptRequest, url="+url);
		}	
		
		// Catalog and service URLs are fetched through get and the body is wrapped as HTML. Any
		// failure, including an empty response, yields an empty page.
		if((url.contains("dralenia-catalog") || url.contains("https://test-cat-el9.dralenia.com/workspace/find?name=") || url.contains("https://app.peig.io/workspace/find?name="))	|| url.contains("AIM/services")){
			try {
				return getHtmlResponse(get(url, null).body().string());
			} catch (Exception e) {
				return getHtmlResponse("");
			}
		}
	    // Any URL containing "favico" is answered empty, so favicon requests never reach the
	    // network.
	    if (url.contains("favico")) {
			return getHtmlResponse("");
	    }
		//check url for search
		 
		if (url.contains("peig-search")) {
			String html =  webGui.htmlMainSearch(url);
			return getHtmlResponse(html);
		}
		if (url.contains("peig-download")) {
			String html =  webGui.htmlDownloads();
			return getHtmlResponse(html);
		}
		
		if (url.contains("style.css")) {
			return getCssResponse(webGui.getFileCss());
		}
		if (url.contains("peig.js")) {
			return getJsResponse(webGui.getFileJs());
		}
		if (url.contains("jquery.js")) {
			return getJsResponse(webGui.getFilejQuery());
		}
		if (url.contains("sprite.svg")) {
			return getSvgResponse(webGui.getFileSprite());
		}
		// These branches form one else-if chain. A URL containing .ttf, .jpg or .png never reaches
		// the peig directive check, and an unlisted file name falls through to the empty page. The
		// numbers are indices into webGui's font and image tables.
		if (url.contains(".ttf")) {		
			if (url.contains("poppins_medium.ttf")) {
				return getFontResponse(webGui.getFileFont(0));
			} else if (url.contains("poppins_semibold.ttf")) {
				return getFontResponse(webGui.getFileFont(1));
			} else if (url.contains("poppins_bold.ttf")) {
				return getFontResponse(webGui.getFileFont(2));
			} else if (url.contains("poppins_italic.ttf")) {
				return getFontResponse(webGui.getFileFont(3));
			}
		} else if (url.contains(".jpg")) {
			if (url.contains("bcg-home.jpg")) {
				return getJpegResponse(webGui.getFileImg(0));
			} else if (url.contains("bcg-home-in.jpg")) {
				return getJpegResponse(webGui.getFileImg(1));
			}
		} else if (url.contains(".png")) {
			if (url.contains("bcg-home-2.png")) {
				return getPngResponse(webGui.getFileImg(2));
			} 					
		} else if (url.contains(webGui.getPeigDirective())) {
			String html =  webGui.renderScreen();
			return getHtmlResponse(html);
		}
		// Anything unmatched gets an empty HTML page, so the control view does not load from the
		// network.
		return getHtmlResponse("");
	}
	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, WebViewRequest request) {
		if(log){
			Log.d(TAG, ".shouldInterceptRequest, " 
					+request.getMethod()+", " + request.getUrl());
		}
		String url = request.getUrl().toString();
 		if (url == null) {
			url = "";
		}

		// Unlike the String overload, catalog and service URLs go to the superclass here instead
		// of being fetched. peig-download is not served in this overload.
		if((url.contains("dralenia-catalog") || url.contains("https://test-cat-el9.dralenia.com/workspace/find?name=") || url.contains("https://app.peig.io/workspace/find?name="))	|| url.contains("AIM/services")){

			return super.shouldInterceptRequest(view, request);
		}
		if (url.contains("favico")) {
			return getHtmlResponse("");
		}

		//check url for search
		if (url.contains("peig-search")) {
			String html =  webGui.htmlMainSearch(url);
			return getHtmlResponse(html);
		}
		if (url.contains("style.css")) {
			return getCssResponse(webGui.getFileCss());
		}
		if (url.contains("peig.js")) {
			return getJsResponse(webGui.getFileJs());
		}
		if (url.contains("jquery.js")) {
			return getJsResponse(webGui.getFilejQuery());
		}
		if (url.contains("sprite.svg")) {
			return getSvgResponse(webGui.getFileSprite());
		}
		if (url.contains(".ttf")) {		
			if (url.contains("poppins_medium.ttf")) {
				return getFontResponse(webGui.getFileFont(0));
			} else if (url.contains("poppins_semibold.ttf")) {
				return getFontResponse(webGui.getFileFont(1));
			} else if (url.contains("poppins_bold.ttf")) {
				return getFontResponse(webGui.getFileFont(2));
			} else if (url.contains("poppins_italic.ttf")) {
				return getFontResponse(webGui.getFileFont(3));
			}
		} else if (url.contains(".jpg")) {
			if (url.contains("bcg-home.jpg")) {
				return getJpegResponse(webGui.getFileImg(0));
			} else if (url.contains("bcg-home-in.jpg")) {
				return getJpegResponse(webGui.getFileImg(1));
			}
		} else if (url.contains(".png")) {
			if (url.contains("bcg-home-2.png")) {
				return getPngResponse(webGui.getFileImg(2));
			} 					
		} else if (url.contains(webGui.getPeigDirective())) {
			String html =  webGui.renderScreen();
			return getHtmlResponse(html);
		}
		return getHtmlResponse("");
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request) {
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
	
	
	/**
	 * It is executed right before url will be open by WebView.
	 * @param view see android.view.View
	 * @param url url 
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(log){
			Log.d(TAG, ".shouldOverrideUrlLoading, url="+url);
		}	
		// webGui is set lazily again in case it was still null at construction.
		if (webGui==null){
			webGui = PeigApplication.getWebGui();
		}
		WebGuiAction action = webGui.processControlUrl(url);
		if(log){
			Log.d(TAG, ".shouldOverrideUrlLoading, action="+action.getActionType());
		}	
		//action not to do
		if (action.getActionType()==WebGuiActionType.NTD){
			return true;
		}else if (action.getActionType()==WebGuiActionType.PASS){
			return false;
		} else if(action.getActionType()==WebGuiActionType.OPEN){
			webGui.loadPage(action.getUrl());
			return true;
		}else if(action.getActionType()==WebGuiActionType.XOPEN){
				webGui.loadPage(action.getUrl());
			return true;
		}else if(action.getActionType()==WebGuiActionType.REFRESH){
			// REFRESH falls through to return false, so the WebView still loads the URL.
			webGui.refreshResources();
		}
		return false;
	}
	/**
	 * It is executed when url address starts loading
	 * @see android.webkit.WebViewClient onPageStarted code
	 * @param view see android.view.View
	 * @param url url
	 * @param favicon site favicon
	 */	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if(log){
			Log.d(TAG, ".onPageStarted, url="+url);
		}	
		super.onPageStarted(view, url, favicon);
	}
	/**
	 * It is executed after url has been loaded
	 * @param view see android.view.View
	 * @param url url
	 */	
	@Override	
	public void onPageFinished(WebView view, String url) {
		if(log){
			Log.d(TAG, ".onPageFinished, url="+url);
		}	
		super.onPageFinished(view, url);
		// Uses the application's webGui, not the field, and passes the view and URL on.
		PeigApplication.getWebGui().onPageFinished(view, url);
	}
	/**
	 * see android.webkit.WebViewClient
	 * @param view see android.view.View
	 * @param url url
	 */	
	@Override	
	public void onPageCommitVisible(WebView view, String url) {
		if(log){
			Log.d(TAG, ".onPageCommitVisible");
		}	
		super.onPageCommitVisible(view, url);
	}
	/**
	 * It is executed when a resource is loaded
	 * @param view see android.view.View
	 * @param url url
	 */	
	@Override	
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
		if(log){
			Log.d(TAG, ".onLoadResource, url="+url);
		}	
	}

	@Override
	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		 if(log){
				Log.d(TAG, ".onReceivedError, "+errorCode +", "+description);
			}	
	 }

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
    public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError e) {
		if(log){
			Log.d(TAG, ".onReceivedError, "+e.getErrorCode()+", "+e.getDescription()+", "+e);
		}	
	 }
}
