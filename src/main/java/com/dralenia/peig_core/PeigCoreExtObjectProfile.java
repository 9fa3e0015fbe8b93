package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.URLDecoder;
import com.dralenia.util.encoding.URLEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>This class contains data exchanged with external object creator.</p>
 * <p>Contains profile data of external wallet object.</p>
 */
public class PeigCoreExtObjectProfile implements Serializable, Mapable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize with
	 * InvalidClassException.
	 */
	public static final long serialVersionUID = 4603384152749567654L;
	
	/**
	 * Must be non-null before map is called, because map calls getValue on it.
	 */
	private EOPTypeName extObjectType;
	
	/**
	 * The mapping keys repeat these field names, including the spelling "asymetricKeyLenght".
	 * Renaming a key breaks reading of data mapped under the old name, while getters and setters
	 * can be renamed freely.
	 */
	private String asymetricKeyAlgorithmName;
	private int asymetricKeyLenght;
	private String signatureAlgorithmName;
	
	private String hashAlgorithmName;
	private long orangeTimeCertificate;
	/**
	 * Starts empty so the add methods work on a fresh instance. Records keep insertion order and
	 * duplicates are allowed; lookups return the first match.
	 */
	private List<PeigCoreExtObjectAccessRightRecord> enabledRight = new ArrayList<>();
	private String signatureCodingName;
	private int localFactorLockDelay;
	private int localFactorLockBundleCount;
	private int localFactorBufferTime;
	private boolean localFactorBufferRefreshEnabled = false;
	private int offLineOTPdigitsNumber;
	private int offLineOTPtruncationOffset;
	private int offLineOTPtimeStepLength;
	private boolean offLineOTPaddChecksum;
	private boolean offLineChallengeOtpEnabled = false;
	private boolean offLineGuiOtpEnabled = false;
	/**
	 * These initial values double as the fallbacks in unmap, so a fresh instance reading data that
	 * lacks a key keeps them.
	 */
	private String offLineReferenceHmacAlgorithmName = "HmacSHA256";
	private String offLineReferenceCodingName = "UTF-8";
	private int offLineOTPcharNumber = 0;
	private int offLineHardwareCheckOTPdigitsNumber = 0;
	private int offLineHardwareCheckOTPtruncationOffset = 0;
	private boolean offLineHardwareCheckOTPaddChecksum = false;
	private int offLineHardwareCheckOTPcharNumber = 0;
	/**
	 * A JCA transformation string. With NoPadding the data given to the cipher must be a multiple
	 * of the 16-byte AES block, for example 32 bytes and not 30.
	 */
	private String offLineLocalEncryptionAlgorithm = "AES/CBC/NoPadding";
	/**
	 * In bits; 128 bits is a 16-byte AES key.
	 */
	private int offLineLocalEncryptionKeyLength = 128;
		
	/**
	 * Starts empty rather than null so map has a string to URL-encode, unless the setter has
	 * stored null.
	 */
	private String offLineTransactionTemplate = "";
	
	private String localFactorHmacAlgorithm = "HmacSHA256";
	private String localFactorCoding = "UTF-8";
	private String localFactorEncryptionAlgorithm = "AES/CBC/NoPadding";
	private int localFactorEncryptionKeyLength = 128;
	private String cipherTransformationName;
	/**
	 * An Integer rather than an int, so unlike the other numeric settings it can hold null through
	 * the setter.
	 */
	private Integer mrsLength = 6;

	/**
	 * Writes every setting under a fixed key. Keys and their names must stay in step with unmap,
	 * which reads the same keys.
	 */
	@Override
	public void map(MappedObject mo) {
		// Stored under "extObjectTypeString" as the type's string value, not under the field name;
		// unmap reads that key and rebuilds the enum with EOPTypeName.create.
		mo.add("extObjectTypeString", extObjectType.getValue());
		mo.add("asymetricKeyAlgorithmName", asymetricKeyAlgorithmName);
		mo.add("asymetricKeyLenght", asymetricKeyLenght);
		mo.add("signatureAlgorithmName", signatureAlgorithmName);
		mo.add("hashAlgorithmName", hashAlgorithmName);
		mo.add("orangeTimeCertificate", orangeTimeCertificate);
		mo.add("enabledRight", enabledRight);
		mo.add("signatureCodingName", signatureCodingName);
		mo.add("localFactorLockDelay", localFactorLockDelay);
		mo.add("localFactorLockBundleCount", localFactorLockBundleCount);
		mo.add("localFactorBufferTime", localFactorBufferTime);
		mo.add("localFactorBufferRefreshEnabled", localFactorBufferRefreshEnabled);
		mo.add("offLineOTPdigitsNumber", offLineOTPdigitsNumber);
		mo.add("offLineOTPtruncationOffset", offLineOTPtruncationOffset);
		mo.add("offLineOTPtimeStepLength", offLineOTPtimeStepLength);
		mo.add("offLineOTPaddChecksum", offLineOTPaddChecksum);
		mo.add("offLineChallengeOtpEnabled", offLineChallengeOtpEnabled);
		mo.add("offLineGuiOtpEnabled", offLineGuiOtpEnabled);
		mo.add("offLineReferenceHmacAlgorithmName", offLineReferenceHmacAlgorithmName);
		mo.add("offLineReferenceCodingName", offLineReferenceCodingName);
		mo.add("offLineOTPcharNumber", offLineOTPcharNumber);
		mo.add("offLineHardwareCheckOTPdigitsNumber", offLineHardwareCheckOTPdigitsNumber);
		mo.add("offLineHardwareCheckOTPtruncationOffset", offLineHardwareCheckOTPtruncationOffset);
		mo.add("offLineHardwareCheckOTPaddChecksum", offLineHardwareCheckOTPaddChecksum);
		mo.add("offLineHardwareCheckOTPcharNumber", offLineHardwareCheckOTPcharNumber);
		mo.add("offLineLocalEncryptionAlgorithm", offLineLocalEncryptionAlgorithm);
		mo.add("offLineLocalEncryptionKeyLength", offLineLocalEncryptionKeyLength);
		// The template is URL-encoded here and URL-decoded in unmap; the two must change together
		// or the template will not survive a round trip.
		mo.add("offLineTransactionTemplate", URLEncoder.encode(offLineTransactionTemplate));
		mo.add("localFactorHmacAlgorithm", localFactorHmacAlgorithm);
		mo.add("localFactorCoding", localFactorCoding);
		mo.add("localFactorEncryptionAlgorithm", localFactorEncryptionAlgorithm);
		mo.add("localFactorEncryptionKeyLength", localFactorEncryptionKeyLength);
		mo.add("cipherTransformationName", cipherTransformationName);
		mo.add("mrsLength", mrsLength);
	}

	/**
	 * Reads settings back from the keys written by map. Every read except the type passes the
	 * current field value as the default, so a missing key leaves the field as it was, which for a
	 * fresh object is the initializer value.
	 */
	@Override
	public void unmap(MappedObject mo) {
		// A missing or unreadable type key raises a RuntimeException that is swallowed here, and
		// create then receives null.
		String extObjectTypeString = null;
		try {
			extObjectTypeString = mo.getString("extObjectTypeString");
		} catch (RuntimeException e) {
		}
		extObjectType = EOPTypeName.create(extObjectTypeString);
		asymetricKeyAlgorithmName = mo.getString("asymetricKeyAlgorithmName", asymetricKeyAlgorithmName);
		asymetricKeyLenght = mo.getInt("asymetricKeyLenght", asymetricKeyLenght);
		signatureAlgorithmName = mo.getString("signatureAlgorithmName", signatureAlgorithmName);
		hashAlgorithmName = mo.getString("hashAlgorithmName", hashAlgorithmName);
		orangeTimeCertificate = mo.getLong("orangeTimeCertificate", orangeTimeCertificate);
		// Replaces the list reference with the one returned by getList; when the key is missing
		// the existing list is the fallback.
		enabledRight = mo.getList("enabledRight", PeigCoreExtObjectAccessRightRecord.class, enabledRight);
		signatureCodingName = mo.getString("signatureCodingName", signatureCodingName);
		localFactorLockDelay = mo.getInt("localFactorLockDelay", localFactorLockDelay);
		localFactorLockBundleCount = mo.getInt("localFactorLockBundleCount", localFactorLockBundleCount);
		localFactorBufferTime = mo.getInt("localFactorBufferTime", localFactorBufferTime);
		localFactorBufferRefreshEnabled = mo.getBoolean("localFactorBufferRefreshEnabled", localFactorBufferRefreshEnabled);
		offLineOTPdigitsNumber = mo.getInt("offLineOTPdigitsNumber", offLineOTPdigitsNumber);
		offLineOTPtruncationOffset = mo.getInt("offLineOTPtruncationOffset", offLineOTPtruncationOffset);
		offLineOTPtimeStepLength = mo.getInt("offLineOTPtimeStepLength", offLineOTPtimeStepLength);
		offLineOTPaddChecksum = mo.getBoolean("offLineOTPaddChecksum", offLineOTPaddChecksum);		
		offLineChallengeOtpEnabled = mo.getBoolean("offLineChallengeOtpEnabled", offLineChallengeOtpEnabled);
		offLineGuiOtpEnabled = mo.getBoolean("offLineGuiOtpEnabled", offLineGuiOtpEnabled);
		offLineReferenceHmacAlgorithmName = mo.getString("offLineReferenceHmacAlgorithmName", offLineReferenceHmacAlgorithmName);
		offLineReferenceCodingName = mo.getString("offLineReferenceCodingName", offLineReferenceCodingName);
		offLineOTPcharNumber = mo.getInt("offLineOTPcharNumber", offLineOTPcharNumber);
		offLineHardwareCheckOTPdigitsNumber = mo.getInt("offLineHardwareCheckOTPdigitsNumber", offLineHardwareCheckOTPdigitsNumber);
		offLineHardwareCheckOTPtruncationOffset = mo.getInt("offLineHardwareCheckOTPtruncationOffset", offLineHardwareCheckOTPtruncationOffset);
		offLineHardwareCheckOTPaddChecksum = mo.getBoolean("offLineHardwareCheckOTPaddChecksum", offLineHardwareCheckOTPaddChecksum);
		offLineHardwareCheckOTPcharNumber = mo.getInt("offLineHardwareCheckOTPcharNumber", offLineHardwareCheckOTPcharNumber);
		offLineLocalEncryptionAlgorithm = mo.getString("offLineLocalEncryptionAlgorithm", offLineLocalEncryptionAlgorithm);
		offLineLocalEncryptionKeyLength = mo.getInt("offLineLocalEncryptionKeyLength", offLineLocalEncryptionKeyLength);
		// When the key is absent the current template is passed to decode as well, rather than
		// being kept unchanged.
		offLineTransactionTemplate = URLDecoder.decode(mo.getString("offLineTransactionTemplate", offLineTransactionTemplate));
		localFactorHmacAlgorithm = mo.getString("localFactorHmacAlgorithm", localFactorHmacAlgorithm);
		localFactorCoding = mo.getString("localFactorCoding", localFactorCoding);
		localFactorEncryptionAlgorithm = mo.getString("localFactorEncryptionAlgorithm", localFactorEncryptionAlgorithm);
		localFactorEncryptionKeyLength = mo.getInt("localFactorEncryptionKeyLength", localFactorEncryptionKeyLength);
		cipherTransformationName = mo.getString("cipherTransformationName", cipherTransformationName);
		mrsLength = mo.getInt("mrsLength", mrsLength);
	}

	
	/**
	 * @return EOP type name
	 */
	public EOPTypeName getExtObjectType() {
		return extObjectType;
	}
	/**
	 * Sets EOP type name
	 * @param extObjectType - EOP type name
	 */
	public void setExtObjectType(EOPTypeName extObjectType) {
		this.extObjectType = extObjectType;
	}
	/**
	 * @return name of asymetric key encryption algorithm
	 */
	public String getAsymetricKeyAlgorithm() {
		return asymetricKeyAlgorithmName;
	}
	/**
	 * @param asymetricKeyAlgorithmName - name of asymetric key encryption algorithm
	 */
	public void setAsymetricKeyAlgorithm(String asymetricKeyAlgorithmName) {
		this.asymetricKeyAlgorithmName = asymetricKeyAlgorithmName;
	}
	/**
	 * @return Asymetric key size in bits.
	 */
	public int getAsymetricKeySize() {
		return asymetricKeyLenght;
	}
	/**
	 * @param asymetricKeyLenght - Asymetric key size in bits.
	 */
	public void setAsymetricKeySize(int asymetricKeyLenght) {
		this.asymetricKeyLenght = asymetricKeyLenght;
	}
	/**
	 * @return hash algorithm name
	 */
	public String getHashAlgorithm() {
		return hashAlgorithmName;
	}
	/**
	 * @param hashAlgorithmName - Hash algorithm name
	 */
	public void setHashAlgorithm(String hashAlgorithmName) {
		this.hashAlgorithmName = hashAlgorithmName;
	}
	/**
	 * @return signature algorithm name
	 */
	public String getSignatureAlgorithm() {
		return signatureAlgorithmName;
	}
	/**
	 * @param signatureAlgorithmName - signature algorithm name
	 */
	public void setSignatureAlgorithm(String signatureAlgorithmName) {
		this.signatureAlgorithmName = signatureAlgorithmName;
	}
	/**
	 * Adds a ACS VO execute right to creator of this object
	 * @param enabledSpid - SPID of object which is enabled 
	 * @param enabledMethod - Execution method
	 */
	public void addObjectExecuteRight(char[] enabledSpid, PeigObjectMethod enabledMethod) {
		// Appends without checking for an existing equal right, so adding the same right twice
		// leaves two records. Only the SPID and method fields of the record are set here.
		PeigCoreExtObjectAccessRightRecord ar = new PeigCoreExtObjectAccessRightRecord();
		ar.setEnabledMethod(enabledMethod);
		ar.setEnabledSpid(enabledSpid);
		enabledRight.add(ar);
	}
	/**
	 * Adds a local object ACS execute right to creator of this object.
	 * @param localIndex - local index of external object
	 * @param enabledMethod - Execution method
	 */
	public void setObjectLocalExecuteRight(char[] localIndex, PeigObjectMethod enabledMethod) {
		// Despite its name this appends a record rather than replacing one. Only the local index
		// and local method fields are set.
		PeigCoreExtObjectAccessRightRecord ar = new PeigCoreExtObjectAccessRightRecord();
		ar.setLocalInputObjectMethod(enabledMethod);
		ar.setLocalIndex(Arrays.clone(localIndex));
		enabledRight.add(ar);
	}
	/**
	 * Removes specified VO ACS execute right from access right to ACS execution
	 * @param enabledSpid - SPID of ACS VO to be deleted
	 * @param enabledMethod - Execution method to be deleted
	 */
	public void deleteObjectExecuteRight(char[] enabledSpid, PeigObjectMethod enabledMethod) {
		// Removes only the first matching record, so a right added twice needs two calls. Because
		// matching also accepts SPID inclusion, the record removed may be an earlier one that
		// includes the SPID rather than one equal to it. Nothing happens when no record matches.
		int index = locateObjectExecuteRight(enabledSpid, enabledMethod);
		if (index >= 0) {
			enabledRight.remove(index);
		}
	}
	/**
	 * Removes specified local object execution right from access right to ACS execution
	 * @param localIndex Local index of referenced object
	 * @param enabledMethod Enabled ACS VO method
	 */
	public void deleteObjectLocalExecuteRight(char[] localIndex, PeigObjectMethod enabledMethod) {
		// Removes only the first record with the same local method and equal local index; nothing
		// happens when none matches.
		int index = locateObjectLocalExecuteRight(localIndex, enabledMethod);
		if (index >= 0) {
			enabledRight.remove(index);
		}
	}
	/**
	 * Tests if specified ACS VO object method execution right is present
	 * @param enabledSpid - SPID of object
	 * @param enabledMethod - enabled method of object
	 * @return true if ACS VO/method execution is granted to creator of tested object
	 */
	public boolean isObjectExecuteRight(char[] enabledSpid,	PeigObjectMethod enabledMethod) {
		// True when some record matches by an equal or an included SPID, not only by exact
		// equality.
		int index = locateObjectExecuteRight(enabledSpid, enabledMethod);
		if (index >= 0 && index < enabledRight.size()) {
			return true;
		}
		return false;
	}
	private int locateObjectExecuteRight(char[] enabledSpid,
			PeigObjectMethod enabledMethod) {
		// Stays -1 when no record matches, which callers treat as absent.
		int index = -1;
		for (int i = 0; i < enabledRight.size(); i++) {
			// Exact SPID match for this record. The method is compared by reference, which holds
			// for enum constants.
			if (enabledMethod == enabledRight.get(i).getEnabledMethod() && PeigCoreMath.isSpidEqual(enabledSpid, enabledRight.get(i).getEnabledSpid())) {
				index = i;
				break;
			}
			// Checked on the same record before moving to the next, so an earlier record that only
			// includes the SPID wins over a later one that equals it.
			if (enabledMethod == enabledRight.get(i).getEnabledMethod() && PeigCoreMath.isSpidIncluded(enabledSpid, enabledRight.get(i).getEnabledSpid())) {
				index = i;
				break;
			}
		}
		return index;
	}
	private int locateObjectLocalExecuteRight(char[] localIndex, PeigObjectMethod enabledMethod) {
		// Stays -1 when none matches. The method is compared by reference and the local index by
		// Arrays.areEqual.
		int index = -1;
		for (int i = 0; i < enabledRight.size(); i++) {
			if (enabledMethod == enabledRight.get(i).getLocalInputObjectMethod() && Arrays.areEqual(localIndex, enabledRight.get(i).getLocalIndex())) {
				index = i;
				break;
			}
		}
		return index;
	}
	/**
	 * @param index - position of access right 
	 * @return SPID of ACS VO which is enabled in exp object
	 */
	public char[] getSpidOfObjectExecuteRight(int index) {
		// Only the upper bound is checked: an index at or past the end gives null, while a
		// negative index reaches get and throws IndexOutOfBoundsException.
		if (index >= enabledRight.size()) {
			return null;
		}
		return enabledRight.get(index).getEnabledSpid();
	}
	/**
	 * @param index - position of access right
	 * @return Method of execution, which is enabled. 
	 */
	public PeigObjectMethod getMethodOfObjectExecuteRight(int index) {
		// An index past the end gives POM_UNKNOWN rather than null; a negative index still throws
		// from get.
		if (index >= enabledRight.size()) {
			return PeigObjectMethod.POM_UNKNOWN;
		}
		return enabledRight.get(index).getEnabledMethod();
	}
	/**
	 * @param index - position of access right
	 * @return  external object execution right record
	 */
	public PeigCoreExtObjectAccessRightRecord getObjectExecuteRight(int index) {
		// An index past the end gives null. The record itself is returned, not a copy, so changes
		// to it alter this profile's rights.
		if (index >= enabledRight.size()) {
			return null;
		}
		return enabledRight.get(index);
	}
	/**
	 * <p>Sets time certificate base in miliseconds of last update.</p>
	 * <p>For certificates older then last update special oranges PO</p> 
	 * @param orangeTimeCertificate
	 */
	public void setOrangeTimeCertificate(long orangeTimeCertificate) {
		this.orangeTimeCertificate = orangeTimeCertificate;
	}
	/**
	 * <p>For certificates older then this base in miliseconds time special oranges PO</p> 
	 * @return orangeTimeCertificate
	 */
	public long getOrangeTimeCertificate() {
		return orangeTimeCertificate;
	}
	/**
	 * @return the signatureCodingName
	 */
	public String getSignatureCodingName() {
		return signatureCodingName;
	}
	/**
	 * @param signatureCodingName the signatureCodingName to set
	 */
	public void setSignatureCodingName(String signatureCodingName) {
		this.signatureCodingName = signatureCodingName;
		
	}
	/**
	 * @param lfLockDelay is delay in miliseconds to be set for local factor lock mode
	 */
	public void setLfLockDelay(int lfLockDelay) {
		this.localFactorLockDelay = lfLockDelay;
	}
	/**
	 * @return delay in miliseconds which was set for local factor lock mode
	 */
	public int getLfLockDelay() {
		return localFactorLockDelay;
	}
	/**
	 * @param lfLockBundleCount bundle count of hardware counter mode
	 */
	public void setLfLockBundleCount(int lfLockBundleCount) {
		this.localFactorLockBundleCount = lfLockBundleCount;
	}
	/**
	 * @return lfLockBundleCount bundle count of hardware counter mode
	 */
	public int getLfLockBundleCount() {
		return localFactorLockBundleCount;
	}
	/**
	 * @param lfBufferTime buffering time in millisecinds for local factor buffer mode
	 */
	public void setLfBufferTime(int lfBufferTime) {
		this.localFactorBufferTime = lfBufferTime;
	}
	/**
	 * @return lfBufferTime buffering time in millisecinds for local factor buffer mode
	 */
	public int getLfBufferTime() {
		return localFactorBufferTime;
	}
	/**
	 * @param localFactorBufferRefreshEnabled enables refresh/recreate mode for external object local factor buffer
	 */
	public void setLocalFactorBufferRefreshEnabled(
			boolean localFactorBufferRefreshEnabled) {
		this.localFactorBufferRefreshEnabled = localFactorBufferRefreshEnabled;
	}
	/**
	 * @return is enabled refresh/recreate mode for external object local factor buffer
	 */
	public boolean isLocalFactorBufferRefreshEnabled() {
		return localFactorBufferRefreshEnabled;
	}
	/**
	 * @return number of OTP digits (OTP value)
	 */
	public int getOffLineOTPdigitsNumber() {
		return offLineOTPdigitsNumber;
	}
	/**
	 * @param offLineOTPdigitsNumber sets number of OTP digits (OTP value)
	 */
	public void setOffLineOTPdigitsNumber(int offLineOTPdigitsNumber) {
		this.offLineOTPdigitsNumber = offLineOTPdigitsNumber;
	}
	/**
	 * @return offset byte from which OTP is computed
	 */
	public int getOffLineOTPtruncationOffset() {
		return offLineOTPtruncationOffset;
	}
	/**
	 * @param offLineOTPtruncationOffset sets OTP offset byte
	 */
	public void setOffLineOTPtruncationOffset(int offLineOTPtruncationOffset) {
		this.offLineOTPtruncationOffset = offLineOTPtruncationOffset;
	}
	/**
	 * @return time step for off line OTP
	 */
	public int getOffLineOTPtimeStepLength() {
		return offLineOTPtimeStepLength;
	}
	/**
	 * @param offLineOTPtimeStepLength sets offline OTP time step
	 */
	public void setOffLineOTPtimeStepLength(int offLineOTPtimeStepLength) {
		this.offLineOTPtimeStepLength = offLineOTPtimeStepLength;
	}
	/**
	 * @return true if addition check digit is calculated.
	 */
	public boolean isOffLineOTPaddChecksum() {
		return offLineOTPaddChecksum;
	}
	/**
	 * @param offLineOTPaddChecksum - flag of addition of check digit.
	 */
	public void setOffLineOTPaddChecksum(boolean offLineOTPaddChecksum) {
		this.offLineOTPaddChecksum = offLineOTPaddChecksum;
	}
	/**
	 * @return true if service provider enabled Challenge OTP calculation
	 */
	public boolean isOffLineChallengeOtpEnabled() {
		return offLineChallengeOtpEnabled;
	}
	/**
	 * @param offLineChallengeOtpEnabled - enables Challenge OTP calculation for service provider
	 */
	public void setOffLineChallengeOtpEnabled(boolean offLineChallengeOtpEnabled) {
		this.offLineChallengeOtpEnabled = offLineChallengeOtpEnabled;
	}
	/**
	 * @return true if service provider enabled OTP calculation with GUI code coding
	 */
	public boolean isOffLineGuiOtpEnabled() {
		return offLineGuiOtpEnabled;
	}
	/**
	 * 
	 * @param offLineGuiOtpEnabled - enables calculation of OTP with GUI codding.
	 */
	public void setOffLineGuiOtpEnabled(boolean offLineGuiOtpEnabled) {
		this.offLineGuiOtpEnabled = offLineGuiOtpEnabled;
	}
	/**
	 * @return name of HMAC algorithm used to calculate OTPs
	 */
	public String getOffLineReferenceHmacAlgorithmName() {
		return offLineReferenceHmacAlgorithmName;
	}
	/**
	 * @param offLineReferenceHmacAlgorithmName - name of HMAC algorithm used to calculate OTPs
	 */
	public void setOffLineReferenceHmacAlgorithmName(
			String offLineReferenceHmacAlgorithmName) {
		this.offLineReferenceHmacAlgorithmName = offLineReferenceHmacAlgorithmName;
	}
	/**
	 * @return name of coding used to calculate OTPs
	 */
	public String getOffLineReferenceCodingName() {
		return offLineReferenceCodingName;
	}
	/**
	 * @param offLineReferenceCodingName - name of coding used to calculate OTPs
	 */
	public void setOffLineReferenceCodingName(String offLineReferenceCodingName) {
		this.offLineReferenceCodingName = offLineReferenceCodingName;
	}
	/**
	 * @return number of digits of OTP
	 */
	public int getOffLineOTPcharNumber() {
		return offLineOTPcharNumber;
	}
	/**
	 * @param offLineOTPcharNumber - number of digits of OTP
	 */
	public void setOffLineOTPcharNumber(int offLineOTPcharNumber) {
		this.offLineOTPcharNumber = offLineOTPcharNumber;
	}
	/**
	 * @return number of digits of hardware calculated (check) OTP
	 */
	public int getOffLineHardwareCheckOTPdigitsNumber() {
		return offLineHardwareCheckOTPdigitsNumber;
	}
	/**
	 * @param offLineHardwareCheckOTPdigitsNumber - sets number of digits of hardware calculated (check) OTP
	 */
	public void setOffLineHardwareCheckOTPdigitsNumber(
			int offLineHardwareCheckOTPdigitsNumber) {
		this.offLineHardwareCheckOTPdigitsNumber = offLineHardwareCheckOTPdigitsNumber;
	}
	/**
	 * @return offset of byte in hardware calculated (check) OTP
	 */
	public int getOffLineHardwareCheckOTPtruncationOffset() {
		return offLineHardwareCheckOTPtruncationOffset;
	}
	/**
	 * @param offLineHardwareCheckOTPtruncationOffset - sets offset of byte in hardware calculated (check) OTP
	 */
	public void setOffLineHardwareCheckOTPtruncationOffset(
			int offLineHardwareCheckOTPtruncationOffset) {
		this.offLineHardwareCheckOTPtruncationOffset = offLineHardwareCheckOTPtruncationOffset;
	}
	/**
	 * @return true if checksum is added to hardware calculated (check) OTP
	 */
	public boolean isOffLineHardwareCheckOTPaddChecksum() {
		return offLineHardwareCheckOTPaddChecksum;
	}
	/**
	 * @param offLineHardwareCheckOTPaddChecksum - adds checksum to hardware calculated (check) OTP
	 */
	public void setOffLineHardwareCheckOTPaddChecksum(
			boolean offLineHardwareCheckOTPaddChecksum) {
		this.offLineHardwareCheckOTPaddChecksum = offLineHardwareCheckOTPaddChecksum;
	}
	/**
	 * @return number of chars of hardware calculated (check) OTP
	 */
	public int getOffLineHardwareCheckOTPcharNumber() {
		return offLineHardwareCheckOTPcharNumber;
	}
	/**
	 * @param offLineHardwareCheckOTPcharNumber sets number of chars of hardware calculated (check) OTP
	 */
	public void setOffLineHardwareCheckOTPcharNumber(
			int offLineHardwareCheckOTPcharNumber) {
		this.offLineHardwareCheckOTPcharNumber = offLineHardwareCheckOTPcharNumber;
	}
	/**
	 * @return name of Java symmetric encryption algorithm for offline transaction request local encryption
	 */
	public String getOffLineLocalEncryptionAlgorithm() {
		return offLineLocalEncryptionAlgorithm;
	}
	/**
	 * @param offLineLocalEncryptionAlgorithm - name of Java symmetric encryption algorithm for offline transaction request local encryption
	 */
	public void setOffLineLocalEncryptionAlgorithm(String offLineLocalEncryptionAlgorithm) {
		this.offLineLocalEncryptionAlgorithm = offLineLocalEncryptionAlgorithm;
	}
	/**
	 * @return Java symmetric key encryption algorithm key length
	 */
	public int getOffLineLocalEncryptionKeyLength() {
		return offLineLocalEncryptionKeyLength;
	}
	/**
	 * @param offLineLocalEncryptionKeyLength - Java symmetric key encryption algorithm key length
	 */
	public void setOffLineLocalEncryptionKeyLength(int offLineLocalEncryptionKeyLength) {
		this.offLineLocalEncryptionKeyLength = offLineLocalEncryptionKeyLength;
	}
	/**
	 * @return The transaction codec pattern.
	 */
	public String getOffLineTransactionTemplate() {
		return offLineTransactionTemplate;
	}
	/**
	 * @param offLineTransactionTemplate - sets the transaction codec pattern.
	 */
	public void setOffLineTransactionTemplate(String offLineTransactionTemplate) {
		this.offLineTransactionTemplate = offLineTransactionTemplate;
	}
	/**
	 * @return name of Java HMAC encryption algorithm for local factor HKDF key derivation
	 */
	public String getLocalFactorHmacAlgorithm() {
		return localFactorHmacAlgorithm;
	}
	/**
	 * @param localFactorHmacAlgorithm - Java HMAC encryption algorithm for local factor HKDF key derivation
	 */
	public void setLocalFactorHmacAlgorithm(String localFactorHmacAlgorithm) {
		this.localFactorHmacAlgorithm = localFactorHmacAlgorithm;
	}
	/**
	 * @return coding for string encryption/decryption for local factor HKDF key derivation 
	 */
	public String getLocalFactorCoding() {
		return localFactorCoding;
	}
	/**
	 * @param localFactorCoding - sets coding for string encryption/decryption for local factor HKDF key derivation
	 */
	public void setLocalFactorCoding(String localFactorCoding) {
		this.localFactorCoding = localFactorCoding;
	}
	/**
	 * @return Java symmetric encryption algorithm name for local factor data local encryption 
	 */
	public String getLocalFactorEncryptionAlgorithm() {
		return localFactorEncryptionAlgorithm;
	}
	/**
	 * @param localFactorEncryptionAlgorithm - name of Java symmetric encryption algorithm for local factor data local encryption ("AES/CBC/NoPadding")
	 */
	public void setLocalFactorEncryptionAlgorithm(
			String localFactorEncryptionAlgorithm) {
		this.localFactorEncryptionAlgorithm = localFactorEncryptionAlgorithm;
	}
	/**
	 * @return key size of Java symmetric encryption algorithm for local factor data local encryption
	 */
	public int getLocalFactorEncryptionKeyLength() {
		return localFactorEncryptionKeyLength;
	}
	/**
	 * @param localFactorEncryptionKeyLength - sets key size of Java symmetric encryption algorithm for local factor data local encryption
	 */
	public void setLocalFactorEncryptionKeyLength(int localFactorEncryptionKeyLength) {
		this.localFactorEncryptionKeyLength = localFactorEncryptionKeyLength;
	}

	public String getCipherTransformationName() {
		return cipherTransformationName;
	}

	public void setCipherTransformationName(String cipherTransformationName) {
		this.cipherTransformationName = cipherTransformationName;
	}
	/**
	 * @return the mrsLength
	 */
	public Integer getMrsLength() {
		return mrsLength;
	}
	/**
	 * @param mrsLength the mrsLength to set
	 */
	public void setMrsLength(Integer mrsLength) {
		this.mrsLength = mrsLength;
	}
}
