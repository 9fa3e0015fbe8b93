package com.dralenia.peig.env;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralenia.common.log.Log;
import com.dralenia.env.Tab;
import com.dralenia.peig.PeigApplication;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;
import com.dralenia.peig.ui.service.PermissionRequestHandler;

/**
 * Chrome client of the control WebView and of each tab's content WebView. It lets a page pick
 * files (result 1027 through HtmlActivity.onActivityResult), use the camera or microphone where
 * the app has the permission (PermissionRequestHandler asks for a missing one), open a new window
 * as a new selected tab, and gives the page title to its tab.
 */
public class WebChromeClientOne extends WebChromeClient {

	private static final String TAG = "WebChromeClientOne";
	public static final int FILE_CHOOSER_REQUEST_CODE = 1027;

	private Tab tab;
	private HtmlActivity activity;
	private ValueCallback<Uri[]> filePathCallback;

	public WebChromeClientOne() {
	}

	public WebChromeClientOne(Tab tab) {
		this.tab = tab;
	}

	public void setActivity(HtmlActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
		if (activity == null) {
			return false;
		}
		// A chooser still open is answered as cancelled; the page waits for one answer only.
		if (filePathCallback != null) {
			filePathCallback.onReceiveValue(null);
		}
		filePathCallback = callback;
		try {
			activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No file chooser", e);
			filePathCallback = null;
			return false;
		}
		return true;
	}

	/**
	 * Hands the chosen files, or none when cancelled, to the page that asked for them.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
			return;
		}
		Uri[] result = null;
		if (resultCode == Activity.RESULT_OK && data != null) {
			ClipData clipData = data.getClipData();
			if (clipData != null && clipData.getItemCount() > 0) {
				result = new Uri[clipData.getItemCount()];
				for (int i = 0; i < result.length; i++) {
					result[i] = clipData.getItemAt(i).getUri();
				}
			} else if (data.getData() != null) {
				result = new Uri[] { data.getData() };
			}
		}
		filePathCallback.onReceiveValue(result);
		filePathCallback = null;
	}

	@Override
	public void onPermissionRequest(final PermissionRequest request) {
		if (activity == null) {
			request.deny();
			return;
		}
		PermissionRequestHandler.newInstance(activity, new PermissionRequestHandler.Permission() {
			@Override
			public void grant(final PermissionRequest permissionRequest, final String[] grantedPermissions) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (grantedPermissions.length == 0) {
							permissionRequest.deny();
						} else {
							permissionRequest.grant(grantedPermissions);
						}
					}
				});
			}

			@Override
			public void grant(final PermissionRequest permissionRequest) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						permissionRequest.grant(permissionRequest.getResources());
					}
				});
			}

			@Override
			public void deny(final PermissionRequest permissionRequest) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						permissionRequest.deny();
					}
				});
			}
		}).checkPermissions(request);
	}

	/**
	 * The new window is a WebView that only learns the first URL and opens it as a new tab.
	 */
	@Override
	public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		if (activity == null) {
			return false;
		}
		final WebView window = new WebView(view.getContext());
		window.setWebViewClient(new WebViewClient() {
			private boolean opened = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView windowView, WebResourceRequest request) {
				return open(request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView windowView, String url) {
				return open(url);
			}

			private boolean open(String url) {
				if (!opened) {
					opened = true;
					Log.d(TAG, ".onCreateWindow, url=" + url);
					activity.onNewPageAndSelect(url);
					PeigApplication.getWebGui().refreshResources();
					view.post(new Runnable() {
						@Override
						public void run() {
							window.destroy();
						}
					});
				}
				return true;
			}
		});
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(window);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
		// The control page's client has no tab.
		if (tab != null && tab.addHistory(title, view.getUrl(), null, false) && tab.getTabControl() != null
				&& tab.getTabControl().isCurrent(tab)) {
			PeigApplication.getWebGui().refreshResources();
		}
	}
}
