/*
 * Answers whether a JCE algorithm is usable by creating (and for key pairs and sized ciphers,
 * initialising) an engine object, and remembers each answer. Each public check turns its request
 * into a cache key made of a type prefix and the request details, looks in the supported and
 * unsupported maps, and on a miss first binds the provider from PeigCryptoServices and then calls
 * the matching protected probe. A probe returns the engine's class, or null when any exception is
 * thrown. The provider, the random source and both caches are static and shared by every check.
 */
package com.dralenia.jce;

import com.dralenia.common.util.StringUtils;
import com.dralenia.env.PeigCryptoServices;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

public final class JceProviderControl {
	
	/**
	 * The prefixes keep cache keys for different engine kinds apart, so a name cached as a digest
	 * does not answer a cipher query.
	 */
	public static final String PREFIX_MESSAGE_DIGEST = "MessageDigest.";
	public static final String PREFIX_KEYPAIR_GENERATOR = "KeyPairGenerator.";
	public static final String PREFIX_CIPHER = "Cipher.";
	public static final String PREFIX_HMAC = "Mac.";
	public static final String PREFIX_KEY_AGREEMENT = "KeyAgreement.";
	public static final String PREFIX_SIGNATURE = "Signature.";
	public static final String PREFIX_KEY_GENERATOR = "KeyGenerator.";
	
	/**
	 * Null means getInstance uses the default provider lookup; internalCryptoProvider fills it
	 * lazily and never replaces a non-null value.
	 */
	private static Provider provider = null;

	/**
	 * Passed to key-pair, key-generator and cipher initialisation; it stays null when SHA1PRNG
	 * cannot be obtained, and the probes then pass null.
	 */
	private static SecureRandom random;
	
	/**
	 * Maps each key found usable to the engine class name; answers are never evicted, so a later
	 * provider change does not alter cached results.
	 */
	private static Map<String, String> localCacheSupported = new HashMap<String, String>();
	/**
	 * Holds keys found unusable, each mapped to itself; only presence is read.
	 */
	private static Map<String, String> localCacheNotSupported = new HashMap<String, String>();

	static {
		initializeStatic();
	}

	/**
	 * Uses PeigCryptoServices.secureRandomProvider when set, else the default SHA1PRNG lookup;
	 * NoSuchAlgorithmException is swallowed, leaving random null.
	 */
	private static void initializeStatic() {
		try {
			if (PeigCryptoServices.secureRandomProvider != null)
				random = SecureRandom.getInstance("SHA1PRNG", PeigCryptoServices.secureRandomProvider);
			else
				random = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			// Do nothing
		}
	}
	
	/**
	 * Null or empty names return false without touching the caches. For example "SHA-256" becomes
	 * key "MessageDigest.SHA-256": the first call probes, and later calls are answered from a map.
	 */
	public static boolean isEngineClassNameForHash(String className) {
		if ((className == null) || (className.length() == 0))
			return false;

		String key = PREFIX_MESSAGE_DIGEST + className;
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;
		
		// The provider must be bound before probing, or the probe would ignore
		// PeigCryptoServices.securityProvider.
		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForHash(className);
		
		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);
	}

	/**
	 * The key carries the size when positive and the curve name when non-null, so "RSA", 2048,
	 * null gives "KeyPairGenerator.RSA/2048" and each combination is cached on its own.
	 */
	public static boolean isEngineClassNameForKeyPair(String className, int size, String stdName) {
		if ((className == null) || (className.length() == 0))
			return false;

		StringBuilder sb = new StringBuilder();
		sb.append(PREFIX_KEYPAIR_GENERATOR);
		sb.append(className);
		if (size > 0)
			sb.append("/"+size);
		if (stdName != null)
			sb.append("/"+stdName);

		String key = sb.toString();		
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;
		
		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForKeyPair(className, size, stdName);
		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);		
	}

	/**
	 * Only tests that a Cipher for the transformation can be created; no key is generated.
	 */
	public static boolean isEngineClassNameForCipher(String alg) {
		if ((alg == null) || (alg.length() == 0))
			return false;

		String key = PREFIX_CIPHER + alg;
		if (localCacheSupported.containsKey(key))
			return true;

		if (localCacheNotSupported.containsKey(key))
			return false;
		
		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForCipher(alg);

		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);
	}

	/**
	 * A size of 0 defers to the unsized check; otherwise "/size" is appended, so "AES" with 256 is
	 * cached as "Cipher.AES/256", apart from the unsized answer.
	 */
	public static boolean isEngineClassNameForCipher(String alg, int size) {
		if (size == 0) {
			return isEngineClassNameForCipher(alg);
		}
		
		if ((alg == null) || (alg.length() == 0))
			return false;
		
		String key = PREFIX_CIPHER + alg + "/"+size;
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;
		
		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForCipher(alg, size);

		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);
	}

	public static boolean isEngineClassNameForHMac(String alg) {
		if ((alg == null) || (alg.length() == 0))
			return false;

		String key = PREFIX_HMAC + alg;
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;

		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForHmac(alg);

		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);
	}
	
	/**
	 * The cache key keeps the full string, while the probe looks up only the first "/"-separated
	 * part.
	 */
	public static boolean isEngineClassNameForKeyAgreement(String alg) {
		if ((alg == null) || (alg.length() == 0))
			return false;

		String key = PREFIX_KEY_AGREEMENT + alg;
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;

		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForKeyAgreement(alg);

		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);

		return (tmp != null);
	}

	/**
	 * As with key agreement, the key uses the full string but the probe uses its first
	 * "/"-separated part.
	 */
	public static boolean isEngineClassNameForSignature(String alg) {
		if ((alg == null) || (alg.length() == 0))
			return false;

		String key = PREFIX_SIGNATURE + alg;
		if (localCacheSupported.containsKey(key))
			return true;
		if (localCacheNotSupported.containsKey(key))
			return false;

		internalCryptoProvider();
		
		Class<?> tmp = getEngineClassNameForSignature(alg);

		if (tmp != null)
			localCacheSupported.put(key, tmp.getName());
		else
			localCacheNotSupported.put(key, key);		

		return (tmp != null);
	}

	/**
	 * Lookup is by provider name, so an unregistered provider, like an unknown algorithm, raises
	 * an exception that becomes null.
	 */
	protected static Class<?> getEngineClassNameForHash(String theClassName) {
		MessageDigest tmpObj;

		try {
			tmpObj = (provider != null) ? MessageDigest.getInstance(theClassName,
					provider.getName()) : MessageDigest.getInstance(theClassName);
		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}

	/**
	 * Besides creating the generator, it initialises it: a non-empty stdName is applied as an EC
	 * curve through ECGenParameterSpec, otherwise the key size is used, so a rejected curve or
	 * size returns null.
	 */
	protected static Class<?> getEngineClassNameForKeyPair(String theClassName, int size, String stdName) {
		KeyPairGenerator tmpObj;

		try {
			if (provider != null)
				tmpObj = KeyPairGenerator.getInstance(theClassName, 
						provider.getName());
			else
				tmpObj = KeyPairGenerator.getInstance(theClassName);

			if ((stdName != null) && (stdName.length() > 0))
				tmpObj.initialize(new ECGenParameterSpec(stdName), random);
			else
				tmpObj.initialize(size, random);

		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}

	protected static Class<?> getEngineClassNameForCipher(String theClassName) {
		Cipher tmpObj;

		try {
			tmpObj = (provider != null) ? Cipher
					.getInstance(theClassName, provider.getName()) : Cipher.getInstance(theClassName);
		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}

	/**
	 * The first "/"-separated part names the KeyGenerator; a key of the given size is generated
	 * and the cipher is initialised for encryption, so a size the provider or policy refuses makes
	 * this return null.
	 */
	protected static Class<?> getEngineClassNameForCipher(String theClassName, int size) {
		Cipher tmpObj;

		try {
			String algName = StringUtils.split(theClassName, "/")[0];
			tmpObj = (provider != null) ? Cipher
					.getInstance(theClassName, provider.getName()) : Cipher.getInstance(theClassName);
			
			KeyGenerator kgen = (provider != null) ? KeyGenerator
					.getInstance(algName, provider.getName()) : KeyGenerator.getInstance(algName);
			kgen.init(size, random);
			tmpObj.init(Cipher.ENCRYPT_MODE, kgen.generateKey(), random);
			
		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}

	protected static Class<?> getEngineClassNameForHmac(String theClassName) {
		Mac tmpObj;

		try {
			tmpObj = (provider != null) ? Mac.getInstance(theClassName,
					provider.getName()) : Mac.getInstance(theClassName);
		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}
	
	/**
	 * Only the first "/"-separated part is looked up; whatever follows is ignored.
	 */
	protected static Class<?> getEngineClassNameForKeyAgreement(String theClassName) {
		KeyAgreement tmpObj;

		try {

			String algName = StringUtils.split(theClassName, "/")[0];
			tmpObj = (provider != null) ? KeyAgreement
					.getInstance(algName, provider.getName()) : KeyAgreement.getInstance(algName);
		} catch (Exception t) {
			return null;
		}

		return tmpObj.getClass();
	}
	
	protected static Class<?> getEngineClassNameForSignature(String theClassName) {
		Signature s;

		try {

			String algName = StringUtils.split(theClassName, "/")[0];
			s = (provider != null) ? Signature
					.getInstance(algName, provider.getName()) : Signature.getInstance(algName);
		} catch (Exception t) {
			return null;
		}

		return s.getClass();
	}

	/**
	 * When PeigCryptoServices.securityProvider is null, provider stays null and every later cache
	 * miss reads it again.
	 */
	private static void internalCryptoProvider() {
		if (provider != null)
			return;
		provider = PeigCryptoServices.securityProvider;
	}
}
