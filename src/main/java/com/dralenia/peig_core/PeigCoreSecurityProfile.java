/*
 * Holds the settings of one named security profile: validity limits by time and count,
 * verification and method choices, algorithm names and lengths for hashing, asymmetric keys,
 * signatures, ciphers and HMAC, an elliptic-curve spec name, and home AIM mode and endpoints. map
 * writes the settings to a MappedObject under fixed keys and unmap reads them back, so both must
 * use the same key names. Enum fields are stored as their string values, and unmap also accepts
 * integer keys for the two APTypeName fields. Accessors read and set fields one by one, and
 * several accessor names differ from the field names they use.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.spec.ECParameterSpec;

/**
 * Offers two persistence routes: Java serialization of the object, and the key-based map and unmap
 * below.
 */
public class PeigCoreSecurityProfile implements Serializable, Mapable {

	public static final long serialVersionUID = 6103384152749567654L;

	private String securityProfileName;
	
	/**
	 * <p>Time identification (storage) validity</p>
	 */
	private long validityTimeId;
	/**
	 * <p>Time identification (storage) orange period</p>
	 */
	private long orangeTimeId;
	/**
	 * <p>Count identification (storage) validity</p>
	 */
	private int validityCountId;
	/**
	 * <p>Count identification (storage) orange period</p>
	 */
	private int orangeCountId;
	
	/**
	 * Both APTypeName fields start at AP_4_UKP, so a new profile has a value before any setter or
	 * unmap runs.
	 */
	private APTypeName verificationMethod = APTypeName.AP_4_UKP;
	
	private String hashAlgorithmName;
	private String asymetricKeyAlgorthmName;
	private int asymetricKeyLenght;
	private String signatureAlgorithmName;
	private String cipherTransformationName;
	private int randomStringLenght;
	private int idLenght;
	
	/**
	 * This vlaue tells PEIG Core how long will shared secret be. 
	 */
	@Deprecated
	private int sharedSecretLenght;
	
	private APTypeName methodIndex = APTypeName.AP_4_UKP;
	private int authKeyLength;
	
	private String initKeyAgreementAlgorithmName;
	
	private String sessionCipherTransformationName;
	
	
	private String hmacAlgorithmName;
	private int symetricKeyLength;
	private String signatureCodingName;
	private int anticopyVectorLength;
	/**
	 * Starts as an empty string rather than null, and this value is the fallback unmap passes when
	 * reading the key.
	 */
	private String eCGenParameterSpec = "";
	private ECParameterSpec ecSpec;
	private MessageDigest digest;
	private int cipherKeyLength;
	private HomeAimMode homeAimMode;
	private String homeAimSpid;
	private String homeAimR3Url;
	private String homeAimGuiUrl;
	private String homeAimName;

	public void map(MappedObject mo) {
		mo.add("securityProfileName", securityProfileName); 
		// Primitive fields are written every time, so zero lengths and counts are stored too.
		mo.add("validityTimeId", validityTimeId); 
		mo.add("orangeTimeId", orangeTimeId); 
		mo.add("validityCountId", validityCountId); 
		mo.add("orangeCountId", orangeCountId); 
		// Enum values are written as their getValue string under a key ending in String. A null
		// verification method writes no key, so a later unmap must then find an integer
		// verificationMethod key instead.
		if (verificationMethod!=null) mo.add("verificationMethodString", verificationMethod.getValue());
		mo.add("hashAlgorithmName", hashAlgorithmName); 
		mo.add("asymetricKeyAlgorthmName", asymetricKeyAlgorthmName); 
		mo.add("asymetricKeyLenght", asymetricKeyLenght); 
		mo.add("signatureAlgorithmName", signatureAlgorithmName); 
		mo.add("cipherTransformationName", cipherTransformationName); 
		mo.add("randomStringLenght", randomStringLenght); 
		mo.add("idLenght", idLenght); 
		mo.add("sharedSecretLenght", sharedSecretLenght); 
		// Written under methodIndexString, the key unmap checks first for this field.
		mo.add("methodIndexString", methodIndex.getValue());
		mo.add("authKeyLength", authKeyLength); 
		mo.add("initKeyAgreementAlgorithmName", initKeyAgreementAlgorithmName); 
		mo.add("sessionCipherTransformationName", sessionCipherTransformationName); 
		mo.add("symetricKeyLength", symetricKeyLength); 
		mo.add("hmacAlgorithmName", hmacAlgorithmName); 
		mo.add("signatureCodingName", signatureCodingName); 
		mo.add("anticopyVectorLength", anticopyVectorLength); 
		mo.add("eCGenParameterSpec", eCGenParameterSpec); 
		// A null home AIM mode writes no key.
		if (homeAimMode!=null) mo.add("homeAimModeString", homeAimMode.getValue());
		mo.add("homeAimSpid", homeAimSpid); 
		mo.add("homeAimR3Url", homeAimR3Url); 
		mo.add("homeAimGuiUrl", homeAimGuiUrl); 
		mo.add("homeAimName", homeAimName); 
	}

	/**
	 * Each plain field is read with its current value passed as the fallback. Order matters in one
	 * place: authKeyLength falls back to asymetricKeyLenght, which must already have been read.
	 */
	public void unmap(MappedObject mo) {
		securityProfileName = mo.getString("securityProfileName", securityProfileName);
		validityTimeId = mo.getLong("validityTimeId", validityTimeId);
		orangeTimeId = mo.getLong("orangeTimeId", orangeTimeId);
		validityCountId = mo.getInt("validityCountId", validityCountId);
		orangeCountId = mo.getInt("orangeCountId", orangeCountId);
		String strVm = null;
		// getString without a fallback may throw for this key; the exception is swallowed so the
		// integer key can be tried next.
		try { strVm = mo.getString("verificationMethodString"); } catch (RuntimeException e) {}
		if (strVm!=null) {
			verificationMethod = APTypeName.create(strVm);
		} else {
			// Reached when the string key gave null or threw. Any exception from reading the
			// integer key or from APTypeName.create becomes
			// java.lang.UnsupportedOperationException, which ends unmap before the remaining
			// fields are read.
			try {
				Integer intVm = mo.getInt("verificationMethod");
				verificationMethod = APTypeName.create(intVm);

			} catch (Exception k) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
		hashAlgorithmName = mo.getString("hashAlgorithmName", hashAlgorithmName);
		asymetricKeyAlgorthmName = mo.getString("asymetricKeyAlgorthmName", asymetricKeyAlgorthmName);
		asymetricKeyLenght = mo.getInt("asymetricKeyLenght", asymetricKeyLenght);
		signatureAlgorithmName = mo.getString("signatureAlgorithmName", signatureAlgorithmName);
		cipherTransformationName = mo.getString("cipherTransformationName", cipherTransformationName);
		randomStringLenght = mo.getInt("randomStringLenght", randomStringLenght);
		idLenght = mo.getInt("idLenght", idLenght);
		sharedSecretLenght = mo.getInt("sharedSecretLenght", sharedSecretLenght);
		// Same string-then-integer lookup as for verificationMethod, using the keys
		// methodIndexString and methodIndex.
		String strMi = null;
		try { strMi = mo.getString("methodIndexString"); } catch (RuntimeException e) {}
		if (strMi!=null) {
			methodIndex = APTypeName.create(strMi);
		} else {
			try {
				Integer intMi = mo.getInt("methodIndex");
				methodIndex = APTypeName.create(intMi);
			} catch (Exception k) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
		// The fallback is the asymmetric key length read above, not the current authKeyLength. For
		// example, with asymetricKeyLenght 2048 and no authKeyLength key, authKeyLength becomes
		// 2048.
		authKeyLength = mo.getInt("authKeyLength", asymetricKeyLenght);
		initKeyAgreementAlgorithmName = mo.getString("initKeyAgreementAlgorithmName", initKeyAgreementAlgorithmName);
		sessionCipherTransformationName = mo.getString("sessionCipherTransformationName", sessionCipherTransformationName);
		symetricKeyLength = mo.getInt("symetricKeyLength", symetricKeyLength);
		hmacAlgorithmName = mo.getString("hmacAlgorithmName", hmacAlgorithmName);
		signatureCodingName = mo.getString("signatureCodingName", signatureCodingName);
		anticopyVectorLength = mo.getInt("anticopyVectorLength", anticopyVectorLength);
		eCGenParameterSpec = mo.getString("eCGenParameterSpec", eCGenParameterSpec);
		// Unlike the other fields, the fallback here is null rather than the current mode, and the
		// result always passes through HomeAimMode.create.
		homeAimMode = HomeAimMode.create(mo.getString("homeAimModeString", null));
		homeAimSpid = mo.getString("homeAimSpid", homeAimSpid);
		homeAimR3Url = mo.getString("homeAimR3Url", homeAimR3Url);
		homeAimGuiUrl = mo.getString("homeAimGuiUrl", homeAimGuiUrl);
		homeAimName = mo.getString("homeAimName", homeAimName);
	
	}

	public String getSecurityProfileName() {
		return securityProfileName;
	}

	public void setSecurityProfileName(String securityProfileName) {
		this.securityProfileName = securityProfileName;
	}

	/**
	 * This accessor and the next seven read and write the fields validityTimeId, orangeTimeId,
	 * validityCountId and orangeCountId, whose names end in Id.
	 */
	public long getValidityTime() {
		return validityTimeId;
	}

	public void setValidityTime(long validity) {
		this.validityTimeId = validity;
	}

	public long getOrangeTime() {
		return orangeTimeId;
	}

	public void setOrangeTime(long orange) {
		this.orangeTimeId = orange;
	}

	public int getValidityCount() {
		return validityCountId;
	}

	public void setValidityCount(int validity) {
		this.validityCountId = validity;
	}

	public void incrementValidityCount() {
		this.validityCountId--;
	}

	public int getOrangeCount() {
		return orangeCountId;
	}

	public void setOrangeCount(int orange) {
		this.orangeCountId = orange;
	}

	public APTypeName getVerificationMethod() {
		return verificationMethod;
	}

	public void setVerificationMethod(APTypeName verificationMethod) {
		this.verificationMethod = verificationMethod;
	}

	public String getHashAlgorithm() {
		return hashAlgorithmName;
	}

	public void setHashAlgorithm(String hashAlgorithm) {
		this.hashAlgorithmName = hashAlgorithm;
	}

	public String getAsymetricKeyAlgorithm() {
		return asymetricKeyAlgorthmName;
	}

	public void setAsymetricKeyAlgorithm(String asymetricKeyAlgorthm) {
		this.asymetricKeyAlgorthmName = asymetricKeyAlgorthm;
	}

	/**
	 * Key size here is the field asymetricKeyLenght, stored by map under that key name.
	 */
	public int getAsymetricKeySize() {
		return asymetricKeyLenght;
	}

	public void setAsymetricKeySize(int asymetricKeyLenght) {
		this.asymetricKeyLenght = asymetricKeyLenght;
	}

	public String getSignatureAlgorithm() {
		return signatureAlgorithmName;
	}

	public void setSignatureAlgorithm(String signatureAlgorithm) {
		this.signatureAlgorithmName = signatureAlgorithm;
	}

	public String getCipherTransformation() {
		return cipherTransformationName;
	}

	public void setCipherTransformation(String cipherTransformation) {
		this.cipherTransformationName = cipherTransformation;
	}

	public int getRandomStringLength() {
		return randomStringLenght;
	}

	public void setRandomStringLength(int randomStringLenght) {
		this.randomStringLenght = randomStringLenght;
	}

	/**
	 * Identificator length is the idLenght field, stored under the key idLenght.
	 */
	public int getIdentificatorLength() {
		return idLenght;
	}

	public void setIdentificatorLength(int identificatorLength) {
		this.idLenght = identificatorLength;
	}

	/**
	 * Secret info length is the deprecated sharedSecretLenght field, which map and unmap still
	 * write and read.
	 */
	public int getSecretInfoLength() {
		return sharedSecretLenght;
	}

	public void setSecretInfoLength(int secretInfoLength) {
		this.sharedSecretLenght = secretInfoLength;
	}

	public int getAuthKeyLength() {
		return authKeyLength;
	}

	public void setAuthKeyLength(int authKeyLength) {
		this.authKeyLength = authKeyLength;
	}

	/**
	 * Set from methodIndexString or methodIndex by unmap; map calls getValue on it without a null
	 * check.
	 */
	public APTypeName getMethodIndex() {
		return methodIndex;
	}

	public void setMethodIndex(APTypeName methodIndex) {
		this.methodIndex = methodIndex;
	}
	
	public void setInitKeyAgreementAlgorithmName(
			String initKeyAgreementAlgorithmName) {
		this.initKeyAgreementAlgorithmName = initKeyAgreementAlgorithmName;
	}

	public String getInitKeyAgreementAlgorithmName() {
		return initKeyAgreementAlgorithmName;
	}

	public void setSessionCipherTransformationName(
			String sessionCipherTransformationName) {
		this.sessionCipherTransformationName = sessionCipherTransformationName;
	}

	public String getSessionCipherTransformationName() {
		return sessionCipherTransformationName;
	}

	public void setHmacAlgorithmName(String hmacAlgorithmName) {
		this.hmacAlgorithmName = hmacAlgorithmName;
	}

	public String getHmacAlgorithmName() {
		return hmacAlgorithmName;
	}

	public void setSymetricKeyLength(int symetricKeyLength) {
		this.symetricKeyLength = symetricKeyLength;
	}

	public int getSymetricKeyLength() {
		return symetricKeyLength;
	}

	public void setSignatureCodingName(String signatureCodingName) {
		this.signatureCodingName = signatureCodingName;
	}

	public String getSignatureCodingName() {
		return signatureCodingName;
	}

	public void setAnticopyVectorLength(int anticopyVectorLength) {
		this.anticopyVectorLength = anticopyVectorLength;
	}

	public int getAnticopyVectorLength() {
		return anticopyVectorLength;
	}
	
	public String getECGenParameterSpec() {
		return eCGenParameterSpec;
	}

	public void setECGenParameterSpec(String spec) {
		this.eCGenParameterSpec = spec;
	}

	public ECParameterSpec getEcSpec() {
		return ecSpec;
	}

	public MessageDigest getDigest() {
		return digest;
	}

	public int getCipherKeyLength() {
		return cipherKeyLength;
	}

	public String getHomeAimSpid() {
		return homeAimSpid;
	}

	public void setHomeAimSpid(String homeAimSpid) {
		this.homeAimSpid = homeAimSpid;
	}

	public String getHomeAimR3Url() {
		return homeAimR3Url;
	}

	public void setHomeAimR3Url(String homeAimR3Url) {
		this.homeAimR3Url = homeAimR3Url;
	}

	public String getHomeAimGuiUrl() {
		return homeAimGuiUrl;
	}

	public void setHomeAimGuiUrl(String homeAimGuiUrl) {
		this.homeAimGuiUrl = homeAimGuiUrl;
	}

	public String getHomeAimName() {
		return homeAimName;
	}

	public void setHomeAimName(String homeAimName) {
		this.homeAimName = homeAimName;
	}

	public HomeAimMode getHomeAimMode() {
		return homeAimMode;
	}

	public void setHomeAimMode(HomeAimMode homeAimMode) {
		this.homeAimMode = homeAimMode;
	}

}
