package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.communication.LoginProcessor;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.peig_core.PeigCoreBrowserVariable;
import com.dralenia.util.encoding.Base64;
import com.dralenia.util.res.PeigRes;
import com.dralenia.util.serial.Serializer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class WebGuiPrototype extends WebGuiBase {
	
	private PeigRes peigRes;
	private PictureBoardModel<byte[]> pictureBoard;
	
	protected TabControl tabControl;
	
	protected PeigCommand screenType = PeigCommand.MAIN;
	protected PeigCommand lastScreen = PeigCommand.MAIN;
	
	List<Provider> providers = new ArrayList<Provider>();
	
	protected String dialog = null;
	protected ArrayList<HtmlButton> buttons = new ArrayList<HtmlButton>();
	protected ArrayList<HtmlButton> pinButtons = new ArrayList<HtmlButton>();
	
	private byte[] byteAnswer = null;
	private List<byte[]> listAnswer = null;
	int answer = 0;
	String answerStr = null;
	
	//peig core server address-> certificate
	private HashMap<String, String> authCerts = new HashMap<String, String>();
	
	String search = "";
	private boolean doSync = true;
	private boolean doRead = true;
	
	private String proofUrl = null;
	
	boolean readingValues = false;
	
	/**
	 * Returns true, letting the site load, for an empty URL, when no server commands are loaded,
	 * when no enabled VALIDATE or ENFORCE method matches, and when any exception is thrown. Only
	 * the first matching command's certificate check decides the result.
	 */
	public boolean checkSiteCertificate(String url) {
		if (url == null || url.equals("")) {
			return true;
		} else {
			try {
				if(getServerCommands() == null) {
					return true;
				}
				// Iterates over a copy, so changes to the command list during the scan do not
				// affect this loop.
				final List<ServerCommand> list = new ArrayList<ServerCommand>(getServerCommands().getServerCommands());
				for (ServerCommand cmd : list) {
					if(cmd.isDisabled()) {
						continue;
					}
					if(cmd.getMethods() == null) {
						continue;
					}
					final List<ServerMethod> methods = cmd.getMethods().getList();
					for(ServerMethod method : methods) {
						if(url != null && checkRegex(method.getUrl(), url)) {
							if(method.getType() == CommandType.VALIDATE || method.getType() == CommandType.ENFORCE) {
								return checkCertificate(url, cmd);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("WebGuiPrototype", e);
			}
		}
		return true;
	}
	
	public void readProviderValues(ServerCommand cmd, ServerMethod method) {
		final String scopeStr = cmd.getSpid();
		final String varName = cmd.getDisplayName();
		// Runs later, so the values are read after the current call returns.
		invokeLater(new Runnable() {
			public void run() {
				// A cached script is reused when its time is zero or below, or when that time has
				// already passed. This path returns before the readingValues guard is touched.
				if(method.getCachedScript() != null && (method.getCachedScriptTime() <= 0 || System.currentTimeMillis() > method.getCachedScriptTime())) {
					startLogin(method.getCachedScript());
					return;
				}
				// Guards against overlapping reads. Every return path below resets it.
				if(readingValues) {
					return;
				}
				readingValues = true;
				
				if(hasBrowserVars(scopeStr, varName)) {
					WebGuiPrototype.this.setDisplayMode(DisplayMode.AUTH);
					WebGuiPrototype.this.setScreen(PeigCommand.AUTH);
					refreshResources();
					if(method.getType() == CommandType.LOGIN) {
						// LOGIN methods ask the user first, and an answer of 0 means cancel.
						int res = verifyDialog(getPeigRes().get_read_values_for() + ": " + varName + "?", "");
						if (res == 0) {
							//cancel
							WebGuiPrototype.this.setScreen(PeigCommand.BROWSER);
							refreshResources();
							readingValues = false;
							return;
						}
					}
				}
				
				ArrayList<String> list = new ArrayList<String>();
				list.add(varName);
				List<PeigCoreBrowserVariable> vars = null;
				try {
					if(hasBrowserVars(scopeStr, varName)) {
						// Only the one variable named by the command's display name is requested.
						vars = getLoginProcessor().readBrowserVariables(scopeStr, list);
						if(vars == null) {
							displayWarning(getPeigRes().get_read_values_error(), getPeigRes().get_error(), null);
							WebGuiPrototype.this.setScreen(PeigCommand.MAIN);
							refreshResources();
							readingValues = false;
							return;
						}
						WebGuiPrototype.this.setScreen(PeigCommand.BROWSER);
						refreshResources();
					}
				} catch (Exception e) {
					// An exception leaves vars null, so no script is cached or started.
					Log.e("WebGuiPrototype", e);
				}
				if(vars != null && vars.size() > 0 && method.getType() != CommandType.LOGIN) {
					cacheValues(cmd, vars);
					startLogin(method.getCachedScript());
				}
				if(vars != null && vars.size() > 0 && method.getType() == CommandType.LOGIN) {
					cacheValues(cmd, vars);
					startLogin(method.getCachedScript());
				}
				readingValues = false;
			}
		});
	}
	
	@Override
	@Deprecated
	public String getMyPeigAddress() {
		PeigCorePublic publicPeigCore = new PeigCorePublic(0, getWorkflow().getPeigCoreEnv());
		return publicPeigCore.getHomeAimGuiUrl(getLoginProcessor().getPeigSender(null));
	}
	
	public void startLogin(String script) {
		setScreen(PeigCommand.BROWSER);
		refreshResources();
		
		try {
			executeSrcipt(script);
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
		}
	}

	/**
	 * Fills the {name} placeholders in each method script from the first variable. Its value must
	 * deserialize to ServerVars. For example, a script "go({id})" with a var id=42 caches
	 * "go(42)". The loop stops at the first method without a script or on a parse failure, so
	 * later methods keep their previous cached script.
	 */
	private void cacheValues(ServerCommand command, List<PeigCoreBrowserVariable> vars) {
		List<ServerMethod> methods = command.getMethods().getList();
		for (ServerMethod method : methods) {
			String script = method.getScript();
			if (vars == null || vars.size() == 0 || script == null) {
					break;
			}
			PeigCoreBrowserVariable var = vars.get(0);
			Log.d("WebGuiPrototype", var.getVariableName());
			Log.d("WebGuiPrototype", var.getVariableValue());
			ServerVars serverVars = Serializer.deserialize(var.getVariableValue(), ServerVars.class);
			if (serverVars != null) {
				for (ServerVar serverVar : serverVars.getList()) {
					script = StringUtils.replace(script, "{" + serverVar.getName() + "}", serverVar.getValue());
				}
			} else {
				break; //server vars parsing failed
			}
			Log.d("WebGuiPrototype", script);
			method.setCachedScript(script);
			method.resetCachedScriptTime();
		}
	}
	
	/**
	 * Any exception, including a null serviceId, yields false.
	 */
	public boolean hasBrowserVars(String serviceId, String serviceName) {
		try {
			return new PeigCorePublic(0, getWorkflow().getPeigCoreEnv()).isBrowserVariable(
					getLoginProcessor().getPeigSender(serviceId), serviceId.toCharArray(), serviceName);
		} catch (Exception e) {
			Log.d("WebGuiPrototype", e);
		}
		return false;
	}
	
	public void removeServiceValues(Provider provider) {
		PeigCoreBrowserVariable var = new PeigCoreBrowserVariable();
		var.setVariableName(provider.getName());
		var.setVariableValue("");
		var.setVariableScope(provider.getScope().toCharArray());
		List<PeigCoreBrowserVariable> vars = new ArrayList<PeigCoreBrowserVariable>();
		vars.add(var);
		cleanCachedValues(provider);
	}
	
	/**
	 * Answer 0 marks cancel. Auto-render is off, so the caller must place the returned HTML
	 * itself.
	 */
	protected String createCancelButton(String text, Runnable action) {
		HtmlButton button = new HtmlButton(text, 0, ButtonType.NUMBER, "");
		button.setAutoRender(false);
		button.setType(ButtonType.NUMBER);
		button.setAnswer(0);
		if (action != null) {
			button.setAction(action);
		}
		buttons.add(button);
		return button.html();
	}
	
	/**
	 * The action is dereferenced only at click time, so a null action fails then, not here.
	 */
	protected String createBackButton(String text, final Runnable action) {
		HtmlButton button = addButton("<svg><use xlink:href='sprite.svg#icon-chevron-left'></use></svg>", 0, new Runnable() {
			public void run() {
				action.run();
			}
		}, "app-button ");
		button.setAutoRender(false);
		button.setType(ButtonType.NUMBER);
		button.setAnswer(0);
		buttons.add(button);
		return button.html();
	}

	public PeigCommand getLastScreen() {
		return lastScreen;
	}
	
	public PeigCommand getScreenType() {
		return screenType;
	}

	public void setScreen(PeigCommand type) {
		Log.d("WebGuiPrototype", "SetScreenType: " + type.name());
		cancelSoundPlay();
		cancelVibration();
		screenType = type;
		if (screenType == PeigCommand.MAIN) {
			stopBrowserActions();
			cancelBringFront();
			setDisplayMode(DisplayMode.DEFAULT);
			resetNames();
			if (doRead) {
				doRead = false;
			}
			if(doSync) {
				doSync = false;
				invokeLater(new Runnable() {
					public void run() {
					}
				});
			}
		} else if (screenType == PeigCommand.SETTINGS || screenType == PeigCommand.DOWNLOADS || screenType == PeigCommand.TABS_MOBILE) {
			// A settings, downloads or tabs screen reuses the tab already showing it. Otherwise it
			// takes over the current tab if that tab has no URL, or opens a new tab.
			Tab tab = tabControl.findByScrenType(screenType);
			if(tab == null) {
				if(tabControl.getCurrent().getUrl() != null) {
					tab = addTab();
				} else {
					tab = tabControl.getCurrent();
				}
				tab.setScreenType(screenType);
			} else {
				tabControl.selectTab(tab.getIndex());
			}
			setDisplayMode(DisplayMode.DEFAULT);
			mainStatus = null;
			resetNames();
		} else if (screenType == PeigCommand.AUTH) {
			// nothing to switch for AUTH
		} else if (screenType == PeigCommand.WORKING) {
			setDisplayMode(DisplayMode.DEFAULT);
		} else if (screenType == PeigCommand.BROWSER) {
			setDisplayMode(DisplayMode.BROWSER);
			cancelBringFront();
		} else if (screenType == PeigCommand.MYPEIG) {
			setDisplayMode(DisplayMode.BROWSER);
			// lastScreen tells stopScan which screen to return to. Backup goes back to the peigs
			// page, and that page goes back to MAIN.
			lastScreen = PeigCommand.MAIN;
			loadMyPeig("/peigsPage");
		} else if (screenType == PeigCommand.BACKUP) {
			setDisplayMode(DisplayMode.BROWSER);
			lastScreen = PeigCommand.MYPEIG;
			loadMyPeig("/backupPage");
		} else if (screenType == PeigCommand.UBC_SHOW_DIALOG) {
			setDisplayMode(DisplayMode.DEFAULT);
			ServerCommand cmd = getUserCommand();
			if(cmd != null) {
				cmd.setType(ControlType.USER);
			}
		} else if (screenType == PeigCommand.UBC_INIT_CAPTURE) {
			setDisplayMode(DisplayMode.BROWSER);
		}
		if (screenType != PeigCommand.AUTH) {
			cancelBringFront();
		}
		if (screenType != PeigCommand.MAIN) {
			// The search text survives only while the main screen is shown.
			search = "";
		}
	}

	@Override
	public PeigRes getPeigRes() {
		return peigRes;
	}

	@Override
	public void setPeigRes(PeigRes peigRes) {
		this.peigRes = peigRes;
	}

	public String getLanguage() {
		if (getPrefs() != null) {
			return getPrefs().getLanguage();	
		}
		return "en";
	}
	
	public void setLanguage(String lang) {
		if (getPrefs() != null) {
			getPrefs().setLanguage(lang);
		}
		peigRes.setLang(lang);
		refreshResources();
	}
	
	public int getColor() {
		if (getPrefs() != null) {
			return getPrefs().getAppColor();
		}
		return 0;
	}
	
	public void setColor(String num) {
		if (getPrefs() != null) {
			// Stored zero-based, so "3" becomes 2. Non-numeric input throws NumberFormatException.
			getPrefs().setAppColor(Integer.parseInt(num) - 1);
		}
		refreshResources();
	}
	
	public String getLanguageStr() {
		Log.d(getLanguage());
		// Every language except "cz" maps to "EN".
		if (getLanguage() == null || "en".equals(getLanguage())) {
			return "EN";
		} else if ("cz".equals(getLanguage())) {
			return "CZ";
		}
		return "EN";
	}

	public String getName() {
		if (getPrefs() != null) {
			String name = getPrefs().getAppName();
			if (name == null || "".equals(name)) {
				return getPeigRes().get_peig_not_named();
			}
			return name;
		}
		return getPeigRes().get_peig_not_named();
	}
	
	public void setName(String name) {
		if (getPrefs() != null) {
			getPrefs().setAppName(name);
		}
	}
	
	public int getSecurtyLevel() {
		if (getPrefs() != null) {
			return getPrefs().getSecurityLevel();
		}
		return 0;
	}

	public String getSecurityLevelStr(int i) {
		// Values 1 and 2 map to levels 2 and 3. Everything else, including 0 and negatives, maps
		// to level 1.
		switch (i) {
		case 1:
			return getPeigRes().get_notification_long_lev_2();
		case 2:
			return getPeigRes().get_notification_long_lev_3();
		default:
			return getPeigRes().get_notification_long_lev_1();
		}
	}
	
	public String getVisibilityStr(int i) {
		if (i > 0) {
			return getPeigRes().get_menu_visible();
		}
		return getPeigRes().get_menu_hidden();
	}
	
	public void setSecurityLevel(int securtyLevel) {
		if (getPrefs() != null) {
			getPrefs().setSecurityLevel(securtyLevel);
		}
	}
	
	public boolean isOn() {
		if (getPrefs() != null) {
			return getPrefs().isOn();
		}
		// With no prefs, the app counts as on.
		return true;
	}

	public void setOn(boolean on) {
		if (getPrefs() != null) {
			getPrefs().setOn(on);
		}
		// Sets the global login status even when there are no prefs.
		LoginProcessor.setPeigStatus(on);
	}
	
	public void setSoundAlertOn(boolean on) {
		if (getPrefs() != null) {
			getPrefs().setSound(on);
		}
	}

	public void addAuthCertificate(String origin, String cert) {
		if (origin == null || cert == null) {
			return;
		}
		// Keys are normalized server addresses, so different URLs on the same server share one
		// certificate. Null origin or cert is ignored.
		String str = StringUtils.parseServerAddress(origin);
		authCerts.put(str, cert);
	}
	
	public void removeAuthCertificate(String origin) {
		String str = StringUtils.parseServerAddress(origin);
		authCerts.remove(str);
	}
	
	public boolean isAuthCertificate(String origin) {
		if (origin == null) {
			return false;
		}
		String str = StringUtils.parseServerAddress(origin);
		String savedCert = authCerts.get(str);
		if (savedCert == null) {
			return false;
		}
		// The check fails unless a certificate was saved and the browser currently reports one.
		// The Base64 of the current certificate must equal the saved string exactly.
		byte[] certBytes = getBrowserCertificate(str);
		if (certBytes == null) {
			return false;
		}
		String cert = Base64.encode(certBytes);
		return cert.equals(savedCert);
	}

	protected void cleanButtons() {
		// Assigns fresh lists rather than clearing, so any list obtained earlier still holds the
		// old buttons.
		buttons = new ArrayList<HtmlButton>();
		pinButtons = new ArrayList<HtmlButton>();
	}
	
	protected String updateDialog() {
		String d = dialog;
		if (d == null) {
			return "";
		}
		try {
			// Only the first placeholder found is replaced, checked in this order: PF, REPLICA,
			// BTLIST. A rendering failure yields an empty dialog.
			if (d.indexOf("/*DIALOG_PF*/") > -1) {
				d = StringUtils.replace(dialog, "/*DIALOG_PF*/", htmlPersonalCodeDialog());
			} else if (dialog.indexOf("/*DIALOG_REPLICA*/") > -1) {
				d = StringUtils.replace(dialog, "/*DIALOG_REPLICA*/", htmlReplica());
			} else if (dialog.indexOf("/*BTLIST*/") > -1) {
				d = StringUtils.replace(dialog, "/*BTLIST*/", htmlRenderBtList());
			}
		} catch (Exception e) {
			Log.e("WebGuiPrototype", e);
			return "";
		}
		return d;
	}

	protected void setDialog(String dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void cleanup() {
		dialog = null;
		cleanButtons();
		refreshResources();
	}
	
	public void resetNames() {
		cleanup();
	}
	
	private HtmlButton getButton(int answer) {
		// Returns the first button with this answer, so a later button with the same answer is
		// never reached.
		for (HtmlButton button : buttons) {
			if (button.getAnswer() == answer) {
				return button;
			}
		}
		return null;
	}
	
	private HtmlButton getPinButton(int answer) {
		for (HtmlButton button : pinButtons) {
			if (button.getAnswer() == answer) {
				return button;
			}
		}
		return null;
	}
	
	/**
	 * Runs the action of the button with the given answer, or closes the dialog.
	 * @param index answer of the button which was selected by user
	 */
	public void processButton(int index) {
		HtmlButton button = getButton(index);
		if (button != null && button.getAction() != null) {
			invokeLater(button.getAction());
			return;
		}
		// An unknown answer, or a button without an action, closes the dialog.
		dialog = null;
	}
	
	/**
	 * Stores the value of the selected pin button and runs its action, or closes the dialog.
	 * @param index answer of the button which was selected by user
	 */
	public void processSelection(int index) {
		HtmlButton button = getPinButton(index);
		if (button != null) {
			// The value is stored even when the button then has no action and the dialog closes.
			byteAnswer = button.getValue();
			if (button.getAction() != null) {
				invokeLater(button.getAction());
				return;
			}
		}
		dialog = null;
	}
	
	public void loadMyPeig(String path) {
		loadPage(getMyPeigAddressLink() + path);
	}

	public void stopScan() {
		if (lastScreen == PeigCommand.MYPEIG) {
			setScreen(PeigCommand.MYPEIG);
		} else {
			setScreen(PeigCommand.MAIN);
		}
		refreshResources();
	}

	@Override
	public void loadPage(String url) {
		Log.d("WebGuiPrototype", "loadPage: " + url);
		if (getTabControl() != null && getTabControl().getCurrent() != null) {
			getTabControl().getCurrent().addHistory(url, url, false);
		}
		// Clearing the tab's screen type makes the tab show its page, not an app screen. This line
		// runs even when the null check above skipped the history entry.
		getTabControl().getCurrent().setScreenType(null);
		setScreen(PeigCommand.BROWSER);
		setDisplayMode(DisplayMode.BROWSER);
	}

	protected HtmlButton addButton(String label, int answer, Runnable action, String css) {
		HtmlButton button = new HtmlButton();
		button.setAnswer(answer);
		button.setText(label);
		button.setAction(action);
		if (css != null) {
			button.setCss(css);
		}
		buttons.add(button);
		return button;
	}
	
	protected HtmlButton addMenuButton(String label, int answer, Runnable action, String css) {
		HtmlButton button = new HtmlButton();
		button.setType(ButtonType.NAVIGATION);
		button.setAnswer(answer);
		button.setText(label);
		button.setAction(action);
		if (css != null) {
			button.setCss(css);
		}
		buttons.add(button);
		return button;
	}
	
	private HtmlButton addPinButton(int answer, String label, byte[] number, ButtonType type) {
		HtmlButton button = new HtmlButton();
		button.setValue(number);
		button.setAnswer(answer);
		button.setType(type);
		button.setId(label);
		pinButtons.add(button);
		return button;
	}
	
	public void setAnswer(int answer) {
		this.answer = answer;
	}

	public void setAnswerStr(String str) {
		cancelSoundPlay();
		cancelVibration();
		answerStr = str;
	}

	public void setPin(int index) {
		HtmlButton button = getPinButton(index);
		// Keyboard buttons record their answer on the picture board. Other buttons append their
		// value to listAnswer, which is created on first use.
		if (button.getType() == ButtonType.KEYBOARD) {
			pictureBoard.addRealChosen(button.getAnswer());
		} else {
			if (listAnswer == null) {
				listAnswer = new ArrayList<byte[]>();
			}
			listAnswer.add(button.getValue());
		}
	}
	
	@Override
	public synchronized String renderScreen() {
		Log.d("WebGuiPrototype", "Render screen, screenType=" + screenType + " last screen=" + lastScreen);
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<meta charset=\"UTF-8\" />");
		
		sb.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />");
		sb.append(manageStyle());
		sb.append("</head>");
		sb.append("<body id='peig-" + screenType.name().toLowerCase() + "' class=''>");
		
		// && binds tighter than ||. Commands are read on MAIN while setup is below 2, and on every
		// screen while setup is exactly 1.
		if (getPrefs().getSetup() < 2 && screenType == PeigCommand.MAIN || getPrefs().getSetup() == 1) {
			readServerCommands();
		}
		if (screenType == PeigCommand.MAIN) {
			checkSystem();
		}
		// Before setup reaches 2, MAIN is shown as WELCOME. checkSystem above still runs for MAIN.
		if (getPrefs().getSetup() < 2 && screenType == PeigCommand.MAIN) {
			screenType = PeigCommand.WELCOME;
		}
		
		if (screenType == PeigCommand.WELCOME && getPrefs().getSetup() < 2 && proofUrl != null) {
			// loadPage switches screenType to BROWSER, so no welcome content is rendered in this
			// pass. The body id above still names the earlier screen.
			loadPage(proofUrl);
		}
		
		sb.append(htmlTopBar());

		if (screenType == PeigCommand.MAIN) {
			sb.append("<div class='app-container'>");
			sb.append(htmlMain());
			sb.append("</div>");
		} else if (screenType == PeigCommand.WELCOME) {
			sb.append(htmlWelcome());
		} else if (screenType == PeigCommand.WORKSPACE) {
			sb.append(htmlWorkspace());
		} else if (screenType == PeigCommand.SETTINGS) {
			sb.append(htmlSettings());
		} else if (screenType == PeigCommand.DOWNLOADS) {
			sb.append("<div id='downloads' class='app-body'>");
			sb.append(htmlDownloads());
			sb.append("</div>");
		} else if (screenType == PeigCommand.TABS_MOBILE) {
			sb.append("<div id='tabs' class='app-body'>");
			sb.append(htmlTabsMobile());
			sb.append("</div>");
		} else if (screenType == PeigCommand.SCAN) {
			// nothing rendered for SCAN
		} else if (screenType == PeigCommand.AUTH) {
			if (dialog != null) {
				sb.append(updateDialog());
			} else {
				sb.append(htmlWorking());
			}
		} else if (screenType == PeigCommand.WORKING) {
			sb.append(htmlWorking());
		} else if (screenType == PeigCommand.FINISH) { 
			sb.append(htmlFinish());
		} else if (screenType == PeigCommand.BROWSER || screenType == PeigCommand.MYPEIG) {
			// nothing rendered for browser screens
		} else if (screenType == PeigCommand.UBC_SHOW_DIALOG) {
			sb.append(htmlUBCDialog());
		} else if (screenType == PeigCommand.ANDROID_UPDATE) {
			sb.append(htmlAndroidUpdate());
		}

		sb.append(manageJs());
		sb.append("</body>");
		sb.append("</html>");
			
		return sb.toString();
	}

	public String manageJs() {
		StringBuilder sb = new StringBuilder();
		sb.append("<script src='peig.js' type='text/javascript'></script>");
		if (screenType == PeigCommand.DOWNLOADS) {
			sb.append("<script>downloadRefresh();</script>");
		}
		return sb.toString();
	}
	
	protected String htmlCall(PeigCommand screen) {
		return " onclick='callPeig(\"" + getPeigDirective() + "?command=" + screen.name() + "\"); return true;' ";
	}
	
	protected String htmlCall(PeigCommand screen, String value) {
		// stopPropagation keeps enclosing elements' click handlers from also calling the app.
		return " onclick='event.stopPropagation(); callPeig(\"" + getPeigDirective() + "?command=" + screen.name() + "&VALUE=" + value + "\"); return true;' ";
	}
	
	protected String htmlHref(String value) {
		return " href='https://load?" + value + "' ";
	}
	
	protected String htmlImage(byte[] image, String css) {
		return "<img class='" + css + "' src='data:image/png;base64," + Base64.encode(image) + "' />";
	}
	
	protected String htmlImage(String image, String css) {
		// A null image gives an empty data URI instead of the text "null".
		if (image == null) {
			image = "";
		}
		return "<img class='" + css + "' src='data:image/png;base64," + image + "' />";
	}
	
	protected String htmlMain() {
		StringBuilder sb = new StringBuilder();
		sb.append("<div id='main-normal'>");
		
		sb.append(htmlMainMenuBookmark());
		
		// A null or empty provider list shows the empty menu.
		if (providers == null || providers.size() == 0) {
			sb.append(htmlMainMenuEmpty());
		} else {
			sb.append(htmlMainMenuIcons());
		}
		
		sb.append("</div>");
		// The search container starts hidden, to be filled and shown by script.
		sb.append("<div id='main-search' class='hidden d-flex justify-content-center'>");
		sb.append("</div>");
		return sb.toString();
	}
}
