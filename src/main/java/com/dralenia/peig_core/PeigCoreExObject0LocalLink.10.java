/*
 * Runs the secondary-device side of a local link exchange over repeated send-and-wait calls on a
 * PeigCore engine. Every path ends with a finish confirmation, an engine status and final GUI
 * signals. The method first opens a secondary session and copies local factor profile settings
 * from the reply into the external object profile. It then derives PK, K and a meeting room id
 * from the local link secret and sends K and the room id to the peer. The peer's answer picks the
 * action (replica, verification or recovery, primary or secondary) and drives one of two state
 * loops keyed on internalStatus, whose per-step helpers are other methods of this class. Fields
 * such as action, internalStatus, confirmationIcon, the local factor flags and tmpResult carry
 * state between those helpers within one run.
 */
package com.dralenia.peig_core;

import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds per-run state for one local link; a new run on the same instance starts with whatever
 * these fields were left with, except the few the method resets at its start.
 */
public class PeigCoreExObject0LocalLink {
	
	/**
	 * Icon handed to every confirmReplica call; replaced only when a reply carries
	 * POMP_R_CONFIRMATION_ICON, otherwise the current value, possibly null, is passed.
	 */
	private byte[] confirmationIcon;
	/**
	 * Algorithm name read from PO_PROF_HASH_ALGORITHM and used for both steps of the PK and K
	 * derivation.
	 */
	private String valueKHashAlgorithm;
	/**
	 * Second derivation step, computed from valuePK; this is the value sent to the peer as
	 * POMP_PSP_VALUE_K.
	 */
	private byte[] valueK;
	/**
	 * First derivation step, computed from localLinkSecret; used for the local link PK auth-vector
	 * item and its reference, and not placed in the outgoing record by this method.
	 */
	private byte[] valuePK;
	/**
	 * Last matching replica, verification or recovery flag from the reply; also set on the replica
	 * home path before changeMyHomeAim.
	 */
	private PeigObjectParameter action=PeigObjectParameter.POMP_UNKNOWN;
	/**
	 * Current step of the exchange; the switch statements in both loops dispatch on it, and any
	 * value they do not list throws.
	 */
	private PeigObjectInternalStatus internalStatus=PeigObjectInternalStatus.OIS_UNKNOWN;
	/**
	 * Input to the PK chain and to the meeting room id; both derivations read it and this method
	 * never changes it.
	 */
	private byte[] localLinkSecret=null;
		
	/**
	 * Set when the reply asks to use the primary personal factor, but only if
	 * isPrimaryLocalFactorInit is not already set.
	 */
	private boolean isPrimaryLocalFactor=false;
	/**
	 * Set when the reply asks to use the secondary personal factor, but only if
	 * isSecondaryLocalFactorInit is not already set.
	 */
	private boolean isSecondaryLocalFactor=false;
	
	/**
	 * Set on a secondary verification reply that asks to initialise the primary personal factor;
	 * it then blocks isPrimaryLocalFactor.
	 */
	private boolean isPrimaryLocalFactorInit=false;
	/**
	 * Set on a primary verification reply that asks to initialise the secondary personal factor;
	 * it then blocks isSecondaryLocalFactor.
	 */
	private boolean isSecondaryLocalFactorInit=false;
	/**
	 * Passed to recallSecReplica when the peer breaks off the primary loop.
	 */
	private List<String> lfList=null;
	/**
	 * Replica home AIM SPID taken from a PEIG_RC_RHM reply before changeMyHomeAim is called.
	 */
	private String newR3homeAimUrl=null;
	/**
	 * Reset to UNKNOWN at the start of each run; on the normal exits it holds the raw result code,
	 * for example PEIG_RC_COR even though the engine status is then reported as OK.
	 */
	private PeigReturnCode tmpResult=PeigReturnCode.PEIG_RC_UNKNOWN;
	/**
	 * Makes PREPARE_CONFIRMATION go out once; the method never resets it, so a later run on the
	 * same instance skips the prepare step.
	 */
	private boolean isConfirmationPrepared=false;
	/**
	 * Engine holder for the secondary session; replaced only when isFirstStart is true, otherwise
	 * the instance from an earlier run is reused.
	 */
	PeigCore peig=null;
	/**
	 * Marks this instance as working on the secondary side; set to true at the start of every run.
	 */
	private boolean isSecondaryPeig=false;
	/**
	 * Object whose isPersonalFactor flag, AIM map writing, map sync and replica home setting this
	 * method drives.
	 */
	private PeigCoreExObject0 eo0Main;
	
	/*
	 * Secondary side of the local link procedure: sets up the secondary session,
	 * applies the local factor profile settings, derives the keys and the meeting
	 * room id, runs the replica and verification steps and finishes the exchange
	 * with the matching confirmation.
	 */
	private boolean secondaryLocalLink(String ms, int CodeType, PeigCoreEnv env,
			PeigSender pcd, boolean isFirstStart, boolean needSecRecord,
			PeigCoreEngine secondaryEngine) throws Exception {
				
		PeigReturnCode resultCode=PeigReturnCode.PEIG_RC_UNKNOWN;
		// Clears the previous run's result so an early exit does not report a stale code.
		tmpResult=PeigReturnCode.PEIG_RC_UNKNOWN;
		isSecondaryPeig=true;
		// With isFirstStart false the engine must already exist from an earlier run, and its
		// state, including collected SxSpid entries, carries over.
		if(isFirstStart){
			
			peig = new PeigCore(CodeType, env, pcd);
			
		}
		
		PeigObjectMethod tmpPeigFunction = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
		// Copies every SxSpid of the given engine into this session's engine; a null or empty
		// source adds nothing.
		if(secondaryEngine!=null&&!secondaryEngine.getSxSpid().isEmpty()){
			for(char[] tmpSxSpid : secondaryEngine.getSxSpid()){
				peig.getEngine().addSxSpid(tmpSxSpid);
			}
		}
		// The opening request carries a single LOCAL_LINK record for the PEIG management object
		// type.
		List<PeigCoreActionRecord> tmpActionInputRecord = new ArrayList<PeigCoreActionRecord>();
		PeigCoreActionRecord currentActionRecordIn = new PeigCoreActionRecord();
		currentActionRecordIn.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		currentActionRecordIn.setAction(tmpPeigFunction);
		tmpActionInputRecord.add(currentActionRecordIn);
		try{
			peig.secondaryAimCommunication(peig.getEngine(), ms, "".toCharArray(), tmpActionInputRecord, 1,true,needSecRecord,true);
		}catch(Exception e){
			// The exception message is compared exactly, trailing space included; only that
			// message becomes a PEIG_RC_SCE finish, and anything else propagates to the caller.
			if("PEIG Core - secondary communication error ".equals(e.getMessage())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setFinalGuiSignals(peig.getEngine().getStatusPeig());
				return true;
			}else{
				throw e;
			}
		}
		// The secondary SPID joins the SxSpid list and is shown before the status check, so it is
		// displayed even when the session failed.
		peig.getEngine().addSxSpid(peig.getEngine().getSecSpid());
		env.getIO().showDisplay(peig.getEngine().getSecSpid(),peig.getGuiControl(),peig.getEngine().getIndex());
		// A failed opening exchange ends here with the engine status unchanged and no
		// LOCAL_LINK_END sent.
		if(peig.getEngine().getStatusPeig()!=PeigReturnCode.PEIG_RC_OK){
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setFinalGuiSignals(peig.getEngine().getStatusPeig());
			return true;
		}
		
		internalStatus=PeigObjectInternalStatus.OIS_INIT;
		
		
		// findExtObject reports a missing entry as Integer.MAX_VALUE; a new record and profile of
		// the management type are then added and the lookup repeated to get the new index.
		int extObjectIndex1 = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, peig.getEngine().getActSecIdRecord());
		if(extObjectIndex1==Integer.MAX_VALUE){
			PeigCoreExtObjectRecord newEor = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile newEop = new PeigCoreExtObjectProfile();
			newEop.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peig.getEngine().getActSecIdRecord().addExObjectRecord(newEor, newEop);
			extObjectIndex1 = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, peig.getEngine().getActSecIdRecord());
		}
		// Each profile setting is copied only when the reply carries it; an absent parameter
		// leaves the stored profile value as it was.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockBundleCount(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfBufferTime(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorBufferRefreshEnabled(peig.getEngine().getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
		}
		// The reference id list is applied only for personal or comfort factor vectors; any other
		// vector type is read and ignored.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)){
			AuthVectorType tmpAuthVectorType = AuthVectorType.create(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
			List<Integer> tmpList = peig.getEngine().getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
			if(tmpAuthVectorType==AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR){
				peig.getEngine().localFactorMain.getControl().setInitPersonalFactorReferenceId(tmpList);
			}
			if(tmpAuthVectorType==AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR){
				peig.getEngine().localFactorMain.getControl().setInitComfortFactorReferenceId(tmpList);
			}
		}
		// The reference status is written on every run, falling back to PEIG_RC_UNKNOWN, so a
		// status from a previous run never survives.
		PeigReturnCode tmpRefStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS)){
			tmpRefStatus = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS);
		}
		peig.getEngine().setLfReferenceStatus(tmpRefStatus);
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorHmacAlgorithm(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorCoding(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorEncryptionAlgorithm(peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorEncryptionKeyLength(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
		}
		// Runs after all profile settings above are stored, so the update sees the values from
		// this reply.
		peig.getEngine().localFactorMain.getUpdate().updateLf(peig.getEngine().getActSecIdRecord(), peig.getEngine(), peig.getEngine().getActSecIdRecord().getExtObjectRecord(extObjectIndex1), peig.getEngine().getAllActionInputRecords(),this);
				
		// A missing hash, name algorithm or signature coding parameter, or a derivation that
		// yields null, aborts with UnsupportedOperationException before anything is sent.
		valueKHashAlgorithm = peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_HASH_ALGORITHM);
		if(valueKHashAlgorithm==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		
		PeigCoreWaitControlRecord waitControlRecord = new PeigCoreWaitControlRecord();
		
		waitControlRecord.setDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
		
		// Two-step chain: valuePK = getValueK(secret), then valueK = getValueK(valuePK), both with
		// the same algorithm, so K is derived from PK and never directly from the secret.
		valuePK = PeigCoreMath.getValueK(localLinkSecret, valueKHashAlgorithm);
		if(valuePK==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		valueK = PeigCoreMath.getValueK(valuePK, valueKHashAlgorithm);
		if(valueK==null){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		if(!peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM)){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		if(!peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME)){throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");}
		// The room id is kept in the local factor utilities and sent Base64-encoded alongside K.
		byte[] meetingRoomID = PeigCoreMath.getMeetingRoomId(localLinkSecret, peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_NAME_ALGORITHM), peig.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME));
		peig.getEngine().localFactorMain.getUtils().setMeetingRoomId(meetingRoomID);
		PeigCoreActionRecord currentActionRecordInPrep = new PeigCoreActionRecord();
		currentActionRecordInPrep.setAction(tmpPeigFunction);
		currentActionRecordInPrep.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

		currentActionRecordInPrep.addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID, Base64.encode(meetingRoomID));
		currentActionRecordInPrep.addActionParameter(PeigObjectParameter.POMP_PSP_VALUE_K, valueK);
		
		// Replaces the engine's output record with one holding the room id and K;
		// addReplicaAimList and the two preparation calls below run before it is sent.
		peig.getEngine().setActionOutputRecord(currentActionRecordInPrep);
		
		
		addReplicaAimList(peig.getEngine(), peig.getEngine().getActSecIdRecord());

		
		// Both items are prepared from valuePK before the send; the result for
		// AUTH_VECTOR_ITEM_LOCAL_LINK_PK is checked once the reply arrives.
		peig.getEngine().prepareLocalLinkAntiAttack(peig.getEngine().getActSecIdRecord(), valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, peig.getSecondaryOutVersion());
		peig.getEngine().prepareLocalLinkAntiAttackReference(peig.getEngine().getActSecIdRecord(), valuePK, AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, peig.getSecondaryOutVersion());
				
		// Sends the prepared output and waits for the reply; automaticDirection then runs on the
		// updated engine.
		peig.secondaryAimWaitServiceCall(ms);
		automaticDirection(peig.getEngine());
		
		// A null or empty reply skips the status check and leaves resultCode at PEIG_RC_UNKNOWN.
		// Any other reply without POMP_R_STATUS also keeps UNKNOWN and so takes the error path
		// below.
		if(peig.getEngine().getActionInputRecord()==null||peig.getEngine().getActionInputRecord().isClearEmpty()){
		}else{
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
				resultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			}
			if(resultCode!=PeigReturnCode.PEIG_RC_OK){
				// PEIG_RC_RHM is the only exit that returns false. If the reply names a replica
				// home SPID, it is stored and action set (secondary replica wins when both are
				// present) before changeMyHomeAim. A direct init also removes the temporary record
				// and calls changeMyHomeAim again.
				if(resultCode==PeigReturnCode.PEIG_RC_RHM){
					tmpResult=PeigReturnCode.PEIG_RC_RHM;
					if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
						newR3homeAimUrl = peig.getEngine().getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
						if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
							action=PeigObjectParameter.POMP_PRIMARY_REPLICA;
						}
						if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
							action=PeigObjectParameter.POMP_SECONDARY_REPLICA;
						}
						changeMyHomeAim(peig.getEngine());
					}
					if(peig.wasDirectInit()){
						// A new RF uses deleteTmpIdRecord and otherwise deleteTmpIdRecordOnly; the
						// SP entry is removed from display in both cases.
						if(peig.getEngine().getLocalFactorMain().isNewRf()){
							peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
							peig.getEngine().getActSecIdRecord().deleteTmpIdRecord(peig.getEngine().getLocalFactorMain());
						}else{
							peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
							peig.getEngine().getActSecIdRecord().deleteTmpIdRecordOnly(peig.getEngine().getLocalFactorMain());
						}
						changeMyHomeAim(peig.getEngine());
					}
					return false;
				}
				// For every other failure a direct init removes its temporary record the same way
				// before the result is reported.
				if(peig.wasDirectInit()){
					
					if(peig.getEngine().getLocalFactorMain().isNewRf()){
						peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
						peig.getEngine().getActSecIdRecord().deleteTmpIdRecord(peig.getEngine().getLocalFactorMain());
					}else{
						peig.getIO().deleteDisplaySP(peig.getEngine().getActSecIdRecord().getSpid(), CodeType);
						peig.getEngine().getActSecIdRecord().deleteTmpIdRecordOnly(peig.getEngine().getLocalFactorMain());
					}
				}
				// PEIG_RC_NAU keeps NAU as the engine status but signals PEIG_RC_ERR to the GUI;
				// tmpResult stays UNKNOWN here, unlike the generic branch below.
				if(resultCode==PeigReturnCode.PEIG_RC_NAU){
					env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
					peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
					peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
					return true;
				}
				// Example: a reply with status PEIG_RC_ERR ends with engine status ERR, tmpResult
				// ERR and GUI ERR, and no LOCAL_LINK_END is sent.
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(resultCode);
				tmpResult=resultCode;
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
				
			}
		}
		// A missing PK result maps to AIM_RC_ADM and an unsuccessful one to AIM_RC_MAD. Unlike the
		// earlier failures, both send a LOCAL_LINK_END record with that status and wait once more
		// before the finish confirmation.
		if(peig.getEngine().getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK)==null){
			peig.getEngine().setStatusPeig(PeigReturnCode.AIM_RC_ADM);
			peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_ADM);
			peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
			peig.secondaryAimWaitServiceCall(ms);
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
			return true;
		}else{
			if(!peig.getEngine().getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK).isSuccess()){
				peig.getEngine().setStatusPeig(PeigReturnCode.AIM_RC_MAD);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MAD);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
			}
		}
		
		
		// The same four lock and buffer settings are copied again from the current input record,
		// so values in the later reply override those stored before it.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockDelay(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfLockBundleCount(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLfBufferTime(peig.getEngine().getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)){
			peig.getEngine().getActSecIdRecord().getExtObjectProfile(extObjectIndex1).setLocalFactorBufferRefreshEnabled(peig.getEngine().getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
		}
	
				
		// Keeps the previous icon when the reply has none.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
			confirmationIcon=peig.getEngine().getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
		}

		// Replica home AIM parameters are taken from the engine before any replica check; recall
		// of the confirmation is switched off for the rest of the run.
		peig.getEngine().localFactorMain.setReplicaHomeAimParams(peig.getEngine());
		env.getIO().setRecallConfirmReplica(false);

		
		// Action flags are read in a fixed order and each later match overwrites action: primary
		// replica, secondary replica, then further below primary and secondary verification and
		// recovery. Example: a reply with POMP_SECONDARY_REPLICA and POMP_PRIMARY_RECOVERY leaves
		// action as POMP_PRIMARY_RECOVERY.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
			action=PeigObjectParameter.POMP_PRIMARY_REPLICA;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
			action=PeigObjectParameter.POMP_SECONDARY_REPLICA;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)){
			peig.getEngine().getLocalFactorMain().setForcedReplicaLf(true);
		}
		// Both checks use the secondary SPID and each sends LOCAL_LINK_END first. An impossible
		// replica ends with PEIG_RC_GRR and GUI ERR; a blocking local replica ends with
		// PEIG_RC_LRD, which the GUI also shows as LRD.
		try{
			if(isReplicaImpossible(peig.getEngine().getSecSpid(), peig.getEngine())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
				return true;
			}
			if(isBlockingLocalReplica(peig.getEngine().getSecSpid(), peig.getEngine())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_LRD);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_LRD);
				return true;
			}
		}catch(Exception e){
			// The secondary communication error raised by the checks or by their wait call is
			// reported as PEIG_RC_SCE, again sending LOCAL_LINK_END; any other exception
			// propagates.
			if("PEIG Core - secondary communication error ".equals(e.getMessage())){
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
				peig.secondaryAimWaitServiceCall(ms);
				env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
				peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
				peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_SCE);
				return true;
			}else{
				throw e;
			}
		}
		// Primary verification with INIT_SECONDARY sets the secondary init flag; both
		// INIT_SECONDARY and USE_SECONDARY mark eo0Main as using a personal factor.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)){
			action=PeigObjectParameter.POMP_PRIMARY_VERIFICATION;
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_SECONDARY_PERSONAL_FACTOR)){
				isSecondaryLocalFactorInit=true;
				eo0Main.isPersonalFactor = true;
			}
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				eo0Main.isPersonalFactor = true;
			}
		}
		// Secondary verification with INIT_PRIMARY sets only the primary init flag; USE_SECONDARY
		// still marks eo0Main.
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)){
			action=PeigObjectParameter.POMP_SECONDARY_VERIFICATION;
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_PRIMARY_PERSONAL_FACTOR)){
				isPrimaryLocalFactorInit=true;
			}
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				eo0Main.isPersonalFactor = true;
			}
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
			action=PeigObjectParameter.POMP_PRIMARY_RECOVERY;
		}
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
			action=PeigObjectParameter.POMP_SECONDARY_RECOVERY;
		}
		
		// Init wins over use: a use flag is ignored when the matching init flag is already set,
		// whether from this run or left over from an earlier one on this instance.
		if(!isPrimaryLocalFactorInit){
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)){
				isPrimaryLocalFactor=true;
			}
		}
		if(!isSecondaryLocalFactorInit){
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
				isSecondaryLocalFactor=true;
			}
		}
		// Installs the delay read from PO_PAR_WAITING_DELAY before either loop reads it back
		// through getWaitingControl.
		peig.getEngine().setWaitingControl(waitControlRecord);
		// Replica actions write the AIM map once, on the first loop pass that reaches the write;
		// the flag is then cleared.
		boolean isDoRefresh = false;
		if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
			isDoRefresh=true;
		}
		boolean isContinue = true;
		
		
		// With a null or empty input record both loops are skipped, and resultCode keeps its value
		// from the first reply status.
		if(peig.getEngine().getActionInputRecord()==null||peig.getEngine().getActionInputRecord().isClearEmpty()){
		}else{
			// Primary branch: shows the activity display and UID wait, sends the prepare
			// confirmation if not yet sent, and turns on replica RF sync for a primary replica
			// before entering OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION.
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)||
					peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)||
					peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
				env.getIO().startDisplayActivity(peig.getGuiControl());
				env.getIO().displayUidWait();
				if(!isConfirmationPrepared){
					env.getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, CodeType, null);
					isConfirmationPrepared = true;
				}
				if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
					peig.getEngine().setReplicaRfSync(true);
				}
				internalStatus=PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
				isContinue=true;
				// Each pass sleeps and sends a fresh LOCAL_LINK record, then waits for the reply.
				// It then either stops on a break or hands the reply to the handler for the
				// current internalStatus.
				do{
					// older secondary versions send the delay in seconds
					if(peig.getEngine().getPeigCore().getSecondaryOutVersion()>=7){
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
						}
					}else{
						// Example: with a delay of 3 and a secondary version below 7 the wait is
						// getWaitDelay(3000); version 7 or above passes 3 unchanged.
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay()*1000);
						}
					}
	
					PeigObjectMethod tmpPeigFunction5 = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
					PeigCoreActionRecord newCurrentActionRecord = new PeigCoreActionRecord();
					newCurrentActionRecord.setAction(tmpPeigFunction5);
					newCurrentActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						
					// Only a primary replica adds the backward shared-secret sync, whose returned
					// record is sent in place of the bare one.
					if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
						newCurrentActionRecord = peig.getEngine().localFactorMain.getSynchro().doBackwardPeigSharedSecretSync(newCurrentActionRecord, this, peig.getEngine().getSecSpid());
					}
					
					peig.getEngine().addActionOutputRecord(newCurrentActionRecord);
						
					if(isDoRefresh){
						eo0Main.writeAimMap(peig.getEngine().getActSecIdRecord(), peig.getEngine());
						isDoRefresh=false;
					}
					
					peig.secondaryAimWaitServiceCall(ms);
	
					// Unlike the first reply, the status is read here without checking that
					// POMP_R_STATUS is present.
					resultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
					
					automaticDirection(peig.getEngine());
					
					// Every input record is scanned; if several carry POMP_BREAK_REPLICA, the
					// status of the last one with POMP_R_STATUS wins.
					PeigReturnCode broadcastReturnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
					boolean isBroadcast=false;
					for(PeigCoreActionRecord tmp : peig.getEngine().getAllActionInputRecords()){
						if(tmp.isActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA)){
							isBroadcast=true;
							if(tmp.isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
								broadcastReturnCode = tmp.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
							}
						}
					}
					// A break with PEIG_RC_BLR, or a PEIG_RC_ERR result, recalls the secondary
					// replica and ends the loop. Example: a break with any other status and a
					// non-ERR result changes nothing, so isContinue stays true and the loop sends
					// again without calling a handler.
					if(isBroadcast||resultCode==PeigReturnCode.PEIG_RC_ERR){
						if(broadcastReturnCode==PeigReturnCode.PEIG_RC_BLR||resultCode==PeigReturnCode.PEIG_RC_ERR){
							recallSecReplica(peig, lfList);
							internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
							isContinue=false;
						}
					}else{
						// The handler for the current step returns whether to loop again; a step
						// other than the two listed throws UnsupportedOperationException.
						switch (internalStatus) {
						case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION:
							isContinue = secondaryLocalLinkPrim1(peig, resultCode, ms, env);
							break;
						case OIS_WAIT_FOR_REPLICA_FACTOR_ACK:
							isContinue = secondaryLocalLinkPrim2(peig, resultCode);
							break;
						default:
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					}
					// From version 6 the PEIG maps are synced after every pass, including the
					// last.
					if(peig.getSecondaryOutVersion()>=6){
						eo0Main.syncPeigMaps(peig.getEngine());
					}
				}while(isContinue);
			}
			// Secondary branch; the test reads the current input record, which after the primary
			// loop is that loop's last reply.
			if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)||peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
				// Teardown is skipped for a home AIM replica from version 10, or from version 6
				// for a secondary replica whose home AIM is this SPID. Otherwise a direct init
				// deletes the id record, reports PEIG_RC_EOP through LOCAL_LINK_END and maps the
				// peer's answer to OK or ERR; without direct init the flow continues.
				if((peig.getSecondaryOutVersion()>=10&&peig.getEngine().localFactorMain.isHomeAimReplica())||
						(peig.getSecondaryOutVersion()>=6&&action==PeigObjectParameter.POMP_SECONDARY_REPLICA&&peig.getEngine().localFactorMain.isMyHomeAim(peig.getEngine().getActSecIdRecord().getSpid()))){
					
				}else{
					if(peig.wasDirectInit()){
						env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
						peig.getEngine().getActSecIdRecord().deleteIdRecord(peig.getEngine().getLocalFactorMain());
						peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_EOP);
						peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						peig.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_EOP);
						peig.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK_END);
						peig.secondaryAimWaitServiceCall(ms);
						automaticDirection(peig.getEngine());
						// Example: an answer with status PEIG_RC_RLI becomes PEIG_RC_ERR here;
						// only PEIG_RC_OK stays OK, and a missing status counts as ERR.
						PeigReturnCode myResultCode=PeigReturnCode.PEIG_RC_UNKNOWN;
						if(peig.getEngine().getActionInputRecord()!=null){
							if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
								myResultCode = peig.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
							}
						}
						if(myResultCode==PeigReturnCode.PEIG_RC_OK){
							myResultCode=PeigReturnCode.PEIG_RC_OK;
						}else{
							myResultCode=PeigReturnCode.PEIG_RC_ERR;
						}
						peig.getEngine().setStatusPeig(myResultCode);
						env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
						peig.getEngine().setFinalGuiSignals(myResultCode);
						return true;
					}
				}
				
				
				// isDoRefresh is still true only when the primary loop did not clear it, so the
				// AIM map is written at most once per run.
				if(isDoRefresh){
					eo0Main.writeAimMap(peig.getEngine().getActSecIdRecord(), peig.getEngine());
				}
				env.getIO().startDisplayActivity(peig.getGuiControl());
				env.getIO().displayUidWait();
				
				
				if(peig.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
					peig.getEngine().setReplicaRfSync(true);
				}
				isContinue = true;
				// The meeting room step repeats while secondaryLocalLink1Sec returns true and
				// leaves internalStatus unchanged; a false result or a step change ends it.
				internalStatus=PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
				
				do{
					
					isContinue = secondaryLocalLink1Sec(peig, ms, env);
					if(!isContinue || (internalStatus!=PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)){
						break;
					}
				}while(true);
				
				// Only a meeting room step that ended with true enters the result loop; otherwise
				// the engine status becomes the result.
				if(isContinue){
					
					
					do{
						// This delay is passed as stored, without the version-dependent scaling
						// used in the primary loop.
						if(peig.getEngine().getWaitingControl().getDelay()>0){
							PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
						}
	
						peig.secondaryAimWaitServiceCall(ms);
						
						
						automaticDirection(peig.getEngine());
						
						peig.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						
						// All objects are updated from each reply before the step handler runs,
						// and the maps are synced from version 6.
						peig.getEngine().doUpdateAllObjects(peig.getEngine().getActSecIdRecord(),this,false,true,true);
						if(peig.getSecondaryOutVersion()>=6){
							eo0Main.syncPeigMaps(peig.getEngine());
						}
						
						// Both listed steps take their result from the engine status after the
						// handler; any other step throws.
						switch (internalStatus) {
						case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT:
							isContinue = secondaryLocalLink2Sec(peig);
							resultCode=peig.getEngine().getStatusPeig();
							break;
						case OIS_DO_FINISH:
							isContinue = secondaryLocalLinkEnd(peig);
							resultCode=peig.getEngine().getStatusPeig();
							break;
						default:
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					    

					}while(isContinue);
				}else{
					resultCode=peig.getEngine().getStatusPeig();
				}
			}
		}
	    
		// OK, AU, COR, FLS and RLI all count as success: the engine and GUI report PEIG_RC_OK
		// while tmpResult keeps the original code. Example: resultCode PEIG_RC_FLS ends with
		// status OK and tmpResult FLS.
		if(PeigReturnCode.PEIG_RC_OK==resultCode ||
				PeigReturnCode.PEIG_RC_AU==resultCode ||
				PeigReturnCode.PEIG_RC_COR==resultCode||
				PeigReturnCode.PEIG_RC_FLS==resultCode||
				PeigReturnCode.PEIG_RC_RLI==resultCode){
			// RF sync and the prepared LF sync run before the finish confirmation, the replica
			// home AIM is set before replicaEnd, and the SPID is set last from the secondary SPID.
			peig.getEngine().setReplicaRfSync(true);
			peig.getEngine().localFactorMain.getSynchro().doPreparedSyncLf(peig.getEngine());
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			eo0Main.setReplicaHomeAim(peig.getEngine().getActSecIdRecord(), peig.getEngine());
			// Pauses about one second before replicaEnd; if interrupted it sleeps once more, and a
			// second interrupt restores the thread's interrupt flag instead of throwing.
			try{Thread.sleep(1000);}catch(InterruptedException e){try{Thread.sleep(1000);}catch(InterruptedException ee){Thread.currentThread().interrupt();}}
			replicaEnd(peig.getEngine().getSecSpid(), peig.getEngine());
			peig.getEngine().setSpid(Arrays.clone(peig.getEngine().getSecSpid()));
			peig.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
			peig.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
			tmpResult=resultCode;
		}else{
			// On any other result replicaEnd runs first, then one more delayed wait call precedes
			// the finish confirmation. The engine and GUI carry the raw resultCode, for example
			// PEIG_RC_UNKNOWN when the first reply was empty.
			replicaEnd(peig.getEngine().getSecSpid(), peig.getEngine());
			
			if(peig.getEngine().getWaitingControl().getDelay()>0){
				PeigCoreMath.getWaitDelay(peig.getEngine().getWaitingControl().getDelay());
			}
			peig.secondaryAimWaitServiceCall(ms);
			env.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, CodeType, null);
			peig.getEngine().setSpid(Arrays.clone(peig.getEngine().getSecSpid()));
			peig.getEngine().setStatusPeig(resultCode);
			peig.getEngine().setFinalGuiSignals(resultCode);
			tmpResult=resultCode;
		}
		
		// Reached from both final branches; the outcome is carried by the engine status and
		// tmpResult, not by this value.
		return true;
	}
	
	
	
}
