package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

/**
 * This class contains data for second step of Diffie-Hellman key exchange.
 */
public class PeigCoreDHStep2Out
{
	private byte[] peigCorePubKeyEnc;
	/**
	 * Shared secret produced by the key agreement.
	 */
	private byte[] peigCoreSharedKey;
	
	byte[] getPubKey()
	{
		// Returns the stored array itself.
		return peigCorePubKeyEnc;
	}
	
	public void setPubKey(byte[] pub)
	{
		peigCorePubKeyEnc = Arrays.clone(pub);
	}
	
	byte[] getSecretKey()
	{
		return peigCoreSharedKey;
	}
	
	public void setSecretKey(byte[] secretKey)
	{
		peigCoreSharedKey = Arrays.clone(secretKey);
	}
}
