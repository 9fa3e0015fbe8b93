/*
 * Holds a globally registered Version and reports its version, or UNKNOWN_VERSION when none is
 * registered.
 */
package com.dralenia.common.util;

/**
 * Registrator for version class.
 *
 * 
 */
public final class Version_ref {
	
	private Version_ref () {}
	
	public static Version instance = null;
	
	public static String getVersion() {
		return instance != null ? instance.getVersion() : "UNKNOWN_VERSION";
		
	}
}
