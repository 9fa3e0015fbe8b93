package com.dralenia.mapping;

/**
 * Null-safe conversions for the char[] fields that Mapable classes store as text.
 */
public class MapingUtils {

	private MapingUtils() {
	}

	public static String asString(char[] value) {
		return (value != null) ? new String(value) : null;
	}

	public static char[] asCharArray(String value) {
		return (value != null) ? value.toCharArray() : null;
	}
}
