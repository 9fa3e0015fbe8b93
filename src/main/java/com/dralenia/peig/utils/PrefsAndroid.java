package com.dralenia.peig.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralenia.env.Prefs;
import com.dralenia.peig.PeigApplication;
import com.dralenia.util.serial.Serializer;

/**
 * Settings are kept in two places: the whole object serialized to settings.dat, and single keys in
 * the "prefs" SharedPreferences.
 */
public class PrefsAndroid extends Prefs {

	private static final String CONFIG_NAME = "settings.dat";

	public static final String PREFS_NAME = "prefs";
    public static final String PREF_FIRST_RUN = "pref_first_run";
    public static final String PREF_SECURITY_LEVEL = "pref_security_level";
    public static final String PREF_SERVER_SECURITY_LEVEL = "pref_server_security_level";

    public static final String PREF_SERVER_SETUP_SECURITY_LEVEL = "server_setup_security_level";
    public static final String PREF_LAST_URI = "pref_last_uri";
    public static final String PREF_APP_LANGUAGE = "pref_app_language";
    public static final String PREF_ACTIVATE_SWITCH = "pref_activate_switch";
    public static final String PREF_SOUND_SWITCH = "pref_sound_switch";
    public static final String PREF_PEIG_NAME = "pref_peig_name";
    public static final String PREF_PEIG_COLOR = "pref_peig_color";

    // push notification token
    public static final String PREF_PUSH_TOKEN= "pref_push_token";

    public static final int NOSET = -1;

	/**
	 * A missing file or a failed deserialization gives a new default instance.
	 */
	public static PrefsAndroid load() {
		final String configPath = PeigApplication.getInstance().getFilesDir().getPath() + "/" + CONFIG_NAME;
		final String prefsJson = PeigApplication.getInstance().getPeigDisc().readTxtFile(configPath);

		PrefsAndroid prefs = null;
		if (prefsJson != null) {
			prefs = Serializer.deserialize(prefsJson, PrefsAndroid.class);
		}

		if (prefs == null) {
			prefs = new PrefsAndroid();
		}

		return prefs;
	}

	@Override
	public void saveSettings() {
		final String configPath = PeigApplication.getInstance().getFilesDir().getPath() + "/" + CONFIG_NAME;
		final String prefsJson = Serializer.serialize(this);
		PeigApplication.getInstance().getPeigDisc().secureWriteTxtFile(configPath, prefsJson);
	}

	@Override
	public void setSecurityLevel(int securityLevel) {
		// Only the SharedPreferences key is written here; settings.dat is not rewritten by this
		// setter.
		super.setSecurityLevel(securityLevel);
		writeToSettings(PREFS_NAME, PREF_SECURITY_LEVEL, securityLevel);
	}

    @Override
    public void setLanguage(String language) {
        super.setLanguage(language);

	    writeToSettings(PREFS_NAME, PREF_APP_LANGUAGE, language);
	    saveSettings();
    }

    @Override
    public void setAppName(String appName) {
        super.setAppName(appName);

	    writeToSettings(PREFS_NAME, PREF_PEIG_NAME, appName);
	    saveSettings();
    }

    /**
     * The last URI is kept only in SharedPreferences and is read back by getLastUri, which returns
     * null if it was never set. saveSettings still rewrites settings.dat.
     */
    public void setLastUri(String lastUri) {
	    writeToSettings(PREFS_NAME, PREF_LAST_URI, lastUri);
	    saveSettings();
    }
    public String getLastUri() {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(PREF_LAST_URI, null);
    }

    @Override
    public void setOn(boolean on) {
        super.setOn(on);

	    writeToSettings(PREFS_NAME, PREF_ACTIVATE_SWITCH, on);
	    saveSettings();
    }

    @Override
    public void setSound(boolean sound) {
        super.setSound(sound);

        writeToSettings(PREFS_NAME, PREF_SOUND_SWITCH, sound);
	    saveSettings();
    }

    @Override
    public void setAppColor(int appColor) {
        super.setAppColor(appColor);

	    writeToSettings(PREFS_NAME, PREF_PEIG_COLOR, appColor);
	    saveSettings();
    }


    /**
     * Like the last URI, the push token is kept only in SharedPreferences. getPushToken returns
     * null if it was never set.
     */
    public void setPushToken(String pushToken) {
        writeToSettings(PREFS_NAME, PREF_PUSH_TOKEN, pushToken);
	    saveSettings();
    }

    public String getPushToken() {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return settings.getString(PREF_PUSH_TOKEN, null);
    }


    // ------------------------------------------------------------------------------
    // Prefs methods - not override
    // ------------------------------------------------------------------------------

    public void writeToSettings(String PREFS_NAME, String KEY_NAME, int value) {
        SharedPreferences settings = PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_NAME, value);
        // Commit the edits!
        editor.commit();
    }

    public void writeToSettings(String PREFS_NAME, String KEY_NAME, boolean value) {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_NAME, value);
        // Commit the edits!
        editor.commit();
    }

    /**
     * A byte is stored with putInt, so it must be read back with getInt.
     */
    public void writeToSettings(String PREFS_NAME, String KEY_NAME, byte value) {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_NAME, value);
        // Commit the edits!
        editor.commit();
    }

    public void writeToSettings(String PREFS_NAME, String KEY_NAME, long value) {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(KEY_NAME, value);
        // Commit the edits!
        editor.commit();
    }

    public void writeToSettings(String PREFS_NAME, String KEY_NAME, String value) {
        PeigApplication app = PeigApplication.getInstance();
        SharedPreferences settings = PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_NAME, value);
        // Commit the edits!
        editor.commit();
    }

    /**
     * Clears only the "prefs" SharedPreferences; settings.dat and the in-memory fields are left as
     * they are.
     */
    public void wipeData() {
        PeigApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
