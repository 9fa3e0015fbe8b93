/*
 * Holds auth id and key bytes, a final action type, a version, a return name and a list of local
 * parameters. The byte arrays can also be read as Base64 text. Local parameters can be set as a
 * whole array or appended one at a time.
 */
package com.dralenia.peig_core;

import com.dralenia.iface.LocalParameterType;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import com.dralenia.util.encoding.Base64;

public class PeigCoreResult {

	private byte[] authId;
	private byte[] authKey;
	private PeigFinalActionType peigFinalAction;
	private String version;
	private String peigReturnName;
	private LocalParameterType[] localParameters;

	public byte[] getAuthId() {
		return authId;
	}

	/**
	 * Encodes the stored bytes anew on each call; no text form is kept.
	 */
	public String getAuthIdAsString() {
		return Base64.encode(authId);
	}

	public void setAuthId(byte[] authId) {
		this.authId = authId;
	}

	public byte[] getAuthKey() {
		return authKey;
	}

	public String getAuthKeyAsString() {
		return Base64.encode(authKey);		
	}

	public void setAuthKey(byte[] authKey) {
		this.authKey = authKey;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPeigReturnName() {
		return peigReturnName;
	}

	public void setPeigReturnName(String peigReturnName) {
		this.peigReturnName = peigReturnName;
	}

	/**
	 * Keeps the caller's array itself; a later add replaces the field with a new array, so the
	 * caller's array stops reflecting the list.
	 */
	public void setLocalParameters(LocalParameterType[] localParameters) {
		this.localParameters = localParameters;
	}
	
	/**
	 * Appends by copying into a new array one slot longer. For example, with 2 entries a 3-slot
	 * array gets copies at 0 and 1 and lpt at 2. A null list starts as a 1-slot array, and a null
	 * lpt is stored like any other value.
	 */
	public void addLocalParameters(LocalParameterType lpt) {
		if (localParameters==null) {
			localParameters = new LocalParameterType[1];
			localParameters[0] = lpt;
		} else {
			// PEIG Core currently doesn't know hot to remove elemnt from array, so it always grows...

			int len = localParameters.length;
			try {
				LocalParameterType[] temp = new LocalParameterType[len+1];		
				for (int i=0; i<len; i++) {
					temp[i] = localParameters[i];
				}
				temp[len] = lpt;
				localParameters = temp;
				
			} catch (Exception e) {
				// Any exception during the copy is rethrown as the project's
				// UnsupportedOperationException, without the original exception attached.
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
					
		}
	}

	public LocalParameterType[] getLocalParameters() {
		return localParameters;
	}

	public PeigFinalActionType getPeigFinalAction() {
		return peigFinalAction;
	}

	public void setPeigFinalAction(PeigFinalActionType peigFinalAction) {
		this.peigFinalAction = peigFinalAction;
	}
	
}
