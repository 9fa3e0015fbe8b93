/*
 * Package-private outcome of an authentication vector check: a status code that one of three
 * setters moves from unknown to success, failure or locked, plus the AuthVectorType it refers to.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.AuthVectorType;

public class PeigCoreAuthVectorResult {

	private static final int UNKNOWN = -1;
	private static final int SUCCESS = 1;
	private static final int FAILURE = 0;
	private static final int LOCKED  = 2;
	
	/**
	 * Until a setter runs, isSuccess, isFailure and isLocked all return false.
	 */
	private int mSuccess = UNKNOWN;
	private AuthVectorType index = AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;

	void setSuccess() {
		this.mSuccess = SUCCESS;
	}
	
	void setLocked() {
		this.mSuccess = LOCKED;
	}
	
	void setFailure() {
		this.mSuccess = FAILURE;
	}
	
	boolean isSuccess() {
		return (mSuccess == SUCCESS);
	}

	boolean isFailure() {
		return (mSuccess == FAILURE);
	}
	
	boolean isLocked() {
		return (mSuccess == LOCKED);
	}
	
	void setIndex(AuthVectorType index) {
		this.index = index;
	}

	AuthVectorType getIndex() {
		return index;
	}

}
