package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreIOEnv;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.env.PeigEncodedKeyPair;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.LocalParameterType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.CryptoCodes;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LCParamName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;
import com.dralenia.tools.Arrays;
import com.dralenia.util.CoreUtils;
import com.dralenia.util.encoding.Base64;

import java.math.BigInteger;
import java.util.StringTokenizer;

import javax.crypto.KeyAgreement;

import org.bouncycastle.math.ec.ECPoint;

public class PeigCoreMath {
	private PeigCoreMath() {
	}

	/**
	 * Generate new PEIG ID
	 * 
	 * @param peigMethod
	 * @param memory
	 * @return PEIG ID
	 * @throws Exception
	 */

	static byte[] getNewUidP(PeigCoreSecurityProfile peigMethod, PeigCoreMemory memory) throws Exception {
		// Random half-length ids are drawn until memory reports one as unique. The 1001st draw
		// throws instead of being checked, so a full store cannot loop forever.
		int counter = 0;
		byte[] got;
		do {
			// Half the identifier length is drawn, the same half size getFullUid copies from each
			// part. Example: length 32 gives 16 random bytes.
			got = PeigCryptoServices.generateRandom(peigMethod.getIdentificatorLength() / 2);
			counter++;
			if (counter > 1000) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}

		} while (!memory.isUidPeigUnique(got));

		return got;
	}

	/**
	 * Generate new encrypted asymmetric key pair for key exchange
	 * 
	 * @param peigMethod
	 * @return
	 * @throws Exception
	 */
	static PeigEncodedKeyPair getNewEncryptedKeyPair(PeigCoreSecurityProfile peigMethod) throws Exception {
		return PeigCryptoServices.generateEncodedAssymetricKeyPair(peigMethod);
	}

	/**
	 * Generate random PEIG core variable R
	 * 
	 * @param peigMethod
	 * @return R
	 * @throws Exception
	 */
	public static byte[] getNewRs(PeigCoreSecurityProfile peigMethod) throws Exception {
		return PeigCryptoServices.generateRandom(peigMethod.getRandomStringLength());

	}

	/**
	 * Encrypt message using asymmetric algorithm and public key
	 * 
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return eMsg is encrypted message bytes
	 * @throws Exception errors
	 */
	static byte[] doUkpEncryptMessage(byte[] msg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (msg == null) {
			return null;
		}

		return PeigCryptoServices.doAsymetricMessageEncrypt(msg, key, peig.getAsymetricKeyAlgorithm(),
				peig.getCipherTransformation());
	}

	/**
	 * Decrypt message using asymmetric algorithm and private key
	 * 
	 * @param eMsg is encrypted message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return msg is message bytes
	 * @throws Exception errors
	 */
	static byte[] doUkpDecryptMessage(byte[] eMsg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (eMsg == null) {
			return null;
		}

		return PeigCryptoServices.doAsymetricMessageDecrypt(eMsg, key, peig.getAsymetricKeyAlgorithm(),
				peig.getCipherTransformation());
	}

	/**
	 * Encrypt message using key agreement and secret key
	 * 
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return eMsg is encrypted message bytes
	 * @throws Exception errors
	 */
	static byte[] doInitEncryptMessage(byte[] msg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (msg == null) {
			return null;
		}

		// Without DH or ECDH in the init key agreement name, there is no agreed key, so the
		// message is returned as it is. Init calls pass key id 0, while the session variants pass
		// the caller's keyid.
		if (isKeyAgreement(peig)) {
			String cipherName;
						
			cipherName = getCipherName(peig);
			
			return PeigCryptoServices.doUkpSessionEncryptMessage(msg, key, peig.getHmacAlgorithmName(), cipherName,
					peig.getSymetricKeyLength(), 0, peig.getSignatureCodingName());
		} else {
			return msg;
		}
	}

	private static String getCipherName(PeigCoreSecurityProfile peig) {
		String cipherName;
		
		// AP_5 and AP_6 use the session cipher. Other methods take the text after the first "/" of
		// the key agreement name, e.g. "ECDH/AES" gives "AES"; with no "/" the whole name is used.
		// This is reached only after isKeyAgreement returned true, so the name is not null.
		if (peig.getMethodIndex() == APTypeName.AP_5_UKP2 || peig.getMethodIndex() == APTypeName.AP_6_UKP3) {
			cipherName = peig.getSessionCipherTransformationName();
		} else {
			// cipher part of the key agreement algorithm name (after "/")
			cipherName = peig.getInitKeyAgreementAlgorithmName()
					.substring(peig.getInitKeyAgreementAlgorithmName().indexOf("/") + 1);
		}
		return cipherName;
	}

	/**
	 * Decrypt message using key agreement and secret key
	 * 
	 * @param eMsg is encrypted message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return msg is message bytes
	 * @throws Exception errors
	 */
	static byte[] doInitDecryptMessage(byte[] eMsg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (eMsg == null) {
			return null;
		}

		if (isKeyAgreement(peig)) {
			String cipherName = getCipherName(peig);

			return PeigCryptoServices.doUkpSessionDecryptMessage(eMsg, key, peig.getHmacAlgorithmName(), cipherName,
					peig.getSymetricKeyLength(), 0, peig.getSignatureCodingName());
		} else {
			return eMsg;
		}
	}

	/**
	 * Encrypt message using global key
	 * 
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return eMsg is encrypted message bytes
	 * @throws Exception errors
	 */
	static byte[] doSessionUkpEncryptMessage(byte[] msg, byte[] key, PeigCoreSecurityProfile peig, int keyid)
			throws Exception {
		if (msg == null) {
			return null;
		}

		String cipherName = getGlobalKeyCipherName(peig);

		return PeigCryptoServices.doUkpSessionEncryptMessage(msg, key, peig.getHmacAlgorithmName(), cipherName,
				peig.getSymetricKeyLength(), keyid, peig.getSignatureCodingName());
		
	}

	private static String getGlobalKeyCipherName(PeigCoreSecurityProfile peig) {
		String cipherName;
		
		cipherName = peig.getSessionCipherTransformationName();

		return cipherName;
	}

	/**
	 * Decrypt message using global key
	 * 
	 * @param eMsg is encrypted message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return msg is message bytes
	 * @throws Exception errors
	 */
	public static byte[] doSessionUkpDecryptMessage(byte[] eMsg, byte[] key, PeigCoreSecurityProfile peig, int keyid)
			throws Exception {
		if (eMsg == null) {
			return null;
		}

		String cipherName = getGlobalKeyCipherName(peig);

		return PeigCryptoServices.doUkpSessionDecryptMessage(eMsg, key, peig.getHmacAlgorithmName(), cipherName,
				peig.getSymetricKeyLength(), keyid, peig.getSignatureCodingName());
	}

	/**
	 * Generate spare signature
	 * 
	 * @param msg  is message bytes
	 * @param peig is security profile
	 * @return sig is spare signature bytes
	 * @throws Exception errors
	 */
	public static byte[] spareSignMessage(byte[] msg, PeigCoreSecurityProfile peig) throws Exception {
		byte[] sig;

		int keySize;

		keySize = peig.getAsymetricKeySize();

		// A placeholder of real signature length: key size in bits / 8, e.g. 2048 gives 256 random
		// bytes. msg is not used.
		sig = PeigCryptoServices.generateRandom(keySize/8);

		return sig;
	}

	/**
	 * Sign message using asymmetric algorithm and private key
	 * 
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return sig is signature bytes
	 * @throws Exception errors
	 */
	static byte[] doUkpSign(byte[] msg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		// A null key gives a null signature rather than an exception. A null msg is passed on.
		if (key == null) {
			return null;
		}

		return PeigCryptoServices.asymmetricSignMessage(msg, key, peig.getAsymetricKeyAlgorithm(),
				peig.getSignatureAlgorithm(), peig.getVerificationMethod(), peig.getECGenParameterSpec());
	}

	/**
	 * Sign message using key agreement and secret key
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return sig is signature bytes
	 * @throws Exception errors
	 */
	static byte[] doInitUkpSign(byte[] msg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (msg == null) {
			return null;
		}

		// Without key agreement the "signature" is just a digest of msg, and key is not used.
		// doInitUkpVerify must choose the same branch, or verification fails.
		if (isKeyAgreement(peig)) {

			return PeigCryptoServices.doUkpSessionSignature(msg, key, peig.getHmacAlgorithmName(),
					peig.getSignatureCodingName());
		} else {
			return PeigCryptoServices.doDigest(msg, peig.getHashAlgorithm());
		}
	}

	/**
	 * Sign message using global key
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return sig is signature bytes
	 * @throws Exception errors
	 */
	
	static byte[] doSessionUkpSign(byte[] msg, byte[] key, PeigCoreSecurityProfile peig) throws Exception {
		if (msg == null) {
			return null;
		}

		return PeigCryptoServices.doUkpSessionSignature(msg, key, peig.getHmacAlgorithmName(),
				peig.getSignatureCodingName());
	}

	/**
	 * Is key agreement protocol part of security profile
	 * @param peig is security profile
	 * @return agreemnt
	 */
	static boolean isKeyAgreement(PeigCoreSecurityProfile peig) {
		boolean agreemnt;
		String keyAtrib;
		String alg;

		int idx;

		agreemnt = false;
		keyAtrib = peig.getInitKeyAgreementAlgorithmName();

		if (keyAtrib == null) {
			return agreemnt;
		}

		// Only the part before the first "/" is compared, ignoring case. A null name means no
		// agreement.
		idx = keyAtrib.indexOf("/");
		if (idx > -1) {
			alg = keyAtrib.substring(0, idx);
		} else {
			alg = keyAtrib;
		}

		if (CryptoCodes.CC_KA_DH.getValue().equalsIgnoreCase(alg)) {
			agreemnt = true;
		} else if (CryptoCodes.CC_KA_ECDH.getValue().equalsIgnoreCase(alg)) {
			agreemnt = true;
		}

		return agreemnt;
	}

	/**
	 * Verify signature using asymmetric algorithm and public key
	 * 
	 * @param msg  is message bytes
	 * @param key  is key bytes
	 * @param sig  is signature bytes
	 * @param peig is security profile
	 * @return result
	 * @throws Exception errors
	 */
	static boolean doUkpVerify(byte[] msg, byte[] key, byte[] sig, PeigCoreSecurityProfile peig)
			throws Exception {
		boolean result;

		result = false;

		// Any null argument gives false rather than an exception.
		if (sig == null) {
			return result;
		}

		if (msg == null) {
			return result;
		}

		if (key == null) {
			return result;
		}

		return PeigCryptoServices.isMessageAsymmetricSignatureEqual(msg, key, sig, peig.getAsymetricKeyAlgorithm(),
				peig.getSignatureAlgorithm(), peig.getVerificationMethod(), peig.getECGenParameterSpec());
	}

	/**
	 * Verify signature using key agreement and secret key
	 * @param msg  is message bytes
	 * @param sigc is signature bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return result
	 * @throws Exception errors
	 */
	static boolean doInitUkpVerify(byte[] msg, byte[] sigc, byte[] key, PeigCoreSecurityProfile peig)
			throws Exception {
		byte[] sig;
		
		if (msg == null) {
			return false;
		}

		if (sigc == null) {
			return false;
		}

		// The signature is recomputed the same way doInitUkpSign makes it, then compared byte for
		// byte.
		if (isKeyAgreement(peig)) {
			sig = PeigCryptoServices.doUkpSessionSignature(msg, key, peig.getHmacAlgorithmName(),
					peig.getSignatureCodingName());

			return com.dralenia.tools.Arrays.areEqual(sig, sigc);
		} else {
			
			sig = PeigCryptoServices.doDigest(msg, peig.getHashAlgorithm());
			
			return com.dralenia.tools.Arrays.areEqual(sig, sigc);
		}
	}

	/**
	 * Verify signature using global key
	 * @param msg  is message bytes
	 * @param sigc is signature bytes
	 * @param key  is key bytes
	 * @param peig is security profile
	 * @return result
	 * @throws Exception errors
	 */
	static boolean doSessionUkpVerify(byte[] msg, byte[] sigc, byte[] key, PeigCoreSecurityProfile peig)
			throws Exception {
		byte[] sig;

		if (msg == null) {
			return false;
		}

		if (sigc == null) {
			return false;
		}

		sig = PeigCryptoServices.doUkpSessionSignature(msg, key, peig.getHmacAlgorithmName(),
					peig.getSignatureCodingName());

		return com.dralenia.tools.Arrays.areEqual(sig, sigc);
	}

	/**
	 * Calculate auth key from shared secret and salt
	 * @param secret 
	 * @param peig is security profile
	 * @return result auth key
	 * @throws Exception errors
	 */
	public static byte[] doUkpAuthKey(byte[] secret, PeigCoreSecurityProfile peig) throws Exception {
		byte[] symKey;

		if (secret == null) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		// The text labels passed to hmacSecondaryKey in this class keep each derived key apart,
		// even when the secret is the same. Changing a label changes every key derived with it, so
		// values already stored or held by the peer would no longer match.
		symKey = PeigCryptoServices.hmacSecondaryKey(secret, "authKey", peig.getHmacAlgorithmName(),
				peig.getSignatureCodingName());

		// The result is truncated or zero-padded to the auth key length. Example: a 32-byte HMAC
		// with length 16 keeps 16 bytes; with length 48 it gets 16 trailing zeros.
		symKey = copyOf(symKey, peig.getAuthKeyLength());

		return symKey;
	}

	/**
	 * Calculate AC key from shared secret and salt
	 * @param secret 
	 * @param peig is security profile
	 * @return result AC key
	 * @throws Exception errors
	 */
	public static byte[] doUkpAnticopyKey(byte[] secret, PeigCoreSecurityProfile peig) throws Exception {
		byte[] symKey;

		if (secret == null) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		symKey = PeigCryptoServices.hmacSecondaryKey(secret, "anticopyKey", peig.getHmacAlgorithmName(),
				peig.getSignatureCodingName());

		return symKey;
	}

	/**
	 * Calculate AC key from shared secret and salt
	 * @param secret 
	 * @param peig is security profile
	 * @param index auth key index
	 * @return result AC key
	 * @throws Exception errors
	 */
	public static byte[] doUkpAnticopyKey(byte[] secret, PeigCoreSecurityProfile peig, int index) throws Exception {
		byte[] symKey;

		if (secret == null) {
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		// The index is appended as decimal text, e.g. 3 gives "anticopyKey3". The label of the
		// overload without an index never equals an indexed one.
		symKey = PeigCryptoServices.hmacSecondaryKey(secret, "anticopyKey" + index, peig.getHmacAlgorithmName(),
				peig.getSignatureCodingName());

		return symKey;
	}

	/**
	 * Compare if 2 hashes are the same
	 * @param hash1 first hash
	 * @param hash2 second hash
	 * @return is equal hash
	 */
	
	public static boolean isHashEqual(byte[] hash1, byte[] hash2) {
		
		boolean retval;

		retval = false;

		if (hash1 == null) {
			return retval;
		}
		
		if (hash2 == null) {
			return retval;
		}
		
		// Null never matches, not even two nulls; this differs from areEqual below.
		if (hash1.length != hash2.length) {
			return retval;
		}
		
		retval = com.dralenia.tools.Arrays.areEqual(hash1, hash2);

		return retval;
		
	}
	
	static PeigCoreDHStep1Out keyAgreementProtocolStep1(PeigCoreSecurityProfile peig) throws Exception {
		return PeigCryptoServices.keyAgreementProtocolStep1(peig);
	}

	static PeigCoreDHStep2Out keyAgreementProtocolStep2(byte[] initPu, PeigCoreSecurityProfile peig) throws Exception {

		return PeigCryptoServices.keyAgreementProtocolStep2(initPu, peig);
	}

	static byte[] keyAgreementProtocolStep3(byte[] agPu, KeyAgreement agreement, PeigCoreSecurityProfile peig)
			throws Exception {

		return PeigCryptoServices.keyAgreementProtocolStep3(agPu, agreement, peig.getInitKeyAgreementAlgorithmName());
	}

	/**
	 * Random pause. Three random bytes are read little-endian into 0..16777215, scaled to 0..5000
	 * ms, then multiplied by factor. Example: bytes FF FF 7F give 8388607, about 2499 ms; with
	 * factor 2 that becomes 4998 ms.
	 */
	public static void getRandomDelay(int factor) {
		byte[] retVal;
		long delay;
		int lenght = 3;
		int coef;
		double maxTimeoutMs = PeigCoreConstants.PEIG_RANDOM_DELAY_RANGE;

		// A factor below 1 is raised to 1, so the scaling is never negative or zero. The delay
		// itself can still be 0 when the random value is 0.
		if (factor < 1) {
			factor = 1;
		}
		
		try {
			retVal = PeigCryptoServices.generateRandom(lenght);
			coef=0;
			for (int i=0; i<lenght; i++) {
				coef = coef + ((retVal[i] & 0xFF) << (i*8));
			}
		} catch (Exception e) {
			// no random available - use the maximal delay
			CoreUtils.ThreadSleep(PeigCoreConstants.PEIG_RANDOM_DELAY_RANGE);
			return;
		}
		double dcoef = coef;
		double dlen = 256*256*256;
		double ddelay= dcoef*maxTimeoutMs/(dlen-1);
		delay = (long) ddelay * factor;
		
		CoreUtils.ThreadSleep(delay);
	}

	/**
	 * Calculate final security profile
	 * @param methodIndex method index
	 * @param peigMethod new security profile
	 * @param oldPeigMethod old security profile
	 * @return result security profile
	 */

	static PeigCoreSecurityProfile getFinalSecurityParameters(APTypeName methodIndex,
			PeigCoreSecurityProfile peigMethod, PeigCoreSecurityProfile oldPeigMethod) {
		PeigCoreSecurityProfile outPeig;

		long time;
		long time1;
		int i;
		int i1;

		outPeig = new PeigCoreSecurityProfile();

		outPeig.setMethodIndex(methodIndex);
		outPeig.setIdentificatorLength(peigMethod.getIdentificatorLength());

		outPeig.setVerificationMethod(methodIndex);

		// Merging profiles. With no old profile, the new values are taken as they are, and the
		// validity count gets plus one. With an old profile, the stricter value wins: the smaller
		// validity time and count, and the larger orange time and count. MAX_VALUE means
		// unlimited, so an unlimited side never wins the min or max. Example: old validity 100 and
		// new 50 give 50; old 100 and new unlimited give 100.
		if (oldPeigMethod == null) {
			outPeig.setAuthKeyLength(peigMethod.getAuthKeyLength());
		} else {
			// The auth key length never shrinks; the larger of old and new is kept.
			outPeig.setAuthKeyLength(Math.max(oldPeigMethod.getAuthKeyLength(), peigMethod.getAuthKeyLength()));
		}

		// The anticopy length is copied only when positive; otherwise outPeig keeps its own
		// default.
		if (peigMethod.getAnticopyVectorLength() > 0) {
			outPeig.setAnticopyVectorLength(peigMethod.getAnticopyVectorLength());
		}

		if (oldPeigMethod == null) {
			outPeig.setValidityTime(peigMethod.getValidityTime());
			outPeig.setOrangeTime(peigMethod.getOrangeTime());
			// The guard stops +1 from overflowing, so Integer.MAX_VALUE stays "unlimited".
			if (peigMethod.getValidityCount() < Integer.MAX_VALUE) {
				outPeig.setValidityCount(peigMethod.getValidityCount() + 1);
			} else {
				outPeig.setValidityCount(Integer.MAX_VALUE);
			}
			outPeig.setOrangeCount(peigMethod.getOrangeCount());
		} else {
			if (peigMethod.getValidityTime() < Long.MAX_VALUE) {
				if (oldPeigMethod.getValidityTime() < Long.MAX_VALUE) {
					time = Math.min(oldPeigMethod.getValidityTime(), peigMethod.getValidityTime());
				} else {
					time = peigMethod.getValidityTime();
				}
			} else {
				if (oldPeigMethod.getValidityTime() < Long.MAX_VALUE) {
					time = oldPeigMethod.getValidityTime();
				} else {
					time = Long.MAX_VALUE;
				}
			}

			outPeig.setValidityTime(time);

			if (peigMethod.getOrangeTime() < Long.MAX_VALUE) {
				if (oldPeigMethod.getOrangeTime() < Long.MAX_VALUE) {
					time1 = Math.max(oldPeigMethod.getOrangeTime(), peigMethod.getOrangeTime());
				} else {
					time1 = peigMethod.getOrangeTime();
				}
			} else {
				if (oldPeigMethod.getOrangeTime() < Long.MAX_VALUE) {
					time1 = oldPeigMethod.getOrangeTime();
				} else {
					time1 = Long.MAX_VALUE;
				}
			}

			outPeig.setOrangeTime(time1);

			if (peigMethod.getValidityCount() < Integer.MAX_VALUE) {
				if (oldPeigMethod.getValidityCount() < Integer.MAX_VALUE) {
					// The stricter count gets plus one. Example: min(10, 7) + 1 = 8.
					i1 = Math.min(oldPeigMethod.getValidityCount(), peigMethod.getValidityCount()) + 1;
				} else {
					i1 = peigMethod.getValidityCount() + 1;
				}
			} else {
				if (oldPeigMethod.getValidityCount() < Integer.MAX_VALUE) {
					i1 = oldPeigMethod.getValidityCount() + 1;
				} else {
					i1 = Integer.MAX_VALUE;
				}
			}

			outPeig.setValidityCount(i1);

			if (peigMethod.getOrangeCount() < Integer.MAX_VALUE) {
				if (oldPeigMethod.getOrangeCount() < Integer.MAX_VALUE) {
					i = Math.max(oldPeigMethod.getOrangeCount(), peigMethod.getOrangeCount());
				} else {
					i = peigMethod.getOrangeCount();
				}
			} else {
				if (oldPeigMethod.getOrangeCount() < Integer.MAX_VALUE) {
					i = oldPeigMethod.getOrangeCount();
				} else {
					i = Integer.MAX_VALUE;
				}
			}

			outPeig.setOrangeCount(i);
		}

		// Only AP_4, AP_5 and AP_6 are handled, and all three share the PeigCoreAuthMethod4 local
		// control. Any other method throws.
		switch (methodIndex) {
		case AP_4_UKP:
		case AP_5_UKP2:
		case AP_6_UKP3:
			return PeigCoreAuthMethod4.securityParametersLocalControl(outPeig, peigMethod, oldPeigMethod);

		default:
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}
	}

	/**
	 * Extract PEIG security profile from organization PEIG to PEIG Core Security Profile
	 * @param apData organization profile
	 * @param methodIndex method index
	 * @return result peig profile
	 */
	static PeigCoreSecurityProfile getSecurityParametersLocalControl(PeigLocalSecurityProfile apData,
			APTypeName methodIndex) {

		PeigCoreSecurityProfile spLocal;

		spLocal = new PeigCoreSecurityProfile();

		spLocal.setValidityTime(apData.getValidityTimeId());
		spLocal.setOrangeTime(apData.getOrangeTimeId());
		spLocal.setValidityCount(apData.getValidityCountId());
		spLocal.setOrangeCount(apData.getOrangeCountId());

		spLocal.setVerificationMethod(methodIndex);

		// AP_4 also carries the asymmetric key size; AP_5 and AP_6 carry only random and symmetric
		// lengths. Other methods throw.
		switch (methodIndex) {
		case AP_4_UKP:
			spLocal.setAsymetricKeySize(apData.getAsymetricKeyLenght());
			spLocal.setRandomStringLength(apData.getRandomStringLenght());
			spLocal.setSymetricKeyLength(apData.getSymetricKeyLength());
			break;
		case AP_5_UKP2:
			spLocal.setRandomStringLength(apData.getRandomStringLenght());
			spLocal.setSymetricKeyLength(apData.getSymetricKeyLength());
			break;
		case AP_6_UKP3:
			spLocal.setRandomStringLength(apData.getRandomStringLenght());
			spLocal.setSymetricKeyLength(apData.getSymetricKeyLength());
			break;

		default:
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		spLocal.setMethodIndex(methodIndex);

		return spLocal;
	}

	static PeigCoreExtObjectProfile getExObjectSPLocalControl(PeigCoreIOEnv env, EOPTypeName extObjectIndex,
			int methodIndex) {
		PeigCoreExtObjectProfile outSP;

		outSP = env.getExtObjectParameters(extObjectIndex, methodIndex);

		// The type reported by env is overwritten with the requested type.
		outSP.setExtObjectType(extObjectIndex);

		return outSP;

	}

	/**
	 * Get method to current security profile
	 * 
	 * @param sp is security profile
	 * @return
	 */
	static APTypeName getAuthMethod(PeigCoreSecurityProfile sp) {

		if (sp == null) {
			return APTypeName.AP_UNKNOWN;
		}

		// Every algorithm name must be known, with null or empty accepted, before the method
		// check. Any failure gives AP_UNKNOWN instead of an exception.
		if (!isKnownCryptoName(sp.getAsymetricKeyAlgorithm())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getCipherTransformation())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getHashAlgorithm())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getHmacAlgorithmName())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getInitKeyAgreementAlgorithmName())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getSessionCipherTransformationName())) {
			return APTypeName.AP_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getSignatureAlgorithm())) {
			return APTypeName.AP_UNKNOWN;
		}

		// The verification method picks the result. All three methods are checked by
		// PeigCoreAuthMethod4.verifySecurityProfile.
		switch (sp.getVerificationMethod()) {
		case AP_4_UKP:
			if (PeigCoreAuthMethod4.verifySecurityProfile(sp)) {
				return APTypeName.AP_4_UKP;
			}
			break;
		case AP_5_UKP2:
			if (PeigCoreAuthMethod4.verifySecurityProfile(sp)) {
				return APTypeName.AP_5_UKP2;
			}
			break;
		case AP_6_UKP3:
			if (PeigCoreAuthMethod4.verifySecurityProfile(sp)) {
				return APTypeName.AP_6_UKP3;
			}
			break;

		default:
			return APTypeName.AP_UNKNOWN;
		}
		return APTypeName.AP_UNKNOWN;
	}

	/**
	 * Get type to current external object
	 * 
	 * @param sp is SP for external object
	 * @return object type for SP
	 */

	static EOPTypeName getExtObjectType(PeigCoreExtObjectProfile sp) {
		if (sp == null) {
			return EOPTypeName.EOP_TYPE_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getAsymetricKeyAlgorithm())) {
			return EOPTypeName.EOP_TYPE_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getHashAlgorithm())) {
			return EOPTypeName.EOP_TYPE_UNKNOWN;
		}

		if (!isKnownCryptoName(sp.getSignatureAlgorithm())) {
			return EOPTypeName.EOP_TYPE_UNKNOWN;
		}

		switch (sp.getExtObjectType()) {
		case EOP_TYPE_0_PEIG_MGMT:
			if (PeigCoreExObject0.verifySecurityProfile(sp)) {
				return EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
			}
			break;
		case EOP_TYPE_1_CRYPTO:
			if (PeigCoreExObject1.verifySecurityProfile(sp)) {
				return EOPTypeName.EOP_TYPE_1_CRYPTO;
			}
			break;
		case EOP_TYPE_2_TEMPLATE:
			if (PeigCoreExObject2Example.verifySecurityProfile(sp)) {
				return EOPTypeName.EOP_TYPE_2_TEMPLATE;
			}
			break;
		case EOP_TYPE_3_BROWSER_CONTROL:
			if (PeigCoreExObject3.verifySecurityProfile(sp)) {
				return EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL;
			}
			break;

		default:
			return EOPTypeName.EOP_TYPE_UNKNOWN;
		}

		return EOPTypeName.EOP_TYPE_UNKNOWN;
	}

	/**
	 * Get absolute time, count parameters from relative time, count parameters
	 * 
	 * @param peigMethod is security profile with relative time, count parameters
	 * @return the security parameters with absolute time, count parameters
	 */
	static PeigCoreSecurityProfile getAbsoluteTimeSecurityParameters(PeigCoreSecurityProfile peigMethod) {
		PeigCoreSecurityProfile outPeig;

		outPeig = new PeigCoreSecurityProfile();

		outPeig.setMethodIndex(peigMethod.getMethodIndex());
		outPeig.setIdentificatorLength(peigMethod.getIdentificatorLength());

		// Relative seconds become absolute UTC milliseconds: now + seconds * 1000. Example: 3600
		// gives now + 3,600,000.
		if (peigMethod.getValidityTime() < Long.MAX_VALUE) {
			outPeig.setValidityTime(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()
					+ peigMethod.getValidityTime() * 1000);
		} else {
			outPeig.setValidityTime(Long.MAX_VALUE);
		}

		if (peigMethod.getOrangeTime() < Long.MAX_VALUE) {
			// Orange time is counted back from the validity end. Example: validity 3600 and orange
			// 600 give now + 3,000,000 ms, which is 600 s before expiry. Unlimited validity makes
			// orange unlimited too.
			if (peigMethod.getValidityTime() == Long.MAX_VALUE) {
				outPeig.setOrangeTime(Long.MAX_VALUE);
			} else {
				outPeig.setOrangeTime(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()
						+ (peigMethod.getValidityTime() - peigMethod.getOrangeTime()) * 1000);
			}
		} else {
			outPeig.setOrangeTime(Long.MAX_VALUE);
		}

		// Counts are copied unchanged; only the times are turned into absolute values.
		outPeig.setValidityCount(peigMethod.getValidityCount());
		outPeig.setOrangeCount(peigMethod.getOrangeCount());

		outPeig.setSecurityProfileName(peigMethod.getSecurityProfileName());
		outPeig.setVerificationMethod(peigMethod.getVerificationMethod());
		outPeig.setHashAlgorithm(peigMethod.getHashAlgorithm());
		outPeig.setSecretInfoLength(peigMethod.getSecretInfoLength());
		outPeig.setAsymetricKeyAlgorithm(peigMethod.getAsymetricKeyAlgorithm());
		outPeig.setAsymetricKeySize(peigMethod.getAsymetricKeySize());
		outPeig.setSignatureAlgorithm(peigMethod.getSignatureAlgorithm());
		outPeig.setCipherTransformation(peigMethod.getCipherTransformation());
		outPeig.setRandomStringLength(peigMethod.getRandomStringLength());
		outPeig.setAuthKeyLength(peigMethod.getAuthKeyLength());
		outPeig.setInitKeyAgreementAlgorithmName(peigMethod.getInitKeyAgreementAlgorithmName());
		outPeig.setSecretInfoLength(peigMethod.getSecretInfoLength());
		outPeig.setRandomStringLength(peigMethod.getRandomStringLength());
		outPeig.setSessionCipherTransformationName(peigMethod.getSessionCipherTransformationName());
		outPeig.setSessionCipherTransformationName(peigMethod.getSessionCipherTransformationName());
		outPeig.setHmacAlgorithmName(peigMethod.getHmacAlgorithmName());
		outPeig.setSignatureCodingName(peigMethod.getSignatureCodingName());
		outPeig.setAnticopyVectorLength(peigMethod.getAnticopyVectorLength());
		outPeig.setECGenParameterSpec(peigMethod.getECGenParameterSpec());

		outPeig.setSymetricKeyLength(peigMethod.getSymetricKeyLength());
		
		outPeig.setHomeAimMode(peigMethod.getHomeAimMode());
		outPeig.setHomeAimSpid(peigMethod.getHomeAimSpid());
		outPeig.setHomeAimR3Url(peigMethod.getHomeAimR3Url());
		outPeig.setHomeAimGuiUrl(peigMethod.getHomeAimGuiUrl());
		outPeig.setHomeAimName(peigMethod.getHomeAimName());

		return outPeig;
	}

	static byte[] getFullUid(byte[] fileUid1, byte[] fileUid2, PeigCoreSecurityProfile peigMethod) {

		byte[] fileUid;

		// The first half comes from fileUid1 and the second from fileUid2; each must hold at least
		// length / 2 bytes. With an odd length, the last byte stays zero: length 5 takes bytes 0-1
		// and 2-3, and byte 4 is 0.
		fileUid = new byte[peigMethod.getIdentificatorLength()];

		int x;

		for (x = 0; x < fileUid.length; x++) {
			fileUid[x] = 0;
		}

		for (x = 0; x < peigMethod.getIdentificatorLength() / 2; x++) {
			fileUid[x] = fileUid1[x];
		}
		for (x = 0; x < peigMethod.getIdentificatorLength() / 2; x++) {
			fileUid[x + peigMethod.getIdentificatorLength() / 2] = fileUid2[x];
		}

		return fileUid;
	}

	static boolean isUidValid(PeigCoreSecurityProfile peig) {
		boolean retval;

		retval = true;

		long validityTime;
		int validityCount;

		validityTime = peig.getValidityTime();
		validityCount = peig.getValidityCount();

		// MAX_VALUE skips a check as unlimited. The id is invalid once now is past validityTime or
		// the count is below 0.
		if (validityTime < Long.MAX_VALUE) {
			if (PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis() > validityTime) {
				retval = false;
			}
		}

		if (validityCount < Integer.MAX_VALUE) {
			if (validityCount < 0) {
				retval = false;
			}
		}

		return retval;
	}

	static boolean isUidInValidityRange(PeigCoreSecurityProfile peig) {
		boolean retval;

		retval = true;

		long validityTime;
		int validityCount;

		validityTime = peig.getValidityTime();
		validityCount = peig.getValidityCount();

		if (validityTime < Long.MAX_VALUE) {
			if (PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis() > validityTime) {
				retval = false;
			}
		}

		if (validityCount < Integer.MAX_VALUE) {
			// Stricter than isUidValid: at least 5 uses must remain.
			if (validityCount < 5) {
				retval = false;
			}
		}

		return retval;
	}

	static boolean isUidOrange(PeigCoreSecurityProfile peig) {
		boolean retval;
		long orangeTime;
		int orangeCount;
		int validityCount;

		retval = false;

		orangeTime = peig.getOrangeTime();
		validityCount = peig.getValidityCount();

		// Either condition alone makes the id orange: the orange time has passed, or the remaining
		// count fell below the orange count.
		if (orangeTime < Long.MAX_VALUE) {
			if (PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis() > orangeTime) {
				retval = true;
			}
		}

		orangeCount = peig.getOrangeCount();

		if (validityCount < Integer.MAX_VALUE) {
			if (validityCount < orangeCount) {
				retval = true;
			}
		}

		return retval;
	}
	
	/**
	 * Determine if the SPIDs are equal
	 * 
	 * @param spid1
	 * @param spid2
	 * @return true if the SPIDs are equal, else false
	 */
	static boolean isSpidEqual(char[] spid1, char[] spid2) {
		if (spid1 == null) {
			return false;
		}

		if (spid2 == null) {
			return false;
		}

		// Text is compared ignoring case; null never matches.
		return (new String(spid1)).equalsIgnoreCase(new String(spid2));
	}

	/**
	 * 
	 * @param spid1
	 * @param spid2
	 * @return true if the spid2 is included in spid1 else false
	 */
	static boolean isSpidIncluded(char[] spid1, char[] spid2) {
		// ANY_SPID as spid2 matches everything. Otherwise the compare is exact and case-sensitive,
		// unlike isSpidEqual.
		if (com.dralenia.tools.Arrays.areEqual(PeigCoreConstants.ANY_SPID, spid2)) {
			return true;
		}
		if (com.dralenia.tools.Arrays.areEqual(spid1, spid2)) {
			return true;
		}
		return false;
	}

	/**
	 * Determine if the Ext Object names are equal
	 * 
	 * @param extName1
	 * @param extName2
	 * @return true if the names are equal, else false
	 */
	static boolean isExObjectNameEqual(char[] extName1, char[] extName2) {

		// Two nulls count as equal here, unlike isSpidEqual.
		if (extName1 == null && extName2 == null) {
			return true;
		}

		if (extName1 == null) {
			return false;
		}

		if (extName2 == null) {
			return false;
		}

		return com.dralenia.tools.Arrays.areEqual(extName1, extName2);
	}

	static boolean isSParVersionValid(String version) {
		boolean res;
		int idx;
		int found;

		found = 0;
		// Index 0 is never compared; only indices 1-12 are searched, so each version table needs
		// at least 13 entries. A null version counts as valid.
		idx = 1;

		if (version == null) {
			return true;
		}

		do {
			if (PeigCoreConstants.PEIG_SPAR_VERSION[idx].equalsIgnoreCase(version)) {
				found = idx;
			}
			idx = idx + 1;
		} while ((found == 0) && (idx < PeigCoreConstants.PEIG_VERSION_LIST_LENGTH));

		if (found != 0) {
			res = true;
		} else {
			res = false;
		}

		return res;
	}

	static boolean isR2InterfaceVersionValid(PeigCoreInput in) {
		boolean res;
		int idx;
		int found;

		String version;

		version = in.getVersion();

		found = 0;
		idx = 1;

		if (version == null) {
			return true;
		}

		do {
			if (PeigCoreConstants.PEIG_R2_VERSION[idx].equalsIgnoreCase(version)) {
				found = idx;
			}
			idx = idx + 1;
		} while ((found == 0) && (idx < PeigCoreConstants.PEIG_VERSION_LIST_LENGTH));

		if (found != 0) {
			res = true;
		} else {
			res = false;
		}

		return res;
	}
	
	static boolean isR3InterfaceVersionValid(String version) {
		boolean res;
		int idx;
		int found;

		found = 0;
		idx = 1;

		if (version == null) {
			return true;
		}

		do {
			if (PeigCoreConstants.PEIG_R3_VERSION[idx].equalsIgnoreCase(version)) {
				found = idx;
			}
			idx = idx + 1;
		} while ((found == 0) && (idx < PeigCoreConstants.PEIG_VERSION_LIST_LENGTH));

		if (found != 0) {
			res = true;
		} else {
			res = false;
		}

		return res;
	}

	public static byte[] getLocalFactorSecret(byte[] secret, String algorithm) throws Exception {
		return PeigCryptoServices.doDigest(secret, algorithm);
 	}

	public static byte[] getMeetingRoomId(byte[] secret, String algorithm, String coding) throws Exception {
		return PeigCryptoServices.hmacSecondaryKey(secret, "MeetingRoomId", algorithm, coding);
 	}

	static boolean canMethodBeExecuted(char[] spid, PeigObjectMethod method, PeigCoreIdRecord record, int index) {

		boolean result;

		result = false;

		// The owning SPID is always allowed. Integer.MAX_VALUE marks findExtObject's default
		// object and is allowed too. Otherwise the object's execute rights decide, so index must
		// be a real entry, not -1 or MIN_VALUE.
		if (isSpidEqual(spid, record.getSpid())) {
			result = true;
			return result;
		}

		if (index == Integer.MAX_VALUE) {
			result = true;
			return result;
		}

		if (record.getExtObjectProfile(index).isObjectExecuteRight(spid, method)) {
			result = true;
			return result;
		}

		return result;
	}

	public static boolean isPeigStoreVersionValid(String version) {
		boolean ret = false;

		// Text after the first "_" is ignored, e.g. "4.0_2" gives "4.0". Only 4.0 and 3.1 are
		// accepted.
		int i = version.indexOf("_");
		if (i > 0) {
			version = version.substring(0, i);
		}

		if ("4.0".equalsIgnoreCase(version)) {
			ret = true;
		} else if ("3.1".equalsIgnoreCase(version)) {
			ret = true;
		} 

		return ret;

	}

	public static boolean isPeigStoreOther(String version) {
		boolean ret = false;

		
		return ret;

	}
	
	static boolean isKnownCryptoName(String name) {
		boolean res;
		StringTokenizer st;
		int idx;

		res = false;

		// Null or empty names count as known, so optional fields do not fail a profile. A name
		// with "/" needs every part known, e.g. all three parts of "AES/CBC/PKCS5Padding".
		if (name == null) {
			res = true;
			return res;
		} else if (name.length() == 0) {
			res = true;
			return res;
		} else if (name.indexOf("/") > -1) {
			st = new StringTokenizer(name, "/");

			res = true;
			while (st.hasMoreTokens()) {
				name = st.nextToken();
				if (CryptoCodes.create(name) == CryptoCodes.CC_UNKNOWN) {
					res = false;
					return res;
				} else {
					res = true;
				}
			}
		} else if (name.indexOf("with") > -1) {

			st = new StringTokenizer(name, "with");

			res = true;
			while (st.hasMoreTokens()) {
				name = st.nextToken();
				if (CryptoCodes.create(name) == CryptoCodes.CC_UNKNOWN) {
					res = false;
					return res;
				} else {
					res = true;
				}
			}
		} else {
			idx = CryptoCodes.create(name).ordinal();
			if (idx != CryptoCodes.CC_UNKNOWN.ordinal()) {
				res = true;
			}
		}

		return res;

	}

	/**
	 * The result is truncated or zero-padded to l bytes; s must not be null.
	 */
	static byte[] copyOf(byte[] s, int l) {
		byte[] d;
		d = new byte[l];

		System.arraycopy(s, 0, d, 0, Math.min(s.length, l));

		return d;
	}

	/**
	 * Null parts count as empty, so the result is never null; three nulls give an empty array.
	 */
	static byte[] concatOf(byte[] s1, byte[] s2, byte[] s3) {
		byte[] d;

		int len1;
		int len2;
		int len3;

		len1 = 0;
		len2 = 0;
		len3 = 0;

		if (s1 != null) {
			len1 = s1.length;
		}
		if (s2 != null) {
			len2 = s2.length;
		}
		if (s3 != null) {
			len3 = s3.length;
		}

		d = new byte[len1 + len2 + len3];

		if (len1 > 0) {
			System.arraycopy(s1, 0, d, 0, len1);
		}
		if (len2 > 0) {
			System.arraycopy(s2, 0, d, len1, len2);
		}
		if (len3 > 0) {
			System.arraycopy(s3, 0, d, len1 + len2, len3);
		}

		return d;
	}

	/**
	 * Determine if peigID is different from PeigID part in PeigMgmt X object if
	 * exists
	 * 
	 * Note: null values are not changing values
	 * 
	 * @return true if the PeigID is different from PeigID part in PeigMgmt X object
	 *         if exists, else false
	 * @throws Exception
	 */
	static boolean isPeigIdChanged(PeigCorePeigId peigID, PeigCoreIdRecord record) throws Exception {
		PeigCorePeigManagementRecord peigInfo;

		// Only non-null fields of peigID are compared. A value set where the stored one is missing
		// counts as a change.
		peigInfo = record.getPeigMgmt();

		if (peigInfo == null) {
			// no previous peigID exists - old peigID is not changing peigID
			if (peigID == null) {
				return false;
			} else {
				if (peigID.getPeigName() != null || peigID.getPeigColor() != null || peigID.getPeigType() != null) {
					return true;
				} else {
					// all peigID values are null - no new values
					return false;
				}

			}
		}

		// previous peigID exists
		if (peigID == null) {
			// null peaigID not changes values
			return false;
		} else {
			// compare values
			if (peigID.getPeigName() != null) {
				if (peigInfo.getPeigName() == null) {
					return true;
				} else if (!peigID.getPeigName().equals(peigInfo.getPeigName())) {
					return true;
				}
			}

			if (peigID.getPeigType() != null) {
				if (peigInfo.getPeigType() == null) {
					return true;
				} else if (!peigID.getPeigType().equals(peigInfo.getPeigType())) {
					return true;
				}
			}

			if (peigID.getPeigColor() != null) {
				if (peigInfo.getPeigColor() == null) {
					return true;
				} else if (!peigID.getPeigColor().equals(peigInfo.getPeigColor())) {
					return true;
				}
			}

		}

		return false;

	}

	static boolean isXObjectMethodSupported(EOPTypeName objectType, PeigObjectMethod method) {
		switch (objectType) {
		case EOP_TYPE_0_PEIG_MGMT:
			return PeigCoreExObject0.isMethodSupported(method);
		case EOP_TYPE_1_CRYPTO:
			return PeigCoreExObject1.isMethodSupported(method);
		case EOP_TYPE_2_TEMPLATE:
			return PeigCoreExObject2Example.isMethodSupported(method);

		case EOP_TYPE_3_BROWSER_CONTROL:
			return PeigCoreExObject3.isMethodSupported(method);
		default:
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

	}

	/**
	 * Return index of ExtObject in XProfiles
	 * 
	 * @param SPID
	 * @param objectType
	 * @param method     is the processed method
	 * @return index of the object, Integer.MAX_VALUE for the default objects, -1
	 *         if the method is not supported, Integer.MIN_VALUE if the object is
	 *         not unique
	 */

	public static int findExtObject(char[] SPID, EOPTypeName objectType, PeigObjectMethod method,
			PeigCoreIdRecord record) {
		int extindx;
		int i;
		boolean x0;

		x0 = false;

		if (record == null) {
			return -1;
		}

		if (record.getLastExtObjectIndex() < 0) {
			// EOP_TYPE_0_PEIG_MGMT, EOP_TYPE_1_CRYPTO, EOP_TYPE_3_BROWSER_CONTROL
			// is defined with SP from organization PEIG
			// => if no extObject (PeigParams) => X0,X1,X3 will be supported for all methods
			// and SPIDs
			if (isXObjectMethodSupported(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, method)
					|| isXObjectMethodSupported(EOPTypeName.EOP_TYPE_1_CRYPTO, method)
					|| isXObjectMethodSupported(EOPTypeName.EOP_TYPE_3_BROWSER_CONTROL, method)) {
				return Integer.MAX_VALUE;
			} else {
				return -1;
			}
		}

		extindx = -1;

		for (i = 0; i <= record.getLastExtObjectIndex(); i++) {
			// An empty SPID is treated like null, so the entry is selected by type alone. A second
			// match returns Integer.MIN_VALUE rather than picking either one.
			if ((SPID == null) || (com.dralenia.tools.Arrays.areEqual(SPID, "".toCharArray()))) {
				// SPID is null
				if (objectType == record.getExtObjectProfile(i).getExtObjectType()) {
					if (isXObjectMethodSupported(objectType, method)) {
						if (extindx == -1) {
							extindx = i;
						} else {
							// return error - X object is not unique
							return Integer.MIN_VALUE;
						}
					}
				}
			} else {
				// SPID is not null
				if (objectType == EOPTypeName.EOP_TYPE_UNKNOWN) {
					if (isSpidEqual(SPID, record.getExtObjectRecord(i).getObjectName())) {
						if (isXObjectMethodSupported(record.getExtObjectProfile(i).getExtObjectType(), method)) {
							if (extindx == -1) {
								extindx = i;
							} else {
								// return error - X object is not unique
								return Integer.MIN_VALUE;
							}
						}
					}
				} else {
					if (record.getExtObjectProfile(i).getExtObjectType() == objectType) {
						// Static types (X0, X1, X3) match on type alone, whatever the object name.
						// The template type matches only when its object name equals the SPID,
						// ignoring case.
						if (isStaticType(objectType)
								|| isSpidEqual(SPID, record.getExtObjectRecord(i).getObjectName())) {
							if (isXObjectMethodSupported(objectType, method)) {
								if (extindx == -1) {
									extindx = i;
								} else {
									// return error - X object is not unique
									return Integer.MIN_VALUE;
								}
							}
						}
					}
				}
			}
		}

		if (extindx != -1) {
			return extindx;
		}

		// object is not explicitly defined in xprofiles
		// default values -> default security parameters from organization peig
		// single default X object doesn't exist, yet

		for (i = 0; i <= record.getLastExtObjectIndex(); i++) {
			if (isStaticType(record.getExtObjectProfile(i).getExtObjectType())) {
				// if static object then check explicitly
				x0 = true;
			}

			if (x0 == false) {
				// no static object found so far - the default objects apply
				if (!isXObjectMethodSupported(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, method)
						&& !isXObjectMethodSupported(EOPTypeName.EOP_TYPE_1_CRYPTO, method)) {
					return -1;
				} else {
					return Integer.MAX_VALUE;
				}
			}
		}

		return extindx;
	}

	static boolean isStaticType(EOPTypeName objectType) {
		boolean res;

		switch (objectType) {
		case EOP_TYPE_0_PEIG_MGMT:
			res = true;
			break;
		case EOP_TYPE_1_CRYPTO:
			res = true;
			break;
		case EOP_TYPE_2_TEMPLATE:
			res = false;
			break;
		case EOP_TYPE_3_BROWSER_CONTROL:
			res = true;
			break;
		case EOP_TYPE_UNKNOWN:
			res = false;
			break;
		default:
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		return res;
	}

	public static byte[] getValueK(byte[] secret, String algorithm) throws Exception {
		return PeigCryptoServices.doDigest(secret, algorithm);
	}

	public static byte[] getHash(byte[] secret, String algorithm) throws Exception {
		return PeigCryptoServices.doDigest(secret, algorithm);
	}

	public static byte[] getLocalEncryptMessage(byte[] input, byte[] secretLF, String change, String algorithm,
			int keySize, String paddingId, byte[] ivPar) throws Exception {
		// A null input gives null. A null secret returns the input unencrypted.
		if (input == null) {
			return null;
		}

		if (secretLF == null) {
			return input;
		}
		return PeigCryptoServices.doLocalEncrypt(input, secretLF, change, algorithm,
				keySize, paddingId, ivPar);
	}

	public static byte[] getLocalDecryptMessage(byte[] input, byte[] secretLF, String change, String algorithm,
			int keySize, String paddingId, byte[] ivPar) throws Exception {
		if (input == null) {
			return null;
		}

		if (secretLF == null) {
			return input;
		}
		return PeigCryptoServices.doLocalDecrypt(input, secretLF, change, algorithm,
				keySize, paddingId, ivPar);
	}


	public static byte[] getSpareLocalDecryptMessage(int size) throws Exception {
		return PeigCryptoServices.generateRandom(size);
	}
	
	public static byte[] doLfSyncEncrypt(byte[] input, byte[] secret, String change, String algorithm, int keySize, char[] SPID, long time, String coding) throws Exception {
		if (input == null) {
			return null;
		}
		return PeigCryptoServices.doLfSyncEncrypt(input, secret, change, algorithm,
				keySize, SPID, time, coding);
	}

	public static byte[] doLfSyncDecrypt(byte[] input, byte[] secret, String change, String algorithm,
			int keySize, char[] SPID, long time, String coding) throws Exception {
		if (input == null) {
			return null;
		}

		return PeigCryptoServices.doLfSyncDecrypt(input, secret, change, algorithm,
				keySize, SPID, time, coding);
	}
	
	public static byte[] getLinkSecondarySecret(byte[] secret, String algorithm, String coding) throws Exception {
		return PeigCryptoServices.hmacSecondaryKey(secret, "LocalLinkKey", algorithm, coding);
	}

	static boolean areEqual(byte[] a1, byte[] a2) {
		// The same reference, including two nulls, counts as equal; this differs from isHashEqual.
		if (a1 == a2) {
			return true;
		}

		if (a2 == null || a1 == null) {
			return false;
		}

		int length = a1.length;
		if (a2.length != length) {
			return false;
		}

		for (int i = 0; i < length; ++i) {
			if (a1[i] != a2[i]) {
				return false;
			}
		}

		return true;
	}

	public static String getLocalLinkSecretText(LocalParameterType[] param) throws Exception {
		String retstring;

		if (param == null) {
			return null;
		}

		retstring = PeigCoreR5Convertor_ref.doPeigLocalParameterValue(LCParamName.LC_LOCAL_LINK_SECRET, param);

		return retstring;
	}

	/**
	 * Generate secret for Local Factor
	 * @param localFactorSecret
	 * @param algorithm HMAC algorithm
	 * @param coding Base64 | Base32
	 * @param rcmUkp 
	 * @return secret for Local Factor
	 * @throws Exception
	 */
	public static byte[] doLfInitSecret(byte[] localFactorSecret, String algorithm, String coding, int rcmUkp) throws Exception {
		byte[] retval;

		byte[] lf;

		int i;

		lf = PeigCryptoServices.hmacSecondaryKey(localFactorSecret, "LocalFactor", algorithm, coding);

		if (rcmUkp <= 0) {
			return lf;
		}

		// The HMAC output is trimmed to a multiple of rcmUkp / 8 bytes. Example: 32 bytes with
		// rcmUkp 96 is a 12-byte block, remainder 8, so 24 bytes are kept. An rcmUkp of 1..7 makes
		// the divisor zero and throws ArithmeticException.
		i = lf.length % (rcmUkp / 8);

		if (i == 0) {
			return lf;
		}

		retval = Arrays.copyOf(lf, lf.length - i);

		return retval;

	}

	public static byte[] doOffLineInitSecret(byte[] secret, PeigCoreExtObjectProfile ecp) throws Exception {
		return PeigCryptoServices.hmacSecondaryKey(secret, "OffLine", ecp.getOffLineReferenceHmacAlgorithmName(),
				ecp.getOffLineReferenceCodingName());
	}

	public static byte[] doReplicaInitSecret(byte[] secret, String algorithm, String coding, int blockSize) throws Exception {
		byte[] retval;

		byte[] lf;

		int i;

		lf = PeigCryptoServices.hmacSecondaryKey(secret, "ReplicaFactor", algorithm, coding);

		if (blockSize <= 0) {
			return lf;
		}

		// Same trimming rule as doLfInitSecret. Example: blockSize 128 and 20 bytes of output give
		// 16 bytes. A blockSize of 1..7 divides by zero.
		i = lf.length % (blockSize / 8);

		if (i == 0) {
			return lf;
		}

		retval = Arrays.copyOf(lf, lf.length - i);

		return retval;

	}

	static PeigCoreOffLineLoginData generateOTP(byte[] secret, long counter, int returnDigits, boolean addChecksum, int returnChars, int codeVersionV) throws Exception {
		return PeigCryptoServices.generateOTP(secret, counter, returnDigits, addChecksum, returnChars, codeVersionV);
	}

	static PeigCoreOffLineLoginData generateOTP(byte[] secret, byte[] counter, int returnDigits, boolean addChecksum, int returnChars, int codeVersionV) throws Exception {
		return PeigCryptoServices.generateOTP(secret, counter, returnDigits, addChecksum, returnChars, codeVersionV);
	}

	static PeigCoreOffLineLoginData convertToOTP(byte[] inHash, PeigCoreExtObjectProfile ecp) {
		int blockIdxTrunc;
		int dynamicOffset;
		int truncationValue;
		int code;
		boolean addChecksum;

		int modDigits;
		int base64characterNumber;

		String result;

		blockIdxTrunc = ecp.getOffLineOTPtruncationOffset();
		modDigits = ecp.getOffLineOTPdigitsNumber();
		addChecksum = ecp.isOffLineOTPaddChecksum();
		base64characterNumber = ecp.getOffLineOTPcharNumber();

		// Dynamic truncation offset is the low 4 bits of the last hash byte, so it is 0..15.
		dynamicOffset = (inHash[inHash.length - 1] & 0x0000000F);

		if ((blockIdxTrunc < 0) || (blockIdxTrunc >= inHash.length - 4)) {
			blockIdxTrunc = dynamicOffset;
		}

		if ((blockIdxTrunc > 0) || (blockIdxTrunc > inHash.length - 4)) {
			blockIdxTrunc = 0;
		}

		// Four bytes are read big-endian, with the top bit masked off, giving a non-negative
		// 31-bit code.
		code = (inHash[blockIdxTrunc++] & 0x7F) << 24 | (inHash[blockIdxTrunc++] & 0xFF) << 16
				| (inHash[blockIdxTrunc++] & 0xFF) << 8 | (inHash[blockIdxTrunc++] & 0xFF) << 0;

		// The code is reduced modulo the power of ten for modDigits, which must be a valid index
		// into DIGITS_POWER. Example: code 1234567890 with 6 digits gives 567890.
		truncationValue = (int) (code % PeigCryptoServices.DIGITS_POWER[modDigits]);

		// The checksum becomes an extra last digit, which is why modDigits is raised by one below
		// before padding.
		if (addChecksum) {
			int checksum = PeigCryptoServices.calcChecksum(truncationValue, modDigits);
			truncationValue = checksum + truncationValue * 10;
		}

		if (addChecksum) {
			modDigits++;
		}

		result = Integer.toString(truncationValue);

		// Left zero-padding keeps a fixed width. Example: 42 with 6 digits gives "000042".
		while (result.length() < modDigits) {
			result = "0" + result;
		}

		PeigCoreOffLineLoginData otp = new PeigCoreOffLineLoginData();

		otp.setPassNumber(result);
		
		// The password is the Base64 of the number's big-endian two's-complement bytes, cut to the
		// configured length. Example: 567890 is the 3 bytes 08 AA 52, which encode to 4
		// characters. A length above the encoded length makes substring throw.
		result = Base64.encode(BigInteger.valueOf(truncationValue).toByteArray());
		result = result.substring(0, base64characterNumber); 
		

		otp.setPassword(result);

		return otp;
	}

	public static void getWaitDelay(int delayMs) {
		long delay;

		delay = delayMs;

		CoreUtils.ThreadSleep(delay);
	}
	
	public static byte[] createLocalFactorHash(byte[] secret, PeigLocalSecurityProfile locPeigMethod) throws Exception {
		byte[] message;
		
		// A fresh random message on each call makes the hash differ even for the same secret.
		message = PeigCryptoServices.generateRandom(locPeigMethod.getLocalFactorHashMethodRandomLength());
		
		return PeigCryptoServices.newFileDigest(locPeigMethod.getLocalFactorHashMethod(), secret, message); 		
		
 	}

	/**
	 * This counts the run of trailing bytes equal to the last byte. It is true only when the run
	 * length equals that byte value and also equals paddedIndex. Example: ... 41 03 03 03 with
	 * paddedIndex 3 gives true. If a data byte before the padding equals the pad value, the run
	 * gets longer and the result is false. Input must hold at least 2 bytes.
	 */
	public static boolean isPkcs5Padded(byte[] input, int paddedIndex) {
		int padChar = input[input.length - 1];
		int idx = input.length - 2;

		while (input[idx] == padChar) {
			idx--;
		}

		int sz = input.length - idx - 1;
		
		if (sz == padChar) {
			if (padChar == paddedIndex) {
				return true;
			} 
		}

		return false;

	}
	
	static int geKeyIdOffset() throws Exception {
		// The byte is widened to int before abs, so the result is 0..128.
		return Math.abs(PeigCryptoServices.generateRandom(1)[0]); 		
	}



	public static boolean isInBrowserControlDomain(String url, String domain) {
		return CoreUtils.checkBrowserControlDomain(url, domain);		
	}


	static PeigCoreSchnorrKeyPair genKeyPair(PeigCoreSecurityProfile peigValues) throws Exception {
		return PeigCryptoServices.genKeyPair(peigValues.getECGenParameterSpec());
	}

	static PeigCoreSchnorrPeigCommit genPeigCommit(PeigCoreSecurityProfile peigValues) throws Exception {
		return PeigCryptoServices.genPeigCommit(peigValues.getECGenParameterSpec());
	}

	static PeigCoreSchnorr_KDF schnorrSig_KDF(byte[] m, byte[] peigNonce, BigInteger verifierPrivateE, byte[] r,
			PeigCoreSecurityProfile peigValues) throws Exception {
		return PeigCryptoServices.schnorrSig_KDF(m, peigNonce, verifierPrivateE, r, peigValues.getECGenParameterSpec(),
				peigValues.getHashAlgorithm(), peigValues.getSymetricKeyLength());
	}

	static boolean schnorrSigVerify(byte[] m, ECPoint verifierPublicL, byte[] sig,
			PeigCoreSecurityProfile peigValues) throws Exception {
		return PeigCryptoServices.schnorrSigVerify(m, verifierPublicL, sig,
				peigValues.getHashAlgorithm());
	}

	static PeigCoreSchnorrPeigProof schnorrPeigProof(byte[] m, BigInteger peigPrivateD, byte[] peigNonce,
			PeigCoreSecurityProfile peigValues) throws Exception {
		return PeigCryptoServices.schnorrPeigProof(m, peigPrivateD, peigNonce, peigValues.getECGenParameterSpec(),
				peigValues.getHashAlgorithm());
	}

	public static PeigCoreSchnorrPeigProof spareSchnorrPeigProof(byte[] m, BigInteger peigCommitR,
			byte[] verifierChallengeCh, PeigCoreSecurityProfile peigValues) throws Exception {
		PeigCoreSchnorrPeigProof sp = new PeigCoreSchnorrPeigProof();
		byte[] dig = PeigCryptoServices.getDigest(peigValues.getHashAlgorithm()).digest(m);
		
		// Same shape as a real proof: e from the digest of m, s from 16 random bytes. peigCommitR
		// and the challenge are not read.
		BigInteger e = new BigInteger(dig);
		BigInteger s = new BigInteger(PeigCryptoServices.generateRandom(16));
				
		sp.setE(e);
		sp.setS(s);
		return sp;
	}

	/** Determine if the SW upgrade is acceptable */
	public static boolean isSwUpgradeAcceptable(int maxSwLevel, int oldLevel, int inputLevel) {
		// An oldLevel of 0 is never accepted. Otherwise the upgrade is accepted only when
		// maxSwLevel is below oldLevel.
		if (oldLevel == 0) {
			return false;
		} else {
			if (maxSwLevel < oldLevel) {
				return true;
			} else {
				return false;
			}
		}
	}


}
