/*
 * Helper logic for a local-factor owner object: confirming successful local factor checks and
 * promoting pending new references, revoking AIMs and deleting local factors, asking secondary
 * AIMs to verify a local factor, merging a remote personal factor into the local one, and building
 * AIM lists for replica synchronization. Every method works on the lfMain given to the
 * constructor, reading and changing its current LF record list, parallel temp records and time
 * locks, and calling syncStore to persist. Fields carry state between calls: doChangeLfReference
 * fills the reference-change flags and parallel lists that doLfReferenceChange,
 * doRfReferenceChange, confirmSuccess and confirmRfChangeSuccess later read, and
 * secondaryLfVerifiedAimList accumulates the AIMs already asked.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.XuwrType;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreActionParameter;
import com.dralenia.peig_core.PeigCoreActionRecord;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreExtObjectProfile;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.tools.Arrays;
import com.dralenia.util.encoding.Base64;

import java.util.ArrayList;
import java.util.List;

public class PeigLocalFactorUtils
{
	/**
	 * Set by mergePersonalFactor to the personal factor index the merged record was written to;
	 * Integer.MIN_VALUE means no merge has happened.
	 */
	int syncLocalFactor = Integer.MIN_VALUE;
	/**
	 * When true, confirmComfortFactorSuccess confirms against the personal factor, and a buffer
	 * lookup for the comfort factor returns the buffered personal factor entry.
	 */
	private boolean personalFactorSubstitutesComfortFactor = false;
	/**
	 * These three flags are set by doChangeLfReference for the first matching parameter of each
	 * factor type; a set flag makes later entries of that type ignored.
	 */
	private boolean isNewPersonalFactorReference = false;
	private boolean isNewComfortFactorReference = false;
	private boolean isNewReplicaFactorReference = false;
	/**
	 * The encrypted lists pair with the old-id lists of the same factor by position: entry i of an
	 * encrypted list belongs to entry i of the old-id list. Consumers find the old id matching the
	 * AIM's current reference id and decrypt the value at that same position.
	 */
	private List<byte[]> encryptedPersonalFactorReference = new ArrayList<byte[]>();
	private List<byte[]> encryptedComfortReference = new ArrayList<byte[]>();
	private List<byte[]> encryptedReplicaFactorReference = new ArrayList<byte[]>();
	private List<Integer> oldPersonalFactorReferenceId = new ArrayList<Integer>();
	private List<Integer> oldComfortFactorReferenceId = new ArrayList<Integer>();
	private List<Integer> oldReplicaFactorReferenceId = new ArrayList<Integer>();
	/**
	 * New reference ids to use once the staged references are accepted; Integer.MIN_VALUE means
	 * none received.
	 */
	private int newPersonalFactorReferenceId = Integer.MIN_VALUE;
	private int newComfortFactorReferenceId = Integer.MIN_VALUE;
	private int newReplicaFactorReferenceId = Integer.MIN_VALUE;
	/**
	 * SPIDs of AIMs already asked by secondaryVerifyLocalFactor; it grows across calls and is
	 * exposed through getSecondaryLfVerifiedAimList.
	 */
	List<String> secondaryLfVerifiedAimList = new ArrayList<String>();
	/**
	 * True only while mergePersonalFactor runs its secondary verification; askAimLF then adds the
	 * meeting room id to the verify request.
	 */
	private boolean isPfMerge = false;
	/**
	 * Cloned by setMeetingRoomId and Base64-encoded into the verify request while isPfMerge is
	 * set.
	 */
	byte[] meetingRoomId = null;
	/**
	 * Holds the last replica factor acknowledgement captured from an engine's output; it starts as
	 * an empty action record, which is what addFromRfAckBuffer adds if setRfAckBuffer never found
	 * one.
	 */
	private PeigCoreActionRecord rfAckBuffer = new PeigCoreActionRecord();
	/**
	 * An extra ID record whose home AIM settings and SPID are counted by getKnownHomeAims and
	 * getActiveHomeAims besides the records returned by findSpids.
	 */
	private PeigCoreIdRecord idBuffer = null;
	private boolean isRfInit = false;
	/**
	 * Replica-factor sync records kept for callers; this class only stores and returns the list
	 * reference.
	 */
	private List<PeigCoreActionRecord> newRfSync = new ArrayList<PeigCoreActionRecord>();
	private PeigReturnCode rfSyncStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
	private PeigCoreActionRecord aimList = null;
	
	/**
	 * Owner of all local factor data this helper reads and changes.
	 */
	private PeigLocalFactorMain lfMain;
	
	public PeigLocalFactorUtils(PeigLocalFactorMain lfMain)
	{
		this.lfMain = lfMain;
	}
	
	
	//-------------------------------------------------------------------------
	public void confirmComfortFactorSuccess(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigObjectParameter exObjectStatus) throws Exception
	{
		// Confirms the comfort factor, or the personal factor when it substitutes the comfort factor
	    AuthVectorType authVectorItem;
		// The index is chosen together with the vector type so confirmSuccess clears the time lock
		// of the factor actually used.
		int lfIndex;
		// With substitution on, the personal factor's time lock and reference are the ones
		// updated, since the personal factor stood in for the comfort factor.
		if(personalFactorSubstitutesComfortFactor)
		{
			authVectorItem = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
			lfIndex = lfMain.getPersonalFactorIndex();
		}
		else
		{
			authVectorItem = AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR;
			lfIndex = lfMain.getComfortFactorIndex();
		}

		confirmSuccess(idRecord, engine, lfIndex, authVectorItem, exObjectStatus);
	}

	//-------------------------------------------------------------------------
	public void confirmPersonalFactorSuccess(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigLocalFactorIndex lfIndex, PeigObjectParameter exObjectStatus) throws Exception
	{
		AuthVectorType authVectorItem;
		
		// Only personal factor indexes are accepted; any other vector type throws before any state
		// changes.
		if (lfIndex.getAuthVectorItem() == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR)
			authVectorItem = lfIndex.getAuthVectorItem();
		else
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		
		// Delegates with the plain list position taken from the index object.
		confirmSuccess(idRecord, engine, lfIndex.getLocalFactorIndex(), authVectorItem, exObjectStatus);
	}

	//-------------------------------------------------------------------------
	public PeigReturnCode doRecoverPersonalFactor(boolean bRevocation, List<char[]> highLevelParameterList) throws Exception
	{
		// rc is never reassigned, so the method returns PEIG_RC_OK unless an exception propagates.
		PeigReturnCode rc = PeigReturnCode.PEIG_RC_OK;
		
		// True means a personal factor revocation: replica, shared secret and home AIM data are
		// kept and the personal factor revocation action is sent instead of the owner's own
		// revocation.
		boolean selectedPersonalFactor = lfMain.isLfRevocation();
		// The same timestamp goes into every sync action built here.
		long revocationTimequantum = lfMain.getLfRevocationTimeStamp();
		// A single event id shared by all sync actions of this call, including the second send to
		// pfList.
		String syncUUID = PeigCryptoServices.generateUUID();
		
		// setAsked here pairs with resetAsked at the end, which likewise runs only when this is
		// not a personal factor revocation.
		if(!selectedPersonalFactor)
			lfMain.getEngine().setAsked();

		// Group revocation works from all known AIMs; the other branch uses only the SPIDs in
		// highLevelParameterList.
		if(bRevocation) // group revocation
		{
			// The first entry of highLevelParameterList names an AIM excluded from notification;
			// with a null list every AIM is kept. Example: known SPIDs A, B, C and a list of [B]
			// leave A and C.
			List<PeigCoreAimIdRecord>  allrecord = lfMain.findSpids();
			List<PeigCoreAimIdRecord>  allrecordCleaned = new ArrayList<PeigCoreAimIdRecord>();
			if (allrecord != null) {
				for (PeigCoreAimIdRecord oneRecord: allrecord) {
					if (highLevelParameterList == null) {
						allrecordCleaned.add(oneRecord);
					} else if (Arrays.areEqual(oneRecord.getSpid(), highLevelParameterList.get(0)) == false) {
						allrecordCleaned.add(oneRecord);
					}
				}
			}
			// With nothing left to notify, no revocation is sent or recorded, but the local
			// factors are still removed below.
			if (allrecordCleaned.isEmpty() == false) {
					PeigCoreActionRecord syncAction = new PeigCoreActionRecord();

					// The personal factor form targets EOP type 0 and names the replica AIM as the
					// remote AIM.
					if (selectedPersonalFactor) {
						syncAction.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						syncAction.setSyncObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
						syncAction.setAction(PeigObjectMethod.POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION);
						syncAction.addActionParameter(PeigObjectParameter.POMP_REMOTE_AIM, lfMain.getReplicaAimSpid());
					}
					else {
						syncAction.setAction(PeigObjectMethod.POM_SYNCHRONIZE_MY_REVOCATION);
					}
										
					syncAction.addPeigTimestampParameter(revocationTimequantum);
					syncAction.addActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID, syncUUID);
					syncAction.addActionParameter(PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
					// The engine is marked as performing its own revocation before the sync is
					// sent.
					lfMain.getEngine().setMyRevocation(true);
					// Known AIMs are sent with mode 0; AIMs found only in local factor records are
					// sent below with mode 2.
					lfMain.getEngine().getExtObject0().doSynchronizePeigAction(lfMain,syncAction, allrecordCleaned, 0);
					// Collects SPIDs from non-replica local factors that are neither already
					// notified nor the excluded AIM. pfList itself is not checked, so a SPID
					// registered in two local factors is added once per factor.
					if (selectedPersonalFactor) {
						// also notify the AIMs known only from the local factor records
						List<PeigCoreAimIdRecord>  pfList = new ArrayList<PeigCoreAimIdRecord>();
						for (int index = 0; index < lfMain.getCurrentLfRecord().size(); index++) {
							// The replica factor's provider records are not notified here.
							if (lfMain.getCurrentLfRecord().get(index).getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA) {
								continue;
							}
							for (PeigLocalFactorProviderRecord spRecord: lfMain.getCurrentLfRecord().get(index).getSpRecordList())
							{
								boolean present = false;
								for (PeigCoreAimIdRecord objectRecord: allrecordCleaned) {
									if (Arrays.areEqual(objectRecord.getSpid(), spRecord.getSpid()))
										present = true;
								}
								if (highLevelParameterList != null) {
									if (Arrays.areEqual(spRecord.getSpid(), highLevelParameterList.get(0)) == true)
										present = true;
								}
								if (present == false) {
									PeigCoreAimIdRecord objectRecord = new PeigCoreAimIdRecord();
									objectRecord.setSpid(spRecord.getSpid());
									objectRecord.setAimUrl(spRecord.getAimUrl());
									pfList.add(objectRecord);
								}
							}
						}
						if (pfList.isEmpty() == false) {
							lfMain.getEngine().getExtObject0().doSynchronizePeigAction(lfMain,syncAction, pfList, 2);
						}					
					} else {
					
						// This iterates the unfiltered allrecord, so the AIM excluded from
						// notification is still revoked locally.
						for(PeigCoreAimIdRecord record: allrecord)
						{
							lfMain.revokeRecord(record.getSpid());
						}
						// revocation of replica
						removeAllRf();
	          	}	
			}
		}
		else // revocation of the listed AIMs
		{
			// Each list entry is a SPID; entries without a local ID record are skipped and the AIM
			// URL comes from the found record.
			if(highLevelParameterList != null)
			{
				List<PeigCoreAimIdRecord>  allrecord = new ArrayList<PeigCoreAimIdRecord> ();
				for(int i=0; i< highLevelParameterList.size(); i++)
				{
					PeigCoreAimIdRecord aimIdRecord = new PeigCoreAimIdRecord();
					PeigCoreIdRecord idRecord = lfMain.findRecord(highLevelParameterList.get(i));
					if (idRecord == null) {
						continue;
					}
					aimIdRecord.setSpid(highLevelParameterList.get(i));
					aimIdRecord.setAimUrl(idRecord.getAimUrl());
					allrecord.add(aimIdRecord);
				}
				if (allrecord.isEmpty() == false) {
					PeigCoreActionRecord syncAction = new PeigCoreActionRecord();
					// Unlike the group path, no object type or remote AIM parameter is set on this
					// action.
					if (selectedPersonalFactor) {
						syncAction.setAction(PeigObjectMethod.POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION);
					}
					else {
						syncAction.setAction(PeigObjectMethod.POM_SYNCHRONIZE_MY_REVOCATION);
					}
					syncAction.addPeigTimestampParameter(revocationTimequantum);
					syncAction.addActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID, syncUUID);
					syncAction.addActionParameter(PeigObjectParameter.POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME);
					lfMain.getEngine().setMyRevocation(true);
					lfMain.getEngine().getExtObject0().doSynchronizePeigAction(lfMain,syncAction, allrecord, 0);
					// Local revocation follows the sync so the AIMs are told before their records
					// change.
					for(int i=0; i< allrecord.size(); i++)
					{
						lfMain.revokeRecord(allrecord.get(i).getSpid());
					}
					// revocation of replica
					removeAllRf();
				}
			}
		}
		
		/* removal of all local factors */
		for(int localFactorItem=lfMain.getCurrentLfRecord().size()-1; localFactorItem >= 0; localFactorItem-- )
		{
			// Removal runs from the last index down so removing an item does not shift indexes
			// still to be visited; the replica factor index is ignored by removeLocalFactorData.
			removeLocalFactorData(localFactorItem);
		}

		// clean replica and home AIM data only when it is not a personal factor revocation
		if (!selectedPersonalFactor) {
			// cleaning of replica
			resetLocalReplica();
			
			// Integer.MIN_VALUE is the "no id" value for the shared secret id.
			lfMain.setCurrentPeigSharedSecret(null);
			lfMain.setCurrentPeigSharedSecretId(Long.MIN_VALUE);
			// remove HA Values
			lfMain.resetMyHomeAim();
			lfMain.resetMyHomeAimGuiUrl();
			lfMain.clearReplicaAimSpid();
			// Persists all the resets above in one store call before clearing the asked state.
			lfMain.syncStore();
			lfMain.getEngine().resetAsked();
		}
		
		return rc;
	}
	//-------------------------------------------------------------------------
	public void resetLocalReplica ()
	{
		// remove replica data
		lfMain.getCurrentLfMemRecord().setReplicaAimSpid(null);
		// Only the in-memory record is changed; callers persist it, as doRecoverPersonalFactor
		// does with syncStore.
		lfMain.getCurrentLfMemRecord().setReplicaType(ReplicaType.REPLICA_TYPE_NONE);
	}
	//-------------------------------------------------------------------------
	public void removeLocalFactorData(int localFactorIndex)
	{
		// remove LF item
		if(lfMain.getCurrentLfMemRecord() == null)
		{
			// A missing in-memory record is treated as an unsupported state and throws instead of
			// returning.
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		}

		// Negative, out-of-range and replica factor indexes are ignored, e.g. -1 or an index equal
		// to the list size.
		if((localFactorIndex < 0) || (localFactorIndex == lfMain.getReplicaFactorIndex()) || (localFactorIndex >= lfMain.getCurrentLfRecord().size()))
			return; // protection
		
		// The buffered secret is wiped first, while the temp list position still matches the local
		// factor being removed.
		lfMain.getCurrentTmpLfRecord().get(localFactorIndex).resetLocalFactorSecret(); 
		// The alternative is removed only when its index lies inside the list. Removing it
		// shortens the list, so the target index is re-checked against the new size before its own
		// removal.
		if ( (lfMain.getCurrentLfRecord().get(localFactorIndex).getAlternativeLf() >= 0) && 
			 (lfMain.getCurrentLfRecord().get(localFactorIndex).getAlternativeLf() < lfMain.getCurrentLfRecord().size()) )  
		{  
			// first remove alternative LF, but only if exists
			lfMain.getCurrentLfRecord().remove(lfMain.getCurrentLfRecord().get(localFactorIndex).getAlternativeLf());
		}
		
		// removes the lfIndex-th element from lfRecord list
		if (localFactorIndex < lfMain.getCurrentLfRecord().size()) {
			lfMain.getCurrentLfRecord().remove(localFactorIndex);
		}

		if(lfMain.getCurrentLfMemRecord().getLFRecord() != null)
			if(lfMain.getCurrentLfMemRecord().getLFRecord().isEmpty() == true)
				lfMain.getCurrentLfMemRecord().setLFRecord(new ArrayList<>()); // avoid null pointer exception
		// Persists the change even when the index guard above returned nothing removed only if the
		// guard passed; an ignored index returns before this.
		lfMain.syncStore();
		return;
	}
	//-------------------------------------------------------------------------
	void cleanLocalFactorData()
	{
		// Removes provider records without reference and local factors without provider records
		if (lfMain.getCurrentLfMemRecord() != null) // current PEIG ID record
		{
			// Step 1 walks provider records from the end so removing one by index does not skip
			// the next.
			for(int localFactorIndex=0; localFactorIndex<lfMain.getCurrentLfRecord().size(); localFactorIndex++)
			{
				for(int spIndex=lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size()-1; spIndex >= 0; spIndex-- )
				{
					// Step 1: clean where no reference
					if((lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spIndex).getLocalFactorType() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA))
						continue; // replica records are kept

					// A provider record with no stored reference cannot be used for verification
					// and is dropped.
					if(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spIndex).getReferenceAuthValue() == null)
					{
						lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().remove(spIndex);
					}
				}
			}
		}
		if (lfMain.getCurrentLfMemRecord() != null) // current PEIG ID record
		{
			// Step 2 also walks from the end so list removal is safe.
			for(int localFactorIndex=lfMain.getCurrentLfRecord().size()-1; localFactorIndex >= 0 ; localFactorIndex--)
			{
				// Step 2: remove local factors without AIM
				if(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().isEmpty() == true)
				{
					// An empty local factor that is both the personal factor's alternative and the
					// comfort factor is kept only when it points back to the personal factor;
					// otherwise the exception skips the syncStore below, leaving step 1 changes
					// unsaved.
					int alternativePersonalFactor = lfMain.getPersonalFactorRecord().getAlternativeLf();
					if((localFactorIndex == alternativePersonalFactor) && (alternativePersonalFactor == lfMain.getComfortFactorIndex()))
					{
						// backup local factor referenced as alternative of the personal factor is kept
						if(lfMain.getCurrentLfRecord().get(localFactorIndex).getAlternativeLf() == lfMain.getPersonalFactorIndex())
							continue;
						else
						{
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
					}
					else
					{	
						lfMain.getCurrentLfRecord().remove(localFactorIndex);
					}
				}
			}	
		}

		// Persists both cleaning steps together.
		lfMain.syncStore();

		return;
	}

	//-------------------------------------------------------------------------
	void confirmSuccess(PeigCoreIdRecord idRecord, PeigCoreEngine engine, int localFactorIndex, AuthVectorType authVectorItem, PeigObjectParameter exObjectStatus) throws Exception
	{
		// Resets the failure count and promotes a pending new reference to the current one
		if(lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE)
			return;

		// Guarded above: with no personal factor index set nothing is cleared. Otherwise the
		// failure count of the used factor's time lock is reset.
		lfMain.getTimeLock().get(localFactorIndex).clearSpFailureCount();

		// Promotion needs a pending flag from doChangeLfReference, the matching vector type and a
		// pending value on this AIM's provider record stored by doLfReferenceChange.
		if((this.isNewPersonalFactorReference) && (authVectorItem == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) && (lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getNewReferenceAuthValue() != null))
		{
			// Update of reference - only if the AIM confirmed the new reference
			if ((engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_NEW_REFERENCE_STATUS)) && (engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_NEW_REFERENCE_STATUS) == PeigReturnCode.PEIG_RC_OK) )
			{
				// Update of new reference with Modified Date
				lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setReferenceAuthValue(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getNewReferenceAuthValue());
				// The pending id becomes the current id, then the pending fields are cleared to
				// null and Integer.MIN_VALUE so a later call finds nothing to promote.
				lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setReferenceId(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getNewReferenceId());
				lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setNewReferenceAuthValue(null);
				lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setNewReferenceId(Integer.MIN_VALUE);
				lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setNewReferenceTimeStamp(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()); // local update
				// Only the personal factor's new reference is spread to other AIMs through the
				// synchro helper; the comfort branch below has no such step.
				lfMain.synchro.doSynchronizeNewReferenceLf(localFactorIndex, idRecord.getSpid(), engine, exObjectStatus);
			}
		}
		// Unlike the personal factor branch, the comfort reference is promoted without checking
		// the AIM's new reference status parameter.
		if((this.isNewComfortFactorReference) && (authVectorItem == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) && (lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).getNewReferenceAuthValue() != null))
		{
			// Update of Comfort reference with Modified Date
			lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setReferenceAuthValue(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).getNewReferenceAuthValue());
			lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setReferenceId(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).getNewReferenceId());
			lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setNewReferenceAuthValue(null);
			lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setNewReferenceId(Integer.MIN_VALUE);
			lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setNewReferenceTimeStamp(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()); // local update
		}
		return;
	}

	//-------------------------------------------------------------------------
	public PeigLocalFactorExchange getPersonalFactorSecret(int personalFactorIndex, int selectedLFIndex) throws Exception
	{
		/* step 1: Use buffered Local Factor? */
		PeigLocalFactorExchange  plfUseLFValueItem = getLocalFactorSecretFromBuffer(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, selectedLFIndex);
		// Buffered entries are returned as stored; the buffer is filled below with the already
		// hashed key, so no second hashing happens.
		if (plfUseLFValueItem != null)
		{
			return plfUseLFValueItem;
		}

		/* Step 2 - ask for the personal factor */
		PeigLocalFactorBaseRecord personalFactorRecord = lfMain.getCurrentLfRecord().get(personalFactorIndex);
		// Falls back to asking the user through lfMain when nothing usable is buffered.
		PeigLocalFactorExchange plfUseLFValue = lfMain.getPersonalFactor(personalFactorRecord, personalFactorIndex);
		if (plfUseLFValue != null) {
			plfUseLFValue.setIsNew(false);
		}

		if(plfUseLFValue.getReturnCode() == PeigReturnCode.PEIG_RC_OK)
		{
			// The raw secret is hashed with the local profile's hash method and the exchange
			// object then carries the hashed key.
			byte[] finalKey = PeigCoreMath.getLocalFactorSecret(plfUseLFValue.getLocalFactorSecret(), lfMain.localSecurityProfile.getLocalFactorHashMethod());
			plfUseLFValue.setLocalFactorSecret(finalKey);
			// The hashed key is buffered only when a temp personal factor slot exists.
			if((finalKey != null) && (lfMain.getTmpPersonalFactorIndex() != Integer.MIN_VALUE))
			{
				lfMain.getTmpPersonalFactorRecord().setLocalFactorSecret(finalKey, plfUseLFValue.getLocalFactorTechnologyIndex(), PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR);
			}
		}
		
		return plfUseLFValue;
	}

	//-------------------------------------------------------------------------
	PeigLocalFactorExchange getComfortFactorSecret(int personalFactorIndex, int comfortFactorIndex, int selectedLFIndex) throws Exception
	{
		/* Step 1: Use buffered Local Factor? */
		PeigLocalFactorExchange plfUseLFValueItem = getLocalFactorSecretFromBuffer(PeigObjectParameter.POMP_USE_COMFORT_FACTOR, selectedLFIndex);
		if (plfUseLFValueItem != null)
		{
			return plfUseLFValueItem;
		}

		/* Step 2 - ask for the comfort factor */
		PeigLocalFactorBaseRecord personalFactorRecord =lfMain.getCurrentLfRecord().get(personalFactorIndex);
		// Both records are passed because the input may turn out to be the personal factor, which
		// lfMain reports through reallyUsedLF.
		PeigLocalFactorBaseRecord comfortFactorRecord = lfMain.getCurrentLfRecord().get(comfortFactorIndex);

		// Hashing and buffering below mirror getPersonalFactorSecret, with the comfort factor's
		// temp slot.
		PeigLocalFactorExchange plfUseLFValue = lfMain.getComfortFactor(personalFactorRecord, comfortFactorRecord, personalFactorIndex, comfortFactorIndex);
		if(plfUseLFValue.getReturnCode() == PeigReturnCode.PEIG_RC_OK)
		{
			byte[] finalKey = PeigCoreMath.getLocalFactorSecret(plfUseLFValue.getLocalFactorSecret(), lfMain.localSecurityProfile.getLocalFactorHashMethod());
			plfUseLFValue.setLocalFactorSecret(finalKey);

			if((finalKey != null) && (lfMain.getTmpComfortFactorIndex() != Integer.MIN_VALUE))
			{
				lfMain.getTmpComfortFactorRecord().setLocalFactorSecret(finalKey, plfUseLFValue.getLocalFactorTechnologyIndex(), PeigLocalFactorMain.LocalFactorIndex.COMFORT_FACTOR);
			}

			// mark a successfully verified biometric comfort factor
			if((plfUseLFValue.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) ||
				(plfUseLFValue.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID))
			{
				// A biometric technology is marked only when the verification itself reported
				// success.
				if((lfMain.getTmpComfortFactorIndex() != Integer.MIN_VALUE) && (plfUseLFValue.isBioVerificationOk() == true))
					lfMain.getTmpComfortFactorRecord().setBiometricLocalFactor(plfUseLFValue.getLocalFactorTechnologyIndex());
			}
			// If the user actually gave the personal factor, the same key also fills the personal
			// factor buffer, so a later POMP_USE_PERSONAL_FACTOR lookup finds it.
			if(lfMain.reallyUsedLF == PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR) // the personal factor buffer is filled as well
			{
				if((finalKey != null) && (lfMain.getTmpPersonalFactorIndex() != Integer.MIN_VALUE))
				{
					lfMain.getTmpPersonalFactorRecord().setLocalFactorSecret(finalKey, plfUseLFValue.getLocalFactorTechnologyIndex(), PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR);
				}
			}
		}
		return plfUseLFValue;
	}

	//-------------------------------------------------------------------------
	PeigReturnCode secondaryVerifyLocalFactor(byte[] authVector, int localFactorIndex, List<PeigCoreActionRecord> actionClassList, PeigCoreEngine primaryEngine, PeigCoreEngine callingTmpEngine) throws Exception
	{
		PeigReturnCode ADUCIDreturn;

		String codeAim = null;

		// AIMs without a local ID record go to the first list and inactive or unreachable AIMs to
		// the second; together they decide the final return code.
		List<String> lfRecordUnavailableList = new ArrayList<String>();
		List<String> lfAimUnreachableList = new ArrayList<String>();

		/* the AIM of home AIM or replica is checked first */
		boolean homeOrReplicaChecked = false;
		// One secondary core is reused for every AIM tried in this call.
		PeigCore secLocalFactor = lfMain.newPeigCore();

		/* browse all SP */
		for(int spItem=-1; spItem<lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size(); spItem++) {
			byte[] referenceAuthValueTmp = null;
			if(homeOrReplicaChecked == false)
			{
				if(lfMain.isHomeAim() == true)
				{
					// The home AIM is preferred over the replica AIM; a matching provider record
					// counts only if it holds a reference id.
					codeAim = new String(lfMain.getMyHomeAimSpid());
					for (int i = 0; i < lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size(); i++) {
						 if (Arrays.areEqual(lfMain.getMyHomeAimSpid(), lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getSpid()) == true) {
							 if (lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getReferenceId() != Integer.MIN_VALUE) {
								 referenceAuthValueTmp = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getReferenceAuthValue();
								 spItem = i;
							 }
						 }
					}	
					homeOrReplicaChecked = true;
				} else {

					if (lfMain.getReplicaAimSpid() != null) {
						codeAim = new String(lfMain.getReplicaAimSpid());
						for (int i = 0; i < lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size(); i++) {
							 if (Arrays.areEqual(lfMain.getReplicaAimSpid(), lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getSpid()) == true) {
								 if (lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getReferenceId() != Integer.MIN_VALUE ) {
									 referenceAuthValueTmp = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(i).getReferenceAuthValue();
									 spItem = i;
								 }
							 }
						}	
						homeOrReplicaChecked = true;
					} else {
						// With neither home nor replica AIM, the first pass does nothing and
						// regular provider records start at index 0.
						codeAim = null;
						homeOrReplicaChecked = true;
					}
				}
			} else {
				// After the first pass codeAim is cleared so it is taken from the provider record
				// at spItem below.
				codeAim = null; // reset of AIM
			}

			// Regular provider records are used when the first pass found no reference; spItem of
			// -1 keeps the first pass from reading a record.
			if ((referenceAuthValueTmp == null) && (spItem >= 0)) {
				codeAim = new String(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spItem).getSpid());
				referenceAuthValueTmp = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spItem).getReferenceAuthValue();
			}

			// skip AIMs already tried
			boolean isAlreadyTried = false;
			// AIMs asked in this or an earlier call are skipped, since the list is a field.
			if (codeAim != null) {
				for (String alreadyVerified: this.secondaryLfVerifiedAimList) {	
					if (codeAim.equals(alreadyVerified))
						isAlreadyTried = true;
				}
			}
			// Provider records without a reference are skipped without being counted in either
			// failure list.
			if((referenceAuthValueTmp != null) && (isAlreadyTried == false)) {
				PeigCoreIdRecord idRecord = lfMain.findRecord(codeAim.toCharArray());
				if (idRecord == null) {
					lfRecordUnavailableList.add(codeAim);
					continue;
				}
				// Any status other than ON counts as unreachable rather than missing.
				if (idRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
					lfAimUnreachableList.add(codeAim);
					continue;
				}

				byte[] spValue = null;
				
				try {
					// The stored reference is decrypted with the auth vector as key and the local
					// factor id bytes as extra input. If decryption throws, a spare value of key
					// length / 8 bytes is used instead (e.g. 256 gives 32) and the AIM is still
					// asked.
					spValue = PeigCoreMath.getLocalDecryptMessage(referenceAuthValueTmp, authVector, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(), lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
				} catch(Exception e) {
					spValue = PeigCoreMath.getSpareLocalDecryptMessage(lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()/8);
				}
				try {
					// The secondary core's engine does the exchange; callingTmpEngine acts as the
					// primary engine inside askAimLF.
					ADUCIDreturn = askAimLF(localFactorIndex, spItem, spValue, actionClassList, secLocalFactor.getEngine(), callingTmpEngine, codeAim.toCharArray()) ;  
				} catch (Exception e) {
					// Only this exact message is treated as an unreachable AIM, giving
					// PEIG_RC_UNKNOWN so the loop goes on; any other exception propagates.
					if ( "PEIG Core - secondary communication error ".equals(e.getMessage()) == true) {
						lfAimUnreachableList.add(new String(codeAim));
						ADUCIDreturn = PeigReturnCode.PEIG_RC_UNKNOWN;
					} else {
						throw e;
					}
				}
				// copy all errors
				if (actionClassList != null) {
					for (PeigCoreActionRecord peigCore: secLocalFactor.getEngine().getAllActionInputRecords()) {
						primaryEngine.getAllActionInputRecords().add(peigCore);
					}
				}
				// The AIM is marked as tried whatever its answer.
				if (codeAim != null) {
					this.secondaryLfVerifiedAimList.add(codeAim);
				}


				// A success merges the secondary time lock for the factor really used, confirms
				// via the secondary SPID and ends the search.
				if(ADUCIDreturn == PeigReturnCode.PEIG_RC_OK)
				{
					lfMain.mergeTimeLock(secLocalFactor.getEngine().getLocalFactorMain().getTimeLock(), codeAim.toCharArray(), secLocalFactor.getEngine().getLocalFactorMain().getReallyUsedLF());
					lfMain.confirmLFSuccess(secLocalFactor.getEngine().getSecSpid());
					return ADUCIDreturn;
				}
				// A rejection also ends the search; other codes such as UNKNOWN or ERR move on to
				// the next provider record.
				if(ADUCIDreturn == PeigReturnCode.PEIG_RC_KO)
				{
					lfMain.mergeTimeLock(secLocalFactor.getEngine().getLocalFactorMain().getTimeLock(), codeAim.toCharArray(), secLocalFactor.getEngine().getLocalFactorMain().getReallyUsedLF());
					return ADUCIDreturn;
				}
			}
		}

		// distinct error management
		if (lfRecordUnavailableList.isEmpty() == false) {
			lfMain.displayLfMissingReplica(lfRecordUnavailableList);
		}
		if (lfAimUnreachableList.isEmpty() == false) {
			lfMain.displayLfCommunicationProblem(lfAimUnreachableList);
		}
		// PEIG_RC_NLF only when some records were missing and no AIM was unreachable; every other
		// case, including both lists empty (e.g. no provider record had a reference), returns
		// PEIG_RC_ULF.
		if ((lfRecordUnavailableList.isEmpty() == false) && (lfAimUnreachableList.isEmpty() == true) ) {
			return PeigReturnCode.PEIG_RC_NLF;
		} else {
			return PeigReturnCode.PEIG_RC_ULF;
		}
		}
	//-------------------------------------------------------------------------
	public PeigReturnCode askAimLF(int localFactorIndex, int spItem, byte[] spValue, List<PeigCoreActionRecord> actionClassList, PeigCoreEngine secEngine, PeigCoreEngine primEngine, char []aimSpid) throws Exception
	{
		// Verifies the Local Factor Authentication information with the AIM identified by aimSpid
		PeigReturnCode ADUCIDreturn;
		PeigLocalFactorProviderRecord sp = null; 

		// A negative index means no provider record: the AIM is contacted but no verify request is
		// sent and the result is PEIG_RC_UNKNOWN.
		if(localFactorIndex < 0)
			sp = null;
		else
			sp = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spItem);

		// The ID record is expected to exist; secondaryVerifyLocalFactor checks for null before
		// calling.
		PeigCoreIdRecord localIdRecord = lfMain.findRecord(aimSpid); 

		String aimUrl = localIdRecord.getAimUrl();
		/* Case 1: without primary engine, pass the known SX SPIDs to the secondary core */
		if ((primEngine == null) && (lfMain.getSxSpid().isEmpty() == false))
		{
			for (char[] item: lfMain.getSxSpid()) {
				secEngine.getPeigCore().addSxSpid(item);
			}				
		}

/* Case 1.A: sending control to secondary AIM */
		secEngine.getPeigCore().secondaryAimCommunication(primEngine, aimUrl, aimSpid, actionClassList, 0, true, false, false);
		/* Case 1-B: without primary engine */
		if (primEngine == null)
		{
			// Without a primary engine the AIM is added to the SX SPIDs even when the exchange
			// failed.
			lfMain.addSxSpid(aimSpid);
			if(secEngine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK)
				return PeigReturnCode.PEIG_RC_ERR;		
		}

		ADUCIDresponse ADUCIDresponse = new ADUCIDresponse();

/* Case 1-C: error */
		if(secEngine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK)
		{
			if (primEngine != null) {
				if (primEngine.isPrimaryErrorTransfer() == true) {
					XuwrType xuwrType = new XuwrType();
					xuwrType.setStatusSp(PeigCoreR5Convertor_ref.doR5StatusPEIG(secEngine.getStatusPeig()));
					ADUCIDresponse.setXuwr(xuwrType);
					primEngine.getPeigCore().waitingError(ADUCIDresponse);
				}
			}	
			return PeigReturnCode.PEIG_RC_ERR;
		}
	
	/* Case 1-D: verification of the local factor by the secondary AIM */
		if(sp != null)
		{
			/* keep the action records received so far */
			List<PeigCoreActionRecord> secActionClassList = new ArrayList<PeigCoreActionRecord>(secEngine.getAllActionInputRecords());

			PeigObjectMethod poActionItem = PeigObjectMethod.POM_VERIFY_LF_BY_SECONDARY_AIM;
			PeigCoreActionRecord poAction = new PeigCoreActionRecord();
			poAction.setAction(poActionItem);
			poAction.setObjectName(sp.getPoName());
			poAction.setObjectType(sp.getExtObjectType());
			char[] samplesLFReference = null;
			// The reference label is the vector type value alone when there is no reference id,
			// otherwise the type value followed by "##" and the id, e.g. id 7 gives the type value
			// then "##7".
			if (sp.getReferenceId() == Integer.MIN_VALUE) 
				samplesLFReference = Arrays.clone(sp.getAuthVectorType().getValue().toCharArray());
			else	
				samplesLFReference = new String(sp.getAuthVectorType().getValue() + "##" + String.valueOf(sp.getReferenceId())).toCharArray();
			
			// The decrypted reference is passed through getSecondaryLF before being sent.
			poAction.addActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM, samplesLFReference, secEngine.getSecondaryLF(spValue));
			if (isPfMerge == true) {
				poAction.addActionParameter(PeigObjectParameter.POMP_MEETING_ROOM_ID, Base64.encode(meetingRoomId));
			}
			/* Add sp item to secEngine */
			secEngine.setActionOutputRecord(poAction);
			
			secEngine.getPeigCore().secondaryAimWaitServiceCall(aimUrl);
			// The AIM's verdict is read from POMP_R_STATUS of the reply.
			ADUCIDreturn = secEngine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);

			if (actionClassList != null) {
				for (PeigCoreActionRecord peigCore: secActionClassList) {
					secEngine.getAllActionInputRecords().add(peigCore);
				}
			}
			if(ADUCIDreturn == PeigReturnCode.PEIG_RC_OK) 
			{
				// On success failure counters are cleared and the temp record is confirmed.
				secondaryAimConfirmSuccess(secEngine, localFactorIndex, spItem);
			}
		}
		else
		{
			ADUCIDreturn = PeigReturnCode.PEIG_RC_UNKNOWN;
		}
	return ADUCIDreturn;
	}

	//-------------------------------------------------------------------------
	private void secondaryAimConfirmSuccess(PeigCoreEngine engine, int localFactorIndex, int spItem)
	{
		// Resets the failure count after a successful verification by the secondary AIM
		AuthVectorType authVectorItem = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spItem).getAuthVectorType();
		if(lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE)
			return;

		for(int i=0; i < lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size(); i++) 
		{
			// The personal factor's failure count is cleared only when a record matches the
			// secondary SPID and type and the verified factor is the personal factor itself.
			if ((Arrays.areEqual(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecord(i).getSpid(), engine.getSecSpid()) == true) && (lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecord(i).getAuthVectorType() == authVectorItem))
			{
				if (lfMain.getPersonalFactorIndex() == localFactorIndex) {
					lfMain.getTimeLock().get(lfMain.getPersonalFactorIndex()).clearSpFailureCount();
				}
			}
		}

		 // The temp record is confirmed whether or not a provider record matched above.
		 lfMain.getCurrentTmpLfRecord().get(localFactorIndex).confirmLf();
		 
		return;
	}

	//-------------------------------------------------------------------------
	PeigReturnCode mergePersonalFactor(PeigLocalFactorExchange localPF, byte[] secureLocalPF, PeigLocalFactorExchange aimPF, byte [] secureRemotePF, PeigCoreIdRecord primEngineRecord , PeigCoreEngine engine, byte[] primAuthValue) throws Exception
	{
		// Merges the remote personal factor into the local one
		PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_OK;

		int primLFIndex;
		int secLFIndex;
		byte[] referenceAuthValueTmp;

		// Indexes are looked up by local factor id: primLFIndex is the remote factor, secLFIndex
		// the local one.
		primLFIndex = lfMain.getLfRecordByName(aimPF.getLfId());// give Index of Remote LF
		secLFIndex = lfMain.getLfRecordByName(localPF.getLfId());// give Index of local LF

		// The finally block clears the flag even if verification throws, so askAimLF adds the
		// meeting room id only during this call.
		isPfMerge = true;
		/* 1st check for the incoming LF */
		try {
			// The local factor must first pass a secondary AIM check; any other result is returned
			// unchanged and nothing is merged.
			returnCode = secondaryVerifyLocalFactor(secureLocalPF, secLFIndex, null, null, engine);
		} finally {
			isPfMerge = false;
		}

		if (returnCode != PeigReturnCode.PEIG_RC_OK) {
			return returnCode;
		}	
		/* Search items to add */
		for(PeigLocalFactorProviderRecord sp: lfMain.getCurrentLfRecord().get(primLFIndex).getSpRecordList())
		{
			// search if an authentication is existing for the service provider
			if(lfMain.getCurrentLfRecord().get(secLFIndex).getSpRecordBySpid(sp.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) == null)
			{
				referenceAuthValueTmp = sp.getReferenceAuthValue();
				try {
					referenceAuthValueTmp = PeigCoreMath.getLocalDecryptMessage(referenceAuthValueTmp, secureRemotePF, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(), lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().get(primLFIndex).getLfId().getBytes());
				} catch(Exception e) {
					// A decryption failure returns PEIG_RC_ERR; records added in earlier
					// iterations stay in memory, and syncStore below is not reached.
					return PeigReturnCode.PEIG_RC_ERR;
				}
		
				byte[] encodedAuthVector = PeigCoreMath.getLocalEncryptMessage(referenceAuthValueTmp, secureLocalPF, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(), lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().get(secLFIndex).getLfId().getBytes());

				encodedAuthVector = Arrays.clone(encodedAuthVector);

				// The new provider record copies all metadata and the reference id from the remote
				// record; only the encrypted reference differs.
				PeigLocalFactorProviderRecord peigSP = new PeigLocalFactorProviderRecord();
				peigSP.setExtObjectType(sp.getExtObjectType());
				peigSP.setAuthVectorType(sp.getAuthVectorType());
				peigSP.setLocalFactorBufferTime(sp.getLocalFactorBufferTime());
				peigSP.setLocalFactorBufferRefreshEnabled(sp.isLocalFactorBufferRefreshEnabled());
				peigSP.setLocalFactorType(sp.getLocalFactorType());
				peigSP.setPoName(sp.getPoName());
				peigSP.setSpid(sp.getSpid());
				peigSP.setTimeLock(sp.getTimeLock());
				peigSP.setReferenceAuthValue(encodedAuthVector);
				peigSP.setReferenceId(sp.getReferenceId());
				lfMain.getCurrentLfRecord().get(secLFIndex).addSpRecord(peigSP, false);
			}
		}

		/* save both LF in the AIM */
		lfMain.synchro.prepareSyncMergedLf(secLFIndex, primLFIndex, primEngineRecord, engine, primAuthValue);

		// Temp buffers are cleared because the secret they hold belongs to the replaced personal
		// factor.
		lfMain.cleanCurrentTmpLfRecord();

		// the merged local factor replaces the personal factor
		lfMain.getCurrentLfRecord().get(secLFIndex).setAlternativeLf(lfMain.getPersonalFactorRecord().getAlternativeLf());

		// The merged local factor overwrites the personal factor slot and is then removed from its
		// old slot. Example: [PF, X, L] with PF at 0 and L at 2 becomes [L, X, L], then [L, X].
		lfMain.getCurrentLfRecord().set(lfMain.getPersonalFactorIndex(), lfMain.getCurrentLfRecord().get(secLFIndex));
		lfMain.getCurrentLfRecord().remove(secLFIndex);
		lfMain.syncStore();
		// Records where the merged factor now sits.
		syncLocalFactor = lfMain.getPersonalFactorIndex();

		return returnCode;
	}

	//-------------------------------------------------------------------------
	void doChangeLfReference(PeigCoreIdRecord primaryIdRecord, PeigCoreEngine primaryEngine)
	{
		/* found if a new reference is present in data */
		for(int actionClassIndex=0; actionClassIndex < primaryEngine.getAllActionInputRecords().size(); actionClassIndex++)
		{
			// Each input record carrying new reference values is read as three parallel parameter
			// lists: values, ids and types.
			if(primaryEngine.getAllActionInputRecords().get(actionClassIndex).isActionParameter(PeigObjectParameter.POMP_SYNC_LF_NEW_REFERENCE_VALUE) == true)
			{
				List<PeigCoreActionParameter> parameterList = primaryEngine.getAllActionInputRecords().get(actionClassIndex).getParameters(PeigObjectParameter.POMP_SYNC_LF_NEW_REFERENCE_VALUE);
				List<PeigCoreActionParameter> parameterListId = primaryEngine.getAllActionInputRecords().get(actionClassIndex).getParameters(PeigObjectParameter.POMP_SYNC_LF_NEW_REFERENCE_ID);
				List<PeigCoreActionParameter> parameterListType = primaryEngine.getAllActionInputRecords().get(actionClassIndex).getParameters(PeigObjectParameter.POMP_SYNC_LF_NEW_REFERENCE_TYPE);
				int referenceIdTmp = Integer.MIN_VALUE;
				int parameterReferenceId= Integer.MIN_VALUE;

				// For an id parameter, the primary value is the new reference id and the secondary
				// value is the id that links it to type and value entries.
				for (PeigCoreActionParameter parameterItemId: parameterListId) {
					referenceIdTmp = Integer.parseInt(new String(parameterItemId.getCharParameterValue()));
					parameterReferenceId = Integer.parseInt(new String(parameterItemId.getCharParameterSecondaryValue()));
					// Entries whose new id equals this AIM's current personal factor reference id
					// are skipped, as that reference is already in use.
					if (referenceIdTmp != this.getPersonalFactorId(primaryIdRecord.getSpid())) {
						for (PeigCoreActionParameter parameterItemType: parameterListType) {
							AuthVectorType authVectorType = AuthVectorType.create(new String(parameterItemType.getCharParameterValue()));
							int typeId = Integer.parseInt(new String(parameterItemType.getCharParameterSecondaryValue()));
							if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_NEW_PERSONAL_FACTOR) {
								// For the personal factor, the type entry matches on the id
								// parameter's secondary value, and value entries are kept when
								// their id equals it. Example: id (5, 3), type (new personal
								// factor, 3), value (3, bytes) give new id 5 and old id 3 with
								// those bytes.
								if ((typeId == parameterReferenceId) && (isNewPersonalFactorReference == false)) {
									isNewPersonalFactorReference = true;
									newPersonalFactorReferenceId = referenceIdTmp;
									for (PeigCoreActionParameter parameterItem: parameterList) {
										for (PeigCoreActionParameter parameterItemId2: parameterListId) {
											byte[] referenceValueTmp = Arrays.clone(parameterItem.getByteParameterSecondaryValue());
											int referenceIdTmp2 = Integer.parseInt(new String(parameterItem.getCharParameterValue()));
											int parameterReferenceId2 = Integer.parseInt(new String(parameterItemId2.getCharParameterSecondaryValue()));
											int referenceIdTmpItem = Integer.parseInt(new String(parameterItemId2.getCharParameterValue()));
											if (referenceIdTmpItem == referenceIdTmp) {
												if (referenceIdTmp2 == parameterReferenceId2) {
													this.oldPersonalFactorReferenceId.add(referenceIdTmp2);
													this.encryptedPersonalFactorReference.add(referenceValueTmp);
												}
											}
										}
									}
								}
							}
							if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR) {
								// For the comfort factor the type and value entries match on the
								// new id itself, and the stored old id is the secondary value.
								// Example: id (5, 3), type (new comfort factor, 5), value (5,
								// bytes) give new id 5 and old id 3.
								if ((typeId == referenceIdTmp) && (isNewComfortFactorReference == false)) {
									isNewComfortFactorReference = true;
									newComfortFactorReferenceId = referenceIdTmp;
									for (PeigCoreActionParameter parameterItem: parameterList) {
											byte[] referenceValueTmp = Arrays.clone(parameterItem.getByteParameterSecondaryValue());
											int referenceIdTmpItem = Integer.parseInt(new String(parameterItem.getCharParameterValue()));
											if (referenceIdTmpItem == referenceIdTmp) {
												this.oldComfortFactorReferenceId.add(parameterReferenceId);
												this.encryptedComfortReference.add(referenceValueTmp);
										}	
									}
								}	
							}
							if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_NEW_REPLICA_FACTOR) {
								if ((typeId == referenceIdTmp) && (isNewReplicaFactorReference == false)) {
									isNewReplicaFactorReference = true;
									// The replica id is replaced only when the secondary value
									// exceeds the stored id; since that starts at
									// Integer.MIN_VALUE, the first match sets it unless the
									// secondary value is Integer.MIN_VALUE too.
									if (parameterReferenceId > newReplicaFactorReferenceId) // update the Replica Id
										newReplicaFactorReferenceId = referenceIdTmp;
									for (PeigCoreActionParameter parameterItem: parameterList) {
										byte[] referenceValueTmp = Arrays.clone(parameterItem.getByteParameterSecondaryValue());
										int referenceIdTmpItem = Integer.parseInt(new String(parameterItem.getCharParameterValue()));
										if (referenceIdTmpItem == referenceIdTmp) {
											this.oldReplicaFactorReferenceId.add(parameterReferenceId);
											this.encryptedReplicaFactorReference.add(referenceValueTmp);
										}	
									}
								}
							}
						}	
					}
				}
			}
		}
	}
	//-------------------------------------------------------------------------
	PeigReturnCode doLfReferenceChange(PeigCoreIdRecord idRecord, PeigCoreEngine engine, int localFactorIndex, int idRecordPersonalFactorIdTmp, PeigLocalFactorExchange plfUseLFValue, byte[] userKey) throws Exception
	{
		/* prepares the new references received from the AIM */
		byte[] oldReferenceValue;
		byte[] aesFinalKey;

		// Algorithms for decrypting the staged references come from the AIM's EOP type 0 init
		// profile, not from the local security profile.
		PeigCoreExtObjectProfile idoProfile = idRecord.getExtObjectProfile(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord));

		if (this.isNewPersonalFactorReference) {
			// Only entries whose old id equals this AIM's current reference id are used; several
			// matching entries are processed in turn.
			for(int index=0; index < oldPersonalFactorReferenceId.size(); index++)
			{
				if(idRecordPersonalFactorIdTmp == this.oldPersonalFactorReferenceId.get(index))
				{
					try {
						// The staged value is decrypted with userKey and the vector type name as
						// extra input; a failure throws instead of using a spare value.
						aesFinalKey = PeigCoreMath.getLocalDecryptMessage(this.encryptedPersonalFactorReference.get(index), userKey, idoProfile.getLocalFactorHmacAlgorithm() , idoProfile.getLocalFactorEncryptionAlgorithm(), idoProfile.getLocalFactorEncryptionKeyLength(), idoProfile.getLocalFactorCoding(), AuthVectorType.AUTH_VECTOR_ITEM_NEW_PERSONAL_FACTOR.getValue().getBytes());
						aesFinalKey = Arrays.clone(aesFinalKey);
					} catch(Exception e) {
						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
					}

					oldReferenceValue = aesFinalKey;

					// The plain new reference is handed to lfMain for verification before it is
					// stored encrypted.
					lfMain.prepareLfVerification(engine, AuthVectorType.AUTH_VECTOR_ITEM_NEW_PERSONAL_FACTOR, aesFinalKey, this.newPersonalFactorReferenceId);
				
					// Update of newReferenceAuthValue in the PersonalFactor
					aesFinalKey = PeigCoreMath.getLocalEncryptMessage(oldReferenceValue, plfUseLFValue.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(), lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());

					lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setNewReferenceAuthValue(aesFinalKey);
					lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).setNewReferenceId(this.newPersonalFactorReferenceId);
				}
			}
		}

		if (this.isNewComfortFactorReference)
		{
			for(int index=0; index < oldComfortFactorReferenceId.size(); index++)
			{
				if(idRecordPersonalFactorIdTmp == oldComfortFactorReferenceId.get(index))
				{
					// extract references from record based on encryptedComfortReference 
					try {
						aesFinalKey = PeigCoreMath.getLocalDecryptMessage(encryptedComfortReference.get(index), userKey, idoProfile.getLocalFactorHmacAlgorithm(), idoProfile.getLocalFactorEncryptionAlgorithm(), idoProfile.getLocalFactorEncryptionKeyLength(), idoProfile.getLocalFactorCoding(), AuthVectorType.AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR.getValue().getBytes());
						aesFinalKey = Arrays.clone(aesFinalKey);
					} catch(Exception e) {
						// Unlike the personal factor branch, a comfort decryption failure uses a
						// spare value of key length / 8 bytes instead of throwing.
						aesFinalKey = PeigCoreMath.getSpareLocalDecryptMessage(idoProfile.getLocalFactorEncryptionKeyLength()/8);
					}

					lfMain.prepareLfVerification(engine, AuthVectorType.AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR, aesFinalKey, newComfortFactorReferenceId);
	
					oldReferenceValue = aesFinalKey;
					// Update of newReferenceAuthValue in the ComfortFactor
					aesFinalKey = PeigCoreMath.getLocalEncryptMessage(oldReferenceValue, plfUseLFValue.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(), lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
					lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setNewReferenceAuthValue(aesFinalKey);
					lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR).setNewReferenceId(this.newComfortFactorReferenceId);
				}
			}
		}

		// Returns PEIG_RC_UNKNOWN in every case that does not throw.
		return PeigReturnCode.PEIG_RC_UNKNOWN;
	}

	//-------------------------------------------------------------------------
	boolean isLfReferenceChange()
	{
		// The replica flag is not considered here; doRfReferenceChange checks it directly.
		if(this.isNewPersonalFactorReference == true)
			return true;
		return this.isNewComfortFactorReference;
	}
	
	//-------------------------------------------------------------------------
	private int getPersonalFactorId(char[] spidReference)
	{
		// Returns the reference id of the first personal factor provider record with this SPID, or
		// Integer.MIN_VALUE when there are no factors, no personal factor or no match.
		if( lfMain.getCurrentLfRecord().isEmpty() == true)
			return Integer.MIN_VALUE;

		if(lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE)
			return Integer.MIN_VALUE;

		for (int i = 0; i < lfMain.getPersonalFactorRecord().getSpRecordList().size(); i++) 
		{
			if (Arrays.areEqual(lfMain.getPersonalFactorRecord().getSpRecord(i).getSpid(), spidReference) == true)
			{
				return lfMain.getPersonalFactorRecord().getSpRecord(i).getReferenceId();
			}
		}

		return Integer.MIN_VALUE;
	}
	
	//-------------------------------------------------------------------------
	public boolean isPersonalFactorSubstitutesComfortFactor() {
		return personalFactorSubstitutesComfortFactor;
	}
	
	//-------------------------------------------------------------------------
	public void setPersonalFactorSubstitutesComfortFactor(boolean personalFactorSubstitutesComfortFactor) {
		this.personalFactorSubstitutesComfortFactor = personalFactorSubstitutesComfortFactor;
		// Enabling substitution copies the buffered comfort secret and technology into the
		// personal factor buffer when a temp comfort slot exists.
		if ((personalFactorSubstitutesComfortFactor == true) && (lfMain.getTmpComfortFactorIndex() != Integer.MIN_VALUE))
		{
			lfMain.getTmpPersonalFactorRecord().setLocalFactorSecret(lfMain.getTmpComfortFactorRecord().getLocalFactorSecret(), lfMain.getTmpComfortFactorRecord().getLocalFactorTechnologyIndex(), PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR);
		}	

		return;
	}
		
	//-------------------------------------------------------------------------
	public void copyPersonalFactorSubstitutesComfortFactor(boolean personalFactorSubstitutesComfortFactor) {
		// Same flag as the setter, but the buffered secrets are left untouched.
		this.personalFactorSubstitutesComfortFactor = personalFactorSubstitutesComfortFactor;
		return;
	}

	//-------------------------------------------------------------------------
	public void removeTheAimLfs(char []spidToRemove) {
		if (lfMain.getCurrentLfRecord().isEmpty() == true)  {
			return;
		}
		// Provider records of this AIM are removed from every local factor except the replica
		// factor; nothing is persisted here.
		for (int i=0; i<lfMain.getCurrentLfRecord().size(); i++) {
			if (i == lfMain.getReplicaFactorIndex()) { // skip the Replica Factor
				continue;
			}
			// The inner loop runs from the end so removal by index does not skip records.
			for (int j=lfMain.getCurrentLfRecord().get(i).getSpRecordList().size()-1; j>=0; j--) {
				if (Arrays.areEqual(lfMain.getCurrentLfRecord().get(i).getSpRecord(j).getSpid(), spidToRemove) == true) {
					lfMain.getCurrentLfRecord().get(i).removeSpRecord(j);
				}
			}
		}
		
		return;
	}
	//-------------------------------------------------------------------------
	void updateLfFromHomeAim() {
		PeigCore secPeigCore = lfMain.newPeigCore();
		
		// Without a home AIM nothing happens; a communication error ends the method without adding
		// the SPID.
		if (lfMain.isHomeAim() == true) {
			try
			{
				secPeigCore.secondaryAimCommunication(secPeigCore.getEngine(), lfMain.getMyHomeAimR3Url(), lfMain.getMyHomeAimSpid(), null, 0, false, true, false);
			}
			catch (Exception e) {
				return;
			}
			// The home AIM is added to the SX SPIDs only after a successful exchange.
			lfMain.addSxSpid(lfMain.getMyHomeAimSpid()); // add to the list
		}
	}
	//-------------------------------------------------------------------------
	PeigLocalFactorExchange getLocalFactorSecretFromBuffer(PeigObjectParameter authType, int localFactorIndex)
	{
		// An empty temp list returns null before the switch, so the default case throws only when
		// at least one temp record exists.
		if (lfMain.getCurrentTmpLfRecord().isEmpty() == true) {
			return null;
		}

		for (int i=0; i<lfMain.getCurrentTmpLfRecord().size(); i++) {
			// Each temp record is asked for the given index, and the first entry of the wanted
			// type is returned, labelled with the current factor's id and display name.
			PeigLocalFactorExchange  test = lfMain.getCurrentTmpLfRecord().get(i).getTmpLocalFactor(localFactorIndex);

			switch(authType) {
				case POMP_USE_PERSONAL_FACTOR:
					if ( (test != null) && (test.getLfType() == PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR) ) {
						test.setLfId(lfMain.getPersonalFactorRecord().getLfId());
						test.setLfDisplayName(lfMain.getCurrentLfRecord().get(lfMain.getPersonalFactorIndex()).getLfDisplayName());
						return (test);
						}
					break;
				case POMP_USE_COMFORT_FACTOR:
					// the personal factor may substitute the comfort factor
					if (lfMain.utils.isPersonalFactorSubstitutesComfortFactor() == true) {
						if ( (test != null) && (test.getLfType() == PeigLocalFactorMain.LocalFactorIndex.PERSONAL_FACTOR) ) {
							test.setLfId(lfMain.getPersonalFactorRecord().getLfId());
							test.setLfDisplayName(lfMain.getPersonalFactorRecord().getLfDisplayName());
							return (test);
						}
					} else {
							if ( (test != null) && (test.getLfType() == PeigLocalFactorMain.LocalFactorIndex.COMFORT_FACTOR) ) {
								test.setLfId(lfMain.getComfortFactorRecord().getLfId());

								test.setLfDisplayName(lfMain.getComfortFactorRecord().getLfDisplayName());
								return (test);
							}	
					} 
					break;
				default:	
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
	            }
		}
		
		return null;
	}

	//-------------------------------------------------------------------------
	public boolean checkRfAck(PeigCoreEngine primaryEngine) {
		List<PeigLocalFactorProviderRecord> allSp = new ArrayList<PeigLocalFactorProviderRecord>();
		boolean isOK = false;

		// Scans input records of the local factor sync or EOP type 0 for a replica factor
		// acknowledgement; one without POMP_USE_REPLICA_FACTOR throws.
		if (primaryEngine.getAllActionInputRecords().isEmpty() == false) {
			for (int i=0; i<primaryEngine.getAllActionInputRecords().size(); i++) {
				if( (primaryEngine.getAllActionInputRecords().get(i).getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) || (primaryEngine.getAllActionInputRecords().get(i).getObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) ) {
					if( primaryEngine.getAllActionInputRecords().get(i).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK ) {
						if (primaryEngine.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.POMP_USE_REPLICA_FACTOR) == false) {
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
						char[] spAdded = null;
						int j=0;
						// SPIDs are read at index 0, 1, 2 and so on until a lookup yields null.
						do {
							spAdded = Arrays.clone(primaryEngine.getAllActionInputRecords().get(i).getCharActionParameter(PeigObjectParameter.POMP_SYNC_LF_SPID, j));
							if (spAdded != null) {
								PeigLocalFactorProviderRecord newSp = new PeigLocalFactorProviderRecord();
								newSp.setSpid (spAdded);
								allSp.add(newSp);
							}
							j++;
						} while (spAdded != null);
						isOK = true;
					}
				}
			}
			/* check that every replica SP was acknowledged */
			if (isOK == true) {
				int trueRfIndex = lfMain.getReplicaFactorIndex();
				if (trueRfIndex == Integer.MIN_VALUE) {
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				}	
				for (PeigLocalFactorProviderRecord sp: lfMain.getCurrentLfRecord().get(trueRfIndex).getSpRecordList()) {
					boolean isSp = false;
					if (sp.getAuthVectorType() ==  AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR) {
						isSp = false;
						for (PeigLocalFactorProviderRecord aim: allSp) {
							if (Arrays.areEqual(sp.getSpid(), aim.getSpid()) == true) {
								isSp = true;	
							}
						}
					}
					if (isSp == false) {
						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
					}
				}
			}
		}
		// False when no acknowledgement was found; true when one was found and all checks passed.
		return isOK;
	}
	//-------------------------------------------------------------------------
	public boolean checkRfSync(PeigCoreEngine primaryEngine) {
		boolean isOK = false;

		// True when any input record of the two accepted object types carries the replica sync
		// action.
		if (primaryEngine.getAllActionInputRecords().isEmpty() == false) {
			for (int i=0; i<primaryEngine.getAllActionInputRecords().size(); i++) {
				if( (primaryEngine.getAllActionInputRecords().get(i).getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) || (primaryEngine.getAllActionInputRecords().get(i).getObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) ) {
			
					if( primaryEngine.getAllActionInputRecords().get(i).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF ) {
						isOK = true;
					}
				}
			}
		}
		return isOK;
	}
	//-------------------------------------------------------------------------
	public void removeRF(char[] spIdItem) {
		if (lfMain.isEmptyLf() == true) { // case NO LF
			return;
		}
		if (lfMain.getCurrentLfRecord().isEmpty() == true)  {
			return;
		}
		// Only the replica factor's provider records with a matching SPID are passed to removeRf.
		for (int i=0; i<lfMain.getCurrentLfRecord().size(); i++) {
			if (i != lfMain.getReplicaFactorIndex()) { // only the Replica Factor
				continue;
			}

			for (int j=0; j<lfMain.getCurrentLfRecord().get(i).getSpRecordList().size(); j++) {
				if (Arrays.areEqual(lfMain.getCurrentLfRecord().get(i).getSpRecord(j).getSpid(), spIdItem) == true) {
					lfMain.getCurrentLfRecord().get(i).removeRf(j, null, false);
				}
			}
		}
		return;
	}
	//-------------------------------------------------------------------------
	void removeAllRf() {
		if (lfMain.isEmptyLf() == true) { // case NO LF
			return;
		}
		if (lfMain.getCurrentLfRecord().isEmpty() == true)  {
			return;
		}
		// Only the replica factor index passes the check; its provider records are removed and
		// then the factor itself.
		for (int i=lfMain.getCurrentLfRecord().size()-1; i>=0; i--) {
			if (i != lfMain.getReplicaFactorIndex()) { // only the Replica Factor
				continue;
			}
			for (int j=0; j<lfMain.getCurrentLfRecord().get(i).getSpRecordList().size(); j++) {
					lfMain.getCurrentLfRecord().get(i).removeSpRecord(j);
			}
			lfMain.getCurrentLfRecord().remove(i);
		}
		return;
	}
	//-------------------------------------------------------------------------
	public void doRfReferenceChange(PeigCoreIdRecord idRecord, PeigCoreEngine fromEngine) throws Exception {
		byte[] aesFinalKey;

		/* found if a new reference is present */
		if (this.isNewReplicaFactorReference == true)
		{
				// The decryption key is the current stored replica reference for this AIM, not a
				// user key as in doLfReferenceChange.
				int rfIndex = lfMain.getReplicaFactorIndex();
				int idTmpRf = lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).getReferenceId();
				byte[] encryptedRfValue = lfMain.getReferenceValue(rfIndex, idRecord.getSpid());
				PeigCoreExtObjectProfile idoProfile = idRecord.getExtObjectProfile(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord));
				for (int index = 0; index < this.oldReplicaFactorReferenceId.size(); index++) {
					// Only staged entries whose old id equals this AIM's current replica reference
					// id are used; decryption failure throws.
					if(idTmpRf == this.oldReplicaFactorReferenceId.get(index)) {
						try {
		 					aesFinalKey = PeigCoreMath.getLocalDecryptMessage(this.encryptedReplicaFactorReference.get(index), encryptedRfValue, idoProfile.getLocalFactorHmacAlgorithm(), idoProfile.getLocalFactorEncryptionAlgorithm(), idoProfile.getLocalFactorEncryptionKeyLength(), idoProfile.getLocalFactorCoding(), AuthVectorType.AUTH_VECTOR_ITEM_NEW_REPLICA_FACTOR.getValue().getBytes());
							aesFinalKey = Arrays.clone(aesFinalKey);
						} catch(Exception e) {
							throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
						}
		
						lfMain.prepareLfVerification(fromEngine, AuthVectorType.AUTH_VECTOR_ITEM_NEW_REPLICA_FACTOR , aesFinalKey, this.newReplicaFactorReferenceId);
						// The replica reference is stored as decrypted, without the extra local
						// encryption used for personal and comfort references.
						lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setNewReferenceAuthValue(aesFinalKey);
						lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setNewReferenceId(this.newReplicaFactorReferenceId);
					}
				}
		}
		return;
	}

	//-------------------------------------------------------------------------
	public void confirmRfChangeSuccess(PeigCoreIdRecord idRecord, PeigCoreEngine fromEngine) {
		// Nothing is done when there are no local factors.
		if (lfMain.getCurrentLfRecord().isEmpty() == true)  {
			return;
		}
		int rfIndex = lfMain.getReplicaFactorIndex();
		// Promotion follows the personal factor rule: a pending value must exist and the AIM must
		// report the new reference status as OK.
		if((this.isNewReplicaFactorReference == true) && (lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).getNewReferenceAuthValue() != null))
		{
			// Update of reference - only if the AIM confirmed the new reference
			if ((fromEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_NEW_REFERENCE_STATUS)) && (fromEngine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_NEW_REFERENCE_STATUS) == PeigReturnCode.PEIG_RC_OK) )
			{
				// Update of new reference with Modified Date
				lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setReferenceAuthValue(lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).getNewReferenceAuthValue());
				lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setReferenceId(lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).getNewReferenceId());
				lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setNewReferenceAuthValue(null);
				lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setNewReferenceId(Integer.MIN_VALUE);
				lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR).setNewReferenceTimeStamp(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()); // local update
			}	
		}
	}
	//-------------------------------------------------------------------------
	void setNewPersonalFactorReference(boolean ok) {
		this.isNewPersonalFactorReference = ok;
	}
	//-------------------------------------------------------------------------
	List<String> getSecondaryLfVerifiedAimList() {
		return this.secondaryLfVerifiedAimList;
	}
	//-------------------------------------------------------------------------
	public void setMeetingRoomId(byte[] newMeetingRoomId) {
		meetingRoomId = Arrays.clone(newMeetingRoomId);
	}
	//-------------------------------------------------------------------------
	public void setRfAckBuffer(PeigCoreEngine engine) {
		// The last acknowledgement in the output keeps the buffer; if there is none the buffer is
		// unchanged.
		for (PeigCoreActionRecord act: engine.getAllActionOutputRecords()) {
			if (act.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK) {
				rfAckBuffer = act;
			}
		}
		return;
	}
	//-------------------------------------------------------------------------
	public void addFromRfAckBuffer(PeigCoreEngine engine) {
		boolean alreadyPresent = false;
		for (PeigCoreActionRecord act: engine.getAllActionOutputRecords()) {
			if (act.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK) {
				alreadyPresent = true;
			}
		}
		// The buffered acknowledgement is added only when the output has none, so at most one
		// added by this method.
		if (alreadyPresent == false) {
			engine.getAllActionOutputRecords().add(rfAckBuffer);
		}

		return;
			
	}
	//-------------------------------------------------------------------------
	boolean isIdRecordRevoked(char[] aimSpid) {
		// An AIM without a local ID record counts as not revoked.
		PeigCoreIdRecord idRecord = lfMain.findRecord(aimSpid);
		if (idRecord == null) {
			return false;
		}
		// Revoked, removed and temporarily removed statuses all count as revoked.
		if (idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED) {
			return true;
		}
		if (idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED) {
			return true;
		}
		if (idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) {
			return true;
		}
		int rfIndex = lfMain.getReplicaFactorIndex();
		// Otherwise the AIM counts as revoked when its replica provider record has a revoked
		// replica id and no current reference id.
		for (PeigLocalFactorProviderRecord factor: lfMain.getCurrentLfRecord().get(rfIndex).getSpRecordList()) {
			if((Arrays.areEqual(factor.getSpid(),aimSpid)) && (factor.getRevokedRfId() != Integer.MIN_VALUE) && (factor.getReferenceId() == Integer.MIN_VALUE) ) {
				return true;
			}
		}
		return false;
	}
	//-------------------------------------------------------------------------
	public List<char[]> getReplicaSyncSpList(PeigCoreEngine inputEngine, PeigReplicaSynchronization syncOption) {
		// The redundant home AIM list is built first because both branches below use it.
		List<char[]> redondantHaStringList = getRedundantHaList(inputEngine);

		List<char[]> replicaStringSpidList = new ArrayList<char[]>();

		// Without an engine the replica AIM comes first, then redundant home AIMs until the size
		// limit, with no duplicate check. Example: limit 3 and redundant [A, B, C] give [replica,
		// A, B].
		if (inputEngine == null) {
			// Part 1 - always add replica
			replicaStringSpidList.add(Arrays.clone(lfMain.getReplicaAimSpid()));
			// add redundant HAs for replica synchronization
			if (((syncOption == PeigReplicaSynchronization.REDUNDANT_BASIC) || (syncOption == PeigReplicaSynchronization.REDUNDANT_EXTENDED))
					&& (PeigCoreConstants.MAX_HA_REPLICA_SYNC > 1) && (redondantHaStringList.isEmpty() == false)) {
				int spaceSize = 1;
				int i = 0;
				do {
					replicaStringSpidList.add(Arrays.clone(redondantHaStringList.get(i)));
					spaceSize++;
					i++;
				} while ((i < redondantHaStringList.size()) && (spaceSize < PeigCoreConstants.MAX_HA_REPLICA_SYNC));
			}
		} else {
			// Part 2 - with engine
			int spaceSize = 0;
			// add HA
			if ((syncOption != PeigReplicaSynchronization.REPLICA_INTERNAL) && (syncOption != PeigReplicaSynchronization.HOME_PEIG_MAP)
					&& (inputEngine.getHomeAimSpid() != null)) {
				replicaStringSpidList.add(Arrays.clone(inputEngine.getHomeAimSpid()));
				spaceSize = 1;
			}
			// add Replica
			if (((syncOption == PeigReplicaSynchronization.REPLICA_INTERNAL) || (syncOption == PeigReplicaSynchronization.HOME_PEIG_MAP) || 
					(Arrays.areEqual (inputEngine.getHomeAimSpid(), lfMain.getReplicaAimSpid()) == false))
					&& (lfMain.getReplicaAimSpid() != null)) {
				replicaStringSpidList.add(Arrays.clone(lfMain.getReplicaAimSpid()));
				spaceSize++;
			}
			// add own home AIM
			if ((syncOption == PeigReplicaSynchronization.HOME_PEIG_MAP) && (spaceSize < PeigCoreConstants.MAX_HA_REPLICA_SYNC)
					&& (Arrays.areEqual (inputEngine.getLocalFactorMain().getMyHomeAimSpid(), inputEngine.getLocalFactorMain().getReplicaAimSpid()) == false)
					&& (inputEngine.getLocalFactorMain().findRecord(inputEngine.getLocalFactorMain().getMyHomeAimSpid()) != null)) {
				replicaStringSpidList.add(Arrays.clone(inputEngine.getLocalFactorMain().getMyHomeAimSpid()));
				spaceSize++;
			}
			// add redundant HAs not yet present
			if (((syncOption == PeigReplicaSynchronization.REDUNDANT_BASIC) || (syncOption == PeigReplicaSynchronization.REDUNDANT_EXTENDED)
					|| (syncOption == PeigReplicaSynchronization.REPLICA_INTERNAL) || (syncOption == PeigReplicaSynchronization.HOME_PEIG_MAP))
					&& (spaceSize < PeigCoreConstants.MAX_HA_REPLICA_SYNC) && (redondantHaStringList.isEmpty() == false)) {
				int i = 0;
				do {
					boolean isHaFound = false;
					for (char[] aimString: replicaStringSpidList) {	
						if (Arrays.areEqual(redondantHaStringList.get(i), aimString) == true) {
							isHaFound = true;
						}
					}
					if (isHaFound == false) {
						replicaStringSpidList.add(Arrays.clone(redondantHaStringList.get(i)));
						spaceSize++;
					}
					i++;
				} while ((i < redondantHaStringList.size()) && (spaceSize < PeigCoreConstants.MAX_HA_REPLICA_SYNC));
			}
		}
		return replicaStringSpidList;
	}

	//-------------------------------------------------------------------------
	private List<char[]> getRedundantHaList(PeigCoreEngine inputEngine) {
		// Starts from recently used home AIMs and appends known active ones not yet listed while
		// the list is below the limit. Example: limit 3, used [A] and active [A, B, C, D] give [A,
		// B, C].
		List<char[]> knownHaList = getKnownHomeAims();
		List<char[]> knownHaStringActiveList = getActiveHomeAims(knownHaList);
		List<char[]> knownUsedHaList = getUsedHomeAims();
		boolean ok;
		for (char[] newHA: knownHaStringActiveList) {
			if(knownUsedHaList.size() < PeigCoreConstants.MAX_HA_REPLICA_SYNC) {
				ok = true;
				for(char[] usedHA: knownUsedHaList) {
					if (Arrays.areEqual(newHA, usedHA) == true)
						ok = false;
				}
				if (ok == true) {
					knownUsedHaList.add(newHA);
				}
			} else {
				break;
			}
		}		
		return knownUsedHaList;
	}

	//-------------------------------------------------------------------------
	private List<char[]> getKnownHomeAims() {
		List<char[]> knownHolderHAList = new ArrayList<>();

		// Collects the configured home AIM SPID of every known AIM whose profile mode is active or
		// passive, without duplicates.
		List<PeigCoreAimIdRecord> allAims = lfMain.findSpids();
		for (PeigCoreAimIdRecord faim: allAims) {
			PeigCoreIdRecord idRecord = lfMain.findRecord(faim.getSpid());
			HomeAimMode homeAimModeProfile = idRecord.getSecurityProfile().getHomeAimMode();
			if ( (homeAimModeProfile == HomeAimMode.HOME_AIM_MODE_ACTIVE) || (homeAimModeProfile == HomeAimMode.HOME_AIM_MODE_PASSIVE) ) {
				char[] myHomeAimSpidString = idRecord.getSecurityProfile().getHomeAimSpid().toCharArray();
				boolean ok = true;
				for(char[] spActive: knownHolderHAList) {
					if (Arrays.areEqual (spActive, myHomeAimSpidString) == true)
						ok = false;
				}
				if (ok == true) {
					knownHolderHAList.add(Arrays.clone(myHomeAimSpidString));
				}
			} 
		}
		// The buffered ID record's home AIM is counted the same way.
		if (idBuffer != null) {
			HomeAimMode homeAimModeProfile = idBuffer.getSecurityProfile().getHomeAimMode();
			if ( (homeAimModeProfile == HomeAimMode.HOME_AIM_MODE_ACTIVE) || (homeAimModeProfile == HomeAimMode.HOME_AIM_MODE_PASSIVE) ) {
				char[] myHomeAimSpidString = idBuffer.getSecurityProfile().getHomeAimSpid().toCharArray();
				boolean ok = true;
				for(char[] spActive: knownHolderHAList) {
					if (Arrays.areEqual (spActive, myHomeAimSpidString) == true)
						ok = false;
				}
				if (ok == true) {
					knownHolderHAList.add(Arrays.clone(myHomeAimSpidString));
				}
			} 			
		}

		return knownHolderHAList;
	}
	//-------------------------------------------------------------------------
	private List<char[]> getActiveHomeAims(List<char[]> knownHomeAims) {
		List<char[]> trueStringForHAList = new ArrayList<char[]>();
		for (char[] aimString: knownHomeAims) {
			// Keeps only home AIMs with a local ID record, taking the SPID from that record.
			PeigCoreIdRecord tmp = lfMain.findRecord(aimString);
			if (tmp == null) {
				continue;
			}
			trueStringForHAList.add(Arrays.clone(tmp.getSpid()));
		}
		// The buffered record's SPID is added, even without a local record, when it is one of the
		// known home AIMs and not listed yet.
		if(idBuffer != null) {
			if (idBuffer.getSpid() != null) {
				boolean ok = true;
				for(char[] activeHA: trueStringForHAList) {
					if(Arrays.areEqual(activeHA,idBuffer.getSpid()) == true) {
						ok = false;
					}
				}
				if(ok == true) {
					for(char[] activeHA: knownHomeAims) {
						if(Arrays.areEqual(activeHA,idBuffer.getSpid()) == true) {
							trueStringForHAList.add(Arrays.clone(idBuffer.getSpid()));
						}
					}
				}
			}
		}
		return trueStringForHAList;
	}

	//-------------------------------------------------------------------------
	private List<char[]> getUsedHomeAims() {
		List<char[]> reconstructedList = new ArrayList<char[]>();

		List<PeigCoreAimIdRecord> allAims = lfMain.findSpids();
		for (PeigCoreAimIdRecord faim: allAims) {
			PeigCoreIdRecord idRecord = lfMain.findRecord(faim.getSpid());
			// A flagged record counts as used unless its replica sync timestamp is too old, in
			// which case the flag is cleared in memory and it is left out.
			if (idRecord.isActiveHomeAimReplicaSyncFlag() == true) {
				// synchronization older than one year is dropped
				if (idRecord.getReplicaSyncTimeStamp() < (PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis()-31536000000L)) {
					idRecord.setActiveHomeAimReplicaSyncFlag(false);
					continue;
				}
				reconstructedList.add(Arrays.clone(idRecord.getSpid()));
			}
		}
		return reconstructedList;
	}

	//-------------------------------------------------------------------------
	public boolean isLastHomeAim(char[] idHomeAim) {

		// Any limit above 1 makes this return false; otherwise true only when exactly one home AIM
		// is known and it equals the argument.
		if (PeigCoreConstants.MAX_HA_REPLICA_SYNC > 1) {
			return false;
		}
		List<char[]> homeAimList = getKnownHomeAims();
		return (homeAimList.size() == 1) && (Arrays.areEqual (idHomeAim, homeAimList.get(0)) == true);
	}
	//-------------------------------------------------------------------------
	public List<char[]> getReplicaUpdateSpList(PeigCoreEngine fromEngine) {
		List<char[]> returnHAReplicaList = null;
// add Replica 
		char[] myReplica = fromEngine.getLocalFactorMain().getReplicaAimSpid();
		returnHAReplicaList = new ArrayList<char[]>();
		returnHAReplicaList.add(myReplica);
		
		// Used home AIMs, then known active ones, are appended without duplicates and with no size
		// limit, unlike getReplicaSyncSpList.
		List<char[]> usedHA_SpidList = getUsedHomeAims();
		for (char[] newHA: usedHA_SpidList) {     
			boolean ok = true;
			for(char[] returnHA: returnHAReplicaList) {
				if (Arrays.areEqual(returnHA, newHA) == true)
					ok = false;
			}
			if (ok == true) {
				returnHAReplicaList.add(Arrays.clone(newHA));
			}
		}
		// from known HA Take the active ones
		List<char[]> knownHolderHA_List = getKnownHomeAims();
		List<char[]> knownActiveHA_List = getActiveHomeAims(knownHolderHA_List);

		for (char[] spidHA: knownActiveHA_List) {
			boolean ok = true;
			for(char[] spidReplica: returnHAReplicaList) {
				if (Arrays.areEqual(spidReplica, spidHA) == true)
					ok = false;
			}

			if (ok == true) {
				returnHAReplicaList.add(Arrays.clone(spidHA));
			}
		}
		return returnHAReplicaList;
	}
	//-------------------------------------------------------------------------
	public PeigCoreIdRecord getIdBuffer() {
		return idBuffer;
	}
	//-------------------------------------------------------------------------
	void setIdBuffer(PeigCoreIdRecord newIdBuffer) {
		// The buffered record feeds getKnownHomeAims and getActiveHomeAims.
		idBuffer = newIdBuffer;
	}
	//-------------------------------------------------------------------------
	public boolean isRfInit() {
		return isRfInit;
	}
	//-------------------------------------------------------------------------
	void setRfInit(boolean newIsRf) {
		isRfInit = newIsRf;
	}
	//-------------------------------------------------------------------------
	public List<PeigCoreActionRecord> getNewRfSync() {
		return newRfSync;
	}
	//-------------------------------------------------------------------------
	public void setNewRfSync(List<PeigCoreActionRecord> newNewRfSync) {
		// Stores the given list reference itself.
		newRfSync = newNewRfSync;
	}
	//-------------------------------------------------------------------------
	public PeigReturnCode getRfSyncStatus() {
		return rfSyncStatus;
	}
	//-------------------------------------------------------------------------
	public void setRfSyncStatus(PeigReturnCode returnCode) {
		rfSyncStatus = returnCode;
	}
	//-------------------------------------------------------------------------
	public PeigCoreActionRecord getAimList() {
		return aimList;
	}
	//-------------------------------------------------------------------------
	public void setAimList(PeigCoreActionRecord newAimList) {
		// Stores the given record reference itself.
		aimList = newAimList;
	}
}
