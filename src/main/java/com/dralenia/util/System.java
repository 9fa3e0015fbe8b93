package com.dralenia.util;

/**
 * Class containing methods to work with arrays.
 */
public final class System {

	/**
	 * Copies array from source to destination.
	 */
	public static void arraycopy(byte[] src, int srcOffset, byte[] dest,
								 int offset, int length) {
		// Copies one element at a time, so an out-of-range index throws midway and leaves the
		// earlier elements already copied.
		for (int i = 0; i < length; i++) {
			dest[offset + i] = src[srcOffset + i];
		}
	}

	/**
	 * Copies array from source to destination.
	 */
	public static void arraycopy(Object[] src, int srcOffset, Object[] dest,
								 int offset, int length) {
		for (int i = 0; i < length; i++) {
			dest[offset + i] = src[srcOffset + i];
		}
	}

	/**
	 * Copies array from source to destination.
	 */
	public static void arraycopy(int[] src, int srcOffset, int[] dest,
								 int offset, int length) {
		for (int i = 0; i < length; i++) {
			dest[offset + i] = src[srcOffset + i];
		}
	}

	/**
	 * Copies array from source to destination.
	 */
	public static void arraycopy(char[] src, int srcOffset, char[] dest,
								 int offset, int length) {
		for (int i = 0; i < length; i++) {
			dest[offset + i] = src[srcOffset + i];
		}
	}

	/**
	 * Clone given array of bytes
	 */
	public static byte[] clone(byte[] bytes){
		byte[] clone = new byte[bytes.length];
		// This class shadows java.lang.System, so this calls the byte[] overload above, and a null
		// array throws.
		System.arraycopy(bytes, 0, clone, 0, bytes.length);
		return clone;
	}
}
