/*
 * Holds the in-memory lists of the store: identity records, local factor records, event records
 * and browser control sets. Each starts as an empty list; getters return the live list and setters
 * replace the reference, so a getter returns whatever was set last, including null. Subclasses
 * supply the sync and standby behaviour.
 */
package com.dralenia.env;

import com.dralenia.peig_core.PeigCoreEventRecord;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMemRecord;

import java.util.ArrayList;
import java.util.List;

public abstract class PeigCoreStoreEnv {

	/*
	 * Memory for Identitacion Module (IdMod). TODO: encapsulation !!!
	 */
	private List<PeigCoreIdRecord> memRecord = new ArrayList<PeigCoreIdRecord>();
	
	/*
	 * Memory for Local Factor Module (LfMod). TODO: encapsulation !!!
	 */
	private List<PeigLocalFactorMemRecord> lfMemRecord = new ArrayList<PeigLocalFactorMemRecord>();

	/*
	 * Memory for Event Module (EventMod). TODO: encapsulation !!!
	 */
	private List<PeigCoreEventRecord> eventRecord = new ArrayList<PeigCoreEventRecord>();
	
	/**
	 * Memory for browser control sets; saved and loaded with the store file by PeigCoreStore.
	 */
	private List<BrowserControlSet> browserControl = new ArrayList<BrowserControlSet>();
	

	/**
	 * Callers that add to or clear the returned list change the store contents directly.
	 */
	public List<PeigCoreIdRecord> getMemory() {
		return memRecord;
	}	
	
	public void setMemory(List<PeigCoreIdRecord> memRecord) {
		this.memRecord = memRecord;
	}

	public List<PeigLocalFactorMemRecord> getLf() {
		return lfMemRecord;
	}

	public void setLf(List<PeigLocalFactorMemRecord> lfMemRecord) {
		this.lfMemRecord = lfMemRecord;
	}
	
	public List<PeigCoreEventRecord> getEvent() {
		return eventRecord;
	}

	public void setEvent(List<PeigCoreEventRecord> eventRecord) {
		this.eventRecord = eventRecord;
	}
	
	public List<BrowserControlSet> getBrowserControl() {
		return browserControl;
	}

	public void setBrowserControl(List<BrowserControlSet> browserControl) {
		this.browserControl = browserControl;
	}

	public abstract int syncMemory();

	public abstract int syncStore();

	public abstract boolean isStandbyMode();

}
