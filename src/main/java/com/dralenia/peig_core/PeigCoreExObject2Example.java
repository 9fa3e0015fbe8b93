/*
 * Carries out the methods of EOP_TYPE_2_TEMPLATE extended objects stored in a PeigCoreIdRecord:
 * init, read, delete, granting and clearing execute rights, a read-only template method,
 * synchronization and update from synced action records. Init runs in two phases on the same
 * instance. init1 finds or creates the object record and profile from the matching input record,
 * updates the local factor and, when needed, sets a postponed waiting control. init2 then reads
 * the instance fields set by init1 to create personal or comfort local factors and, with PEIG
 * encryption, queue a synchronization record. doSynchronize emits the parameter record that
 * doUpdate later looks for. Results come back through the engine's status and its action output
 * records.
 */
package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;

import java.util.List;

public class PeigCoreExObject2Example {

	/**
	 * These two flags are set by init1 from the input record's parameters and decide which local
	 * factors init2 creates.
	 */
	private boolean isPersonalFactor = false;
	private boolean isComfortFactor = false; 
	/**
	 * Set by init1 and overwritten by doUpdate; init2 uses whichever value was assigned last.
	 */
	private char[] oName = null;
	/**
	 * True only when the most recent init1 call had to create the object record; init2 then skips
	 * its "factor already set" checks.
	 */
	private  boolean newObject = false;

	/**
	 * The cases fall through, so the six core methods and the two template methods return true and
	 * every other method returns false.
	 */
	static boolean isMethodSupported (PeigObjectMethod pom) {
		switch (pom) {

		//core methods
		case POM_INIT :
		case POM_CHANGE :
		case POM_READ :
		case POM_DELETE :
		case POM_SET_EXECUTE_RIGHT :
		case POM_CLEAR_EXECUTE_RIGHT :

			//special methods
		case POM_TEMPLATE_A :
		case POM_TEMPLATE_B :
			return true;
		default:
			return false;
		}
	}

	/**
	 * Accepts every profile; the argument is not inspected.
	 */
	static boolean verifySecurityProfile(PeigCoreExtObjectProfile profile) {

		return true;
	}

	void init1 (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess) throws Exception {
		oName = peigProcess.getActionInputRecord().getObjectName();
		// This lookup and the others in this class treat both -1 and Integer.MAX_VALUE as "object
		// not found".
		int eoIndex   = PeigCoreMath.findExtObject(
				oName,
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_INIT,
				idRecord);

		int inputRecordIndex = -1;
		if (peigProcess.getActionInputRecord() != null && ! peigProcess.getActionInputRecord().isClearEmpty()) {
			// The loop does not break, so the last template-2 record wins: with input records of
			// types [2, 0, 2], inputRecordIndex ends as 2.
			for (int i = 0; i < peigProcess.getAllActionInputRecords().size(); i++) {
				if (peigProcess.getAllActionInputRecords().get(i).getObjectType() == EOPTypeName.EOP_TYPE_2_TEMPLATE) {
					inputRecordIndex = i;
				}
			}
		}
		// Init cannot go on without an input record of this object type, so it throws rather than
		// building a profile from nothing.
		if (inputRecordIndex == -1) {
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		}
		// Reset on each call so that a flag left from an earlier init1 does not reach init2.
		newObject = false;
		if (eoIndex == -1 || eoIndex == Integer.MAX_VALUE) {
			/* create a new Ex Object record*/
			PeigCoreExtObjectRecord eObjectRecord = new PeigCoreExtObjectRecord();
			newObject = true;
			/* store object name */
			eObjectRecord.setObjectName(oName);

			/* store URL of associated AIM system */
			eObjectRecord.setAimUrl(peigProcess.getPeigCore().getAimUrl());


			PeigCoreExtObjectProfile eObjectProfile = new PeigCoreExtObjectProfile();

			/* store OBJECT TYPE */
			eObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);

			/* associate next Object profile data */
			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)) {
				eObjectProfile.setLfLockDelay(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
			}

			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
				eObjectProfile.setLfLockBundleCount(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
			}

			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
				eObjectProfile.setLfBufferTime(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
			}

			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
				eObjectProfile.setLocalFactorBufferRefreshEnabled(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
			}

			/* store EX OBJECT RECORD */
			idRecord.addExObjectRecord(eObjectRecord, eObjectProfile);

			// Looked up again after insertion so that eoIndex points at the record just added.
			eoIndex = PeigCoreMath.findExtObject(
					oName,
					EOPTypeName.EOP_TYPE_2_TEMPLATE,
					PeigObjectMethod.POM_INIT,
					idRecord);
		}

		// The local factor is updated for both new and existing objects, with no local link.
		peigProcess.getLocalFactorMain().getUpdate().updateLf (idRecord, peigProcess, idRecord.getExtObjectRecord(eoIndex), peigProcess.getAllActionInputRecords(), null);
		
		isPersonalFactor = false;
		isComfortFactor = false;
		// The factor flags are read from the selected template-2 input record, not from the
		// primary input record being null-checked.
		if (peigProcess.getActionInputRecord() != null) {
			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)) {
				isPersonalFactor = true;
			}

			if (peigProcess.getAllActionInputRecords().get(inputRecordIndex).isActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR)) {
				isComfortFactor = true;
			}
		}
		// A new object or a requested factor needs a second phase. The management object is
		// initialised, the AOK is postponed for this type and method, and a waiting control record
		// is made active for the engine to act on.
		if (newObject || isPersonalFactor || isComfortFactor){

			peigProcess.getExtObject0().initMgmtObject (idRecord, peigProcess);
			peigProcess.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_2_TEMPLATE, PeigObjectMethod.POM_INIT);
			

			/* create waiting control record */
			PeigCoreWaitControlRecord waitControlRecord =
				new PeigCoreWaitControlRecord();

			waitControlRecord.setCommand(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getActionWaitingCommand());
			waitControlRecord.setDelay(peigProcess.getAllActionInputRecords().get(inputRecordIndex).getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
			waitControlRecord.setWaitingRequest(true);	
			waitControlRecord.setPersonalObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);
			waitControlRecord.setPersonalObjectMethod(PeigObjectMethod.POM_INIT);

			/* make record active */
			peigProcess.setWaitingControl(waitControlRecord);	
		} else {	

			// An existing object with no factor requested has nothing to do, so the status becomes
			// NTD and no object name is returned.
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);

			return;
		}

		// Only the waiting path reaches this line and reports the object's name.
		peigProcess.getActionOutputRecord().setObjectName (
				idRecord.getExtObjectRecord(eoIndex).getObjectName());
	}

	void init2 (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess) throws Exception {
		// Relies on oName from init1, so init1 must have run on this instance first.
		int eoIndex   = PeigCoreMath.findExtObject(
				oName,
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_INIT,
				idRecord);	
		// find PEIG mgmt object
		int objectIndex = PeigCoreMath.findExtObject (
				null,
				EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
				PeigObjectMethod.POM_INIT,
				idRecord); 
		/* reload  Ex.Object Record */
		PeigCoreExtObjectRecord eObjectRecord = idRecord.getExtObjectRecord(eoIndex);

		/* call LOCAL FACTOR to create LF*/
		if (isPersonalFactor){
			// For an existing object whose personal factor can already be verified, the method
			// reports DLI and returns. The comfort factor and synchronization are then skipped.
			// For a new object the check is short-circuited and never called.
			if (! newObject && peigProcess.getLocalFactorMain().getControl().canLocalFactorBeVeryfied (
					idRecord,
					AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
					peigProcess)){ /* the factor is already set */
				/* finalize procedure with warning */
				peigProcess.getActionOutputRecord().addStatusParameter (
						PeigObjectParameter.PO_PROF_LF_STATUS,
						PeigReturnCode.PEIG_RC_DLI);
				peigProcess.getActionOutputRecord().setObjectName (
						eObjectRecord.getObjectName());

				return;
			} 

			/* create Lf */
			PeigLocalFactorIndex localFactorIndex = peigProcess.getLocalFactorMain().getControl().createLocalFactor (
					idRecord,
					peigProcess,
					eoIndex,
					PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
					AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
					PeigObjectParameter.POMP_NONE);

			// If creation fails, its status, the name and the type are reported, and the method
			// stops before the comfort factor and synchronization.
			if (localFactorIndex.getStatus() != PeigReturnCode.PEIG_RC_OK) {
				peigProcess.getActionOutputRecord().addStatusParameter (
						PeigObjectParameter.PO_PROF_LF_STATUS,
						localFactorIndex.getStatus());
				peigProcess.getActionOutputRecord().setObjectName (
						eObjectRecord.getObjectName());
				peigProcess.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);

				return ;
			}
			peigProcess.getActionOutputRecord().addStatusParameter (
					PeigObjectParameter.PO_PROF_LF_STATUS,
					localFactorIndex.getStatus());
		}

		// Can run after a successful personal factor in the same call; each factor then adds its
		// own PO_PROF_LF_STATUS entry.
		if (isComfortFactor){
			if (! newObject && peigProcess.getLocalFactorMain().getControl().canLocalFactorBeVeryfied (
					idRecord,
					AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR,
					peigProcess)){ /* the factor is already set */
				/* finalize procedure with warning */
				peigProcess.getActionOutputRecord().addStatusParameter (
						PeigObjectParameter.PO_PROF_LF_STATUS,
						PeigReturnCode.PEIG_RC_DLI);
				peigProcess.getActionOutputRecord().setObjectName (
						eObjectRecord.getObjectName());

				return;
			} 

			/* create Lf */
			PeigLocalFactorIndex localFactorIndex = peigProcess.getLocalFactorMain().getControl().createLocalFactor (
					idRecord,
					peigProcess,
					eoIndex,
					PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
					AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR,
					PeigObjectParameter.POMP_NONE);

			if (localFactorIndex.getStatus() != PeigReturnCode.PEIG_RC_OK) {
				peigProcess.getActionOutputRecord().addStatusParameter (
						PeigObjectParameter.PO_PROF_LF_STATUS,
						localFactorIndex.getStatus());
				peigProcess.getActionOutputRecord().setObjectName (
						eObjectRecord.getObjectName());
				peigProcess.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);

				return ;
			}
			peigProcess.getActionOutputRecord().addStatusParameter (
					PeigObjectParameter.PO_PROF_LF_STATUS,
					localFactorIndex.getStatus());
		}

		/* -> go to  DoSynchronize */
		if (peigProcess.getLocalFactorMain().isPeigEncryption()) {

			peigProcess.getLocalFactorMain().getSynchro().prepareSyncLfData (peigProcess, null);
			doSynchronize (idRecord, peigProcess, eoIndex);
			
			peigProcess.getLocalFactorMain().getSynchro().prepareSyncLfLink (idRecord, peigProcess, objectIndex);
		}

		peigProcess.getActionOutputRecord().setObjectName (
				eObjectRecord.getObjectName());

		// Writes the record fetched above back to its same index.
		idRecord.setExtObjectRecord(eObjectRecord, eoIndex);
	}

	void read (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess) throws Exception {
		int eoIndex = PeigCoreMath.findExtObject (
				peigProcess.getActionInputRecord().getObjectName(),
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_READ,
				idRecord); 

		// A missing object gives status NEO and no output record data.
		if (eoIndex == -1 || eoIndex == Integer.MAX_VALUE) {
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}
		/* -> go to  DoUpdate */
		
		peigProcess.getLocalFactorMain().getUpdate().updateLf (idRecord, peigProcess, idRecord.getExtObjectRecord(eoIndex), peigProcess.getAllActionInputRecords(), null);

		// Name and type are taken from the stored record and profile, not from the request.
		peigProcess.getActionOutputRecord().setObjectName (idRecord.getExtObjectRecord(eoIndex).getObjectName());
		peigProcess.getActionOutputRecord().setObjectType(idRecord.getExtObjectProfile(eoIndex).getExtObjectType());

		if (peigProcess.getActionInputRecord().isActionParameter (PeigObjectParameter.POMP_NONE)) {

		}

		// With POMP_ALL, every execute right is listed by walking the indices until a null SPID is
		// found. With SPIDs at 0 and 1 and null at 2, two rights are added. The check before the
		// do-while keeps an empty list from adding a null entry.
		if (peigProcess.getActionInputRecord().isActionParameter (PeigObjectParameter.POMP_ALL)) {

			int i = 0;
			if (idRecord.getExtObjectProfile(eoIndex).getSpidOfObjectExecuteRight(0) != null) {
				do {
					peigProcess.getActionOutputRecord().
					addObjectAccessRight(
							idRecord.getExtObjectProfile(eoIndex).getSpidOfObjectExecuteRight(i),
							idRecord.getExtObjectProfile(eoIndex).getMethodOfObjectExecuteRight(i));
					i++;	
				} while (idRecord.getExtObjectProfile(eoIndex).getSpidOfObjectExecuteRight(i) != null);
			}
		}
		return;
	}

	void delete (PeigCoreIdRecord  idRecord, PeigCoreEngine peigProcess) throws Exception {
		char[] eoName = peigProcess.getActionInputRecord().getObjectName();

		// Anything other than exactly one deleted record, whether none or several, is reported as
		// NTD without echoing the name.
		int recordCount = idRecord.deleteExtObjectRecord(
				eoName, EOPTypeName.EOP_TYPE_2_TEMPLATE);

		if (recordCount != 1) {
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
			return;
		}

		/*FINISH */
		peigProcess.getActionOutputRecord().setObjectName (eoName);
		return;
	}

	void setExecuteRight (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess) throws Exception {
		// Each SPID and method pair in the request is added to the object's profile, and an empty
		// list leaves the profile unchanged.
		int eoIndex = PeigCoreMath.findExtObject(
				peigProcess.getActionInputRecord().getObjectName(),
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_SET_EXECUTE_RIGHT,
				idRecord);

		if (eoIndex == -1 || eoIndex == Integer.MAX_VALUE) {
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}

		char[]     enabledSpid; 
		PeigObjectMethod enabledMethod;

		List<PeigCoreExtObjectAccessRightRecord> rights = peigProcess.getActionInputRecord().getObjectAccessRight();
		if (! rights.isEmpty())	{
			//enable all
			for (int i = 0; i < rights.size(); i++){
				enabledSpid   = rights.get(i).getEnabledSpid();
				enabledMethod = rights.get(i).getEnabledMethod();
				idRecord.getExtObjectProfile(
						eoIndex).addObjectExecuteRight(
								enabledSpid, 
								enabledMethod);
			}
		}
		return;
	}

	void clearExecuteRight (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess)  throws Exception {
		// Mirrors setExecuteRight, removing each requested SPID and method pair from the profile
		// instead of adding it.
		int eoIndex = PeigCoreMath.findExtObject(
				peigProcess.getActionInputRecord().getObjectName(),
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_CLEAR_EXECUTE_RIGHT,
				idRecord);

		if (eoIndex == -1 || eoIndex == Integer.MAX_VALUE) {
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
			return;
		}

		char[]     enabledSpid; 
		PeigObjectMethod enabledMethod;

		List<PeigCoreExtObjectAccessRightRecord> rights = peigProcess.getActionInputRecord().getObjectAccessRight();
		if (! rights.isEmpty())	{	
			for (int i = 0; i < rights.size(); i++){
				enabledSpid   = rights.get(i).getEnabledSpid();
				enabledMethod = rights.get(i).getEnabledMethod();

				idRecord.getExtObjectProfile(
						eoIndex).deleteObjectExecuteRight(
								enabledSpid, 
								enabledMethod);
			}
		}
		return;
	}

	/**
	 * Behaves exactly like read, including its statuses and output.
	 */
	void templateA (PeigCoreIdRecord idRecord, PeigCoreEngine peigProcess) throws Exception {
		read(idRecord, peigProcess);
	}

	//DO SYNCHRONIZE
	void doSynchronize (
			PeigCoreIdRecord idRecord,
			PeigCoreEngine peigProcess,
			int      index
	) throws Exception {
		// Builds an IDO_TYPE_XOBJECT_PARAMS record whose sync type is EOP_TYPE_2_TEMPLATE and
		// which carries the four local factor profile settings. doUpdate looks for exactly this
		// pair of types.
		PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();

		actionRecord.setObjectType(EOPTypeName.IDO_TYPE_XOBJECT_PARAMS);
		actionRecord.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
		actionRecord.setSyncObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);
		actionRecord.setObjectName(idRecord.getExtObjectRecord(index).getObjectName());
		actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY, idRecord.getExtObjectProfile(index).getLfLockDelay());
		actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT, idRecord.getExtObjectProfile(index).getLfLockBundleCount());
		actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME, idRecord.getExtObjectProfile(index).getLfBufferTime());
		actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED, idRecord.getExtObjectProfile(index).isLocalFactorBufferRefreshEnabled());

		// The record is added as an extra output record, and the local factor link for this object
		// index is prepared after it.
		peigProcess.addActionOutputRecord(actionRecord);
		
		peigProcess.getLocalFactorMain().getSynchro().prepareSyncLfLink (idRecord, peigProcess, index);
	}

	//FINISH COMMUNICATION
	void finishCommunication (PeigCoreEngine peigProcess, ADUCIDresponse aok)
	throws Exception {
		/* only SUCCESS case shall be advanced */
		if (PeigCoreR5Convertor_ref.doPeigStatusSP(aok.getXuwr().getStatusSp ()) == 
			PeigReturnCode.PEIG_RC_OK
		) {
			// Only an SP status that converts to OK ends the waiting request and sets OK. Any
			// other status leaves both the waiting control and the PEIG status as they were. This
			// needs the waiting control that init1 set up.
			peigProcess.getWaitingControl().setWaitingRequest(false);
			peigProcess.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
		} 
		return;
	}

	void doUpdate (
			PeigCoreIdRecord idRecord,
			PeigCoreEngine  peigProcess,
			final List<PeigCoreActionRecord> actionRecords,
			PeigCoreExObject0LocalLink localLink
	) throws Exception {
		// indexSpid holds the position of the matching parameter record in actionRecords, not an
		// SPID.
		int eoIndex = -1, indexSpid= -1;

		// Unlike init1's input scan, this stops at the first matching record.
		for (int i = 0; i < actionRecords.size(); i++){
			if (actionRecords.get(i).getObjectType() == EOPTypeName.IDO_TYPE_XOBJECT_PARAMS &&
					actionRecords.get(i).getSyncObjectType() == EOPTypeName.EOP_TYPE_2_TEMPLATE){
				// Overwrites the field init2 relies on.
				oName = actionRecords.get(i).getObjectName();
				indexSpid = i;
				break;
			}
		}

		/* return if no Object Name record was found in the list */
		if (indexSpid == -1) {
			// Without a parameter record, nothing is created or updated and the SPID is not
			// marked.
			return;
		}

		eoIndex = PeigCoreMath.findExtObject(
				oName, 
				EOPTypeName.EOP_TYPE_2_TEMPLATE,
				PeigObjectMethod.POM_INIT,
				idRecord);

		// Creates the record with only a name and a type. Unlike init1, it sets no AIM URL and
		// leaves newObject as it was.
		if (eoIndex == -1 || eoIndex == Integer.MAX_VALUE) {
			/* create a new Ex Object record*/
			PeigCoreExtObjectRecord eObjectRecord = new PeigCoreExtObjectRecord();

			/* store object name */
			eObjectRecord.setObjectName(oName);

			PeigCoreExtObjectProfile eObjectProfile = new PeigCoreExtObjectProfile();

			/* store OBJECT TYPE */
			eObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_2_TEMPLATE);

			/* store EX OBJECT RECORD */
			idRecord.addExObjectRecord(eObjectRecord, eObjectProfile);

			eoIndex = PeigCoreMath.findExtObject(
					oName, 
					EOPTypeName.EOP_TYPE_2_TEMPLATE,
					PeigObjectMethod.POM_INIT,
					idRecord);
		}

		/* associate next Object profile data , update object profile */     
		if (actionRecords.get(indexSpid).isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)) {
			idRecord.getExtObjectProfile(eoIndex).setLfLockDelay(actionRecords.get(indexSpid).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
		}
		
		if (actionRecords.get(indexSpid).isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
			idRecord.getExtObjectProfile(eoIndex).setLfLockBundleCount(actionRecords.get(indexSpid).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
		}

		if (actionRecords.get(indexSpid).isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
			idRecord.getExtObjectProfile(eoIndex).setLfBufferTime(actionRecords.get(indexSpid).getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
		}

		if (actionRecords.get(indexSpid).isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
			idRecord.getExtObjectProfile(eoIndex).setLocalFactorBufferRefreshEnabled(actionRecords.get(indexSpid).getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
		}

		// The local link from the caller is passed through, whereas init1 and read pass null.
		peigProcess.getLocalFactorMain().getUpdate().updateLf (idRecord, peigProcess, idRecord.getExtObjectRecord(eoIndex), actionRecords, localLink);

		/* mark the local factor of this SPID as updated */
		peigProcess.getPeigCore().setUpdatedLfSpid (idRecord.getSpid()); 
	}
}
