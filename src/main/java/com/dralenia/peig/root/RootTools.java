package com.dralenia.peig.root;

import com.dralenia.peig.root.exceptions.RootDeniedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Tells whether the device is rooted: whether an su binary is installed and whether it grants
 * root to this app.
 */
public final class RootTools {

	/** Places where su is installed on rooted devices, besides the PATH. */
	private static final String[] SU_DIRECTORIES = { "/sbin", "/system/bin", "/system/xbin",
			"/system/sd/xbin", "/system/bin/failsafe", "/data/local/xbin", "/data/local/bin",
			"/data/local", "/su/bin", "/vendor/bin" };

	private RootTools() {
	}

	/**
	 * True when an su binary is found in the PATH or in a directory where rooting puts it.
	 */
	public static boolean isRootAvailable() {
		List<String> directories = new ArrayList<String>();
		String path = System.getenv("PATH");
		if (path != null) {
			for (String directory : path.split(":")) {
				directories.add(directory);
			}
		}
		for (String directory : SU_DIRECTORIES) {
			directories.add(directory);
		}
		for (String directory : directories) {
			if (new File(directory, "su").exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when su gives this app a shell that runs as root.
	 */
	public static boolean isAccessGiven() {
		try {
			return RootShell.getShell(true).isRootUser();
		} catch (IOException | TimeoutException | RootDeniedException e) {
			return false;
		}
	}
}
