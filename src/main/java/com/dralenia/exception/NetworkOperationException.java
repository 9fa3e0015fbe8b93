/*
 * Checked exception that carries only a message and/or a cause; each of its four constructors
 * passes its arguments straight to the matching Exception constructor and adds no state of its
 * own.
 */
package com.dralenia.exception;

public class NetworkOperationException extends Exception {

	public NetworkOperationException() {
	}

	/**
	 * @param detailMessage
	 */
	public NetworkOperationException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * @param detailMessage
	 * @param throwable
	 */
	public NetworkOperationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * @param throwable
	 */
	public NetworkOperationException(Throwable throwable) {
		super(throwable);
	}

}
