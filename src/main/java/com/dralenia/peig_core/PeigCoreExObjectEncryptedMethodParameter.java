/*
 * Holds a method parameter as byte arrays for a name, a value and an optional secondary value.
 * Each setter passes its input through the project's Arrays.clone, and each getter returns the
 * stored array itself. Only the secondary value's setter checks for null itself, storing null
 * without calling clone.
 */
package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

public class PeigCoreExObjectEncryptedMethodParameter {

	private byte[] parameterName = null;
	
	private byte[] parameterValue = null;
	
	private byte[] parameterSecondaryValue = null;
	
	public void setParameterName(byte[] sourceParameterName) {
		this.parameterName = Arrays.clone(sourceParameterName);
	}
	
	public byte[] getParameterName() {
		return parameterName;
	}
	
	public void setParameterValue(byte[] sourceParameterValue) {
		this.parameterValue = Arrays.clone(sourceParameterValue);
	}
	
	public byte[] getParameterValue() {
		return parameterValue;
	}
	
	public void setParameterSecondaryValue(byte[] sourceParamSecondValue) {
		if (sourceParamSecondValue != null) {
			this.parameterSecondaryValue = Arrays.clone(sourceParamSecondValue);
		} else {
			this.parameterSecondaryValue = null;
		}
	}
		
	public byte[] getParameterSecondaryValue() {
		return parameterSecondaryValue;
	}
}
