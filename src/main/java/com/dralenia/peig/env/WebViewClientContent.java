/*
 * Handles navigation and page events for the content WebView, working with the shared
 * WebGuiAndroid. Each URL load goes to webGui.processContentUrl. The action it returns decides one
 * of three outcomes: the WebView loads the URL, webGui loads another page, or authentication runs
 * in the background with the page's X.509 certificate and the return URL is then handed to webGui.
 * Requests for a peigdirective address get an empty HTML page instead. Page start and page finish
 * each post a history entry to the Tab given by setTab, and destroy clears that tab.
 */
package com.dralenia.peig.env;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.annotation.RequiresApi;

import com.dralenia.common.log.Log;
import com.dralenia.env.PeigCommand;
import com.dralenia.env.Tab;
import com.dralenia.env.WebGuiAction;
import com.dralenia.env.WebGuiActionType;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.communication.LoginProcessorHtml;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.encoding.URLDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Client for the content WebView. Every navigation goes through webGui's content-URL processing,
 * tab history is recorded on start and finish, and an DRALENIA action starts authentication on a
 * separate thread.
 */
public class WebViewClientContent extends ExtWebViewClient {
	final String TAG = "WebViewClientContent";
	/**
	 * The field initializer runs after the superclass constructor but before the constructor body,
	 * so webGui is already set when the download dialog is built from its activity.
	 */
	protected  WebGuiAndroid webGui = PeigApplication.getWebGui();
	/**
	 * Null until setTab and again after destroy; both history runnables check it when they run and
	 * skip recording if it is null.
	 */
	private Tab tab;
	private ProgressDialog progressDownloadDialog;
	private BroadcastReceiver downloadReceiver;
    /**
     * Holds the URL of the last page to reach onPageFinished; it stays null until one does.
     */
    private String loadedUrl;

    public void setReceiver(BroadcastReceiver receiver) {
        this.downloadReceiver=receiver;
    }
    public BroadcastReceiver getreceiver() {
        return this.downloadReceiver;
    }
	public void showProgress() {
	}

	public void hideProgress() {
	}
	public void showDownloadProgress() {
		try {
			progressDownloadDialog.show();
		} catch (Exception e) {
		}
	}

	public void hideDownloadProgress() {
		if(progressDownloadDialog !=null){
			progressDownloadDialog.dismiss();
		}
	}

	public WebViewClientContent(Context context, WebView webView) {
		super(context, webView);
		log=true;
		progressDownloadDialog = new ProgressDialog(webGui.getActivity());
		progressDownloadDialog.setMessage("Downloading...");
		progressDownloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
/**
 * Creates WebResourceResponse used as webview resource response
 * @param html html string
 * @return resource response 
 */	
	private WebResourceResponse getHtmlResponse(String html) {
	    // An empty string gives an empty body, which the WebView shows as a blank page.
	    InputStream stream = new ByteArrayInputStream(html.getBytes());
		return new WebResourceResponse("text/html", "UTF-8", stream);		
	}

@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebViewRequest request) {
		if(log){
			Log.d(TAG, ".shouldInterceptRequest, " 
					+request.getMethod()+", " + request.getUrl()
					+ ", main "+ request.isForMainFrame());
		}
        String url = request.getUrl();

        //PEIG redirect
		if ((url.contains("http://peigdirective") || url.contains("https://peigdirective"))) {
			return getHtmlResponse("");
		}

		return super.shouldInterceptRequest(view, request);
	}
@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if(log){
			Log.d(TAG, ".shouldInterceptRequest, url="+url);
		}
		// Same check as the WebViewRequest overload, for callbacks that carry only the URL string.
		if (url.contains("http://peigdirective") || url.contains("https://peigdirective")) {
			return getHtmlResponse("");
		}
		return super.shouldInterceptRequest(view, url);
	}
	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@TargetApi(Build.VERSION_CODES.N)
	@Override
	public boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request) {
		// Reduces the request to its URL so both overloads share one decision path.
		return shouldOverrideUrlLoading(view, request.getUrl().toString());
	}
	/**
	 * It is executed right before url will be open by WebView.
	 * @param view see android.view.View
	 * @param url url 
	 */
	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, String url) {
		if(log){
			Log.d(TAG, ".shouldOverrideUrlLoading, "+url);
		}	

		// Return contract: true means the WebView must not load the URL itself, false lets it
		// load. NTD, OPEN, XOPEN and DRALENIA return true; PASS returns false.
		final WebGuiAction action = webGui.processContentUrl(url);
		
		if(log){
			Log.d(TAG, ".shouldOverrideUrlLoading, action="+action.getActionType());
		}	
		//action not to do
		if (action.getActionType()==WebGuiActionType.NTD){
			return true;
        } else if (action.getActionType()==WebGuiActionType.PASS){
			showProgress();
			return false;
        }else if(action.getActionType()==WebGuiActionType.OPEN){
			// OPEN and XOPEN are handled the same way: webGui loads the action's URL, not the one
			// requested, and the WebView's own load is cancelled.
			webGui.loadPage(action.getUrl());
			return true;
        }else if(action.getActionType()==WebGuiActionType.XOPEN){
        	webGui.loadPage(action.getUrl());
			return true;
		}else if(action.getActionType()==WebGuiActionType.REFRESH){
            // After refreshing, execution reaches the final return false, so the WebView still
            // loads the URL.
            webGui.refreshResources();
        //show popup, take certificate and user cretienial and generate signature
		}else if(action.getActionType()==WebGuiActionType.DRALENIA){
			webGui.hideBrowser();
			webGui.setScreen(PeigCommand.AUTH);
			webGui.refreshResources();

			byte[] certb = null;
			if (view != null) {
				// When urlShouldBeHandledByWebView is true, the certificate comes from the page
				// the WebView currently shows; otherwise it comes from the inherited
				// sslCertificate field.
				final X509Certificate cert =
						urlShouldBeHandledByWebView(url)
								? getX509CertFromSslCertHack(view.getCertificate())
								: getX509CertFromSslCertHack(sslCertificate);

				try {
					// a page without TLS has no certificate
					certb = cert == null ? null : cert.getEncoded();
				} catch (CertificateEncodingException e) {
					e.printStackTrace();
				}
			}

			// The anonymous Thread can only capture effectively final locals, and certb is
			// assigned more than once, so it is copied here first.
			final byte[] certb_ = certb;
			// Authentication runs off the UI thread, so this method returns true at once and the
			// WebView stays where it is.
			new Thread(){
				public void run(){						
						LoginProcessorHtml html = new LoginProcessorHtml(PeigApplication.getInstance().getPeigCoreEnv());
						String decodedURL = URLDecoder.decode(action.getUrl());
                    try {
                        html.startAuthentication(decodedURL,
                        		PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER, certb_);

						URL url = new URL(html.getReturnUrl());

						// The return URL's host keys the stored certificate. A final action of
						// OPEN_SECURED_INTERNAL_BROWSER stores the Base64 certificate; any other
						// final action removes the entry.
						if(html.getResult().getPeigFinalAction() == PeigFinalActionType.OPEN_SECURED_INTERNAL_BROWSER)
						{
								webGui.addAuthCertificate(url.getHost(), Base64.encode(certb_));
						} else {
								webGui.removeAuthCertificate(url.getHost());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

                    String returnUrl = html.getReturnUrl();
                	if(log){
						Log.d(TAG, "returnUrl: " + returnUrl);
                	}	
                    // Only when webGui does not take the return URL itself is the browser screen
                    // shown and the URL loaded.
                    boolean processedByPeig = webGui.processReturnUrl(returnUrl);

					if (!processedByPeig) {
						webGui.setScreen(PeigCommand.BROWSER);
						webGui.loadPage(returnUrl);
						webGui.refreshResources();
					}
				}
			}.start();
			return true;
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
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		if(log){
			Log.d(TAG, ".onPageStarted, url="+url+ ", favicon="+favicon);
		}	
		// Posted to the view's queue, so the title read, PNG encoding and history update run later
		// on the UI thread.
		view.post(new Runnable() {
			@Override
			public void run() {
				String faviconEncoded = null;
				if (favicon!=null) {
					ByteArrayOutputStream baos = new  ByteArrayOutputStream();  
		            // PNG is lossless, so Bitmap.compress ignores the quality value of 90.
		            favicon.compress(Bitmap.CompressFormat.PNG,90, baos);   
		            byte[] b=baos.toByteArray();
		            faviconEncoded = Base64.encode(b);
				}
				if (tab!=null) {
					// Recorded with the flag false; onPageFinished later records the same URL with
					// true.
					tab.addHistory(view.getTitle(), url, faviconEncoded, false);
				}
			}
		});
		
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
		// Set before the webGui calls below, so any of them reading getLoadedUrl sees this page.
		loadedUrl = url;
		// These three webGui calls run on the callback thread, in this order, before the posted
		// history update.
		webGui.checkSiteCertificate(url);
		webGui.checkServerCommands(url);
		webGui.onPageFinished();
		final String url2 = url;
		final WebView view2 = view;
		// Once the page has finished and its title is available, its history entry is confirmed.
		// It carries no favicon.
		view.post(new Runnable() {
			@Override
			public void run() {
				try {
					String title = view2.getTitle();
					
					if (tab!=null) {
						tab.addHistory(title, url2, null, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		hideProgress();
		webGui.refreshResources();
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
		if(log){
			Log.d(TAG, ".onLoadResource, url="+url);
		}	
		super.onLoadResource(view, url);
	}

	 @Override
	 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if(log){
				Log.d(TAG, ".onReceivedError, "+description);
			}	
	 }

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
		if(log){
			Log.d(TAG, ".onReceivedError, "+error.getDescription());
		}	
	 }

	/**
	 * Gets the certificate through SslCertificate.saveState, whose Bundle holds the encoded bytes
	 * under x509-certificate, and parses them with an X.509 CertificateFactory. It returns null
	 * for a null input, a missing entry or a parse failure, and the caller treats null as having
	 * no certificate.
	 */
	public static X509Certificate getX509CertFromSslCertHack(SslCertificate sslCertificate) {
		X509Certificate x509Certificate = null;
		if (sslCertificate == null) {
			return null;
		}

		Bundle bundle = SslCertificate.saveState(sslCertificate);
		byte[] bytes = bundle.getByteArray("x509-certificate");
		if (bytes == null) {
			x509Certificate = null;
		} else {
			try {
				Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
				x509Certificate = (X509Certificate) cert;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return x509Certificate;
	}

	public String getLoadedUrl(){
    	return loadedUrl;
    }
	public void setTab(Tab theTab) {
		this.tab=theTab;
	}

	@Override
	public final void clearCache() {
		super.clearCache();
	}
	@Override
	public void destroy() {
		super.destroy();
		// Runnables still queued on the view read tab when they run, so after this they skip
		// recording.
		tab = null;
	} 

}
