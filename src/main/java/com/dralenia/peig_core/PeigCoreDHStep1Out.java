package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

import javax.crypto.KeyAgreement;

/**
 * This class contains data for first step of Diffie-Hellman key exchange.
 */
public class PeigCoreDHStep1Out
{
	private byte[] peigCorePubKeyEnc;
	/**
	 * The KeyAgreement carries the local private state from step 1, which is needed later to
	 * compute the shared secret.
	 */
	private KeyAgreement peigCoreKeyAgree;
	
	byte[] getPubKey()
	{
		// Returns the stored array itself.
		return peigCorePubKeyEnc;
	}
	
	public void setPubKey(byte[] pub)
	{
		peigCorePubKeyEnc = Arrays.clone(pub);
	}
	
	KeyAgreement getKeyAgree()
	{
		return peigCoreKeyAgree;
	}
	
	public void setKeyAgreement(KeyAgreement keyAgreement)
	{
		peigCoreKeyAgree = keyAgreement;
	}
}
