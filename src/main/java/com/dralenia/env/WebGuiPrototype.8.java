package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig.persistence.Bookmark;
import com.dralenia.peig.persistence.Provider;
import com.dralenia.peig.persistence.SessionVO;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Browser GUI base holding tab session persistence, preauth state, bundled resources and blocking
 * HTML dialogs. The dialog methods block their caller until dialog is cleared.
 */
public abstract class WebGuiPrototype extends WebGuiBase {

	// webgui prototype fields
	private ServerMethod preauthMethod = null;
	/**
	 * -1 means no preauth has started; otherwise it holds the millisecond time the preauth
	 * redirect was issued.
	 */
	private long preauthTimer = -1;
	private String preauthReturnUrl = null;

	protected PeigCommand screenType = PeigCommand.MAIN;
	protected PeigCommand lastScreen = PeigCommand.MAIN;

	// Resources files
	protected String fileCss = "";
	protected String fileJs = "";
	protected String filejQuery = "";
	protected String fileSprite = "";
	protected ArrayList<byte[]> fileFont = new ArrayList<>();
	protected ArrayList<byte[]> fileImg = new ArrayList<>();

	List<Provider> providers = new ArrayList<Provider>();

	protected String dialog = null;
	protected ArrayList<HtmlButton> buttons = new ArrayList<>();
	private byte[] byteAnswer = null;
	/**
	 * Polling interval in milliseconds while invokeLocalFactorTechnologySelector waits for a
	 * button.
	 */
	private int buttonSleepTime = 300;
	int answer = 0;
	
	/**
	 * Returns true if the url is filtered
	 * @param url - matched address
	 * @return <code>true</code> if filtered
	 */
	public boolean isFilteredUrl(String url) {
		// A null url counts as filtered, so callers never store it.
		if (url == null)
			return true;
		if (url.indexOf("dralenia-binder") > -1)
			return true;
		// Until setup reaches 2, every url is filtered.
		if (getPrefs().getSetup() < 2)
			return true;

		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			if (command.getType() == ControlType.BROWSER_TITLE) {
				if (checkRegex(command.getUrl(), url) == true)
					return true;
				if (command.getType() == ControlType.COMMAND || 
					command.getType() == ControlType.TEMPLATE) {
					
					for (ServerMethod method : command.getMethods().getList())
						if (method.getType() == CommandType.PREAUTH)
							if (checkRegex(method.getUrlRedirect(), url) == true)
								return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns the preauth method whose url matches the given url
	 * @param url - matched address
	 * @return matching preauth method or <code>null</code>
	 */
	public ServerMethod getPreAauth(String url) {
		if (url == null)
			return null;
		// A positive timer that is at or before now plus 10 000 ms suppresses the lookup; the
		// initial -1 never does. restoreTabSessions sets it to the current time, so every later
		// call returns null.
		if (preauthTimer > 0 && preauthTimer < System.currentTimeMillis() + 10000) 
			return null;
		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			if (command.getType() == ControlType.COMMAND || 
				command.getType() == ControlType.TEMPLATE) {
				
				for (ServerMethod method : command.getMethods().getList())
					if (method.getType() == CommandType.PREAUTH && method.getLevel() != 2)
						if (checkRegex(method.getUrl(), url) == true)
							return method;
			}
		}
		return null;
	}
	
	/**
	 * Returns true if current url is shortly after preauth
	 * @param url - matched address
	 * @return <code>true</code> if the url matches the preauth check url
	 */
	public boolean isAfterPreAuth(String url) {

		// All three must be set, which only happens after restoreTabSessions starts a preauth
		// redirect.
		if (url == null || preauthReturnUrl == null || preauthMethod == null) 
			return false;

		if (checkRegex(preauthMethod.getUrlCheck(), url))
			return true;
		return false;
	}

	/**
	 * Returns browser extension method associated with the URL
	 * @param url - matched address
	 * @return matching browser extension method or <code>null</code>
	 */
	public ServerMethod getBrowserExt(String url) {

		if (url == null)
			return null;

		for (ServerCommand command : getServerCommands().getServerCommands() ) {
			// Only COMMAND entries are searched, unlike getPreAauth, which also accepts TEMPLATE.
			// The first matching method wins.
			if (command.getType() == ControlType.COMMAND) {
				for (ServerMethod method : command.getMethods().getList())
					if (method.getType() == CommandType.BROWSER_EXT)
						if (checkRegex(method.getUrl(), url) == true) {
							return method;
						}
			}
		}
		return null;
	}
	
	/**
	 * Adds to browser history new entry
	 * @param guid - tab id
	 * @param url - matched address
	 * @param title - title of address
	 */
	public void addBrowserHistory(String guid, String url, String title) {

		if (isFilteredUrl(url))
			return;
		
		persistence.addToHistory(guid, url, title);
		// The bookmark is refreshed only when a title is known; history is added either way.
		if (title != null)
			persistence.updateBookmark(guid, url, title);
	}
	
	/**
	 * Returns url of the bookmark or provider matching the title (case insensitive)
	 * @param title - bookmark description or provider name
	 * @return url or <code>null</code>
	 */
	protected String findUrl(String title) {
		if (title == null || "".equals(title))
			return null;
		// The comparison uses lowercase on both sides. Bookmarks are checked before providers, so
		// a bookmark with the same name wins.
		title = title.toLowerCase();
		
		// check bookmarks
		for (Bookmark bookmark : persistence.getBookmarks())
			if (bookmark.getDescription() != null && title.equals(bookmark.getDescription().toLowerCase()))
				return bookmark.getUrl();
		// check providers
		for (Provider provider : providers)
			if (provider.getName() != null && title.equals(provider.getName().toLowerCase()))
				return provider.getUrl();
		return null;
	}
	
	/**
	 * Stores to database current tabs
	 */
	public void storeTabSessions() {
		
		ArrayList<SessionVO> sessions = new ArrayList<SessionVO>();
		// LinkedHashMap keeps insertion order, so sessions are stored, and later restored, in tab
		// order.
		LinkedHashMap tabs = getTabControl().getTabs();
		
		Log.d("WebGuiPrototype", ".storeTabSessions "+tabs.size());
		
		for (String guid : (Set<String>) tabs.keySet()) {
			Tab tab = (Tab) tabs.get(guid);
			// Filtered urls are left out, so those tabs are not restored.
			if (isFilteredUrl(tab.getUrl()))
				continue;
			
			sessions.add(new SessionVO(guid, tab.getUrl(), tab.getTitle(), 
					getTabControl().isCurrent(tab)));
		}
		persistence.storeTabSessions(sessions);
	}
	
	/**
	 * Restores tabs from database
	 */
	public void restoreTabSessions() {
		
		ArrayList<SessionVO> sessions = persistence.getSessions();
		
		Log.d("WebGuiPrototype", ".restoreTabSessions "+sessions.size());
		getTabControl().getTabs().clear();
		Tab activeTab = null;
		Tab tab = null;
		
		for (SessionVO session : sessions) {
			tab = getTabControl().addShadowTab(session.getUrl());
			// Busy-waits in 100 ms steps until the shadow tab has a browser, so the tab is usable
			// before the next one is added. An interrupt is only printed and the wait goes on.
			while (tab.getBrowser() == null) {
				try {
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Log.d("restored tab: "+session.getUrl());
			if (session.isActive()) {
				Log.d("active tab: "+tab.getIndex());
				activeTab = tab;
			}
		}
		// fall back to the last restored tab
		if (activeTab == null)
			activeTab = tab;
		if (activeTab != null && activeTab.getUrl() != null) {
			activeTab.setShadow(false);
			getTabControl().selectTab(activeTab.getIndex());

			// When the active url needs preauth, the redirect url is loaded instead and the
			// original url is kept in preauthReturnUrl. isAfterPreAuth depends on this state.
			if (getPreAauth(activeTab.getUrl()) != null) {
				Log.d("WebGuiPrototype", "Preauth url: " + activeTab.getUrl());
				ServerMethod sm = getPreAauth(activeTab.getUrl());
				preauthReturnUrl = activeTab.getUrl();
				preauthMethod = sm;
				preauthMethod.setLevel(1);
				preauthTimer = System.currentTimeMillis();
				Log.d("WebGuiPrototype", "Preauth redirect: " + sm.getUrlRedirect());
				loadPage(sm.getUrlRedirect());
			} else {
				loadPage(activeTab.getUrl());
			}
		}
		refreshResources();
	}
	
	private String proofUrl = null;
	String search = "";
	int searchPosition = 0;
	
	/**
	 * Wipe data like in factory mode
	 */
	@Override
	public void wipe() {
		
		proofUrl = null;
		search = "";
		searchPosition = 0;
		// With setup below 2, isFilteredUrl treats every url as filtered, so no history or tab
		// session is stored until setup is raised again.
		getPrefs().setSetup(0);
		clearContentCache();
		getServerCommands().getServerCommands().clear();

		// clear stored tab sessions
		ArrayList<SessionVO> sessions = new ArrayList<SessionVO>();
		persistence.storeTabSessions(sessions);

		// remove persistence
		persistence.wipeData();
		saveSettings();

		screenType = PeigCommand.WELCOME;
		lastScreen = PeigCommand.WELCOME;

		try {
			// Closes tabs from an array copy because closeTab changes the tab map during the loop.
			// Any failure is ignored so the wipe still reaches refreshResources.
			Object tabs[] = getTabControl().getTabs().values().toArray();
			for (Object tab : tabs)
				closeTab(((Tab)tab).getIndex());
		}
		catch (Exception e) {
		}
		
		refreshResources();
	}
	
	
	// Getters and setters
	
	public String getFileCss() {
		return fileCss;
	}

	public void setFileCss(String fileCss) {
		this.fileCss = fileCss;
	}

	public String getFileJs() {
		return fileJs;
	}

	public void setFileJs(String fileJs) {
		if (fileJs != null)
			fileJs = StringUtils.replace(fileJs, "CATALOG_ADDRESS", getCatalogAddress());
		this.fileJs = fileJs;
	}

	public String getFilejQuery() {
		return filejQuery;
	}

	public void setFilejQuery(String filejQuery) {
		this.filejQuery = filejQuery;
	}

	public String getFileSprite() {
		return fileSprite;
	}

	public void setFileSprite(String fileSprite) {
		this.fileSprite = fileSprite;
	}

	public byte[] getFileFont(int offset) {
		// Throws IndexOutOfBoundsException when offset is not below the number of fonts added.
		return fileFont.get(offset);
	}

	public void addFileFont(byte[] fileFont) {
		// Null entries are skipped, so indices count only stored fonts.
		if (fileFont == null)
			return;
		this.fileFont.add(fileFont);
	}

	public byte[] getFileImg(int offset) {
		return fileImg.get(offset);
	}

	public void addFileImg(byte[] fileImg) {
		// Null entries are skipped, so indices count only stored images.
		if (fileImg == null)
			return;
		this.fileImg.add(fileImg);
	}

	
	/**
	 * Shows the list of local factor technologies and waits for the user's choice.
	 * 
	 * @param caption - comfort factor dialog caption
	 * @param intro - comfort factor dialog intro
	 * @param message - comfort factor dialog message
	 * @param deviceSupport - offered local factor technologies
	 * @return exchange result with update local factor technology index or null for canceled
	 * @deprecated
	 */
	@Override
	@Deprecated
	public PeigLocalFactorExchange invokeLocalFactorTechnologySelector(
			String caption, String intro, String message,
			List<LocalFactorTechnology> deviceSupport) {
		Log.d("WebGuiPrototype", "invokeLocalFactorTechnologySelector");
		
		cleanButtons();
		screenType = PeigCommand.AUTH;
		setDisplayMode(DisplayMode.AUTH);
		
		StringBuilder contents = new StringBuilder();
		
		// -1 means no choice was made; it is returned as null after the wait ends.
		answer = -1;
		// e.g. icons: BLUETOOTH, NFC, FINGERPRINT, FACE RECOGNITION
		int counter = 0;
		PeigCommand command = null;
		for (LocalFactorTechnology device : deviceSupport) {
			// one row per device
			contents.append("<div class=''>");
			
			contents.append("<div class=''>");
			String img = "";
			if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>touch id</title> <g id='touch-id' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <path d='M25.1706901,40 C26.1793458,36.919108 26.8646822,34.3176095 27.2266993,32.1955045 C27.5887164,30.0733995 27.846494,27.3415646 28.0000323,24 C28.0000323,21.790861 26.209139,20 24,20 C21.790861,20 20,21.790861 20,24 C19.9626951,24.9535226 19.9330785,25.6439342 19.9111502,26.071235 M19.5234276,30.5255341 C19.4364293,31.0905661 19.3375199,31.6472229 19.2266993,32.1955045 C18.7111655,34.746093 18.1387039,36.9059846 17.5093147,38.6751794' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M29.6260342,39.0233319 C30.4943797,36.1345401 31.0657154,33.7514397 31.3400414,31.8740306 C31.4803138,30.9140456 31.6063784,29.7586774 31.7182352,28.407926 M32,24 C32,19.581722 28.418278,16 24,16 C19.581722,16 16,19.581722 16,24 C15.9504418,26.9165264 15.7949976,29.2571329 15.5336675,31.0218195 C15.2723374,32.7865061 14.8064574,34.6415227 14.1360273,36.5868691' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M34.3520257,36.2624987 C35.4506752,32.657073 36,28.5695734 36,24 C36,20.7990427 34.7467021,17.8908087 32.7040515,15.7392434' id='Path' stroke='#fff' fill-rule='nonzero'></path> <path d='M29.3107139,13.2361484 C27.7097318,12.4447401 25.9068032,12 24,12 C17.372583,12 12,17.372583 12,24 C12,26.5 12,29.5 11,33.5' id='Path' stroke='#fff' fill-rule='nonzero'></path> <path d='M39.5912624,27.511666 C39.8637541,26.5044693 40,25.333914 40,24 C40,15.163444 32.836556,8 24,8 M19.8285731,8.54921382 C18.1287429,9.00701143 16.5408709,9.73784428 15.1148862,10.6917832 M12.179019,13.2172476 C9.58314773,16.0614516 8,19.8458438 8,24' id='Shape' stroke='#fff' fill-rule='nonzero'></path> <path d='M24.00001,24 C23.9789236,26.5137351 23.7418028,29.138412 23.2886478,31.8740306 M22.3747213,36.0726273 C22.1479768,36.9062416 21.7513241,38.1313862 21.1847633,39.7480612' id='Shape' stroke='#fff' fill-rule='nonzero'></path> </g> </svg>"; 
				command = PeigCommand.CF_BIOMETRIC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>face id</title> <g id='face-id' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <g id='Group' transform='translate(6.500000, 6.500000)' fill-rule='nonzero' stroke='#fff'> <path d='M35,28.8235294 L35,32 C35,33.6568542 33.6568542,35 32,35 L28.8235294,35 L28.8235294,35' id='Path'></path> <path d='M35,0 L35,3.17647059 C35,4.83332484 33.6568542,6.17647059 32,6.17647059 L28.8235294,6.17647059 L28.8235294,6.17647059' id='Path' transform='translate(31.911765, 3.088235) scale(1, -1) translate(-31.911765, -3.088235) '></path> <path d='M6.17647059,28.8235294 L6.17647059,32 C6.17647059,33.6568542 4.83332484,35 3.17647059,35 L0,35 L0,35' id='Path' transform='translate(3.088235, 31.911765) scale(-1, 1) translate(-3.088235, -31.911765) '></path> <path d='M6.17647059,0 L6.17647059,3.17647059 C6.17647059,4.83332484 4.83332484,6.17647059 3.17647059,6.17647059 L0,6.17647059 L0,6.17647059' id='Path' transform='translate(3.088235, 3.088235) scale(-1, -1) translate(-3.088235, -3.088235) '></path> </g> <line x1='16.5' y1='16.5' x2='16.5' y2='19.5' id='Path-144' stroke='#fff' fill-rule='nonzero'></line> <line x1='31.5' y1='16.5' x2='31.5' y2='19.5' id='Path-144' stroke='#fff' fill-rule='nonzero'></line> <path d='M19,35.4852814 C24.5228475,35.4852814 29,31.0081289 29,25.4852814' id='Path' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 30.485281) rotate(45.000000) translate(-24.000000, -30.485281) '></path> <path d='M24.5,16.5 L24.5,22 C24.5,23.6568542 23.1568542,25 21.5,25 L21.5,25 L21.5,25' id='Path-146' stroke='#fff' fill-rule='nonzero'></path> </g> </svg>"; 
				command = PeigCommand.CF_BIOMETRIC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>nfc</title> <g id='nfc' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <path d='M24,11 C16.8202983,11 11,16.8202983 11,24 M24,37 C31.1797017,37 37,31.1797017 37,24' id='Shape' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) '></path> <path d='M23.8076118,5.80761184 C13.8664863,5.80761184 5.80761184,13.8664863 5.80761184,23.8076118 M24.1923882,42.1923882 C34.1335137,42.1923882 42.1923882,34.1335137 42.1923882,24.1923882' id='Shape' stroke='#fff' fill-rule='nonzero' transform='translate(24.000000, 24.000000) rotate(45.000000) translate(-24.000000, -24.000000) '></path> <path d='M11.352,29 L11.352,20.516 L11.38,20.516 L17.288,29 L18.548,29 L18.548,19.088 L17.54,19.088 L17.54,27.488 L17.512,27.488 L11.604,19.088 L10.344,19.088 L10.344,29 L11.352,29 Z M22.244,29 L22.244,24.31 L26.864,24.31 L26.864,23.386 L22.244,23.386 L22.244,20.012 L27.214,20.012 L27.214,19.088 L21.236,19.088 L21.236,29 L22.244,29 Z M33.514,29.252 C33.9246667,29.252 34.3143333,29.2053333 34.683,29.112 C35.0516667,29.0186667 35.3946667,28.8903333 35.712,28.727 C36.0293333,28.5636667 36.3116667,28.37 36.559,28.146 C36.8063333,27.922 37.014,27.684 37.182,27.432 L37.182,27.432 L36.356,26.844 C36.1693333,27.1333333 35.9663333,27.3736667 35.747,27.565 C35.5276667,27.7563333 35.2943333,27.908 35.047,28.02 C34.7996667,28.132 34.5476667,28.2113333 34.291,28.258 C34.0343333,28.3046667 33.7753333,28.328 33.514,28.328 C32.8793333,28.328 32.31,28.2113333 31.806,27.978 C31.302,27.7446667 30.875,27.432 30.525,27.04 C30.175,26.648 29.9066667,26.193 29.72,25.675 C29.5333333,25.157 29.44,24.6133333 29.44,24.044 C29.44,23.4746667 29.5333333,22.931 29.72,22.413 C29.9066667,21.895 30.175,21.44 30.525,21.048 C30.875,20.656 31.302,20.3433333 31.806,20.11 C32.31,19.8766667 32.8793333,19.76 33.514,19.76 C33.7753333,19.76 34.0366667,19.7973333 34.298,19.872 C34.5593333,19.9466667 34.8043333,20.0446667 35.033,20.166 C35.2616667,20.2873333 35.4646667,20.4273333 35.642,20.586 C35.8193333,20.7446667 35.9593333,20.9033333 36.062,21.062 L36.062,21.062 L36.944,20.404 C36.5053333,19.844 35.978,19.4426667 35.362,19.2 C34.746,18.9573333 34.13,18.836 33.514,18.836 C32.7766667,18.836 32.093,18.9666667 31.463,19.228 C30.833,19.4893333 30.287,19.851 29.825,20.313 C29.363,20.775 29.0013333,21.3233333 28.74,21.958 C28.4786667,22.5926667 28.348,23.288 28.348,24.044 C28.348,24.8 28.4786667,25.4953333 28.74,26.13 C29.0013333,26.7646667 29.363,27.313 29.825,27.775 C30.287,28.237 30.833,28.5986667 31.463,28.86 C32.093,29.1213333 32.7766667,29.252 33.514,29.252 Z' id='NFC' fill='#fff' fill-rule='nonzero'></path> </g> </svg>";
				command = PeigCommand.CF_NFC;
			}
			else if (device == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) {
				img = "<svg viewBox='0 0 48 48' version='1.1' xmlns='http://www.w3.org/2000/svg' xmlns:xlink='http://www.w3.org/1999/xlink'> <title>bluetooth</title> <g id='bluetooth' stroke='none' stroke-width='1' fill='none' fill-rule='evenodd'> <polyline id='Path-145' stroke='#fff' fill-rule='nonzero' points='15.5 33 33.5 15 24.5 6 24.5 42 33.5 33 15.5 15'></polyline> </g> </svg>";
				command = PeigCommand.CF_BLUETOOTH;
			}
			// The button's counter equals the device's index in deviceSupport. Only the icon
			// button is kept in buttons; the label button below is only rendered.
			HtmlButton button = new HtmlButton(img, counter, ButtonType.NUMBER, "");
			button.setInput(command.name());
			buttons.add(button);
			contents.append(button.html());
			
			contents.append("</div>");
			contents.append("<div class=''>");
			button = new HtmlButton(device.getStringValue(), counter, ButtonType.NUMBER, "");
			button.setInput(command.name());
			contents.append(button.html());
			contents.append("</div>");
			
			contents.append("</div>");
			counter++;
		}
		dialog = contents.append("</div>")
				.append("</div>")
				.append("</div>").toString();
		refreshResources();

		// wait On Button Click
		while (dialog != null) {
			try {
				Thread.sleep(buttonSleepTime);
			} 
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Returns to the screen saved in lastScreen, which this method does not set itself.
		screenType = lastScreen;
		
		if (answer == -1)
			return null;
		// answer is used as an index into deviceSupport. This works because each button's counter
		// equals the device's position in the list, e.g. the third device gets counter 2.
		LocalFactorTechnology technology = deviceSupport.get(answer);
		if (technology == null)
			return null;
		PeigLocalFactorExchange result = new PeigLocalFactorExchange();
		result.setLocalFactorTechnologyIndex(technology);
		result.setLfType(PeigLocalFactorMain.LocalFactorIndex.COMFORT_FACTOR);
		return result;
	}

	/**
	 * Waits until a nearby bluetooth device with the expected uuid digest is found.
	 * 
	 * @param comfortMac - hex digest of the expected device uuid
	 * @param action - usage purpose
	 * @param transaction - transaction message and context
	 * @param cif - comfort factor interact
	 * @return uuid of the matching device, or null when canceled
	 */
	@Override	
	public byte[] htmlBluetoothConfirm(String comfortMac, String action, String transaction, String cif) {
		Log.d("WebGuiPrototype", "htmlBluetooth");
		
		initBtListening();
		
		byteAnswer = null;
		// The current screen is saved so it can be restored on either exit path.
		lastScreen = screenType;
		screenType = PeigCommand.AUTH;
		setDisplayMode(DisplayMode.AUTH);
		cleanButtons();
		StringBuilder contents = new StringBuilder();
		// An empty but non-null dialog keeps the wait loop below running until it is cleared
		// elsewhere or a device matches.
		dialog = contents.toString();
		
		contents.append(addButton(getPeigRes().get_cancel(), 0, null, "btn btn-secondary  btn-1 ").html());
		
		refreshResources();
		
		// wait On Button Click
		while (dialog != null) {
			try {
				// Polls the bluetooth list once per second. Each device's uuid is hashed with
				// doHexDigest and compared with comfortMac, and the first match ends the wait.
				Thread.sleep(1000);
				
				ArrayList<DeviceInfo> list = getBtList();
				if (list != null) {
					for (DeviceInfo uuidInfo : list) {
						// filter devices
						String uuidHash = PeigUserWorkflowHtml.doHexDigest(uuidInfo.getUuid());
						if (uuidHash.equals(comfortMac)) {
							dialog = null;
							screenType = lastScreen;
							// Listening is stopped on both exit paths, the match here and the
							// cancel below, so a finished dialog leaves no scan running.
							destroyBtListening();
							return uuidInfo.getUuid();
						}
					}
				}
			} 
			catch (InterruptedException e) {
			}
		}
		
		screenType = lastScreen;
		destroyBtListening();
		return null;
	}
}
