/*
 * Serializable, mappable record of a browser variable: its name, char-array scope, verification
 * level, encrypted value, key bytes and key id. map flattens the non-primitive fields into
 * map-friendly forms. unmap rebuilds them and passes each field's current value as the fallback
 * for its key. The package-private accessors store and return the passed arrays directly.
 */
package com.dralenia.peig_core;

import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.MapingUtils;
import com.dralenia.mapping.MappedObject;
import com.dralenia.peig_core.enums.BrowserVariableVerificationLevel;

import java.io.Serializable;

public class PeigCoreBrowserVariableRecord implements Serializable, Mapable {

	private static final long serialVersionUID = 4083626680031878195L;
	
	private String variableName = null;
	private char[] variableScope = null;
	private BrowserVariableVerificationLevel verificationLevel = BrowserVariableVerificationLevel.UNKNOWN;
	private byte[] variableEncryptedValue = null;
	private byte[] key = null;
	/**
	 * Starts at Long.MIN_VALUE, and on a fresh record unmap passes that value as the fallback for
	 * "keyId".
	 */
	private long keyId = Long.MIN_VALUE;
	
	@Override
	public void map(MappedObject map) {
		map.add("variableName", variableName);
		// The scope goes in as a String built by MapingUtils.asString, and the level as its
		// integer getLevel value, so the map holds only strings, numbers and byte arrays.
		map.add("variableScope", MapingUtils.asString(variableScope));
		map.add("verificationLevel", verificationLevel.getLevel());
		map.add("variableEncryptedValue", variableEncryptedValue);
		map.add("key", key);
		map.add("keyId", keyId);		
	}

	@Override
	public void unmap(MappedObject map) {
		variableName = map.getString("variableName", variableName);
		// The fallback scope is first turned into a String, so both paths pass through
		// MapingUtils.asCharArray to yield the char array.
		variableScope = MapingUtils.asCharArray(map.getString("variableScope", MapingUtils.asString(variableScope)));
		// create turns the stored integer back into a level, and the current level's integer
		// serves as the fallback.
		verificationLevel = BrowserVariableVerificationLevel.create(map.getInt("verificationLevel", verificationLevel.getLevel()));
		variableEncryptedValue = map.getByteArray("variableEncryptedValue", variableEncryptedValue);
		key = map.getByteArray("key", key);
		keyId = map.getLong("keyId", keyId);
	}

	String getVariableName() {
		return variableName;
	}
	
	void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	
	char[] getVariableScope() {
		return variableScope;
	}
	
	void setVariableScope(char[] variableScope) {
		this.variableScope = variableScope;
	}
	
	BrowserVariableVerificationLevel getVerificationLevel() {
		return verificationLevel;
	}
	
	void setVerificationLevel(BrowserVariableVerificationLevel verificationLevel) {
		this.verificationLevel = verificationLevel;
	}
	
	byte[] getVariableEncryptedValue() {
		return variableEncryptedValue;
	}
	
	void setVariableEncryptedValue(byte[] variableEncryptedValue) {
		this.variableEncryptedValue = variableEncryptedValue;
	}
	
	byte[] getKey() {
		return key;
	}
	
	void setKey(byte[] key) {
		this.key = key;
	}

	long getKeyId() {
		return keyId;
	}
	
	void setKeyId(long keyId) {
		this.keyId = keyId;
	}

}
