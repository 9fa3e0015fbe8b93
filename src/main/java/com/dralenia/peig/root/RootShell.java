package com.dralenia.peig.root;

import com.dralenia.peig.root.exceptions.RootDeniedException;
import com.dralenia.peig.root.shell.Shell;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * Hands out the app's shells.
 */
public final class RootShell {

	private RootShell() {
	}

	/**
	 * Returns the running root shell (su) or plain shell (sh), started when there is none.
	 * @throws RootDeniedException when root is asked for and su refuses it
	 */
	public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
		return root ? Shell.startRootShell() : Shell.startShell();
	}
}
