package com.dralenia.peig_core;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0 {

	private boolean isCentralReplica = false;
	private boolean isAimRequest = false;
	
	List<PeigCoreAimIdRecord> syncRedundatntHomeAimList = new ArrayList<>();
	
	protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);

	/**
	 * Sends a PEIG map cleanup request for the given SPID to the home AIM instance.
	 * 
	 * @param cleanupSpid The SPID selected for cleanup
	 * @param rSource Sent as the secondary value of the target AIM parameter
	 * @param idRecord
	 * @param engine
	 * @return The PEIG return code.
	 * @throws Exception
	 */
	public PeigReturnCode cleanupHomePeigMap(char[] cleanupSpid, String rSource, PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
		
		if(!engine.getLocalFactorMain().isHomeAim()) {
			return PeigReturnCode.PEIG_RC_NTD;
		}
		if(engine.getLocalFactorMain().isMyHomeAim(cleanupSpid)) {
			return PeigReturnCode.PEIG_RC_NTD;
		}
		
		PeigCore peigF = new PeigCore(engine.getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
		
		PeigCoreActionRecord actionRecordSec = new PeigCoreActionRecord();
		
		actionRecordSec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actionRecordSec.setAction(PeigObjectMethod.POM_SYNCHRONIZE_CLEANUP_PEIG_MAP);
		// We add what was cleaned to the outgoing request
		actionRecordSec.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
				cleanupSpid, 
				rSource.toCharArray());
		
		if(engine.getActionInputRecord() != null && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID)) {
			
			actionRecordSec.addActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID, engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID));
			
			//perform change to next successor
			byte[] byteK = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_K);
			String strHash = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PSA_HASH_ALGORITHM);
			if(strHash == null) {
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
			byte[] bSuccessor = PeigCoreMath.getValueK(byteK, strHash);
		
			actionRecordSec.addActionParameter(PeigObjectParameter.POMP_PSA_SUCCESSOR_K, bSuccessor);
			peigF.getEngine().setValueK(byteK);
		}
		
		List<PeigCoreActionRecord> listPeigRecord = new ArrayList<PeigCoreActionRecord>();
		listPeigRecord.add(actionRecordSec);
		
		for (char[] secSpid : engine.getSxSpid()) {
			peigF.getEngine().addSxSpid(secSpid);
		}
		
		peigF.secondaryAimCommunication(peigF.getEngine(), 
				engine.getLocalFactorMain().getMyHomeAimR3Url(), 
				engine.getLocalFactorMain().getMyHomeAimSpid(), 
				listPeigRecord, 
				1, 
				true, 
				false, 
				false);
		
		engine.addSxSpid(peigF.getEngine().getSecSpid());
		
		if(peigF.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
			return peigF.getEngine().getStatusPeig();
		}
		if(peigF.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_UI) {
			engine.setStatusPeig(peigF.getEngine().getStatusPeig());
			return peigF.getEngine().getStatusPeig();
		}
		
		return PeigReturnCode.PEIG_RC_OK;
	}

	void writeAimMap(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());

		PeigCoreActionRecord synchActionAIM = new PeigCoreActionRecord();

		if(aimSpidList == null) {
			// nothing to store
			return;
		}
		if(aimSpidList.isEmpty()) {
			// nothing to store
			return;
		}

		for (PeigCoreAimIdRecord aimIdRecord : aimSpidList) {
			if(Arrays.areEqual(aimIdRecord.getSpid(), idRecord.getSpid())) {
				continue;
			}
			if(aimIdRecord.getSpid() == null) {
				continue;
			}
			if(aimIdRecord.getAimUrl() == null) {
				continue;
			}

			synchActionAIM.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
					aimIdRecord.getSpid(), 
					aimIdRecord.getAimUrl().toCharArray());

		}

		if(synchActionAIM.isClearEmpty()) {
			// nothing to store
			return;
		}	

		synchActionAIM.setAction(PeigObjectMethod.POM_SYNCHRONIZE_AIM_LIST);
		synchActionAIM.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

		engine.addActionOutputRecord(synchActionAIM);
	}

	void prepareSyncAimMap(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		List<PeigCoreAimIdRecord> mapOrderSpid = new ArrayList<PeigCoreAimIdRecord>();
		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());
		PeigCoreAimIdRecord anyAimSpid = new PeigCoreAimIdRecord();

		anyAimSpid.setSpid(idRecord.getSpid());
		anyAimSpid.setAimUrl(idRecord.getAimUrl());
		mapOrderSpid.add(anyAimSpid);
		if(aimSpidList != null) {
			for (PeigCoreAimIdRecord aimIdRecord : aimSpidList) {
				boolean isAdded = true;
				for (PeigCoreAimIdRecord localAimSpid : aimSpidList) {
					if(Arrays.areEqual(aimIdRecord.getSpid(), localAimSpid.getSpid())) {
						isAdded = false;
					}
				}
				for (PeigCoreAimIdRecord localAimSpid : mapOrderSpid) {
					if(Arrays.areEqual(aimIdRecord.getSpid(), localAimSpid.getSpid())) {
						isAdded = false;
					}
				}
				if(isAdded) {
					PeigCoreAimIdRecord synchAimSpid = new PeigCoreAimIdRecord();
					synchAimSpid.setSpid(Arrays.clone(aimIdRecord.getSpid()));
					synchAimSpid.setAimUrl(aimIdRecord.getAimUrl());
					mapOrderSpid.add(synchAimSpid);
				}	
			}
		}
		if(mapOrderSpid.isEmpty()) {
			// nothing to store
			return;
		}

		PeigCoreActionRecord synchActionAIM = new PeigCoreActionRecord();

		for (PeigCoreAimIdRecord aimIdRecord : mapOrderSpid) {

			if(aimIdRecord.getSpid() == null) {
				continue;
			}
			if(aimIdRecord.getAimUrl() == null) {
				continue;
			}

			synchActionAIM.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
					aimIdRecord.getSpid(), 
					aimIdRecord.getAimUrl().toCharArray());;
		}

		if(synchActionAIM.isClearEmpty()) {
			// nothing to store
			return;
		}	

		synchActionAIM.setAction(PeigObjectMethod.POM_SYNCHRONIZE_AIM_LIST);
		synchActionAIM.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		engine.getLocalFactorMain().getUtils().setAimList(synchActionAIM);
	}

	void asyncInitMgmtObject(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigCore peigCore) throws Exception {

		if(peigCore != null) {
			
			doUpdate(idRecord, peigCore.getEngine(), peigCore.getEngine().getAllActionInputRecords(), localLink);
			
			engine.getLocalFactorMain().getControl().doUpdateSyncAimLfReference(peigCore.getEngine());
		}
		initMgmtObject(idRecord, engine);
		
		engine.getLocalFactorMain().getControl().doUpdateSyncAimLfReference(engine);
	}

	void syncPeigMaps(PeigCoreEngine engine) throws Exception {
		for (PeigCoreActionRecord actionRecord : engine.getAllActionInputRecords()) {
			if(actionRecord.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP) {
				continue;
			}
			if(!actionRecord.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID)) {
				continue;
			}
			char[] targetSpid = Arrays.clone(actionRecord.getCharActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID));
			PeigCoreIdRecord remoteAim = engine.getPeigCore().getMemory().findRecord(targetSpid, engine.getIndex());

			String r3ServerUrl = remoteAim == null ? 
					actionRecord.getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) : remoteAim.getAimUrl();

			List<PeigCoreActionRecord> syncActionList = new ArrayList<PeigCoreActionRecord>();

			if(readPeigMap(engine, targetSpid).isClearEmpty()) {
				// nothing to synchronize for this target
				continue;
			}

			syncActionList.add(readPeigMap(engine, targetSpid));

			PeigCore secCore = new PeigCore(engine.getIndex(), 
					engine.getPeigCore().getPeigCoreEnv(), 
					engine.getPeigCore().getR5Sender());
			try {
			secCore.secondaryAimCommunication(engine, r3ServerUrl, targetSpid, syncActionList, 
					0, false, true , false);
			} catch(Exception ex) {
				if("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
					// communication errors with the remote AIM instance are ignored
				} else {
					// we have other exceptions than network errors, which we re-throw
					throw ex;
				}
			}
		}

	}

	void evalSyncPeigMaps(PeigCoreEngine engine) throws Exception {
		if(engine.getAllActionInputRecords() == null) {
			return;
		}
		if(engine.getAllActionInputRecords().isEmpty()) {
			return;
		}

		PeigReturnCode retStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
		for (PeigCoreActionRecord pAction: engine.getAllActionInputRecords()) {
			if(pAction.isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				if(engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
					retStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				
				}
			}
		}
		
		// in case the peer is identified as the central replica, we keep note of it for the current peer
		if(retStatus == PeigReturnCode.PEIG_RC_REP) {
			isCentralReplica = true;
 		}
	}

	public PeigCoreActionRecord readPeigMap(PeigCoreEngine engine, char[] targetAim) throws Exception {

		PeigCoreActionRecord peigActionRecord = new PeigCoreActionRecord();
		// loop through all input action records

		for (PeigCoreActionRecord peigAction : engine.getAllActionInputRecords()) {
			peigActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peigActionRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP);

			if(peigAction.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) && 
					Arrays.areEqual(peigAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID), 
							targetAim)) {

				List<PeigCoreActionParameter> actionParamList = peigAction.getParameters();

				// copy identified valid parameters to the new request object
				for(int idx=0; idx < actionParamList.size(); idx++) {

					// four parameter types are copied
					if(actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_PID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE) {
					
						PeigCoreActionParameter syncPeigParameter = new PeigCoreActionParameter();
						syncPeigParameter.setParameterName(actionParamList.get(idx).getParameterName());
						syncPeigParameter.setByteParameterValue(actionParamList.get(idx).getByteParameterValue());
						syncPeigParameter.setByteParameterSecondaryValue(actionParamList.get(idx).getByteParameterSecondaryValue());
						syncPeigParameter.setCharParameterValue(actionParamList.get(idx).getCharParameterValue());
						syncPeigParameter.setCharParameterSecondaryValue(actionParamList.get(idx).getCharParameterSecondaryValue());
						peigActionRecord.addParameter(syncPeigParameter);

					}	
				}

				peigActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, targetAim);
			}
		}
		return peigActionRecord;
	}  		
	
	private List<PeigCoreAimIdRecord> getRemoteAimList(PeigCoreIdRecord targetAim, PeigCoreEngine engine) {
		
		List<PeigCoreAimIdRecord> aimIdList = new ArrayList<PeigCoreAimIdRecord>();
		
			if(engine.getActionInputRecord() != null && 
				!engine.getActionInputRecord().isClearEmpty() &&
				engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_REMOTE_AIM) ) {
				
				isAimRequest = true;
				
				List<PeigCoreActionParameter> actParams = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REMOTE_AIM);
				List<PeigCoreActionParameter> actParamsReplica = null;
				
				if(engine.getLocalFactorMain().isMyHomeAim(targetAim.getSpid())) {
					// I am the home AIM server and I already have all the information required to respond to the question about the aim instance
					actParamsReplica = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM);			
				} else {
					// otherwise the remote aim list is requested from the home AIM
					try {
						actParamsReplica = readReplicaRemoteAimList(targetAim.getSpid(), engine, actParams);
					} catch(Exception ex) {
						if("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
							engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
							return null;
						} else {
							// any other error is re-thrown as an unsupported operation
							throw new com.dralenia.exception.UnsupportedOperationException(ex);
						}		
					}
				}
			
				for(PeigCoreActionParameter localActParam : actParams) {
					// for each AIM we check if we already know it and we add it either to our internal AIM list
					PeigCoreAimIdRecord remoteAimLocal = new PeigCoreAimIdRecord();
					remoteAimLocal.setSpid(localActParam.getCharParameterValue());
			
					if(engine.getPeigCore().getMemory().findRecord(remoteAimLocal.getSpid(), engine.getIndex()) != null) {
						// we already know  the remote AIM
						aimIdList.add(remoteAimLocal);
					} else {
						// we don't know the remote AIM, we check if we learned about the server in the central list of replica
						if(actParamsReplica == null) {
							// nothing inside
						} else {
							for(PeigCoreActionParameter replActParam : actParamsReplica) {
								PeigCoreAimIdRecord remoteAimReplica = new PeigCoreAimIdRecord();
								remoteAimReplica.setSpid(replActParam.getCharParameterValue());
								remoteAimReplica.setAimUrl(new String(replActParam.getCharParameterSecondaryValue()));
								
								if(Arrays.areEqual(remoteAimLocal.getSpid(), remoteAimReplica.getSpid())) {
									aimIdList.add(remoteAimReplica);
								} else {
									// not the same aim instance 
								}
							}
						}
					}
				}
		}
		
		return aimIdList;
	}

	private List<PeigCoreActionParameter> readReplicaRemoteAimList(char[] targetAEID, PeigCoreEngine engine, 
			List<PeigCoreActionParameter> actParams ) throws NetworkOperationException {

		if(!engine.getLocalFactorMain().isHomeAim()) {
			return null;
		}
		// We ask the home AIM for a fresh list of the given remote aim instances.
		
		PeigCore internalPeig = new PeigCore(engine.getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
			
		PeigCoreActionRecord actRecordSyncAims = new PeigCoreActionRecord();
		
		actRecordSyncAims.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actRecordSyncAims.setAction(PeigObjectMethod.POM_SYNCHRONIZE_REMOTE_AIM_LIST);
		for(PeigCoreActionParameter remoteAim : actParams) {
			actRecordSyncAims.addActionParameter(PeigObjectParameter.POMP_REMOTE_AIM, remoteAim.getCharParameterValue());
		}
		
		List<PeigCoreActionRecord> actionList = new ArrayList<PeigCoreActionRecord>();
		actionList.add(actRecordSyncAims);

		for (char[] secSpid : engine.getSxSpid()) {
			internalPeig.getEngine().addSxSpid(secSpid);
		}
		
		internalPeig.secondaryAimCommunication(internalPeig.getEngine(), 
				engine.getLocalFactorMain().getMyHomeAimR3Url(), 
				engine.getLocalFactorMain().getMyHomeAimSpid(), 
				actionList, 
				1, 
				true, 
				false, 
				false);

		engine.addSxSpid(internalPeig.getEngine().getSecSpid()); //The SPID returned from remote PEIG is set, enter in PeigCoreEngine parameter secSpid

		// we now verify the response(s)
		List<PeigCoreActionParameter> remoteAimParameterList = new ArrayList<PeigCoreActionParameter>();
		PeigReturnCode statusCode = PeigReturnCode.PEIG_RC_UNKNOWN;
		// loop through all secondary input action records
		
		for (PeigCoreActionRecord sndActionRecords : internalPeig.getEngine().getAllActionInputRecords()) {
			if(sndActionRecords.isActionParameter(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM)) {
				List<PeigCoreActionParameter> tmpParameterList = sndActionRecords.getParameters();
				for(int idx=0; idx < tmpParameterList.size(); idx++) {
					if(tmpParameterList.get(idx).getParameterName() == PeigObjectParameter.POMP_REPLICA_REMOTE_AIM ) {
						remoteAimParameterList.add(tmpParameterList.get(idx));
					}
				}
			}
			if(sndActionRecords.isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				statusCode = sndActionRecords.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			}
		}
		if(statusCode == PeigReturnCode.PEIG_RC_OK) {
			return remoteAimParameterList;
		}
		 
		return null;
	}
	
	public void doRedundantHomeAimListUpdate(PeigCoreIdRecord targetAim, PeigCoreEngine engine, PeigCoreActionRecord synchAction) throws Exception {
		
		if(synchAction.isActionParameter(PeigObjectParameter.POMP_SYNC_COMFIRMATION)) {
			// This is a confirmation, so no other processing is done in this case
			return;
		}
		
		char[] syncEventId = synchAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
		long timeStampCurr = synchAction.getAimTimeStamp();
		
		if(synchAction.isActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID)) {
			
			for(int idx = 0; idx >= 0; idx++) {
				// we cycle through each provided parameter
				
				char[] aimSpid = synchAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID, idx);
				if(aimSpid == null) {
					 // no more parameters available
					break;
				}
				String aimUrl = new String(synchAction.getCharSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID, idx));
			
				PeigCoreAimIdRecord redundantRecord = new PeigCoreAimIdRecord();
				redundantRecord.setSpid(Arrays.clone(aimSpid));
				redundantRecord.setAimUrl(aimUrl);;
				
				syncRedundatntHomeAimList.add(redundantRecord);
			}
		}
		
		PeigCoreEventRecord syncEventRecord = engine.getPeigCore().getMemory().findEvent(syncEventId, 
				engine.getIndex(),
				PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_REDUNDANT_HOMEAIM_SYNC);
		
		boolean isSecondaryEventHappened = false;

		if(syncEventRecord != null) {

			long timeStampRec = syncEventRecord.getTimeStamp();

			if(timeStampRec == timeStampCurr) {
				// secondary visit - no event required
				isSecondaryEventHappened = true;
			} else {
				// different timestamp - event required
			}
		} else {
			// first visit - found no event
		}

		if(!isSecondaryEventHappened) {

			if(timeStampCurr > engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {
			
				// For first time visit for a new timestamp, we create an event record. 

				PeigCoreEventRecord eventRecord = new PeigCoreEventRecord(syncEventId,
						timeStampCurr,
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_REDUNDANT_HOMEAIM_SYNC, 
						engine.getIndex());

				engine.getPeigCore().getMemory().addEvent(eventRecord);

				// we create a response with a confirmation
				PeigCoreActionRecord confirmRecord = new PeigCoreActionRecord();
				
				confirmRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				confirmRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM_ACK);
				confirmRecord.addSyncConfirmation(syncEventId, timeStampCurr);
				engine.addActionOutputRecord(confirmRecord);
			} else {
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
	}

	public void doRedundantHomeAimRefresh(char[] homeAimSpid, PeigCoreEngine engine) throws Exception {

		if(engine.getExtObject0().getSyncRedundatntHomeAimList() == null) {
			return;
		}
		if(engine.getExtObject0().getSyncRedundatntHomeAimList().isEmpty()) {
			return;
		}

		List<PeigCoreAimIdRecord> refreshAimList = new ArrayList<PeigCoreAimIdRecord>();
		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());

		for (PeigCoreAimIdRecord redundantAim : engine.getExtObject0().getSyncRedundatntHomeAimList()) {
			boolean isAdded = true;
			for (PeigCoreAimIdRecord localAimSpid : aimSpidList) {
				if(Arrays.areEqual(redundantAim.getSpid(), localAimSpid.getSpid())) {
					isAdded = false;
				}
			}
			for (PeigCoreAimIdRecord refreshAim : refreshAimList) {
				if(Arrays.areEqual(redundantAim.getSpid(), refreshAim.getSpid())) {
					isAdded = false;
				}
			}
			// removed or revoked SPIDs are skipped
			for (PeigCoreIdRecord idRecord : engine.getPeigCore().getMemory().findAllSpids(engine.getIndex())) {
				if(Arrays.areEqual(redundantAim.getSpid(), idRecord.getSpid()) && 
						(idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TOBE_REMOVED)) {
					isAdded = false;
				}
			}
			if(isAdded && !Arrays.areEqual(homeAimSpid, redundantAim.getSpid())) {
				PeigCoreAimIdRecord refreshAim = new PeigCoreAimIdRecord();
				refreshAim.setSpid(Arrays.clone(redundantAim.getSpid()));
				refreshAim.setAimUrl(redundantAim.getAimUrl());
				refreshAimList.add(refreshAim);
			}
		}

		if(refreshAimList.isEmpty()) {
			// nothing to refresh
			return;
		}

		List<PeigCoreActionRecord> syncActionList = prepareRedundatHomeAimSynchronization(engine, homeAimSpid);

		PeigCore secCore = new PeigCore(engine.getPeigCore().getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
		secCore.getEngine().updateSxSpid(engine);

		for (PeigCoreAimIdRecord refreshAim : refreshAimList) {
			secCore.secondaryAimCommunication(engine, refreshAim.getAimUrl(), refreshAim.getSpid(), syncActionList, 
					2, true, false, false);
			engine.updateSxSpid(secCore.getEngine());
		}
	}
}
