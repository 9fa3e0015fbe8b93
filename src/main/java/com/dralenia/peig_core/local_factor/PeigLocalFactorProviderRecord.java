/*
 * Holds the persisted state of one local factor provider and converts it to and from a
 * MappedObject keyed by name. map writes every field, with enums reduced to their string or int
 * values, and unmap reads them back. For most keys, unmap passes the field's current value as the
 * default, so a missing key leaves that field as it was. Array setters pass their argument through
 * Arrays.clone and setAimUrl builds a new String, while getters return the stored field directly.
 * Reference, timestamp and revocation values can be read publicly, but most setters are
 * package-private, so only code in this package changes them.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.tools.Arrays;

import java.io.Serializable;

/**
 * Class contains state record of local factor provider.
 */
public class PeigLocalFactorProviderRecord implements Serializable, Mapable {

	private static final long serialVersionUID = 7816419439975548420L;

	private String aimUrl;
	private char[] spid;	
	private char[] poName;
	private EOPTypeName extObjectType;
	private byte[] referenceAuthValue;

	/**
	 * Starts as the unknown constant and is replaced in unmap from either the string key or the
	 * older numeric key.
	 */
	private AuthVectorType authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;
	private LocalFactorTechnology localFactorType = LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
	private PeigLocalFactorTimeLock timeLock;
	
	private int localFactorBufferTime = 1;
	private boolean localFactorBufferRefreshEnabled = false;
	
	private byte[] newReferenceAuthValue = null;
	/**
	 * These Long.MIN_VALUE and Integer.MIN_VALUE starting values survive unmap whenever the
	 * matching keys are absent, because each read passes the current value as its default.
	 */
	private long newReferenceTimeStamp = Long.MIN_VALUE;
	private long lastLfChangeTimeStamp = Long.MIN_VALUE;
	
	private int referenceId = Integer.MIN_VALUE;
	private int newReferenceId = Integer.MIN_VALUE;
	private int revokedRfId = Integer.MIN_VALUE;
	private byte[] revokedRfUid = null;
	private int oldRevokedRfId = Integer.MIN_VALUE;
	
	@Override
	public void map(MappedObject object) {
		object.add("spid", MapingUtils.asString(spid));
		object.add("aimUrl", aimUrl);
		object.add("poName", MapingUtils.asString(poName));
		// The external object type and auth vector type are written under the keys
		// extObjectTypeString and indexString, and unmap reads them back by those same names.
		object.add("extObjectTypeString", extObjectType.getValue());
		object.add("referenceAuthValue", referenceAuthValue);
		object.add("indexString", authVectorType.getValue());
		// Stored as its int value; unmap rebuilds it with LocalFactorTechnology.create, falling
		// back to the current value's int.
		object.add("localFactorType", localFactorType.getIntValue());
		object.add("timeLock", timeLock);
		object.add("localFactorBufferTime", localFactorBufferTime);
		object.add("localFactorBufferRefreshEnabled", localFactorBufferRefreshEnabled);
		object.add("newReferenceAuthValue", newReferenceAuthValue);
		object.add("newReferenceTimeStamp", newReferenceTimeStamp);
		object.add("lastLfChangeTimeStamp", lastLfChangeTimeStamp);
		object.add("referenceId", referenceId);
		object.add("newReferenceId", newReferenceId);
		object.add("revokedRfId", revokedRfId);
		object.add("revokedRfUid", revokedRfUid);
		object.add("oldRevokedRfId", oldRevokedRfId);
	}

	@Override
	public void unmap(MappedObject object) {
		// spid and poName fall back to their current value turned into a string, whereas aimUrl
		// has no default and takes whatever getString returns for a missing key.
		spid = MapingUtils.asCharArray(object.getString("spid", MapingUtils.asString(spid)));
		aimUrl = object.getString("aimUrl");
		poName = MapingUtils.asCharArray(object.getString("poName", MapingUtils.asString(poName)));
		String indexString = null;
		String extObjectTypeString = null;
		// A RuntimeException while reading this key is swallowed, leaving the string null, and
		// that null is still passed to EOPTypeName.create.
		try {
			extObjectTypeString = object.getString("extObjectTypeString");
		} catch (RuntimeException re) {}
		extObjectType = EOPTypeName.create(extObjectTypeString);
		referenceAuthValue = object.getByteArray("referenceAuthValue", referenceAuthValue);
		try {
			indexString = object.getString("indexString");
		} catch (RuntimeException re) {}
		// The string form takes precedence, and the numeric key is tried only when it is null or
		// its read threw. If the numeric read fails too, unmap ends with
		// UnsupportedOperationException. By then spid, aimUrl, poName, extObjectType and
		// referenceAuthValue have already been overwritten.
		if (indexString != null) {
			authVectorType = AuthVectorType.create(indexString);
		} else {
			// older records store the auth vector type as a numeric index
			try {
				authVectorType = AuthVectorType.create(object.getInt("index"));
			} catch (Exception e) {
				throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
		localFactorType = LocalFactorTechnology.create(object.getInt("localFactorType", localFactorType.getIntValue()));
		// Read back as a nested PeigLocalFactorTimeLock, keeping the current instance when the key
		// is absent.
		timeLock = object.getObject("timeLock", PeigLocalFactorTimeLock.class, timeLock);
		localFactorBufferTime = object.getInt("localFactorBufferTime", localFactorBufferTime);
		localFactorBufferRefreshEnabled = object.getBoolean("localFactorBufferRefreshEnabled", localFactorBufferRefreshEnabled);
		newReferenceAuthValue = object.getByteArray("newReferenceAuthValue", newReferenceAuthValue);
		newReferenceTimeStamp = object.getLong("newReferenceTimeStamp", newReferenceTimeStamp);
		lastLfChangeTimeStamp = object.getLong("lastLfChangeTimeStamp", lastLfChangeTimeStamp);
		referenceId = object.getInt("referenceId", referenceId);
		newReferenceId = object.getInt("newReferenceId", newReferenceId);
		revokedRfId = object.getInt("revokedRfId", revokedRfId);
		revokedRfUid = object.getByteArray("revokedRfUid", revokedRfUid);
		oldRevokedRfId = object.getInt("oldRevokedRfId", oldRevokedRfId);
	}

	/**
	 * The argument goes through Arrays.clone, but getReferenceAuthValue returns the stored array
	 * itself, so a caller of the getter holds the record's own array.
	 */
	public void setReferenceAuthValue(byte[] referenceAuthValue) {
		this.referenceAuthValue = Arrays.clone(referenceAuthValue);
	}
	
	public byte[] getReferenceAuthValue() {
		return referenceAuthValue;
	}
	
	void setAuthVectorType(AuthVectorType authVectorType) {
		this.authVectorType = authVectorType;
	}
	
	public AuthVectorType getAuthVectorType() {
		return authVectorType;
	}
	
	void setLocalFactorType( LocalFactorTechnology localFactorType ) {
		this.localFactorType = localFactorType;
	}
	
	LocalFactorTechnology getLocalFactorType() {
		return localFactorType;
	}
	
	public void setSpid(char[] spid) {
		this.spid = Arrays.clone(spid);
	}

	public char[] getSpid() {
		return spid;
	}

	/**
	 * A null argument clears the URL; otherwise a new String with the same characters is stored.
	 */
	public void setAimUrl(String aimUrl) {
		if( aimUrl == null ) {
			this.aimUrl = null;
		}
		else {
			this.aimUrl = new String(aimUrl);
		}
		
	}

	public String getAimUrl() {
		return aimUrl;
	}

	void setTimeLock(PeigLocalFactorTimeLock timeLock) {
		this.timeLock = timeLock;
	}

	public PeigLocalFactorTimeLock getTimeLock() {
		return timeLock;
	}

	void setPoName(char[] poName) {
		this.poName = Arrays.clone(poName);
	}

	char[] getPoName() {
		return poName;
	}

	void setExtObjectType(EOPTypeName extObjectType) {
		this.extObjectType = extObjectType;
	}

	EOPTypeName getExtObjectType() {
		return extObjectType;
	}
	
	void setLocalFactorBufferTime(int localFactorBufferTime) {
		this.localFactorBufferTime = localFactorBufferTime;
	}
	
	int getLocalFactorBufferTime() {
		return localFactorBufferTime;
	}
	
	void setLocalFactorBufferRefreshEnabled(boolean localFactorBufferRefreshEnabled) {
		this.localFactorBufferRefreshEnabled = localFactorBufferRefreshEnabled;
	}
	
	boolean isLocalFactorBufferRefreshEnabled() {
		return localFactorBufferRefreshEnabled;
	}

	public byte[] getNewReferenceAuthValue() {
		return newReferenceAuthValue;
	}

	void setNewReferenceAuthValue(byte[] newReferenceAuthValue) {
		this.newReferenceAuthValue = Arrays.clone(newReferenceAuthValue);
	}

	public long getNewReferenceTimeStamp() {
		return newReferenceTimeStamp;
	}

	void setNewReferenceTimeStamp(long newReferenceTimeStamp) {
		this.newReferenceTimeStamp = newReferenceTimeStamp;
	}
	
	long getLastLfChangeTimeStamp() {
		return lastLfChangeTimeStamp;
	}

	void setLastLfChangeTimeStamp(long lastLfChangeTimeStamp) {
		this.lastLfChangeTimeStamp = lastLfChangeTimeStamp;
	}
	public int getReferenceId() {
		return referenceId;
	}

	void setReferenceId(int referenceId) {
		this.referenceId = referenceId;
	}

	public int getNewReferenceId() {
		return newReferenceId;
	}

	void setNewReferenceId(int newReferenceId) {
		this.newReferenceId = newReferenceId;
	}

	public int getRevokedRfId() {
		return revokedRfId;
	}

	void setRevokedRfId(int revokedRfId) {
		this.revokedRfId = revokedRfId;
	}
	
	public byte[] getRevokedRfUid() {
		return revokedRfUid;
	}
	
	/**
	 * Like the other array setters, the revoked uid goes through Arrays.clone, while its public
	 * getter returns the stored array.
	 */
	void setRevokedRfUid(byte[] revokedRfUid) {
		this.revokedRfUid = Arrays.clone(revokedRfUid);
	}
	
	public int getOldRevokedRfId() {
		return oldRevokedRfId;
	}
	
	void setOldRevokedRfId(int oldRevokedRfId) {
		this.oldRevokedRfId = oldRevokedRfId;
	}

}
