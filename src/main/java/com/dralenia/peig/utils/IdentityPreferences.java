/*
 * Wraps SharedPreferences reads and writes for the app's identity settings file and for any other
 * named file. Each write opens the file in private mode, puts one value and commits synchronously,
 * so the value is stored when the call returns. getDatVersion and readFromSettings read strings
 * back, and wipeData empties the identity file.
 */
package com.dralenia.peig.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class IdentityPreferences {

	// ----------------------------------
	// IDENTITY PREFERENCES
	// ----------------------------------

	// The name of the preference
	public static final String PREFS_NAME = "ident_prefs";

	// ----------------------------------
	// PEIG DATA VERSION
	// ----------------------------------

	// The name of the dat file version
	public static final String PREF_DAT_VERSION = "pref_dat_version";

	// The workspace catalog's lookup address (WebGuiAndroid.getCatalogAddress)
	public static final String PREF_CATALOG_ADDRESS = "pref_catalog_address";

	/**
	 * SET the DAT-version
	 */
	public static void setDatVersion(Context context, String datVersion) {
		writeToSettings(context, PREFS_NAME, PREF_DAT_VERSION, datVersion);
	}

	/**
	 * GET the stored DAT-version, or an empty string if none is stored.
	 */
	public static String getDatVersion(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getString(PREF_DAT_VERSION, "");
	}

	private IdentityPreferences() {
	};

	/**
	 * commit() writes before returning, so each of these calls blocks its thread for the write,
	 * and its success flag is not passed back to the caller.
	 */
	public static void writeToSettings(final Context context,
			final String file, final String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(file,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void writeToSettings(final Context context,
			final String file, final String key, boolean value) {
		SharedPreferences settings = context.getSharedPreferences(file,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * The byte is widened and stored with putInt, so it must be read back with getInt; for
	 * example, (byte) -1 is stored as the int -1.
	 */
	public static void writeToSettings(final Context context,
			final String file, final String key, byte value) {
		SharedPreferences settings = context.getSharedPreferences(file,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void writeToSettings(final Context context,
			final String file, final String key, long value) {
		SharedPreferences settings = context.getSharedPreferences(file,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void writeToSettings(final Context context,
			final String file, final String key, String value) {
		SharedPreferences settings = context.getSharedPreferences(file,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Same as the String overload that takes a file name, but always writes to PREFS_NAME.
	 */
	public static void writeToSettings(final Context context, final String key,
			String value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Reads only PREFS_NAME, so values written to other files through the file-taking overloads
	 * are not seen here; getString throws ClassCastException if the key holds a non-string value.
	 */
	public static String readFromSettings(final Context context,
			final String key, final String default_value) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		return settings.getString(key, default_value);
	}

	/**
	 * wipe all data from "SharedPreferences"
	 */
	public static void wipeData(final Context context) {
		// Clears only the identity file; files written through the file parameter keep their
		// values.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
				.clear().commit();
	}

}
