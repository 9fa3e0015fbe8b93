/*
 * Stores three byte arrays, a name, a type and a color, each passed through Arrays.clone by its
 * setter and returned as the stored reference by its getter, and null until its setter runs.
 */
package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

/**
 * Holds the encrypted PEIG name, type and color.
 */
public class PeigCoreEncryptedPeigManagementRecord {
	private byte[] peigName = null;
	private byte[] peigType = null;
	private byte[] peigColor = null;

	public void setPeigName(byte[] peigName) {
		this.peigName = Arrays.clone(peigName);
	}

	public byte[] getPeigName() {
        return peigName;
    }

	public void setPeigColor(byte[] peigColor) {
		this.peigColor = Arrays.clone(peigColor);
	}

	public byte[] getPeigColor() {
        return peigColor;
    }

	public void setPeigType(byte[] peigType) {
		this.peigType = Arrays.clone(peigType);
	}

	public byte[] getPeigType() {
        return peigType;
    }
	
}
