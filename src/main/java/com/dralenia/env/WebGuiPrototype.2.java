package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.persistence.DownloadHistory;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.util.encoding.URLDecoder;
import com.dralenia.util.encoding.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class WebGuiPrototype extends WebGuiBase {

	private ServerMethod preauthMethod;
	private long preauthTimer = -1;

	private String preauthReturnUrl = null;

	protected PeigCommand screenType = PeigCommand.MAIN;

	protected PeigCommand lastScreen = PeigCommand.MAIN;

	String search = "";
	int searchPosition = 0;

	@Override
	public WebGuiAction processControlUrl(String url) {

		WebGuiAction action = new WebGuiAction();

		UrlEntity urlEnt = UrlEntity.parseNew(url);

		HashMap<String, String> params = new HashMap<>();
		if (url != null && (url.indexOf("http://peigdirective") > -1 || url.indexOf("https://peigdirective") > -1)) {
			if (url.indexOf("?") > -1) {
				params = urlEnt.getParams();
			}
		}

		if (params.get("command") != null) {

			searchPosition = 0;

			PeigCommand command = PeigCommand.create(params.get("command"));

			if (command != PeigCommand.SCAN && screenType == PeigCommand.SCAN) {
				stopScan();
			}

			if (command == PeigCommand.SCAN) {
				startScan();
				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.STOP_SCAN) {
				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.BROWSER_BOOKMARK) {

				browserBookmark();

				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.UBC_INIT_CAPTURE) {

				setDisplayMode(DisplayMode.BROWSER);

				ServerCommand userCommand = getUserCommand();

				if (userCommand != null) {
					for (ServerMethod method : userCommand.getMethods().getList()) {
						method.setCachedScript(null);
						method.setCachedScriptTime(0);
						method.setType(CommandType.SCRIPT);
					}
				}

				action.setActionType(WebGuiActionType.REFRESH);

				editControls();

			}

			else if (command == PeigCommand.ADD_BROWSER_TAB) {

				addTab();

				setScreen(PeigCommand.MAIN);
				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.CLOSE_BROWSER) {

				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
					setScreen(PeigCommand.MAIN);
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.ACTIVATE_BROWSER_TAB) {

				if (screenType == PeigCommand.AUTH) {
					action.setActionType(WebGuiActionType.NTD);
					return action;
				}

				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
				}
				try {
					selectTab(params.get(PeigCommand.VALUE.name()));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.REFRESH);
			} else if (command == PeigCommand.CLOSE_BROWSER_TAB) {

				if (screenType == PeigCommand.BROWSER) {
					stopBrowserActions();
				}
				try {
					closeTab(params.get(PeigCommand.VALUE.name()));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.REMOVE_STAR) {
				try {

					String url2 = params.get(PeigCommand.VALUE.name());

					persistence.removeBookmark(url2);

					action.setActionType(WebGuiActionType.REFRESH);

				} catch (Exception e) {

				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.SHOW_BROWSER) {

				setScreen(PeigCommand.BROWSER);

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_BACK) {

				browserBack();

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_FORWARD) {

				browserForward();

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.BROWSER_RELOAD) {

				if (screenType == PeigCommand.BROWSER) {
					browserReload();
				} else if (screenType == PeigCommand.MAIN) {

					for (ServerCommand sc : getServerCommands().getServerCommands()) {
						if (sc.getType() == ControlType.REFRESH) {
							loadPage(sc.getUrl());
							break;
						}
					}

				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.REMOVE_DOWNLOAD) {

				try {
					String value = params.get(PeigCommand.VALUE.name());
					DownloadHistory dh = persistence.removeDownload(value);
					dh.setCancel(true);
				} catch (Exception e) {

				}

			} else if (command == PeigCommand.CANCEL_DOWNLOAD) {

				try {
					String value = params.get(PeigCommand.VALUE.name());
					DownloadHistory dh = persistence.findDownload(value);
					if (dh != null) {
						dh.setCancel(true);
					}
				} catch (Exception e) {

				}

			} else if (command == PeigCommand.CHANGE_PF) {

				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						getLoginProcessor().changeLf();
					}
				});

				
				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.ADD_CF) {

				if (getLoginProcessor().allowAddComfortFactor()) {
					WebGuiPrototype.this.invokeLater(new Runnable() {
						@Override
						public void run() {
							getLoginProcessor().addComfortFactor();
						}
					});
				}

				action.setActionType(WebGuiActionType.NTD);
			}

			else if (command == PeigCommand.REMOVE_CF) {

				if (getLoginProcessor().allowRemoveComfortFactor()) {
					WebGuiPrototype.this.invokeLater(new Runnable() {
						@Override
						public void run() {
							getLoginProcessor().removeComfortFactor();
						}
					});

				}

				action.setActionType(WebGuiActionType.NTD);

			}

			else if (command == PeigCommand.RECOVER_PEIG) {

				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						getLoginProcessor().recoveryPeig();
					}
				});

				action.setActionType(WebGuiActionType.NTD);
			}

			else if (command == PeigCommand.RECOVER_PF) {

				WebGuiPrototype.this.invokeLater(new Runnable() {
					@Override
					public void run() {
						clearContentCache();
						getLoginProcessor().recoverPersonalFactor();
					}
				});

				action.setActionType(WebGuiActionType.NTD);

			}

			else if (command == PeigCommand.SET_LANGUAGE) {

				String value = params.get(PeigCommand.VALUE.name());

				setLanguage(value);

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.PROOF_DEV) {

				if (getPrefs().getSetup() < 2) {
					getPrefs().setSetup(2);
				} else {
					getPrefs().setSetup(0);
				}

				action.setActionType(WebGuiActionType.REFRESH);

			} else if (command == PeigCommand.CONFIRMATION) {

				String value = params.get(PeigCommand.VALUE.name());

				try {
					setSecurityLevel(Integer.parseInt(value));
				} catch (Exception e) {
				}

				action.setActionType(WebGuiActionType.NTD);

			} else if (command == PeigCommand.CF_BIOMETRIC) {

			} else {

				action.setActionType(WebGuiActionType.REFRESH);

				setScreen(command);
			}

			return action;

		} else if (params.get("pin") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			int pin = (Integer.parseInt(params.get("pin")));
			setPin(pin);

			return action;

		} else if (params.get("selection") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			int selection = Integer.parseInt(params.get("selection"));
			processSelection(selection);
			return action;

		} else if (params.get("button") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			int button = Integer.parseInt(params.get("button"));
			setAnswer(button);

			processButton(button);
			return action;

		} else if (params.get("textresult") != null) {
			cancelSoundPlay();
			cancelVibration();
			action.setActionType(WebGuiActionType.NTD);

			String resultText = URLDecoder.decode(params.get("textresult"));
			setAnswerStr(resultText);

			processButton(1);

			refreshResources();
			return action;

		} else if (params.get("openurl") != null) {

			search = "";

			String urlOpen = params.get("openurl").toLowerCase();

			if (urlOpen.equals("")) {
				setScreen(PeigCommand.MAIN);
				action.setActionType(WebGuiActionType.REFRESH);

			} else {
				if (urlOpen.indexOf(".") > -1) {
					String urlent;
					if (!urlOpen.startsWith("http")) {
						urlent = "https://" + urlOpen;
					} else {
						urlent = urlOpen;
					}

					action.setUrl(urlent);

					action.setActionType(WebGuiActionType.OPEN);

					lastScreen = PeigCommand.BROWSER;

					displayLoading();
				} else {

					action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(urlOpen));
					action.setActionType(WebGuiActionType.OPEN);

					displayLoading();

				}

			}

			return action;

		} else if (params.get("search") != null) {

			search = params.get("search");

			if ("".equals(search)) {

				if (lastScreen == PeigCommand.BROWSER) {
					search = "";
					setScreen(PeigCommand.BROWSER);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {

					search = "";

					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);
				}

			} else {

				if (search.indexOf(".") > -1) {

					action.setActionType(WebGuiActionType.OPEN);

					if (!search.startsWith("http")) {
						search = "https://" + search;
					}

					lastScreen = PeigCommand.BROWSER;

					action.setUrl(search);

					search = "";

				} else {

					String url2 = findUrl(search);

					if (url2 != null) {

						lastScreen = PeigCommand.BROWSER;

						action.setActionType(WebGuiActionType.OPEN);

						action.setUrl(url2);
						search = "";

					} else {

						action.setActionType(WebGuiActionType.OPEN);
						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(search));
						search = "";

					}

				}

			}

			return action;
		} else if (params.get("websearch") != null) {

			String pos = params.get("position");
			if (pos != null) {
				try {
					searchPosition = Integer.parseInt(pos);
				} catch (Exception e) {
					searchPosition = 0;
				}
			}

			lastScreen = PeigCommand.BROWSER;
			search = params.get("websearch");
			action.setActionType(WebGuiActionType.PASS);

			setScreen(PeigCommand.MAIN);

		}

		else if (url.indexOf("dralenia://") > -1) {

			String processUrl;
			if (url.indexOf("?INNER_URI=") > -1) {
				processUrl = url.substring(url.lastIndexOf("?INNER_URI=") + "?INNER_URI=".length());
			} else {
				processUrl = url;
			}

			action.setActionType(WebGuiActionType.DRALENIA);
			action.setUrl(processUrl);
			setScreen(PeigCommand.AUTH);
			setDisplayMode(DisplayMode.AUTH);
			return action;

		} else if (url.indexOf("https://load") > -1 || url.indexOf("http://load") > -1) {

			search = "";

			String urlent = StringUtils.replace(StringUtils.replace(StringUtils.replace(url, "https://load/?", ""), "http://load/?", ""), "load/?", "");

			if (urlent.indexOf("https") == -1) {
				urlent = "https://" + urlent;
			}

			setScreen(PeigCommand.BROWSER);

			action.setUrl(urlent);
			action.setActionType(WebGuiActionType.OPEN);

			return action;

		}

		else {

			if (urlEnt.containsParam("xopen")) {

				action.setActionType(WebGuiActionType.XOPEN);

				action.setXUrl((String) urlEnt.getParams().get("xurl"));

				urlEnt.removeParam("xopen");
				urlEnt.removeParam("xurl");

				action.setUrl(urlEnt.stringValue());

				return action;
			}

		}

		action.setUrl(url);
		action.setActionType(WebGuiActionType.PASS);

		return action;

	}

	@Override
	public boolean processReturnUrl(String url) {
		if (url == null) {
			return false;
		}

		if (url.indexOf("specialCommand=DISABLE_BC") > -1) {

			bcDisabled = true;

		} else if (url.indexOf("specialCommand=ENABLE_BC") > -1) {

			bcDisabled = false;

		}

		if (url.indexOf("finalAction=NONE") > -1) {

			if (getScreenType() == PeigCommand.SCAN) {
				return true;
			}

		}

		if (url.indexOf("finalAction=MAIN") > -1) {
			setScreen(PeigCommand.MAIN);
			return true;
		} else if (url.indexOf("finalAction=RESET") > -1) {
			clearContentCookies();

			setScreen(PeigCommand.MAIN);
			refreshResources();

			return false;
		}

		return false;
	}

	@Override
	public WebGuiAction processContentUrl(String url) {

		Log.d("WebGuiPrototype", "processContentUrl: " + url);

		WebGuiAction action = new WebGuiAction();

		UrlEntity urlEnt = UrlEntity.parse(url);

		HashMap<String, String> params = new HashMap<>();
		if (url != null && (url.indexOf("http://peigdirective") > -1 || url.indexOf("https://peigdirective") > -1)) {
			if (url.indexOf("?") > -1) {
				params = urlEnt.getParams();
			}
		}

		if (params.get("command") != null) {

			PeigCommand command = PeigCommand.create(params.get("command"));

			if (command == PeigCommand.SCAN) {

				startScan();

				refreshResources();

				action.setActionType(WebGuiActionType.EMPTY);

				return action;

			} else if (command == PeigCommand.MAIN) {

				stopBrowserActions();
				getTabControl().getCurrent().clear();

				setScreen(PeigCommand.MAIN);

				action.setActionType(WebGuiActionType.NTD);

				refreshResources();

				return action;
			}

		} else {
			if (params.get("openurl") != null) {

				search = "";

				String urlOpen = params.get("openurl").toLowerCase();

				if (urlOpen.equals("")) {
					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {
					if (urlOpen.indexOf(".") > -1) {
						String urlent;
						if (!urlOpen.startsWith("http")) {
							urlent = "https://" + urlOpen;
						} else {
							urlent = urlOpen;
						}

						action.setUrl(urlent);

						action.setActionType(WebGuiActionType.OPEN);

						lastScreen = PeigCommand.BROWSER;

						displayLoading();
					} else {

						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(urlOpen));
						action.setActionType(WebGuiActionType.OPEN);

						displayLoading();

					}

				}

				return action;

			} else if (params.get("search") != null) {

				search = params.get("search");

				if ("".equals(search)) {

					search = "";

					setScreen(PeigCommand.MAIN);
					action.setActionType(WebGuiActionType.REFRESH);

				} else {

					if (search.indexOf(".") > -1 || search.indexOf("https://") > -1 || search.indexOf("http://") > -1) {

						action.setActionType(WebGuiActionType.OPEN);

						lastScreen = PeigCommand.BROWSER;

						action.setUrl(search);

						search = "";

					} else {

						action.setActionType(WebGuiActionType.OPEN);
						action.setUrl("https://www.google.com/search?q=" + URLEncoder.encode(search));
						search = "";

					}

				}

				return action;
			} else if (url.indexOf("dralenia://") > -1) {

				String processUrl;
				if (url.indexOf("?INNER_URI=") > -1) {
					processUrl = url.substring(url.lastIndexOf("?INNER_URI=") + "?INNER_URI=".length());
				} else {
					processUrl = url;
				}

				action.setActionType(WebGuiActionType.DRALENIA);
				action.setUrl(processUrl);

				return action;

			}

			else if (isAfterPreAuth(url)) {
				Log.d("WebGuiPrototype", "After auth match: " + url);

				Log.d("WebGuiPrototype", "After auth  target: " + preauthMethod.getUrlCheck());

				action.setActionType(WebGuiActionType.NTD);

				preauthMethod.setLevel(2);
				preauthMethod.setSessionExpiration(System.currentTimeMillis() + preauthMethod.getSessionTime());

				preauthTimer = -1;
				preauthMethod = null;

				loadPage(preauthReturnUrl);

				preauthReturnUrl = null;

				return action;
			} else if (getPreAauth(url) != null) {
				Log.d("WebGuiPrototype", "Preauth url: " + url);

				ServerMethod preauth = getPreAauth(url);

				action.setActionType(WebGuiActionType.OPEN);

				this.preauthReturnUrl = url;
				this.preauthMethod = preauth;

				preauthMethod.setLevel(1);

				preauthTimer = System.currentTimeMillis();

				Log.d("WebGuiPrototype", "Preauth redirect: " + preauth.getUrlRedirect());
				action.setUrl(preauth.getUrlRedirect());

				return action;
			} else if (getBrowserExt(url) != null) {
				Log.d("WebGuiPrototype", "Browserext url: " + url);

				if (loadPageExternal(url)) {
					action.setActionType(WebGuiActionType.NTD);
					return action;
				}

			} else if (url.indexOf("https://load") > -1 || url.indexOf("http://load") > -1) {

				search = "";

				action.setActionType(WebGuiActionType.EMPTY);

				String urlent = StringUtils.replace(StringUtils.replace(StringUtils.replace(url, "https://load/?", ""), "http://load/?", ""), "load/?", "");

				if (urlent.indexOf("https") == -1) {
					urlent = "https://" + urlent;
				}

				action.setUrl(urlent);

				lastScreen = PeigCommand.BROWSER;

				loadPage(urlent);

				return action;

			}

		}

		action.setUrl(url);
		action.setActionType(WebGuiActionType.PASS);

		return action;

	}

	@Override
	public boolean canUpload(String url) {
		if (url == null) {
			return false;
		}

		try {
			if (getServerCommands() != null) {
				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}
					for (ServerMethod sm : sc.getMethods().getList()) {
						if (checkRegex(sm.getUrl(), url) && sm.getType() == CommandType.UPLOAD) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

		return true;
	}

	@Override
	public boolean canDownload(String url) {
		if (url == null) {
			return false;
		}

		try {
			if (getServerCommands() != null) {
				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}
					for (ServerMethod sm : sc.getMethods().getList()) {
						if (checkRegex(sm.getUrl(), url) && sm.getType() == CommandType.DOWNLOAD) {
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

		return true;
	}

	public String getLastUrl() {
		return getTabControl().getLastUrl();
	}

	protected ServerCommand getServerCommand(Provider provider) {

		if (getServerCommands() != null) {
			for (ServerCommand sc : getServerCommands().getServerCommands()) {
				if (sc.isDisabled()) {
					continue;
				}
				if (sc.getName().equals(provider.getName())) {
					return sc;
				}
			}
		}

		return null;
	}

	private void cleanCachedValues(Provider provider) {

		if (getServerCommands() != null) {
			for (ServerCommand sc : getServerCommands().getServerCommands()) {
				if (sc.isDisabled()) {
					continue;
				}
				if (sc.getName().equals(provider.getName())) {

					for (ServerMethod m : sc.getMethods().getList()) {
						m.setCachedScript(null);
						m.setCachedScriptTime(0);
					}

				}
			}
		}

	}

	public void checkServerCommands(String url) {

		if (url == null || url.equals("")) {
			return;
		}

		if (bcDisabled) {
			return;
		}

		if (url.indexOf("commandEditPage") > -1) {
			processUserCommands();
		}

		try {
			if (getServerCommands() != null) {

				Log.d("WebGuiPrototype", "checkServerCommands: " + url);

				List<ServerCommand> scs = new ArrayList<>(getServerCommands().getServerCommands());
				for (ServerCommand sc : scs) {
					if (sc.isDisabled()) {
						continue;
					}

					if (sc.getMethods() == null) {
						continue;
					}

					for (ServerMethod sm : sc.getMethods().getList()) {

						if (url != null && sm.getUrl() != null && checkRegex(sm.getUrl(), url)) {

							if ((sm.getType() == CommandType.LOGIN && sc.getType() != ControlType.USER) || sm.getType() == CommandType.SERVER_LOGIN || sm.getType() == CommandType.PREAUTH) {
								readProviderValues(sc, sm);
								return;
							} else if (sm.getType() == CommandType.SCRIPT) {

								try {
									Log.d("WebGuiPrototype", "Exceuting SCRIPT for: " + url);

									executeSrcipt(sm.getScript());
								} catch (Exception e) {
									Log.e("WebGuiPrototype", e);
								}

							}

						}

					}
				}
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}

	}

}
