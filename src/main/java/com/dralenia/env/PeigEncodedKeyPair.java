/*
 * Holds an encoded private and public key as byte arrays. Setters pass their input through
 * Arrays.clone from com.dralenia.tools; getters return the stored array reference itself.
 */
package com.dralenia.env;

import com.dralenia.tools.Arrays;

public class PeigEncodedKeyPair {
	private byte[] encodedPrivateKey;
	private byte[] encodedPublicKey;
	
	public PeigEncodedKeyPair() {
		
	}
	
	public void setEncodedPrivateKey(byte[] encodedPrivateKey) {
		this.encodedPrivateKey = Arrays.clone(encodedPrivateKey);
	}
	public byte[] getEncodedPrivateKey() {
		return encodedPrivateKey;
	}
	public void setEncodedPublicKey(byte[] encodedPublicKey) {
		this.encodedPublicKey = Arrays.clone(encodedPublicKey);
	}
	public byte[] getEncodedPublicKey() {
		return encodedPublicKey;
	}
	
	
}
