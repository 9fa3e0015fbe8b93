/*
 * Checked exception that carries only a message; the root shell check treats it as KO.
 */
package com.dralenia.peig.root.exceptions;

public class RootDeniedException extends Exception {
	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException( String message ) {
		super(message);
	}
}
