package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.common.util.Version;
import com.dralenia.peig.communication.LoginProcessor;
import com.dralenia.peig.persistence.PeigPersistenceFile;
import com.dralenia.peig.pictureBoard.PictureBoardModel;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.util.res.PeigRes;
import com.dralenia.util.serial.Serializer;

import java.util.List;

/**
 * Standard non-blocking WebGUI
 * 
 */
public class WebGuiBase implements Version {
	protected PeigPersistenceFile persistence;
	/**
	 * Returns the file set by setPersistence, or null if none was set.
	 */
	public PeigPersistenceFile getPersistence1() {
		return persistence;
	}

	public void setPersistence(PeigPersistenceFile persistence) {
		this.persistence = persistence;
	}

	/**
	 * Returns the workflow set by setUserWorkflow, or null if none was set.
	 */
	public PeigUserWorkflow<?> getWorkflow() {
		return workflow;
	}

	public void setUserWorkflow(PeigUserWorkflow<?> workflow) {
		this.workflow = workflow;
	}
	/**
	 * Starts as DEFAULT, and hideBrowser also resets it to DEFAULT.
	 */
	protected DisplayMode displayMode = DisplayMode.DEFAULT;
	public static final String TAG = "WebGui";
	/**
	 * Stays null until setMainStatus is called.
	 */
	protected String mainStatus = null;

	/** Default constructor */
	public WebGuiBase() {
	}

	/** Initializes the WebGui */
	public void init() {
	}

	/**
	 * Use this method to set the display mode
	 * @param displayMode The preferred display mode
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		// displayMode.name() throws NullPointerException for a null mode, so a null mode never
		// replaces the stored one.
		Log.d(TAG, "setDisplayMode, displayMode=" + displayMode.name());
		this.displayMode = displayMode;
	}

	/** Returns the current display mode */
	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	/**
	 * Filled lazily by getServerCommands. readServerCommands assigns nothing in this class, so it
	 * stays null unless a subclass sets it.
	 */
	protected ServerCommands serverCommands = null;

	@Deprecated
	public void hideBrowser() {
		// Hiding the browser is the same as switching back to the DEFAULT display mode.
		setDisplayMode(DisplayMode.DEFAULT);
	}

	/**
	 * Use this method to start a QR scan operation.
	 * The default implementation only logs the call
	 */
	public void startScan() {
		Log.d(TAG, "startScan called");
	}

	/** Returns the main status line */
	public String getMainStatus() {
		return mainStatus;
	}

	/**
	 * Sets the main status line
	 * @param mainStatus The main status line
	 * @param type The status type
	 */
	public void setMainStatus(String mainStatus, String type) {
		// Only the text is stored. The type is not kept in this class.
		this.mainStatus = mainStatus;
	}

	/** Returns the AIM address as a link, prefixed with https:// when it has no http scheme */
	@Deprecated
	public String getMyPeigAddressLink() {
		String addr = getMyPeigAddress();
		if (addr == null) {
			return null;
		}
		if (!addr.startsWith("http")) {
			addr = "https://" + addr;
		}
		return addr;
	}

	public void displayQRCode(String data, Runnable runnable) {
	}

	public void hideQRCode() {
	}

	/** Returns the AIM address if available */
	@Deprecated
	public String getMyPeigAddress() {
		return "";
	}

	/** Returns the AIM Address Default
	 * 
	 */
	@Deprecated
	public String getMyPeigDefaultAddress() {
		return "";
	}

	/** Cancels bringing the GUI to the front */
	public void cancelBringFront() {
		// Not implemented
	}

	/** Refreshes the resources */
	public void refreshResources() {
	}

	/** Brings the GUI to the front */
	public void bringFront() {
		// Not implemented yet
	}

	/** Process the URL redirection on the Home Aim */
	@Deprecated
	public WebGuiAction processUrl(String url) {
		// Delegates to processControlUrl, so an override of that method also changes this one.
		return processControlUrl(url);
	}

	/** Returns a PASS action for the given control URL */
	public WebGuiAction processControlUrl(String url) {
		// By default the URL comes back unchanged as a PASS action. Subclasses override this to
		// act on the URL.
		WebGuiAction action = new WebGuiAction();
		action.setActionType(WebGuiActionType.PASS);
		action.setUrl(url);
		return action;
	}

	/** Returns a PASS action for the given content URL */
	public WebGuiAction processContentUrl(String url) {
		WebGuiAction action = new WebGuiAction();
		action.setActionType(WebGuiActionType.PASS);
		action.setUrl(url);
		return action;
	}

	/** Clear cookies in the Content Browser */
	public void clearContentCookies() {
		// Delegates to clearContentCache, which does nothing in this class.
		clearContentCache();
	}

	/** Set the HomeAim URL */
	public PeigReturnCode setHomeAimUrl(String homeAimUrl) {
		// Returns null rather than a PeigReturnCode, so callers must handle null.
		return null;
	}

	/** Flag to disable a browser control */
	protected boolean bcDisabled = false;

	/** Enforces the HomeAim */
	public void enforceHomeAim(char[] pwd, String uuid) {
	}

	/**
	 * Runs the given runnable on a new thread
	 * @param r
	 */
	public void invokeLater(Runnable r) {
		// Every call starts a separate thread. Two runnables have no guaranteed order and never
		// run on the caller's thread.
		new Thread(r).start();
	}


	public String getVersion() {
		return "";
	}

	/** Returns the server commands */
	public ServerCommands getServerCommands() {
		// Reads only while the field is null. If reading leaves it null, every call reads again
		// and null is returned.
		if (serverCommands == null) {
			readServerCommands();
		}
		return serverCommands;
	}

	/** Read the server commands */
	public void readServerCommands() {
	}

	public void updateBrowserControl(char[] authenticationPwd, String qrUrl, String refresh) {
		// The arguments are not used here. The call only re-reads the server commands.
		readServerCommands();
	}

	/** Parses a serialized server command, returns <code>null</code> if it can't be parsed */
	public ServerCommand parseCommand(String command) {
		// Any exception from deserialization, including runtime ones, is logged and turned into
		// null, so callers must check for null.
		try {
			return Serializer.deserialize(command, ServerCommand.class);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	@Deprecated
	public static final String CONST_SERVICES = "SERVICES";
	@Deprecated
	public static final String CONST_PROVIDERS = "PROVIDERS";
	@Deprecated
	public static final String CONST_PREFS = "PREFS";
	@Deprecated
	public static final String HOMEAIM_DEV = "dev-home.example";
	@Deprecated
	public static final String HOMEAIM_INTEG = "integ-aim.demo.example";
	@Deprecated
	public static final String HOMEAIM_PROD = "home.example";
	/**
	 * The prefix joined to HOMEAIM_PROD gives HOMEAIM_DEV: "dev-" + "home.example" =
	 * "dev-home.example".
	 */
	@Deprecated
	public static final String PREFIX_SERVER_GOV_DEV = "dev-";
	@Deprecated
	public static final String PREFIX_SERVER_GOV_INTEG = "integ-";
	/**
	 * The production prefix is empty, so production host names are used without a prefix.
	 */
	@Deprecated
	public static final String PREFIX_SERVER_GOV_PROD = "";
	/**
	 * Package-private. It stays null until setUserWorkflow is called.
	 */
	PeigUserWorkflow<?> workflow = null;

	/** Returns the text from a string */
	public String getText(String string, String provider, String lang) {
		return null;
	}

	/* Display methods */
	/** This method display a non-blocking dialog */
	public void displayNonBlockingDialog(String string, String provider) {
	}

	/** Sets up the display for the given process status
	 */
	public void setupDisplay(String status, PeigProcessStatus contextCode, String mode, String providerName, 
			String serviceName, int typeCode, String mainStatus) {
	}

	/**
	 * This utility method displays an error blocking dialog
	 * @param message
	 * @return The answer
	 */
	public int errorBlockingDialog(String message) {
		// Shows nothing and returns 1. Overrides return the user's actual answer.
		return 1;

	}

	/**
	 * This method should be implemented based on waitForUser being set
	 * @param title
	 * @param message
	 * @return the User response based on the labels defined in the provider portal text page
	 */
	public int htmlFingerprintTouchId(String title, String message, String servicename) {
		// Shows nothing and returns 0.
		return 0;
	}

	/**
	 * This utility method displays an success blocking dialog
	 * @param message
	 * @return The answer
	 */
	public int successBlockingDialog(String message) {
		return 0;
	}

	/**
	 * This method presents a HTML blocking dialog with a prompt message
	 * @param title
	 * @param message
	 * @return the User response based on the labels defined in the provider portal text page
	 */
	public int verifyDialog(String title, String message) {
		// Shows nothing and returns 1. All verifyDialog overloads behave the same way in this
		// class.
		return 1;
	}

	/**
	 * This method presents a HTML blocking dialog with a prompt message
	 * @param title
	 * @param message
	 * @return the User response based on the labels defined in the provider portal text page
	 */
	public int verifyDialog(String title, String message, String okButton) {
		return 1;
	}

	/**
	 * This method presents a HTML blocking dialog with a prompt message
	 */
	public int verifyDialog(String title, String message, String okButton, String cancelButton) {
		return 1;
	}

	public int verifyIcon(String message, byte[] src) {
		return 1;
	}

	/**
	 * This method should be implemented based on the target user device
	 * @param confirmationText
	 * @param parameter
	 * @param localFactorTechnologySelector
	 * @return
	 */
	public byte[] htmlNfc(String confirmationText, String parameter, String localFactorTechnologySelector) {
		// Null means no data was obtained. Callers must handle it, because this class always
		// returns null.
		return null;
	}

	public byte[] htmlBluetoothConfirm(String scanMessage, String confirmationText, String parameter, String localFactorTechnologySelector) {
		return null;
	}

	public byte[] htmlBluetoothSelector() {
		return null;
	}

	public int displayIconConfirmationNonBlocking(String message, byte[] src) {
		return 0;
	}

	/**
	 * Always null in this class, so callers must handle a missing replica story.
	 */
	public List<byte[]> getReplicaStory(int lastOffset, int remainingLength, byte[][] originalStory) {
		return null;
	}

	/** Display a time lock using the LocalFactor interface */
	public void displayTimeLock(PeigLocalFactorTimeLock localFactor) {
	}

	/** Display a Locked LocalFactor timestamp */
	public void displayLockedLf(PeigLocalFactorTimeLock localFactor) {
	}

	public PeigLocalFactorExchange invokeLocalFactorSelector(String message, String options, String authenticationPwd, List<PeigLocalFactorBaseRecord> localFactors) {
		return null;
	}

	public PeigLocalFactorExchange invokeLocalFactorTechnologySelector(String message, String options, String authenticationPwd, List<LocalFactorTechnology> localFactorTechnologies) {
		return null;
	}

	public void guiSignalReplicaUse(PeigCoreMessageCode errorCode) {
	}

	public void guiSignalReplicaFinish() {
	}

	public void guiCancelReplicaUse() {
	}

	/**
	 * This method should be implemented based on the target user device
	 * @param model
	 * @param title
	 * @param instructions
	 * @param error
	 * @param fixedSize
	 * @return
	 */
	public byte[] getPictureBoardStory(PictureBoardModel<byte[]> model, String title, String instructions, String error, boolean fixedSize) {
		
		// Always null in this class, so callers must handle a missing picture story.
		return null;
	}

	/**
	 * Confirms a Genereic Transaction Operation
	 * @param pin
	 * @param message
	 * @param aimIds
	 * 
	 * @return A TAN to confirm the operation, <code>null</code> if operation was cancelled
	 */
	public char[] confirmGenericTransactionWithSelection(char[] pin, String message, List<PeigCoreAimIdRecord> aimIds) {
		// Always null here, which per the method contract means the operation counts as cancelled.
		return null;
	}

	/**
	 * This method displays a dialog waiting for the replica
	 * @param message
	 * @param icon
	 * @param callback
	 */
	public void htmlWaitingReplicaDialog(String message, List<byte[]> icon, PeigUserWorkflowHtml callback) {
	}

	/**
	 * This method hides the dialog or browser control was displayed, restoring the previous state
	 */
	public void hideDialog() {
	}

	/** Save the persistence */
	public void saveSettings() {
	}
	
	/** Wipes the User Interface */
	public void wipe() {
	}

	/** Cleanup the User Interface */
	public void cleanup() {
	}
	
	public void displayBlockingHtmlDialog(String html) {
	}

	public int verifyHtmlDialog(String string) {
		// Shows nothing and returns 1, like the verifyDialog overloads.
		return 1;
	}

	public void displayIconBlockingDialog(String string, String base64) {
	}


	public void loadPage(String page) {
	}

	public void displayWarning(String message, String description, String okButton) {
	}

	// HTML
	protected LoginProcessor getLoginProcessor() {
		return null;
	}

	/* GUI Actions Alike */
	/** USB Confirmation method, returns 0 for success, -1 for Error **/
	public int usbQuestionDialog() {
		// Per the method contract, 0 means success, so this class reports success without asking.
		return 0;
	}

	public void authenticationFinished(String authenticationPwd) {
	}

	public void setPeigRes(PeigRes peigRes) {
	}

	public PeigRes getPeigRes() {
		return null;
	}

	public boolean isLandscape() {
		return false;
	}
	public String renderScreen() {
		return "";
	}

	public boolean canUpload(String uri) {
		// Every upload is allowed unless a subclass overrides this.
		return true;
	}

	public boolean canDownload(String url) {
		// Every download is allowed unless a subclass overrides this.
		return true;
	}

	public boolean checkRegex(String regex, String file) { 
		// No file ever matches in this class.
		return false;
	}

	public boolean hasCamera() {
		return false;
	}

	/** Process the return Url on the content */
	public boolean processReturnUrl(String url) {
		// The code calling this method should display the page refreshed and inside the WebBrowser Control
		return false;
	}

	/**
	 * Method to load a URL out of the WebGUI system, 
	 * @param url The url
	 * @return <code>true</code>if the system has accepted to load outside the WebGUI, <code>false</code> otherwise
	 */
	public boolean loadPageExternal(String url) {
		// False means the system declined to load the URL outside the WebGUI.
		return false;
	}

	/** Clears the content browser cache */
	public void clearContentCache() {
	}


}
