package com.dralenia.exception;

/** 
 * This exception is thrown whenever a security layer is broken
 * 
 * */
public class PeigSecondarySecurityException extends	Exception {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after rebuilds, as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 894798122053539237L;

	public PeigSecondarySecurityException() {
	}

	/**
	 * @param detailMessage
	 */
	public PeigSecondarySecurityException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * @param detailMessage
	 * @param throwable
	 */
	public PeigSecondarySecurityException(String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * @param throwable
	 */
	public PeigSecondarySecurityException(Throwable throwable) {
		super(throwable);
	}

}
