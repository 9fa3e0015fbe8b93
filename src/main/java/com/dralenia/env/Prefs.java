/*
 * Holds user preferences and converts them to and from a MappedObject under fixed key names in map
 * and unmap. Most setters call saveSettings, which is empty, so a change is only persisted when
 * map is called on this object. The window geometry and last-directory setters skip saveSettings.
 * The on/off flag is also pushed to LoginProcessor on both setOn and unmap, keeping the login
 * processor in step with the stored value.
 */
package com.dralenia.env;

import com.dralenia.common.log.Log;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig.communication.LoginProcessor;

/**
 * Application user preferences
 */
public class Prefs implements Mapable {

	/**
	 * NOSET marks a value not yet chosen; the colour codes run from 0 to 6.
	 */
	public static final int NOSET = -1;
	public static final int BLUE = 0;
	public static final int RED = 1;
	public static final int GREEN = 2;
	public static final int GRAY = 3;
	public static final int GLOBAL_COOL_BLUE = 4;
	public static final int GLOBAL_MANGO = 5;
	public static final int GLOBAL_REDDISH = 6;

	public static final int DEFAULT_COLOR = GLOBAL_COOL_BLUE;

	private int version = 0;
	private String language = "en";
	private int securityLevel;
	private int appColor;
	private String appName;
	private boolean isOn = true;
	private boolean sound = true;
	private boolean usbAllowed = false;
	private int setup = 0;

	// window dimensions
	private int width = 0;
	private int height = 0;
	/**
	 * Window position starts as NOSET, but unmap falls back to 0 for a missing key, so a loaded
	 * record never yields NOSET here.
	 */
	private int x = NOSET;
	private int y = NOSET;

	// last used directory
	private String lastDir = null;

	protected PeigStoreDisc disc = null;

	@Override
	public String toString() {
		// Only part of the fields are printed, and the sound flag appears as soundSwitch; map logs
		// this text before writing.
		return "Prefs{" +
			"language='" + language + '\'' +
			", securityLevel=" + securityLevel +
			", appColor=" + appColor +
			", appName='" + appName + '\'' +
			", isOn=" + isOn +
			", soundSwitch=" + sound +
			'}';
	}

	public void setDisc(PeigStoreDisc disc) {
		this.disc = disc;
	}

	@Override
	public void map(MappedObject obj) {
		Log.d("Preferences", "--> " + toString());
		// All fourteen fields are written, including the geometry and last directory that toString
		// leaves out.
		obj.add("version", version);
		obj.add("language", language);
		obj.add("securityLevel", securityLevel);
		obj.add("appColor", appColor);
		obj.add("appName", appName);
		obj.add("isOn", isOn);
		obj.add("sound", sound);
		obj.add("usbAllowed", usbAllowed);
		obj.add("setup", setup);
		obj.add("width", width);
		obj.add("height", height);
		obj.add("x", x);
		obj.add("y", y);
		obj.add("lastDir", lastDir);
	}

	@Override
	public void unmap(MappedObject obj) {
		version = obj.getInt("version", 0);
		language = obj.getString("language", "en");
		// Missing security level and colour load as NOSET, unlike the 0 the fields hold before any
		// load.
		securityLevel = obj.getInt("securityLevel", NOSET);
		appColor = obj.getInt("appColor", NOSET);
		appName = obj.getString("appName", null);
		isOn = obj.getBoolean("isOn", true);
		// The loaded on/off state is applied to the login processor as part of loading, not only
		// when setOn is called.
		LoginProcessor.setPeigStatus(isOn);
		// A missing sound key loads as false, while the field starts as true.
		sound = obj.getBoolean("sound", false);
		usbAllowed = obj.getBoolean("usbAllowed", false);
		setup = obj.getInt("setup", 0);
		width = obj.getInt("width", 0);
		height = obj.getInt("height", 0);
		x = obj.getInt("x", 0);
		y = obj.getInt("y", 0);
		lastDir = obj.getString("lastDir", null);

	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
		saveSettings();
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
		saveSettings();
	}

	public int getAppColor() {
		return appColor;
	}

	public void setAppColor(int appColor) {
		this.appColor = appColor;
		saveSettings();
	}

	public int getRealColor() {
		// The stored value is returned unchanged, so it can be NOSET after loading a record
		// without a colour.
		return getAppColor();
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
		saveSettings();
	}

	public boolean isOn() {
		return isOn;
	}

	public void setOn(boolean isOn) {
		this.isOn = isOn;
		LoginProcessor.setPeigStatus(isOn);
		saveSettings();
	}

	// sound is always reported as off
	public boolean isSound() {
		return false;
	}

	public void setSound(boolean sound) {
		this.sound = sound;
		saveSettings();
	}

	public boolean isUsbAllowed() {
		return usbAllowed;
	}

	public void setUsbAllowed(boolean usbAllowed) {
		this.usbAllowed = usbAllowed;
		saveSettings();
	}

	public int getSetup() {
		return setup;
	}

	public void setSetup(int setup) {
		this.setup = setup;
		saveSettings();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		// Geometry setters only change memory and do not call saveSettings.
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public String getLastDir() {
		return lastDir;
	}

	public void setLastDir(String lastDir) {
		this.lastDir = lastDir;
	}

	// no-op
	public void saveSettings() {
	}
}
