/*
 * Plain holder that pairs a char-array spid with an AIM URL string and a flag that starts false;
 * the spid setter passes its array through Arrays.clone, and the getter returns the stored array.
 */
package com.dralenia.peig_core;

import com.dralenia.tools.Arrays;

public class PeigCoreAimIdRecord {
	
	private char[] spid;
	private String aimUrl;
	private boolean enforcedHomeAimInitFlag = false;
	
	public char[] getSpid() {
		return spid;
	}
	public void setSpid(char[] spid) {
		this.spid = Arrays.clone(spid);
	}
	public String getAimUrl() {
		return aimUrl;
	}
	public void setAimUrl(String aimUrl) {
		this.aimUrl = aimUrl;
	}
	public boolean isEnforcedHomeAimInitFlag() {
		return enforcedHomeAimInitFlag;
	}
	public void setEnforcedHomeAimInitFlag(boolean enforcedHomeAimInitFlag) {
		this.enforcedHomeAimInitFlag = enforcedHomeAimInitFlag;
	}
	
}
