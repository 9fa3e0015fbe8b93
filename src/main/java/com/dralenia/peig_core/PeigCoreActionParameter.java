/*
 * Holds one named action parameter: a PeigObjectParameter name plus a primary and a secondary
 * value, each in both byte and char form. The setters are package-private, so only code in this
 * package fills an instance, and each array setter passes its argument through Arrays.clone. The
 * public getters return the stored arrays themselves.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.tools.Arrays;

public class PeigCoreActionParameter {

	/**
	 * Starts as POMP_UNKNOWN, so a parameter whose name was never set still reports a non-null
	 * name.
	 */
	private PeigObjectParameter parameterName = PeigObjectParameter.POMP_UNKNOWN;
	private byte[] byteParameterValue = null;
	private byte[] byteParameterSecondaryValue = null;
	private char[] charParameterValue = null;
	private char[] charParameterSecondaryValue = null;

	void setParameterName(PeigObjectParameter parameterName) {
		this.parameterName = parameterName;
	}

	public PeigObjectParameter getParameterName() {
		return parameterName;
	}

	void setByteParameterValue(byte[] byteParameterValue) {
		this.byteParameterValue = Arrays.clone(byteParameterValue);
	}

	public byte[] getByteParameterValue() {
		return byteParameterValue;
	}

	void setByteParameterSecondaryValue(byte[] byteParameterSecondaryValue) {
		this.byteParameterSecondaryValue = Arrays.clone(byteParameterSecondaryValue);
	}

	public byte[] getByteParameterSecondaryValue() {
		return byteParameterSecondaryValue;
	}

	void setCharParameterValue(char[] charParameterValue) {
		this.charParameterValue = Arrays.clone(charParameterValue);
	}

	public char[] getCharParameterValue() {
		return charParameterValue;
	}

	void setCharParameterSecondaryValue(
			char[] charParameterSecondaryValue) {
		this.charParameterSecondaryValue = Arrays.clone(charParameterSecondaryValue);
	}

	public char[] getCharParameterSecondaryValue() {
		return charParameterSecondaryValue;
	}

}
