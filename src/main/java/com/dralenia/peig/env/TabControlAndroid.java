package com.dralenia.peig.env;

import com.dralenia.env.Tab;
import com.dralenia.env.TabControl;
import com.dralenia.peig.ui.peig.activity.HtmlActivity;

/**
 * Tabs with a content WebView each. Every tab that is added gets its WebView from HtmlActivity,
 * a selected tab's WebView is put on screen and a closed tab's WebView is destroyed. Without an
 * activity only the tab list changes; HtmlActivity.onCreate then gives the current tab its view.
 */
public class TabControlAndroid extends TabControl {

	private final WebGuiAndroid webGuiAndroid;

	public TabControlAndroid(WebGuiAndroid webGui) {
		super(webGui);
		this.webGuiAndroid = webGui;
	}

	@Override
	public synchronized Tab addTab(String url) {
		Tab tab = super.addTab(url);
		HtmlActivity activity = webGuiAndroid.getActivity();
		if (activity != null) {
			activity.addTab(tab);
		}
		return tab;
	}

	@Override
	public synchronized Tab addShadowTab(String url) {
		Tab tab = super.addShadowTab(url);
		HtmlActivity activity = webGuiAndroid.getActivity();
		if (activity != null) {
			activity.addTab(tab);
		}
		return tab;
	}

	@Override
	public Tab selectTab(String key) {
		final Tab tab = super.selectTab(key);
		final HtmlActivity activity = webGuiAndroid.getActivity();
		if (activity != null && tab.getBrowser() != null) {
			// The views are swapped on the UI thread; runOnUiThread runs at once when already there.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.selectTab(tab);
				}
			});
		}
		return tab;
	}

	@Override
	public Tab closeTab(String key) {
		Tab tab = super.closeTab(key);
		HtmlActivity activity = webGuiAndroid.getActivity();
		if (activity != null && tab != null && tab.getBrowser() != null) {
			activity.closeTab(tab);
		}
		return tab;
	}
}
