/*
 * Display modes parsed from text without regard to case; any null or unmatched value falls back to
 * DEFAULT.
 */
package com.dralenia.env;

public enum DisplayMode {
	DEFAULT,
	BROWSER,
	AUTH,
	@Deprecated
	MYPEIG;

	public static DisplayMode create(String value) {
		if (value != null) {
			for (DisplayMode v : values()) {
				if (value.equalsIgnoreCase(v.name())) {
					return v;
				}
			}
		}
		return DisplayMode.DEFAULT;
	}
}
