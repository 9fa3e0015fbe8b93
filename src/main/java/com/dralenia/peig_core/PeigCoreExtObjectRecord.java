/*
 * Holds one object's synchronisation and key data and carries it through a MappedObject, so it can
 * be saved and restored under fixed string keys. map writes each field under a key named after it,
 * and unmap reads each key back, passing the field's current value as the default. The name and
 * the technology enum are changed to a String and an int for mapping, then rebuilt from them.
 * Setters for the name, URL and crypto key store copies, while the other setters keep the caller's
 * reference.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.tools.Arrays;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PeigCoreExtObjectRecord implements Serializable, Mapable {
	
	public static final long serialVersionUID = 5603384152749567654L;
	
	private char[] objectName;
	private String aimUrl;
	/**
	 * Both sync stamps start at Long.MIN_VALUE, which their setters reject, so only unmap can
	 * bring that value back.
	 */
	private long lastAimSyncTimeStamp = Long.MIN_VALUE;
	private long lastPeigSyncTimeStamp = Long.MIN_VALUE;
	private byte[] cryptoKey = null;
	/**
	 * Starts empty; setEncryptedBrowserVariables replaces it with the caller's own list, not a
	 * copy.
	 */
	private List<PeigCoreBrowserVariableRecord> encryptedBrowserVariables = new ArrayList<PeigCoreBrowserVariableRecord>();
	private byte[] encryptionPublicKey = null;
	/**
	 * Starts at Long.MAX_VALUE; its setter stores any value with no range check.
	 */
	private long sheduledPfVerificationTime = Long.MAX_VALUE;
	private LocalFactorTechnology sheduledLocalFactorTechnologyIndex = LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
	
	@Override
	public void map(MappedObject mo) {
		// The char array is mapped as a String, and unmap turns it back with asCharArray.
		mo.add("objectName", MapingUtils.asString(objectName));	
		mo.add("aimUrl", aimUrl);
		mo.add("lastAimSyncTimeStamp", lastAimSyncTimeStamp);
		mo.add("lastPeigSyncTimeStamp", lastPeigSyncTimeStamp);
		mo.add("cryptoKey", cryptoKey);
		mo.add("encryptedBrowserVariables", encryptedBrowserVariables);
		mo.add("encryptionPublicKey", encryptionPublicKey);
		mo.add("sheduledPfVerificationTime", sheduledPfVerificationTime);
		// The enum is stored as its int value, and unmap rebuilds it with
		// LocalFactorTechnology.create.
		mo.add("sheduledLocalFactorTechnologyIndex", sheduledLocalFactorTechnologyIndex.getIntValue());
	}


	@Override
	public void unmap(MappedObject mo) {
		objectName = MapingUtils.asCharArray(mo.getString("objectName", MapingUtils.asString(objectName)));
		aimUrl = mo.getString("aimUrl", aimUrl);
		lastAimSyncTimeStamp = mo.getLong("lastAimSyncTimeStamp", lastAimSyncTimeStamp);
		lastPeigSyncTimeStamp = mo.getLong("lastPeigSyncTimeStamp", lastPeigSyncTimeStamp);
		cryptoKey = mo.getByteArray("cryptoKey", cryptoKey);
		// The element class is passed so that the mapped list entries can be rebuilt as
		// PeigCoreBrowserVariableRecord objects.
		encryptedBrowserVariables = mo.getList("encryptedBrowserVariables", PeigCoreBrowserVariableRecord.class, encryptedBrowserVariables);
		encryptionPublicKey = mo.getByteArray("encryptionPublicKey", encryptionPublicKey);
		sheduledPfVerificationTime = mo.getLong("sheduledPfVerificationTime", sheduledPfVerificationTime);
		sheduledLocalFactorTechnologyIndex = LocalFactorTechnology.create(mo.getInt("sheduledLocalFactorTechnologyIndex", sheduledLocalFactorTechnologyIndex.getIntValue()));
	}

	
	public char[] getObjectName() {
		// Returns the internal array itself, so a caller's changes reach this record.
		return objectName;
	}
	
	void setObjectName(char[] objectName) {
		this.objectName = Arrays.clone(objectName) ;
	}
	
	String getAimUrl() {
		return aimUrl;
	}
	
	void setAimUrl(String aimUrl) {
		// A null URL throws NullPointerException here.
		this.aimUrl = new String(aimUrl);
	}

	public void setLastAimSyncTimeStamp(long lastAimSyncTimeSamp) {
		
		// Long.MAX_VALUE is silently ignored; non-positive values are rejected.
		if (lastAimSyncTimeSamp == Long.MAX_VALUE) return;
		// Zero and all negatives throw. For example, 0 fails, 1 is stored, and Long.MAX_VALUE
		// leaves the old stamp unchanged.
		if (lastAimSyncTimeSamp <= 0) throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		
		this.lastAimSyncTimeStamp = lastAimSyncTimeSamp;
	}

	public long getLastAimSyncTimeStamp() {
		return lastAimSyncTimeStamp;
	}

	public void setLastPeigSyncTimeStamp(long lastPeigSyncTimeStamp) {

		// Long.MAX_VALUE is silently ignored; non-positive values are rejected.
		if (lastPeigSyncTimeStamp == Long.MAX_VALUE) return;
		if (lastPeigSyncTimeStamp <= 0) throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		
		this.lastPeigSyncTimeStamp = lastPeigSyncTimeStamp;
	}

	public long getLastPeigSyncTimeStamp() {
		return lastPeigSyncTimeStamp;
	}

	public byte[] getCryptoKey() {
		return cryptoKey;
	}
	public void setCryptoKey(byte[] cryptoKey) {
		this.cryptoKey = Arrays.clone(cryptoKey);
	}

	List<PeigCoreBrowserVariableRecord> getEncryptedBrowserVariables() {
		return encryptedBrowserVariables;
	}


	void setEncryptedBrowserVariables(List<PeigCoreBrowserVariableRecord> encryptedBrowserVariables) {
		this.encryptedBrowserVariables = encryptedBrowserVariables;
	}


	public byte[] getEncryptionPublicKey() {
		return encryptionPublicKey;
	}


	public void setEncryptionPublicKey(byte[] encryptionPublicKey) {
		// Unlike setCryptoKey, this keeps the given array rather than a clone.
		this.encryptionPublicKey = encryptionPublicKey;
	}


	public long getSheduledPfVerificationTime() {
		return sheduledPfVerificationTime;
	}


	public void setSheduledPfVerificationTime(long sheduledPfVerificationTime) {
		this.sheduledPfVerificationTime = sheduledPfVerificationTime;
	}


	public LocalFactorTechnology getSheduledLocalFactorTechnologyIndex() {
		return sheduledLocalFactorTechnologyIndex;
	}


	public void setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology sheduledLocalFactorTechnologyIndex) {
		this.sheduledLocalFactorTechnologyIndex = sheduledLocalFactorTechnologyIndex;
	}
	
}
