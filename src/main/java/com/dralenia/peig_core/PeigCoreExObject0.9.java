package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0 {

	private boolean isCentralReplica = false;
	private boolean isIlinkInitLF = false;
	private PeigReturnCode secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

	List<PeigCoreAimIdRecord> syncRedundatntHomeAimList = new ArrayList<PeigCoreAimIdRecord>();

	protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);
	
	/**
	 * Sends the local sync actions to every redundant home AIM in the engine's ExtObject0 list
	 * that this device does not yet know, except newHomeAimChainSpid.
	 */
	public void doRedundantHomeAimRefresh(final char[] newHomeAimChainSpid, final PeigCore peigCore) throws Exception {
		List<PeigCoreAimIdRecord> extraSyncRedundatntHomeAimList = new ArrayList<PeigCoreAimIdRecord>();
		//find record that do not exist locally
		List<PeigCoreAimIdRecord> localAimList = peigCore.getMemory().findSpids(peigCore.getEngine().getIndex());
		for(PeigCoreAimIdRecord foreignAim:peigCore.getEngine().getExtObject0().getSyncRedundatntHomeAimList()) {
			boolean skipRecord = true;
			for(PeigCoreAimIdRecord localAim:localAimList) {
				if(Arrays.areEqual(foreignAim.getSpid(),localAim.getSpid())) {
					skipRecord = false;
				}
			}
			// A spid listed twice in the foreign list is queued only once.
			for(PeigCoreAimIdRecord extraLocalAim:extraSyncRedundatntHomeAimList) {
				if(Arrays.areEqual(foreignAim.getSpid(),extraLocalAim.getSpid())) {
					skipRecord = false;
				}
			}
			for(PeigCoreIdRecord localAim:peigCore.getMemory().findAllSpids(peigCore.getEngine().getIndex())) {
				if(Arrays.areEqual(foreignAim.getSpid(),localAim.getSpid())) {
					if( localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED || 
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED ||
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED ||
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TOBE_REMOVED) {
						skipRecord = false;
					}
				}
			}
			// skipRecord stays true only when the spid has no local record, is not already queued
			// and has no local record in a removed, revoked or to-be-removed state, so only such
			// AIMs are contacted.
			if(skipRecord) {
				if(!Arrays.areEqual(newHomeAimChainSpid,foreignAim.getSpid())) { //we do not want to repeate sending newHomeAimChainSpid
					PeigCoreAimIdRecord extraLocalAim = new PeigCoreAimIdRecord();
					extraLocalAim.setSpid(Arrays.clone(foreignAim.getSpid()));
					extraLocalAim.setAimUrl(foreignAim.getAimUrl());
					extraSyncRedundatntHomeAimList.add(extraLocalAim);
				}
			}
		}
		// No extra AIMs means no action list is built and nothing is sent.
		if(extraSyncRedundatntHomeAimList.isEmpty()) {
			return;
		}
		// One action list is built and the same list goes to every queued AIM.
		List<PeigCoreActionRecord> actionList = prepareRedundatHomeAimSynchronization(peigCore.getEngine(),newHomeAimChainSpid);
		for(PeigCoreAimIdRecord extAnkHomeSpid:extraSyncRedundatntHomeAimList) {
				peigCore.secondaryAimCommunication(peigCore.getEngine(), extAnkHomeSpid.getAimUrl(), extAnkHomeSpid.getSpid(), actionList,2,true,false,false);
		}
	}

	/**
	 * Order of actions: new RF sync records (only after RF init), then the AIM list record, then
	 * LF sync records.
	 */
	private List<PeigCoreActionRecord> prepareRedundatHomeAimSynchronization(final PeigCoreEngine peigCoreEngine, char[] newHomeAimChainSpid) throws Exception {
		List<PeigCoreActionRecord> actionList = new ArrayList<PeigCoreActionRecord>();

		if(peigCoreEngine.localFactorMain.getUtils().isRfInit() && !peigCoreEngine.localFactorMain.getUtils().getNewRfSync().isEmpty()) {
			for(PeigCoreActionRecord currentAction:peigCoreEngine.localFactorMain.getUtils().getNewRfSync()) {
				actionList.add(currentAction);
			}
		}

		if(peigCoreEngine.localFactorMain.getUtils().getAimList()!=null) {
			actionList.add(peigCoreEngine.localFactorMain.getUtils().getAimList());
		}

		if(!peigCoreEngine.localFactorMain.getSynchro().getLfSync().isEmpty()) {
			for(PeigCoreActionRecord currentAction:peigCoreEngine.localFactorMain.getSynchro().getLfSync()) {
				actionList.add(currentAction);
			}
		}

		return actionList;

	}
	
	void setCentralReplica(boolean isCentralReplica) {
		this.isCentralReplica = isCentralReplica;
	}

	private boolean isIlinkInitLF() {
		return isIlinkInitLF;
	}

	private void setIlinkInitLF(boolean isIlinkInitLF) {
		this.isIlinkInitLF = isIlinkInitLF;
	}

	private PeigReturnCode getSecondaryLfStatus() {
		return secondaryLfStatus;
	}

	static boolean verifySecurityProfile(PeigCoreExtObjectProfile profile) {
		//more specific verification can follow here
		return true;
	}

	/**
	 * Verification of home aim change is done here.
	 */
	boolean isHomeAimChangeEnabled(char[] newHomeAimChainSpid) {
		//more specific verification can follow here
		return true;
	}
	
	public PeigCoreExObject0LocalLink getLocalLink() {
		return localLink;
	}

	/**
	 * Returns the field itself, so callers add to and read this object's list directly.
	 */
	List<PeigCoreAimIdRecord> getSyncRedundatntHomeAimList() {
		return syncRedundatntHomeAimList;
	}
	
}
