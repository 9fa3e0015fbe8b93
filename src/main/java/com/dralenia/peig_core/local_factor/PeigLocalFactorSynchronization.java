/*
 * Builds the action records that copy local factor data to replica and home AIM peers and sends
 * them. That data covers encrypted references, picture keyboard keys, lock and buffer settings,
 * shared-secret refreshes and replica factor acknowledgements. Some builders send at once through
 * doSynchronizeReplica. Others collect records in the shared lfSync list for a later
 * doPreparedSyncLf call, or append them to the engine's action output. doSynchronizeReplica opens
 * a new PeigCore for each call, contacts each replica provider through secondaryAimCommunication
 * and folds the POMP_R_STATUS replies into one return code. Sensitive values are encrypted with
 * the current shared secret, and several builders check that secret first and return PEIG_RC_NTD,
 * stop early or throw when it is empty.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreActionParameter;
import com.dralenia.peig_core.PeigCoreActionRecord;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreExObject0LocalLink;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.PeigCoreSecurityProfile;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

import static com.dralenia.peig_core.enums.AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
import static com.dralenia.peig_core.enums.EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
import static com.dralenia.peig_core.enums.EOPTypeName.IDO_TYPE_LOCAL_FACTOR_LINK;
import static com.dralenia.peig_core.enums.EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO;
import static com.dralenia.peig_core.enums.IdRecordStatusType.ID_RECORD_STATUS_ON;
import static com.dralenia.peig_core.enums.LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID;
import static com.dralenia.peig_core.enums.LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID;
import static com.dralenia.peig_core.enums.LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA;
import static com.dralenia.peig_core.enums.PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_INIT;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_CHANGED_LF;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_CHANGED_LF_REFERENCE;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_NEW_LF;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF_FINAL;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_REVOKED_LF;
import static com.dralenia.peig_core.enums.PeigObjectMethod.POM_SYNCHRONIZE_RF_ACK;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_NONE;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_PEIG_VERSION;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_PRIMARY_REPLICA;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_R_STATUS;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SECONDARY_REPLICA;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_EVENT_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_AIMURL;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_DISPLAY_NAME;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_INTERNAL_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_MERGED_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_OBJECT_METHOD_ATTRIBUTE_NAME;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_PICTURE_KEY;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_REFERENCE;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_SPID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_TECHNOLOGY;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_TYPE;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_LF_VERIFIED;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_USE_REPLICA_FACTOR;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_VERIFY_LF_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_VERIFY_LF_OBJECT_NAME;
import static com.dralenia.peig_core.enums.PeigObjectParameter.POMP_VERIFY_LF_OBJECT_TYPE_NAME;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PAR_PEIG_NO_SECRET;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PAR_PEIG_USED_SECRET_ID;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PROF_LF_BUFFER_TIME;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PROF_LF_LOCK_DELAY;
import static com.dralenia.peig_core.enums.PeigObjectParameter.PO_PROF_LF_STATUS;
import static com.dralenia.peig_core.enums.PeigReplicaSynchronization.REDUNDANT_BASIC;
import static com.dralenia.peig_core.enums.PeigReplicaSynchronization.REPLICA_INTERNAL;
import static com.dralenia.peig_core.enums.PeigReturnCode.AIM_RC_UU;
import static com.dralenia.peig_core.enums.PeigReturnCode.PEIG_RC_NTD;
import static com.dralenia.peig_core.enums.PeigReturnCode.PEIG_RC_OK;

/**
 * Every record lookup, the shared secret and its id, the security profile and the utilities used
 * for replica sync are read through the lfMain back-reference, so this class keeps no copy of that
 * state.
 */
public class PeigLocalFactorSynchronization {

	private PeigLocalFactorMain  lfMain;
	
	/**
	 * Pending records shared between calls. prepareSyncMergedLf and prepareSyncReplicaDeletedLf
	 * replace the list, doPrepareFinalRfSynchronization appends to it, and doPreparedSyncLf sends
	 * it without clearing it. Because doSynchronizeReplica may append pending RF records and the
	 * AIM list record to whatever list it is given, sending lfSync can also grow it.
	 */
	private List <PeigCoreActionRecord>  lfSync = new ArrayList <PeigCoreActionRecord> ();
	
	public PeigLocalFactorSynchronization (
		PeigLocalFactorMain  lfMain	)
	{
		this.lfMain = lfMain;
	}

	/** **********************************************************************************************
       initial new lfrecords sync (used internal)        
       @param lfIndex
       @param spIndex
       @param pFIndex
       @param engine
       @return                                       
   ***********************************************************************************************/
	
	PeigReturnCode  doSynchronizeNewLf (
		int  lfIndex,
		int  spIndex,
		PeigLocalFactorIndex  pFIndex,
		PeigCoreEngine  engine,
		PeigObjectParameter  objectParameter
		)
	throws Exception
	{    	
		// Builds the synchro record for one provider entry (spIndex) of local factor lfIndex,
		// optionally followed by a link record, and sends them straight to the replicas. With no
		// shared secret nothing is built and PEIG_RC_NTD is returned, because the reference and
		// keyboard values below must be encrypted with that secret.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  return PEIG_RC_NTD;
		
		// Only the two replica parameters and POMP_NONE are accepted, and any other value is
		// reported as nothing to do. The same value later picks the sync mode: either replica
		// parameter leads to REPLICA_INTERNAL, and POMP_NONE leads to REDUNDANT_BASIC.
		if (    objectParameter != POMP_PRIMARY_REPLICA
             && objectParameter != POMP_SECONDARY_REPLICA
             && objectParameter != POMP_NONE  )  return PEIG_RC_NTD;

		// Face ID and fingerprint/touch ID factors return PEIG_RC_NTD here. As a result, the
		// fingerprint case in the switch below is not reached from this method.
		if (    (    lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex() == LOCAL_FACTOR_TECHNOLOGY_FACE_ID )
			 || (    lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex() == LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID )  )  return PEIG_RC_NTD;

		// This one value is written into the record and also passed to every doPeigEncryption call
		// below, so the record and its encrypted values share a single time input.
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();

		PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();

		aiRecord0.setObjectType( IDO_TYPE_LOCAL_FACTOR_SYNCHRO );
		// A pending revocation keeps the same record layout but switches the action to
		// POM_SYNCHRONIZE_REVOKED_LF. It also replaces the current time with the revocation
		// timestamp from lfMain, and that timestamp then feeds the encryptions below.
		if (lfMain.isLfRevocation())
		{
			aiRecord0.setAction( POM_SYNCHRONIZE_REVOKED_LF );
			timestamp = lfMain.getLfRevocationTimeStamp();
		}
		else   aiRecord0.setAction( POM_SYNCHRONIZE_NEW_LF );

		aiRecord0.addPeigTimestampParameter( timestamp );

		// A new UUID is generated for each record, so every synchronization event carries its own
		// id.
		aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

		aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
	
		// The local factor id is the key that isKeyTheBoardSynchronized later matches against when
		// it looks for keyboard keys that have already been sent.
		aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex).getLfId() );
	
		if (lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() != null)
		{
			aiRecord0.addActionParameter( POMP_SYNC_LF_DISPLAY_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() );
		}
	
		// The technology is sent as its integer value. The receiver therefore gets the same
		// classification that the switch below uses.
		aiRecord0.addActionParameter( POMP_SYNC_LF_TECHNOLOGY, lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex().getIntValue() );

		aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid() );

		// syncAimUrl adds POMP_SYNC_LF_AIMURL only when the peer versions require it, and it needs
		// a non-null engine.
		syncAimUrl( engine, lfIndex, spIndex, aiRecord0 );
		
		aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getPoName() );
	
		aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_TYPE_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getExtObjectType().getValue() );
	
		// The reference auth value is encrypted with the shared secret, keyed by this provider's
		// spid and the record timestamp. The reference id is sent next to it unencrypted.
		aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceId() );
	
		// The shared secret id travels as its decimal text. For example, id 0 is sent as the
		// single char '0', which names the secret that produced the encrypted values.
		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

		aiRecord0.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getAuthVectorType().getValue() );
	
		aiRecord0.addActionParameter( POMP_SYNC_LF_TYPE, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getLocalFactorType().getIntValue() );

		// The lock delay, lock bundle count, buffer time and buffer refresh flag are copied
		// unchanged from the provider entry's time-lock and buffer settings.
		aiRecord0.addActionParameter( PO_PROF_LF_LOCK_DELAY, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getTimeLock().getLockDelay() );

		aiRecord0.addActionParameter( PO_PROF_LF_LOCK_BUNDLE_COUNT, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getTimeLock().getLockBundleCount() );

		aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_TIME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getLocalFactorBufferTime() );

		aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_REFRESH_ENABLED, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).isLocalFactorBufferRefreshEnabled() );
		
		PeigLocalFactorBaseRecord  lfRecord = lfMain.getCurrentLfRecord().get(lfIndex);
		
		// syncAiRecords is still empty when the keyboard check below runs, so that check finds no
		// earlier record here and the keys are considered for this record.
		List <PeigCoreActionRecord>  syncAiRecords = new ArrayList <PeigCoreActionRecord> ();
		switch ( lfRecord.getLocalFactorTechnologyIndex() )
		{
	    	// For a picture keyboard, the internal id and every stored key pair are attached, so
	    	// the receiver gets the key values together with their encrypted hashes.
	    	case LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD :
	    	{
				if (isKeyTheBoardSynchronized(syncAiRecords, lfRecord))   break;
	    		
	    		String  lfInternalId = lfRecord.getLfInternalId();
	    		PeigLocalFactorBackupData localFactorData = lfMain.getLocalFactorKeyboardData(lfInternalId);
	    		
	    		// When there is no backup data or no internal id, the switch is left and the
	    		// record is sent without keyboard data instead of failing.
	    		if (localFactorData == null || lfInternalId == null)  break;
	    		
	    		aiRecord0.addActionParameter( POMP_SYNC_LF_INTERNAL_ID, lfInternalId );

	    		// Each pair sends its value as it is and its hash encrypted under the same
	    		// provider spid and timestamp as the reference.
	    		for (PeigLocalFactorBackupData.Pair pair : localFactorData.getData () ) 
	    		{
	    			
	    			aiRecord0.addActionParameter( POMP_SYNC_LF_PICTURE_KEY, pair.getValue(), doPeigEncryption( pair.getHash(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ) );
	    		}
	    		
	    		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );
	    	    break;
	    	}
	    	// Bluetooth devices, NFC tags and fingerprint factors carry no extra technology data,
	    	// so their record holds only the common fields.
	    	case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE :
	    	case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG	 :
	    	case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID :
	    	{
	    		break;
	    	}
	    	// Any other technology, including the replica factor technology, ends the call with an
	    	// exception before anything is sent.
	    	default :
	    	{
	    		throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
	    	}
		}

		// The synchro record is added after any keyboard records already in the list, and an
		// optional link record is added after it, so the receiver processes the synchro record
		// first.
		syncAiRecords.add( aiRecord0 );

		// Peers whose out version is below R5_0 also get an IDO_TYPE_LOCAL_FACTOR_LINK record
		// describing the personal factor link in pFIndex. Peers at R5_0 or later receive only the
		// synchro record.
		if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R5_0)
		{
			PeigCoreActionRecord  aiRecord1 = new PeigCoreActionRecord ();

			aiRecord1.setObjectType( IDO_TYPE_LOCAL_FACTOR_LINK );

			aiRecord1.setAction( POM_SYNCHRONIZE_NEW_LF );

			aiRecord1.addPeigTimestampParameter( timestamp );

			aiRecord1.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

			aiRecord1.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
		
			// The link fields come from pFIndex, whose local factor and provider indexes can name
			// a different entry than lfIndex and spIndex.
			aiRecord1.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, pFIndex.getAuthVectorItem().getValue() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_OBJECT_METHOD_ATTRIBUTE_NAME, pFIndex.getLocalFactorMethodAttribute().getValue() );

			aiRecord1.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(pFIndex.getLocalFactorIndex()).getLfId() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(pFIndex.getLocalFactorIndex()).getSpRecord(pFIndex.getProviderIndex()).getSpid() );

			// The link status is taken from pFIndex. doPrepareSynchronizeOneAim and
			// prepareSyncLfLink instead always send PEIG_RC_OK.
			aiRecord1.addStatusParameter( PO_PROF_LF_STATUS, pFIndex.getStatus() );

			syncAiRecords.add( aiRecord1 );
		}
		
		// labelCount is 0 in both branches, and only the sync mode differs.
		if (    objectParameter == POMP_PRIMARY_REPLICA
             || objectParameter == POMP_SECONDARY_REPLICA )   return doSynchronizeReplica( syncAiRecords, 0, engine, REPLICA_INTERNAL );
			
		return doSynchronizeReplica( syncAiRecords, 0, engine, REDUNDANT_BASIC );
	}

	/** **********************************************************************************************
	       initial new lfrecords sync (used internal)        
	       @param lfSync
	       @param lfIndex
	       @param spIndex
	       @param pFIndex
	       @param engine
	   ***********************************************************************************************/
	void
	doPrepareSynchronizeOneAim (
		List <PeigCoreActionRecord> 	lfSync,
		int  lfIndex,
		int  spIndex,
		PeigLocalFactorIndex pFIndex,
		PeigCoreEngine  engine,
		byte[] otherSecret)
		throws Exception
	{    	
		// Builds the same synchro record as doSynchronizeNewLf and appends it to the caller's list
		// instead of sending it. The action is always POM_SYNCHRONIZE_NEW_LF, and there is no
		// revocation branch and no face ID filter. There is also no shared-secret check here, so
		// the current secret must be set, or the first doPeigEncryption call throws.
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();

		PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();

		aiRecord0.setObjectType( IDO_TYPE_LOCAL_FACTOR_SYNCHRO );
		aiRecord0.setAction( POM_SYNCHRONIZE_NEW_LF );

		aiRecord0.addPeigTimestampParameter( timestamp );

		aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

		aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
	
		aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex).getLfId() );

		if (lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() != null)
		{
			aiRecord0.addActionParameter( POMP_SYNC_LF_DISPLAY_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() );
		}
	
		aiRecord0.addActionParameter( POMP_SYNC_LF_TECHNOLOGY, lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex().getIntValue() );

		aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid() );

		syncAimUrl( engine, lfIndex, spIndex, aiRecord0 );
		
		aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getPoName() );
	
		aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_TYPE_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getExtObjectType().getValue() );
	
		aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceId() );
	
		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

		aiRecord0.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getAuthVectorType().getValue() );
	
		aiRecord0.addActionParameter( POMP_SYNC_LF_TYPE, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getLocalFactorType().getIntValue() );

		aiRecord0.addActionParameter( PO_PROF_LF_LOCK_DELAY, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getTimeLock().getLockDelay() );

		aiRecord0.addActionParameter( PO_PROF_LF_LOCK_BUNDLE_COUNT, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getTimeLock().getLockBundleCount() );

		aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_TIME, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getLocalFactorBufferTime());

		aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_REFRESH_ENABLED, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).isLocalFactorBufferRefreshEnabled());
		
		PeigLocalFactorBaseRecord  lfRecord = lfMain.getCurrentLfRecord().get(lfIndex);
		
		switch ( lfRecord.getLocalFactorTechnologyIndex() )
		{
	    	case LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD :
	    	{
				// The check runs against the caller's list. When prepareSyncReplicaDeletedLf calls
				// this for three provider entries of one keyboard factor, only the first record
				// gets POMP_SYNC_LF_INTERNAL_ID and the keys. The second and third calls find that
				// record by its LfId and skip the block.
				if (isKeyTheBoardSynchronized(lfSync, lfRecord))   break;
	
	    		String  lfInternalId = lfRecord.getLfInternalId();
	    		PeigLocalFactorBackupData localFactorData = lfMain.getLocalFactorKeyboardData(lfInternalId);
				
	    		// Missing backup data or a missing internal id leaves the record without keyboard
	    		// data. The changed-lf and data-sync paths throw in that case.
	    		if (localFactorData == null || lfInternalId == null)  break;
				

				aiRecord0.addActionParameter( POMP_SYNC_LF_INTERNAL_ID, lfInternalId );
				
	    		for (PeigLocalFactorBackupData.Pair pair : localFactorData.getData () ) 
	    		{
	    			
	    			aiRecord0.addActionParameter( POMP_SYNC_LF_PICTURE_KEY, pair.getValue(), doPeigEncryption( pair.getHash(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ) );
	    		}
	    		

	    		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );
	    	    break;
	    	}
	    	case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE :
	    	case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG	 :
	    	case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID :
	    	{
	    		break;
	    	}
	    	default :
	    	{
	    		throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
	    	}
		}
		
		// The synchro record is appended before the optional link record, so the caller's list
		// keeps the pairs in order.
		lfSync.add( aiRecord0 );
		
		// The link record is added only for out versions in the range from R3 inclusive to R5_0
		// exclusive. Older peers get the synchro record alone, which is stricter than
		// doSynchronizeNewLf, where any version below R5_0 qualifies.
		if (    engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R5_0
             && engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R3 )
		{
			PeigCoreActionRecord  aiRecord1 = new PeigCoreActionRecord ();

			aiRecord1.setObjectType( IDO_TYPE_LOCAL_FACTOR_LINK );

			aiRecord1.setAction( POM_SYNCHRONIZE_NEW_LF );

			aiRecord1.addPeigTimestampParameter( timestamp );

			aiRecord1.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID());

			aiRecord1.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
		
			aiRecord1.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, pFIndex.getAuthVectorItem().getValue() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_OBJECT_METHOD_ATTRIBUTE_NAME, pFIndex.getLocalFactorMethodAttribute().getValue() );

			aiRecord1.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(pFIndex.getLocalFactorIndex()).getLfId() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(pFIndex.getLocalFactorIndex()).getSpRecord(pFIndex.getProviderIndex()).getSpid() );

			// The link status is fixed at PEIG_RC_OK here instead of being read from pFIndex.
			aiRecord1.addStatusParameter( PO_PROF_LF_STATUS, PEIG_RC_OK );

			lfSync.add( aiRecord1 );
		}
	}

	/** **********************************************************************************************
	       change lf record sync (used internal)        
	       @param lfIndex
	       @return                                       
	   ***********************************************************************************************/
	
	PeigReturnCode  doSynchronizeChangedLf (
		int  lfIndex		)
	throws Exception
	{    	
		// Sends one POM_SYNCHRONIZE_CHANGED_LF record for each provider entry of lfIndex. All of
		// them share one timestamp and go out together in REDUNDANT_BASIC mode with a null engine,
		// which lets doSynchronizeReplica pass the sx spids to its communication core.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  return PEIG_RC_NTD;

		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();
		// With no provider entries the loop adds nothing, and an empty list is still handed to
		// doSynchronizeReplica.
		List <PeigCoreActionRecord>  aiRecords = new ArrayList <PeigCoreActionRecord> ();
		for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().size(); spIndex ++)
		{
			PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();

			aiRecord0.setObjectType( IDO_TYPE_LOCAL_FACTOR_SYNCHRO );
			
			aiRecord0.setAction( POM_SYNCHRONIZE_CHANGED_LF );
	
			aiRecord0.addPeigTimestampParameter( timestamp );
	
			aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );
	
			aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
		
			aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex).getLfId() );
		
			if (lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() != null)
			{
				aiRecord0.addActionParameter( POMP_SYNC_LF_DISPLAY_NAME, lfMain.getCurrentLfRecord().get(lfIndex).getLfDisplayName() );
			}
		
			aiRecord0.addActionParameter( POMP_SYNC_LF_TECHNOLOGY, lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex().getIntValue() );
		
			PeigLocalFactorBaseRecord lfRecord = lfMain.getCurrentLfRecord().get(lfIndex);
			
			switch ( lfRecord.getLocalFactorTechnologyIndex() )
			{
		    	case LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD :
		    	{
					// The check scans the records built in earlier iterations. With three provider
					// entries, only the record for spIndex 0 carries the internal id and keys, and
					// the later records skip the block because the first one already holds
					// POMP_SYNC_LF_PICTURE_KEY with the same LfId.
					if (isKeyTheBoardSynchronized(aiRecords, lfRecord))   break;

		    		String  lfInternalId = lfRecord.getLfInternalId();
		    		PeigLocalFactorBackupData localFactorData = lfMain.getLocalFactorKeyboardData(lfInternalId);
		    		// The internal id is added before the data check. A keyboard factor without
		    		// backup data therefore throws before any record is sent.
		    		aiRecord0.addActionParameter( POMP_SYNC_LF_INTERNAL_ID, lfInternalId );

		    		if (localFactorData == null)
					{
						throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
					}
		    		
		    		for (PeigLocalFactorBackupData.Pair pair : localFactorData.getData () ) 
		    		{
		    			// The hashes are encrypted with the spid of the provider entry whose
		    			// record carries the keys, which is the first entry whenever the keys are
		    			// sent only once.
		    			aiRecord0.addActionParameter( POMP_SYNC_LF_PICTURE_KEY, pair.getValue(), doPeigEncryption( pair.getHash(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ) );
		    		}
		    		
		    		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );	    		
		    	    break;
		    	}
				case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE :
				case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG	 : 
				case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID :
	    		{
					break;
				}
				default :
				{
					throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
				}
			}
			
			// In this path the spid and the encrypted reference are added after the technology
			// block, and no AIM URL, object name or lock settings are sent.
			aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid() );

			aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceId() );
		
			aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

			aiRecords.add( aiRecord0 );
		}

		return doSynchronizeReplica( aiRecords, 0, null, REDUNDANT_BASIC );
	}

	/** **********************************************************************************************
	       lf reference record sync (used internal)        
	       @param lfIndex
	       @param spid
	       @param engine
	       @return                                       
	   ***********************************************************************************************/
	
	PeigReturnCode  doSynchronizeNewReferenceLf (
		int  lfIndex,
		char[]  spid,
		PeigCoreEngine  engine,
		PeigObjectParameter  objectParameter
		)
	throws  Exception
	{    	
		// Sends a POM_SYNCHRONIZE_CHANGED_LF_REFERENCE record for every provider entry of lfIndex
		// whose spid equals spid. It returns PEIG_RC_NTD when there is no shared secret or the
		// object parameter is not one of the three accepted values. With no matching entry, an
		// empty list is still passed to doSynchronizeReplica.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  return PEIG_RC_NTD;

		if ( objectParameter != POMP_PRIMARY_REPLICA
		     && objectParameter != POMP_SECONDARY_REPLICA
			 && objectParameter != POMP_NONE )  return PEIG_RC_NTD;
		
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();
		List <PeigCoreActionRecord>  aiRecords = new ArrayList <PeigCoreActionRecord> ();
		for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().size(); spIndex ++)
		{
			if (Arrays.areEqual( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), spid))
			{
				PeigCoreActionRecord aiRecord0 = new PeigCoreActionRecord ();
		
				aiRecord0.setObjectType( IDO_TYPE_LOCAL_FACTOR_SYNCHRO );
		
				aiRecord0.setAction( POM_SYNCHRONIZE_CHANGED_LF_REFERENCE );
			
				aiRecord0.addPeigTimestampParameter( timestamp );

				aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID());

				aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
 
				// A replica factor is identified by the POMP_USE_REPLICA_FACTOR flag in place of
				// its local factor id. Every other technology sends POMP_VERIFY_LF_ID.
				if (lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex() == LOCAL_FACTOR_TECHNOLOGY_REPLICA)
		    		aiRecord0.addActionParameter( POMP_USE_REPLICA_FACTOR );
				else aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex).getLfId() );

				aiRecord0.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getAuthVectorType().getValue() );
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid() );
		
				aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceId() );

				aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

				aiRecords.add( aiRecord0 );
			}
		}
		
		// As in doSynchronizeNewLf, the replica parameters pick REPLICA_INTERNAL and POMP_NONE
		// picks REDUNDANT_BASIC.
		if (    objectParameter == POMP_PRIMARY_REPLICA
			 || objectParameter == POMP_SECONDARY_REPLICA) return doSynchronizeReplica( aiRecords, 0, engine, REPLICA_INTERNAL );
			
		return doSynchronizeReplica( aiRecords, 0, engine, REDUNDANT_BASIC );
	}

	/** **********************************************************************************************
	       synchronize merged lf (used internal)        
	       @param lfIndex
	       @param engine
	   ***********************************************************************************************/
	
	void  prepareSyncMergedLf (
		int  lfIndex,
		int  mergedLFIndex,
		PeigCoreIdRecord  homeAimRecord,
		PeigCoreEngine  engine,
		byte[] otherSecret
		)
	throws  Exception
	{    	
		// lfSync is replaced before the guard. An early return therefore leaves it empty, and a
		// following doPreparedSyncLf returns PEIG_RC_NTD without sending anything.
		lfSync = new ArrayList <PeigCoreActionRecord> ();
		// Preparation stops only when both the current shared secret and otherSecret are missing.
		// A non-null otherSecret lets it go on even without a current secret.
		if (lfMain.isCurrentPeigSharedSecretEmpty() && otherSecret == null)  return;
		
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();
		
		// First pass: each provider entry whose spid equals the home AIM record's spid gets an
		// EOM_SYNCHRONIZE_MERGED_LF record. That record names both the kept local factor (lfIndex)
		// and the merged one (mergedLFIndex), with the reference encrypted for that spid.
		for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().size(); spIndex ++)
		{

			if (Arrays.areEqual( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecord(spIndex).getSpid(), homeAimRecord.getSpid()))
			{
				PeigCoreActionRecord aiRecord0 = new PeigCoreActionRecord ();
		
				aiRecord0.setObjectType(EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
		
				aiRecord0.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_MERGED_LF);
			
				aiRecord0.addPeigTimestampParameter( timestamp );

				aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

				aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
			
				aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex).getLfId() );

				aiRecord0.addActionParameter( POMP_SYNC_LF_MERGED_ID, lfMain.getCurrentLfRecord().get(mergedLFIndex).getLfId() );

				aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid() );
		
				aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getReferenceId() );

				aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

				// A duplicate of the record is stored rather than the record itself.
				lfSync.add( aiRecord0.duplicate() );
			}
		}
	
		// Second pass: every other provider entry whose id record exists and has status ON gets a
		// full new-lf record from doPrepareSynchronizeOneAim. So lfSync holds the home AIM merge
		// records first and the per-provider records after them.
		for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().size(); spIndex ++)
		{

			if ( !Arrays.areEqual( homeAimRecord.getSpid(), lfMain.getCurrentLfRecord().get(lfIndex).getSpRecord(spIndex).getSpid() ) )
			{
				PeigCoreIdRecord idRecord = lfMain.findRecord( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecord(spIndex).getSpid() );
				
				if (idRecord != null)
				{		
					if (idRecord.getIdStatus() == ID_RECORD_STATUS_ON)
					{
						// The link data comes from the personal factor entry registered for this
						// provider's spid, not from lfIndex.
						PeigLocalFactorIndex pFIndex = lfMain.getLocalFactorIndexByAuthVector( AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, idRecord.getSpid() );
						doPrepareSynchronizeOneAim( lfSync, lfIndex, spIndex, pFIndex, engine, otherSecret );
					}
				}
			}
		}
	}

	/** **********************************************************************************************
    synchronize deleted lf (used internal)        
    @param lfIndex
    @param engine
***********************************************************************************************/
	
	void  prepareSyncReplicaDeletedLf (
		int  lfIndex,
		int   mergedLfIndex,
		PeigCoreIdRecord  homeAimRecord,
		PeigCoreEngine  engine,
		byte[] otherSecret
		)
	throws  Exception
	{    	
		// As in the merge case, the list is reset first and stays empty when both secrets are
		// missing.
		lfSync = new ArrayList <PeigCoreActionRecord> ();
		if (lfMain.isCurrentPeigSharedSecretEmpty() && otherSecret == null)  return;
		
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();
		// A single POM deletion record names only the merged local factor id. It carries no spid
		// or reference, so it is built once and not per provider.
		PeigCoreActionRecord aiRecord0 = new PeigCoreActionRecord ();
	
		aiRecord0.setObjectType(EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
	
		aiRecord0.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_DELETED_LF);
		
		aiRecord0.addPeigTimestampParameter( timestamp );

		aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

		aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
		
		aiRecord0.addActionParameter( POMP_SYNC_LF_MERGED_ID, lfMain.getCurrentLfRecord().get(mergedLfIndex).getLfId() );
		
		lfSync.add( aiRecord0.duplicate() );
	
		// Every provider entry of lfIndex then gets a new-lf record, with no id record lookup and
		// no status filter, unlike the second pass of prepareSyncMergedLf.
		for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().size(); spIndex ++)
		{
			PeigLocalFactorIndex pFIndex = lfMain.getLocalFactorIndexByAuthVector( AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, lfMain.getCurrentLfRecord().get(lfIndex).getSpRecord(spIndex).getSpid() );
			doPrepareSynchronizeOneAim( lfSync, lfIndex, spIndex, pFIndex, engine, otherSecret );
		}
	}

	/** **********************************************************************************************
	       prepared sync lf sync record        
	       @param engine
	       @return                                       
	   ***********************************************************************************************/
	
	public PeigReturnCode  doPreparedSyncLf (
			PeigCoreEngine  engine
			)
		throws  Exception
		{    		
			// Sends the records prepared in lfSync in REPLICA_INTERNAL mode, which skips the
			// shared-secret check in doSynchronizeReplica. An empty list returns PEIG_RC_NTD
			// without contacting anyone.
			if (lfSync.isEmpty())  return PEIG_RC_NTD;
			
			return doSynchronizeReplica( lfSync, 0, engine, REPLICA_INTERNAL );
	}

	/** **********************************************************************************************
    prepared sync lf data sync record        
    @param engine
***********************************************************************************************/

	
	public void  prepareSyncLfData (
		PeigCoreEngine  engine,
		PeigCoreExObject0LocalLink  link
		)
	throws  Exception
	{    	
		// Appends records to the engine's output instead of sending them. First comes a header
		// record flagged as primary replica, which may carry the shared secret. For a user local
		// factor with providers, it then adds one full personal factor record per provider, each
		// followed by its link record from prepareSyncLfLink.
		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();

		PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();
				
	    aiRecord0.setObjectType(IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
	
	    aiRecord0.setAction(EOM_SYNCHRONIZE_XOBJECT);
	
		aiRecord0.addPeigTimestampParameter( timestamp );

		aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );
		
		aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

		aiRecord0.setSyncObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
	
		aiRecord0.addActionParameter( POMP_PRIMARY_REPLICA );
	
		// The exception is raised after the header is built but before it is added, so an empty
		// secret leaves the engine output untouched.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  throw new UnsupportedOperationException ("PEIG Core - unsupported feature ");
		// The shared secret and its refresh id are included only when replica secret sync is
		// enabled. The secret is wrapped with the link's secondary secret through
		// doPeigPrimaryEncryption.
		if ( lfMain.isReplicaSharedSecretSync() )
		{
			aiRecord0.addActionParameter( POMP_SYNC_LF_INTERNAL_KEY, doPeigPrimaryEncryption( lfMain.getCurrentPeigSharedSecret(), link ) );
			
			aiRecord0.addActionParameter( PO_PAR_PEIG_SECRET_REFRESH_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );
		}
			
		// The verified flag mirrors the confirmation state of the engine's ext object 0.
		if (engine.getExtObject0().isLfSyncComfirmed())   aiRecord0.addActionParameter( POMP_SYNC_LF_VERIFIED);
					
		engine.addActionOutputRecord(aiRecord0);

		// The personal factor index is used only after isUserLf passes, because the short-circuit
		// keeps the record lookup behind that check.
		int  pFIndex = lfMain.getPersonalFactorIndex();
		if (	   lfMain.isUserLf()
				&& !lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().isEmpty()  )
		{
			for (int spIndex = 0; spIndex < lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().size(); spIndex ++)
			{
				aiRecord0 = new PeigCoreActionRecord ();
					
			    aiRecord0.setObjectType(IDO_TYPE_LOCAL_FACTOR_SYNCHRO);
				aiRecord0.setAction(EOM_SYNCHRONIZE_XOBJECT);
			
				aiRecord0.addPeigTimestampParameter( timestamp );

				aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

			    aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

				aiRecord0.setSyncObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			
				aiRecord0.addActionParameter( POMP_PRIMARY_REPLICA );
				
				aiRecord0.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(pFIndex).getLfId() );
				if (lfMain.getCurrentLfRecord().get(pFIndex).getLfDisplayName() != null)
				{
					aiRecord0.addActionParameter( POMP_SYNC_LF_DISPLAY_NAME, lfMain.getCurrentLfRecord().get(pFIndex).getLfDisplayName() );
				}
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_TECHNOLOGY, lfMain.getCurrentLfRecord().get(pFIndex).getLocalFactorTechnologyIndex().getIntValue() );
			
				PeigLocalFactorBaseRecord lfRecord = lfMain.getCurrentLfRecord().get(pFIndex);
				
				switch ( lfRecord.getLocalFactorTechnologyIndex() )
				{
			    	case LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD :
			    	{
						// The duplicate check scans all engine output records, including those
						// added in earlier iterations. With two providers, the keys therefore
						// appear only in the first provider's record.
						if (isKeyTheBoardSynchronized( engine.getAllActionOutputRecords(), lfRecord ))   break;

			    		String  lfInternalId = lfRecord.getLfInternalId();
			    		PeigLocalFactorBackupData localFactorData = lfMain.getLocalFactorKeyboardData(lfInternalId);
			    		aiRecord0.addActionParameter( POMP_SYNC_LF_INTERNAL_ID, lfInternalId );

			    		// Unlike doSynchronizeNewLf, missing keyboard data here ends the whole
			    		// preparation with an exception after the header has already been added to
			    		// the output.
			    		if (localFactorData == null)
						{
							throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
						}
			    		
			    		for (PeigLocalFactorBackupData.Pair pair : localFactorData.getData () ) 
			    		{
			    			aiRecord0.addActionParameter( POMP_SYNC_LF_PICTURE_KEY, pair.getValue(), doPeigEncryption( pair.getHash(), lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getSpid(), timestamp ) );
			    		}
			    		aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );	
			    		break;
			    	}
					case LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE :
					case LOCAL_FACTOR_TECHNOLOGY_NFC_TAG	 :  
					case LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID :
		    		{
						break;
					}
					default :
					{
						throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
					}
				}

				// This one spid serves the record, the encryption of the reference and the id
				// record lookup for the link below.
				char[] spid = lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getSpid();
				
				aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, spid );

				syncAimUrl( engine, pFIndex, spIndex, aiRecord0 );
				aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_NAME, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getPoName() );
			
				aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_TYPE_NAME, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getExtObjectType().getValue() );
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getReferenceAuthValue(), spid, timestamp ), lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getReferenceId() );
			
				aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

				aiRecord0.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getAuthVectorType().getValue() );
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_TYPE, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getLocalFactorType().getIntValue() );
			
				aiRecord0.addActionParameter( PO_PROF_LF_LOCK_DELAY, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getTimeLock().getLockDelay() );
			
				aiRecord0.addActionParameter( PO_PROF_LF_LOCK_BUNDLE_COUNT, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getTimeLock().getLockBundleCount() );
				
				aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_TIME, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).getLocalFactorBufferTime());
				
				aiRecord0.addActionParameter( PO_PROF_LF_BUFFER_REFRESH_ENABLED, lfMain.getCurrentLfRecord().get(pFIndex).getSpRecordList().get(spIndex).isLocalFactorBufferRefreshEnabled());

				engine.addActionOutputRecord(aiRecord0);

				PeigCoreIdRecord idRecord = lfMain.findRecord( spid );
				// The ext object index found for POM_INIT is passed as aspIndex. A sentinel
				// Integer.MIN_VALUE from that lookup, or a null id record, makes prepareSyncLfLink
				// add nothing.
				prepareSyncLfLink( idRecord, engine, PeigCoreMath.findExtObject( null, EOP_TYPE_0_PEIG_MGMT, POM_INIT, idRecord ) );
			}
		}
	}

	/** **********************************************************************************************
	       prepared sync lf link record        
	       @param actIdRecord
	       @param engine
	       @param aspIndex
	   ***********************************************************************************************/
	
     public void  prepareSyncLfLink (
			PeigCoreIdRecord  actIdRecord,
			PeigCoreEngine  engine,
			int aspIndex )
		throws   Exception
	{
		// Appends one link record, and only for peers below R5_0. Integer.MIN_VALUE acts as the
		// "not found" sentinel for aspIndex, the personal factor index and the local factor index,
		// and any of them, like a null id record, means no output. aspIndex is only checked, not
		// sent.
		if (aspIndex == Integer.MIN_VALUE)   return;
		if (actIdRecord == null)   return;
		
		int   pFIndex = lfMain.getPersonalFactorIndex();
		if (pFIndex == Integer.MIN_VALUE) return;
		
		// The personal factor entry registered for this id record's spid supplies the auth vector
		// item, method attribute, local factor index and provider index used below.
		PeigLocalFactorIndex lfIndex = lfMain.getLocalFactorIndexByAuthVector( AUTH_VECTOR_ITEM_PERSONAL_FACTOR, actIdRecord.getSpid() );
		if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE) return;
		
		long timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();

		if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R5_0)
		{
			PeigCoreActionRecord  aiRecord1 = new PeigCoreActionRecord ();

			aiRecord1.setObjectType (IDO_TYPE_LOCAL_FACTOR_LINK );

			// Unlike the link records of the new-lf paths, this one uses EOM_SYNCHRONIZE_XOBJECT
			// with a sync object type and carries no version parameter.
			aiRecord1.setAction (EOM_SYNCHRONIZE_XOBJECT);
		
			aiRecord1.setSyncObjectType (EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
   		
			aiRecord1.addPeigTimestampParameter( timestamp );

			aiRecord1.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

			aiRecord1.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, lfIndex.getAuthVectorItem().getValue() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_OBJECT_METHOD_ATTRIBUTE_NAME, lfIndex.getLocalFactorMethodAttribute().getValue() );

			aiRecord1.addActionParameter( POMP_VERIFY_LF_ID, lfMain.getCurrentLfRecord().get(lfIndex.getLocalFactorIndex()).getLfId() );
		
			aiRecord1.addActionParameter( POMP_SYNC_LF_SPID, lfMain.getCurrentLfRecord().get(lfIndex.getLocalFactorIndex()).getSpRecord(lfIndex.getProviderIndex()).getSpid() );

			aiRecord1.addStatusParameter( PO_PROF_LF_STATUS, PEIG_RC_OK );

			engine.addActionOutputRecord( aiRecord1 );
		}
	}

	/**
     * Synchronize lf records with replicas
     *
     * @param   alActionRecord
     * @param    labelCount
     * @param   engine
     * @param   replicaSynchronization
     * @return
     */

    public PeigReturnCode  doSynchronizeReplica (
    	List <PeigCoreActionRecord>  alActionRecord,
    	int  labelCount,
    	PeigCoreEngine engine, 
        PeigReplicaSynchronization  replicaSynchronization 	)
    throws    Exception
    {
    	// REDUNDANT_BASIC needs the shared secret and returns PEIG_RC_NTD without it.
    	// REPLICA_INTERNAL goes ahead without that check.
    	if (    replicaSynchronization == REDUNDANT_BASIC
		     && lfMain.isCurrentPeigSharedSecretEmpty() )   return PEIG_RC_NTD;

		// With no replica AIM spid configured there is nothing to contact, and the call reports
		// success.
		if (lfMain.getReplicaAimSpid() == null)   return PEIG_RC_OK;
    	
    	List <char[]> replicaServiceProvidersId = lfMain.getUtils().getReplicaSyncSpList(engine, replicaSynchronization);

    	// The result stays PEIG_RC_UNKNOWN until a reply sets it, and it becomes PEIG_RC_KO at the
    	// end if no reply ever did.
    	PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;

    	// A new PeigCore marked for peig communication carries every exchange of this call. Its
    	// engine's act id record is switched for each provider.
    	PeigCore peigCore = lfMain.newPeigCore();
    	peigCore.getEngine().setPeigCommunication(true);

    	List<char[]> spidToSync = new ArrayList<char[]>();
		// While an RF init is running, the pending RF sync records and the AIM list record are
		// appended to the caller's own list. The list passed in, lfSync included, grows as a side
		// effect and is sent in that extended form.
		if (lfMain.getUtils().isRfInit() && !lfMain.getUtils().getNewRfSync().isEmpty()) {
			for (PeigCoreActionRecord actionRecord : lfMain.getUtils().getNewRfSync()) {
				alActionRecord.add(actionRecord);
			}
		}		
		PeigCoreActionRecord aimUrlRecord = lfMain.getUtils().getAimList();

		if (aimUrlRecord != null) {
			alActionRecord.add(aimUrlRecord);
		}
    	
		for (char[] spid : replicaServiceProvidersId)
    	{
    		PeigCoreIdRecord idRecord = lfMain.findRecord(spid);
    		// During an RF init, a provider unknown to lfMain falls back to the buffered id
    		// record, so a provider being added can still be reached.
    		if (idRecord == null && lfMain.getUtils().isRfInit() && lfMain.getUtils().getIdBuffer() != null) {
    			idRecord = lfMain.getUtils().getIdBuffer();	
    		}
    		if (idRecord != null)
    		{
    			if (idRecord.getIdStatus() == ID_RECORD_STATUS_ON)
    			{
    				String aimURL = idRecord.getAimUrl();
    				
    				peigCore.getEngine().setActIdRecord(idRecord);
    				
    				// The sx spids are handed to the communication core only when no caller engine
    				// is given.
    				if ((engine == null) && (!lfMain.getSxSpid().isEmpty()))
					{
						for (char[] sxSpid : lfMain.getSxSpid())
						{
							peigCore.addSxSpid(sxSpid);
						}
					}

					// The reinit spid and, when an engine exists, its replica RF sync flag are
					// copied into the new core so the exchange follows the caller's state.
					peigCore.getEngine().getLocalFactorMain().update.setReinitSpid(lfMain.update.getReinitSpid());
					if (engine != null) {
						peigCore.getEngine().setReplicaRfSync(engine.isReplicaRfSync());
					}
			    	try {
						// labelCount is passed through unchanged to each provider exchange.
						peigCore.secondaryAimCommunication(engine, aimURL, spid, alActionRecord, labelCount, false, true, false);

						// The first successful exchange with a provider not yet flagged adds its
						// spid to spidToSync and sets the flag, and that list later drives
						// doSynchronizeHomeAimList. The sync timestamp is refreshed after every
						// successful exchange.
						if (!peigCore.getEngine().getActIdRecord().isActiveHomeAimReplicaSyncFlag()) {
							spidToSync.add(spid);
							peigCore.getEngine().getActIdRecord().setActiveHomeAimReplicaSyncFlag(true);
						}
						peigCore.getEngine().getActIdRecord().setReplicaSyncTimeStamp(PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis());
					} catch (Exception ex) {
						// communication errors are tolerated, the replica is skipped
						if (!"PEIG Core - secondary communication error ".equals(ex.getMessage())) {
							throw new UnsupportedOperationException ( ex );
						}
					}
			    	
			    	// An empty reply changes the result only when its engine status is AIM_RC_UU
			    	// and nothing else has set the result yet.
			    	if (    peigCore.getEngine().getActionInputRecord() == null
							|| peigCore.getEngine().getActionInputRecord().isClearEmpty()  ) {
						PeigReturnCode status = peigCore.getEngine().getStatusPeig();
						
						if (    status == AIM_RC_UU
							&& returnCode == PeigReturnCode.PEIG_RC_UNKNOWN) {
							returnCode = status;
						}
					}

					if (    peigCore.getEngine().getActionInputRecord() != null
							&& !peigCore.getEngine().getActionInputRecord().isClearEmpty() ) {
						// A non-empty reply must carry POMP_R_STATUS, and one without it ends the
						// whole call with an exception.
						if (peigCore.getEngine().getActionInputRecord()
								.isActionParameter(POMP_R_STATUS)) {
							PeigReturnCode status2 = peigCore
									.getEngine()
									.getActionInputRecord()
									.getExObjectStatus(POMP_R_STATUS);
							
							// PEIG_RC_NTD is adopted only over UNKNOWN or AIM_RC_UU. A non-OK
							// status is then replaced by the result so far, so only an OK reply
							// can change it, and once OK it stays OK. Example: replies NTD, OK, KO
							// give NTD, then OK, then OK.
							if (status2 == PEIG_RC_NTD && (returnCode == PeigReturnCode.PEIG_RC_UNKNOWN || returnCode == PeigReturnCode.AIM_RC_UU)) {
								returnCode = status2;
							}
							
							if (status2 != PEIG_RC_OK) {
								status2 = returnCode;
							}

							// For non-internal sync with an engine, the peig map read from the
							// reply is forwarded to the caller's own AIM when it names a target
							// AIM. The RF init state and id buffer are lent to the core's
							// utilities for that one call and cleared afterwards. A communication
							// error here is not tolerated.
							if (	   engine != null
									&& replicaSynchronization != PeigReplicaSynchronization.REPLICA_INTERNAL )
							{
								PeigCoreActionRecord record = engine.getExtObject0().readPeigMap(peigCore.getEngine(), engine.getSpid()); 
								if (		   record.isActionParameter( POMP_SYNC_PEIG_MAP_TARGET_AIM_ID ) )
								{
									List <PeigCoreActionRecord>  alSyncRecord = new ArrayList <PeigCoreActionRecord> ();
									alSyncRecord.add(record);

									PeigCoreIdRecord secRecord = lfMain.findRecord(engine.getSpid());
									if (secRecord == null && lfMain.getUtils().isRfInit() && lfMain.getUtils().getIdBuffer() != null) {
										secRecord = lfMain.getUtils().getIdBuffer();	
									}
									
									if (secRecord != null)
						    		{
						    			if (secRecord.getIdStatus() == ID_RECORD_STATUS_ON)
						    			{
						    				String secAimURL = secRecord.getAimUrl();

						    				peigCore.getEngine().setActIdRecord(secRecord);
						    				
											peigCore.getEngine().getLocalFactorMain().getUtils().setRfInit(lfMain.getUtils().isRfInit());
											peigCore.getEngine().getLocalFactorMain().getUtils().setIdBuffer(lfMain.getUtils().getIdBuffer());

								        	try {
												peigCore.secondaryAimCommunication( engine, secAimURL, engine.getSpid(), alSyncRecord, 0, false, true, false );
											} catch (Exception ex) {
												throw new UnsupportedOperationException ( ex );
											}
																						
											peigCore.getEngine().getLocalFactorMain().getUtils().setRfInit(false);
											peigCore.getEngine().getLocalFactorMain().getUtils().setIdBuffer(null);
						    			}
						    		}
								}
							}
							
							returnCode = status2;
						}
						else throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
					}		   
    			}
    		}
    	}

    	// No reply set a result, so the call counts as failed.
    	if (returnCode == PeigReturnCode.PEIG_RC_UNKNOWN) {
    		returnCode = PeigReturnCode.PEIG_RC_KO;
    	}
    	
    	// PEIG_RC_NTD becomes OK for internal sync. For redundant sync it is OK only when a reinit
    	// spid is set and that spid is the last home AIM, and otherwise it becomes KO.
    	if (returnCode == PeigReturnCode.PEIG_RC_NTD) {
    		if (replicaSynchronization == PeigReplicaSynchronization.REDUNDANT_BASIC) {
	    		if ( (lfMain.update.getReinitSpid() != null)
	    				&& (lfMain.getUtils().isLastHomeAim(lfMain.update.getReinitSpid())) ) {
	    			returnCode = PeigReturnCode.PEIG_RC_OK;
	    		}
	    		else {
	    			returnCode = PeigReturnCode.PEIG_RC_KO;
	    		}
    		}
    		else {
    			returnCode = PeigReturnCode.PEIG_RC_OK;
    		}
    	}
    	
    	// AIM_RC_UU counts as failure only in redundant mode. In internal mode it is returned as
    	// it is.
    	if (    returnCode == AIM_RC_UU
			 && replicaSynchronization == REDUNDANT_BASIC  ) {
    		returnCode = PeigReturnCode.PEIG_RC_KO;
    	}

    	// During an RF init, the final code is also stored in the utilities as the RF sync status.
    	if (lfMain.getUtils().isRfInit()) {
        	lfMain.getUtils().setRfSyncStatus(returnCode);
    	}
		
			    	
    	// Newly flagged providers trigger the home AIM list broadcast after the result is fixed.
    	// The broadcast does not change the returned code, but its exceptions still propagate.
    	if (!spidToSync.isEmpty()) {
    		doSynchronizeHomeAimList(engine, peigCore, spidToSync, replicaServiceProvidersId);
		}

   		return returnCode;
   	}
    
    private void  doSynchronizeHomeAimList(
    	PeigCoreEngine engine,
		PeigCore peigCore,
    	List <char[]> spidToSync,
    	List <char[]> spidSyncList )
    		throws Exception
    {
    	// The broadcast is skipped entirely unless the configured number of home AIM replicas is
    	// greater than 1.
    	if (PeigCoreConstants.MAX_HA_REPLICA_SYNC <= 1) return;
    	
		long  timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();
				    	
    	List <char[]> homeAims = new ArrayList<char[]>();
    	List <PeigCoreActionRecord> aiRecords = new ArrayList <PeigCoreActionRecord>();
    	
		// A single record lists spid and AIM URL pairs: first the newly flagged providers, then
		// the other sync list entries whose URL is known. Example: sync list [A, B, C] with new
		// [B] gives the order B, A, C.
		PeigCoreActionRecord aiRecord0 = new PeigCoreActionRecord ();
		aiRecord0.setObjectType(EOP_TYPE_0_PEIG_MGMT);
    	aiRecord0.setAction(POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM);
		aiRecord0.addPeigTimestampParameter( timestamp );
		aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID());
		aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );
		
    	for (char[] spid : spidToSync) {
    		PeigCoreIdRecord idRecord = lfMain.findRecord(spid);
    		if (idRecord == null && lfMain.getUtils().isRfInit() && lfMain.getUtils().getIdBuffer() != null) {
    			idRecord = lfMain.getUtils().getIdBuffer();	
    		}
    		// Entries in spidToSync were contacted moments ago, so their id record, or the
    		// buffered one during an RF init, is used directly.
    		char[] addr = idRecord.getAimUrl().toCharArray();
    		aiRecord0.addActionParameter(POMP_SYNC_REDUNDANT_HOMEAIM_SPID, spid, addr);
    	}
    	
    	for (char[] spid : spidSyncList) {
    		// present stays true only when the spid is not among the newly flagged ones, which
    		// keeps each spid from being listed twice.
    		boolean present = true;
    		
    		for (char[] newSpid : spidToSync) {
    			if (Arrays.areEqual( spid, newSpid)) {
    				present = false;
    			}
    		}
    		if (present) {
        		PeigCoreIdRecord idRecord = lfMain.findRecord(spid);
        		if (idRecord == null) {
        			// For an unknown spid, the buffered id record is used only when its spid
        			// matches and it has a URL. This is stricter than the RF-init fallback used
        			// elsewhere.
        			if (lfMain.getUtils().getIdBuffer() != null &&
        			lfMain.getUtils().getIdBuffer().getAimUrl() != null && Arrays.areEqual(spid, lfMain.getUtils().getIdBuffer().getSpid())) {
            			char[] addr = lfMain.getUtils().getIdBuffer().getAimUrl().toCharArray();
            			aiRecord0.addActionParameter(POMP_SYNC_REDUNDANT_HOMEAIM_SPID, spid, addr);
            			homeAims.add(spid);        				
        			}
        		}
        		else {
        			char[] addr = idRecord.getAimUrl().toCharArray();
        			aiRecord0.addActionParameter(POMP_SYNC_REDUNDANT_HOMEAIM_SPID, spid, addr);
        			homeAims.add(spid);
        		}
    		}
    	}
    	
    	aiRecords.add(aiRecord0);
    	
    	// The same list record is sent to every provider in the sync list whose id record is ON,
    	// including the new ones. Each non-empty reply must carry an OK or NTD status, an empty
    	// reply is accepted, and communication errors only skip that provider.
    	for (char[] spid : spidSyncList) {
    		PeigCoreIdRecord idRecord = lfMain.findRecord(spid);
    		if (idRecord == null && lfMain.getUtils().isRfInit() && lfMain.getUtils().getIdBuffer() != null) {
    			idRecord = lfMain.getUtils().getIdBuffer();	
    		}
    		
    		if (idRecord != null)
    		{
    			if (idRecord.getIdStatus() == ID_RECORD_STATUS_ON)
    			{
    				String aimURL = idRecord.getAimUrl();
    				
    				peigCore.getEngine().setActIdRecord(idRecord);
    				
    				if ((engine == null) && (!lfMain.getSxSpid().isEmpty()))
					{
						for (char[] sxSpid : lfMain.getSxSpid())
						{
							peigCore.addSxSpid(sxSpid);
						}
					}
			    	try {
			    		peigCore.secondaryAimCommunication(engine, aimURL, spid, aiRecords, 0, false, true, false);

						if (    peigCore.getEngine().getActionInputRecord() != null
								&& !peigCore.getEngine().getActionInputRecord().isClearEmpty()  ) {
							if (peigCore.getEngine().getActionInputRecord().isActionParameter(POMP_R_STATUS)) {
								PeigReturnCode status2 = peigCore
										.getEngine()
										.getActionInputRecord()
										.getExObjectStatus(POMP_R_STATUS);
								
								if (!(status2 == PEIG_RC_OK || status2 == PEIG_RC_NTD)) {
									throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
								}
								
								
								
							} else {
								throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );
							}
							
						}						
					} catch (Exception ex) {
						if (!"PEIG Core - secondary communication error ".equals(ex.getMessage())) {
							throw new UnsupportedOperationException ( ex );
						}		
					}
    			}
    		}
    	}
    }
    
	/**
	 * Broadcast message to all providers in all systems
	 *
	 * @param	alPeigProviderRecord
	 * @param	alActionRecord
	 * @param	mode
	 * @param	engine
	 * @return
	 */

	public PeigReturnCode  doBroadcastToAll (
		List <PeigLocalFactorProviderRecord>  alPeigProviderRecord,
		List <PeigCoreActionRecord>  alActionRecord,
		int    mode,
		PeigCoreEngine engine		
		)
	{		
		// Sends the same records to the AIM of each listed provider. mode is passed through as the
		// label count, and the result stays PEIG_RC_UNKNOWN when no provider is reached, unlike
		// doSynchronizeReplica, which maps that case to KO.
		PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
    
		PeigCore peigCore = lfMain.newPeigCore();
		// The asked state of lfMain's engine is carried over to the new communication core.
		if (lfMain.getEngine().isAsked()) {
			peigCore.getEngine().setAsked();
		}
		
		peigCore.getEngine().setPeigCommunication(true);
	   	for ( int i = 0; i < alPeigProviderRecord.size(); i ++)
		{
			// Providers without an id record, or whose record is not ON, are skipped and do not
			// affect the result.
			peigCore.getEngine().setActIdRecord (lfMain.findRecord( alPeigProviderRecord.get(i).getSpid() ));
			if (    peigCore.getEngine().getActIdRecord() != null
					   && (   peigCore.getEngine().getActIdRecord().getIdStatus() == ID_RECORD_STATUS_ON  )
					   && peigCore.getEngine().getActIdRecord() != null  )
			{
				String aimURL = peigCore.getEngine().getActIdRecord().getAimUrl();

		   		if (   (engine == null) && (!lfMain.getSxSpid().isEmpty()) )
				{
					for (char[] sxSpid : lfMain.getSxSpid())
					{
						peigCore.addSxSpid(sxSpid);
					}
				}
		    	try {
					// When the exchange returns AIM_RC_UU, any POMP_SYNC_REMOVED_AIM_ID in the
					// outgoing records that equals this provider's spid removes its display entry
					// and deletes its id record. The result is not changed in that case.
					if (peigCore.secondaryAimCommunication( engine, aimURL, peigCore.getEngine().getActIdRecord().getSpid(), alActionRecord, mode, false, true, false ) == PeigReturnCode.AIM_RC_UU) {
						for (PeigCoreActionRecord aiRecord : alActionRecord)
						{
							for (PeigCoreActionParameter aiParameter : aiRecord.getParameters( POMP_SYNC_REMOVED_AIM_ID ))
							{
								char[] spid = Arrays.clone( aiParameter.getCharParameterValue() );
								boolean isSame = Arrays.areEqual( spid, peigCore.getEngine().getActIdRecord().getSpid() );
								
								if (isSame)
								{
									peigCore.getIO().deleteDisplaySP(spid, peigCore.getIndex());
									peigCore.getEngine().getActIdRecord().deleteIdRecord( peigCore.getEngine().getLocalFactorMain());
								}
							}
						}
					}
					else {
						// NTD counts as OK, and the first status sets the result. A later non-OK
						// downgrades an OK, but a non-OK is never upgraded again. Example: OK then
						// KO gives KO, and KO then OK stays KO.
						PeigReturnCode status2 = peigCore
								.getEngine()
								.getActionInputRecord()
								.getExObjectStatus(POMP_R_STATUS);
						
						if (status2 == PeigReturnCode.PEIG_RC_NTD) {
							status2 = PeigReturnCode.PEIG_RC_OK;    					
						}
					
						
						if (returnCode == PeigReturnCode.PEIG_RC_UNKNOWN) {
							returnCode = status2;
						}
						
						if (    returnCode == PeigReturnCode.PEIG_RC_OK
								&& status2 != PeigReturnCode.PEIG_RC_OK  )
							returnCode = status2;						
					}
	
				} catch (Exception ex) {
					// A communication error sets PEIG_RC_SCE unless the result is already OK.
					// Example: an error first and an OK reply later leaves SCE. Any other
					// exception ends the broadcast.
					if ("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
						if (returnCode != PeigReturnCode.PEIG_RC_OK) {
							returnCode = PeigReturnCode.PEIG_RC_SCE;
						}
					}
					else {
						throw new UnsupportedOperationException ( ex );
					}
				}
			}
		}
	
		return returnCode;
	}

	public void  initPeigEncryption ()
	throws  Exception
	{	
		// A new random shared secret is generated with the length taken from the local security
		// profile, and its id restarts at 0.
		PeigCoreSecurityProfile  secProfile = new PeigCoreSecurityProfile ();
		
		secProfile.setRandomStringLength(lfMain.localSecurityProfile.getLfInternalPrimaryKeyLength());

		lfMain.setCurrentPeigSharedSecret(PeigCoreMath.getNewRs(secProfile));
		lfMain.setCurrentPeigSharedSecretId((long) 0);
	}

	public byte[] doPeigEncryption (
		byte[] ab,
		char[] sid,
		long    timestamp
		)
	throws   Exception
	{
		// Every sync encryption depends on the current shared secret, so an empty one raises
		// instead of producing output.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );

		// The HMAC algorithm, cipher, key length and coding all come from the local security
		// profile. sid and timestamp are passed through so each value is tied to a provider spid
		// and a record time.
		return PeigCoreMath.doLfSyncEncrypt( ab, lfMain.getCurrentPeigSharedSecret(), lfMain.localSecurityProfile.getLfSecretSyncHmacAlgorithm(), lfMain.localSecurityProfile.getLfSecretSyncEncryptionAlgorithm(), lfMain.localSecurityProfile.getLfInternalPrimaryKeyLength(), sid, timestamp, lfMain.localSecurityProfile.getLocalFactorCoding());
	}

	/** **********************************************************************************************
    primary lf sync encryption
    @param ab
    @return
	 * @throws  Exception
    ***********************************************************************************************/
	
	private byte[] doPeigPrimaryEncryption(
		byte[]  ab,
		PeigCoreExObject0LocalLink  extObject0
)
throws    Exception
{
	// The shared secret is wrapped with the link's secondary secret, passing a null sid and
	// Integer.MIN_VALUE widened to long as the timestamp. Without a secondary secret, the input
	// only goes through Arrays.clone and is not encrypted.
	byte[]  projectSecondarySecret = extObject0.getLinkSecondarySecret( lfMain.getLocalSecurityProfile().getAuthVectorLocalEncryptionHmacAlgorithm(), lfMain.getLocalSecurityProfile().getLocalFactorCoding() );
	if (projectSecondarySecret != null)
	{
		ab = PeigCoreMath.doLfSyncEncrypt( ab, projectSecondarySecret, lfMain.localSecurityProfile.getLfSecretSyncHmacAlgorithm(), lfMain.localSecurityProfile.getLfSecretSyncEncryptionAlgorithm(), lfMain.localSecurityProfile.getLfInternalPrimaryKeyLength(), null, (long) Integer.MIN_VALUE, lfMain.localSecurityProfile.getLocalFactorCoding() );
	}
	else {
		ab = Arrays.clone(ab);
	}
	
	return ab;
}

	/** **********************************************************************************************
    checks if is key the board is already in actResp
	 * @throws  Exception
    ***********************************************************************************************/
	
	private boolean isKeyTheBoardSynchronized (List<PeigCoreActionRecord> alActionRecord,  PeigLocalFactorBaseRecord  lfRecord)
	throws    Exception
    {
        // A linear scan over the list. It returns true as soon as one record carries both picture
        // keys and a local factor id equal to this record's id, and an empty list always gives
        // false.
        for ( int k = 0; k < alActionRecord.size(); k++)
        {
        	if ( alActionRecord.get(k).isActionParameter(POMP_SYNC_LF_PICTURE_KEY) && alActionRecord.get(k).isActionParameter(POMP_VERIFY_LF_ID))
        	{
        		if ( lfRecord.getLfId().equals(alActionRecord.get(k).getStringActionParameter(POMP_VERIFY_LF_ID)) )
        		{
        			return true;
        		}
        	}
        }
        
        return false;
    }
	
	private void syncAimUrl(PeigCoreEngine engine, int lfIndex, int spIndex,
			PeigCoreActionRecord aiRecord0) {
		// Two independent version tests can each require the URL, and an unknown or zero version
		// never does. The id record is looked up in this order: the provider's own record, then
		// the engine's act id record, the id buffer and the act secondary id record. Each fallback
		// is used only when it has a non-empty URL, and if none qualifies, no parameter is added.
		boolean addAimUrl = false;
		
		// peers older than version 6 need the AIM url explicitly
		if (    (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 )
				&& ( engine.getPeigCore().getOutVersion() != PeigCoreConstants.DRALENIA_VERSION_UNKNOWN)
				)
			addAimUrl = true;
		
		if (    (engine.getPeigCore().getSecondaryOutVersion() < 6 )
				&& ( engine.getPeigCore().getSecondaryOutVersion() != 0)
				)
			addAimUrl = true;
		
		if (addAimUrl) {
			PeigCoreIdRecord idRecord = lfMain.findRecord( lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().get(spIndex).getSpid());
			if (idRecord == null && engine.getActIdRecord() != null && engine.getActIdRecord().getAimUrl() != null && engine.getActIdRecord().getAimUrl().length() > 0) {
				idRecord = engine.getActIdRecord();
			}
			if (idRecord == null && engine.getIdBuffer() != null && engine.getIdBuffer().getAimUrl() != null && engine.getIdBuffer().getAimUrl().length() > 0) {
				idRecord = engine.getIdBuffer();
			}
			if (idRecord == null && engine.getActSecIdRecord() != null && engine.getActSecIdRecord().getAimUrl() != null && engine.getActSecIdRecord().getAimUrl().length() > 0) {
				idRecord = engine.getActSecIdRecord();
			}
			
			if (idRecord != null) {
				aiRecord0.addActionParameter( POMP_SYNC_LF_AIMURL, idRecord.getAimUrl());
			}
		}
	}

	/**
	    * synchronize new peig shared secret
		 * @throws  Exception
	*/

	public PeigCoreActionRecord  doBackwardPeigSharedSecretSync (
		PeigCoreActionRecord  aiRecord,
		PeigCoreExObject0LocalLink extObject0,
		char[] hsid)
	throws   Exception
	{
		// The record passed in is changed in place and returned. Without a secret it gets only the
		// no-secret flag. Otherwise it gets the version, the secret wrapped by
		// doPeigPrimaryEncryption and the secret id as decimal text.
		if (lfMain.isCurrentPeigSharedSecretEmpty())
		{
			aiRecord.addActionParameter( PO_PAR_PEIG_NO_SECRET);
		}
		else {
			aiRecord.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

			aiRecord.addActionParameter( POMP_SYNC_LF_INTERNAL_KEY, doPeigPrimaryEncryption( lfMain.getCurrentPeigSharedSecret(), extObject0 ) );
		
			aiRecord.addActionParameter( PO_PAR_PEIG_SECRET_REFRESH_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );
		}
		
		return aiRecord;
	}

	/**
	    * prepare replica synchronize 
		 * @throws  Exception
	*/

	public List <PeigCoreActionRecord>  doPrepareSynchronizeRf (
		List <PeigCoreActionRecord>  alActionRecord,
		char[]  aspid,
		PeigCoreEngine  engine,
		PeigObjectMethod  oMethod,
		boolean  ignoreCurrent
		)
	throws   Exception
	{	
		// The list is returned unchanged when there is no shared secret or no replica factor.
		// Otherwise records are appended to the caller's list, which is also what gets returned.
		if (lfMain.isCurrentPeigSharedSecretEmpty())  return alActionRecord;

		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();

		int  replicaIndex = lfMain.getReplicaFactorIndex();
		if (replicaIndex == Integer.MIN_VALUE)  return alActionRecord;
		
		for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecordList()) {			
			// Only replica factor entries with a reference id are used. They must match aspid
			// unless the method is POM_SYNCHRONIZE_REPLICA_RF, which takes all of them, and
			// ignoreCurrent excludes aspid itself. Example with entries A and B and aspid A:
			// another method without ignoreCurrent yields A, and REPLICA_RF with ignoreCurrent
			// yields only B.
			if (	   spRecord.getAuthVectorType() == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR
					&& (   Arrays.areEqual( spRecord.getSpid(), aspid )
							|| oMethod == PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF  )
							&& spRecord.getReferenceId() != Integer.MIN_VALUE
							&& (   !ignoreCurrent
									|| !Arrays.areEqual( spRecord.getSpid(), aspid )  )  )
			{	
				// The provider's position within the replica factor is needed so syncAimUrl can
				// look up its spid.
				int providerIndex = lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecordIndexBySpid( spRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR );

				PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();
			
				aiRecord0.setObjectType(IDO_TYPE_LOCAL_FACTOR_SYNCHRO);

				aiRecord0.setAction(oMethod);

				aiRecord0.addPeigTimestampParameter( timestamp );

				aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

				aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

				aiRecord0.addActionParameter( POMP_USE_REPLICA_FACTOR );

				aiRecord0.addActionParameter( POMP_SYNC_LF_TECHNOLOGY, LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA.getIntValue() );

				aiRecord0.addActionParameter( POMP_SYNC_LF_SPID, spRecord.getSpid() );

				syncAimUrl( engine, replicaIndex, providerIndex, aiRecord0 );

				aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_NAME, spRecord.getPoName() );
			
				aiRecord0.addActionParameter( POMP_VERIFY_LF_OBJECT_TYPE_NAME, spRecord.getExtObjectType().getValue() );
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_REFERENCE, doPeigEncryption( spRecord.getReferenceAuthValue(), spRecord.getSpid(), timestamp ), spRecord.getReferenceId() );
			
				aiRecord0.addActionParameter( PO_PAR_PEIG_USED_SECRET_ID, Arrays.clone(String.valueOf(lfMain.getCurrentPeigSharedSecretId()).toCharArray()) );

				aiRecord0.addActionParameter( POMP_VERIFY_LF_AUTH_VECTOR_ITEM, spRecord.getAuthVectorType().getValue() );
			
				aiRecord0.addActionParameter( POMP_SYNC_LF_TYPE, spRecord.getLocalFactorType().getIntValue() );

				alActionRecord.add( aiRecord0 );
			}
		}
		
		// POM_SYNCHRONIZE_REPLICA_RF always produces at least one record. When the list, including
		// any entries the caller passed in, is still empty, a bare record carrying only the
		// replica flag is added.
		if (oMethod == PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF)
		{
			if (alActionRecord.isEmpty())
			{
				PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();
			
				aiRecord0.setObjectType(IDO_TYPE_LOCAL_FACTOR_SYNCHRO);

				aiRecord0.setAction(POM_SYNCHRONIZE_REPLICA_RF);

				aiRecord0.addPeigTimestampParameter( timestamp );

				aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

				aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

				aiRecord0.addActionParameter( POMP_USE_REPLICA_FACTOR );

				alActionRecord.add( aiRecord0 );
			}
		}

		return alActionRecord;
	}

	/**
	    * replica synchronized - rf local id must be marked as sync
		 * @throws  Exception
	*/

	public void  doConfirmReplicaSynchronizeRf (
		PeigCoreEngine  engine
		)
	throws  Exception
	{	
		// During an enforced delete no acknowledgement is produced. Otherwise a missing secret or
		// a missing replica factor raises.
		if (engine.isEnforcedDelete())  return;
		
		if (lfMain.isCurrentPeigSharedSecretEmpty())  throw new UnsupportedOperationException ( "PEIG Core - unsupported feature " );

		long   timestamp = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis ();

		int  replicaIndex = lfMain.getReplicaFactorIndex();
		if (replicaIndex == Integer.MIN_VALUE)  throw new  UnsupportedOperationException( "PEIG Core - unsupported feature " );

        boolean addAckRecord = true;
        // Each existing ack record in the engine output is completed with the replica spids it
        // lacks, read by index until the value is null. Example: an ack listing A, with replica
        // entries A and B, gets B appended. Any existing ack record stops a new one from being
        // created.
        for( PeigCoreActionRecord aiRecord : engine.getAllActionOutputRecords() )
        {
        	if ( aiRecord.getAction() ==  POM_SYNCHRONIZE_RF_ACK )
        	{
        		for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecordList()) {
        			if (    spRecord.getAuthVectorType() == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR)
        			{
        				char[] sid;
        				int  idx = 0;
        				addAckRecord = true;
        				do {
        					sid = Arrays.clone( aiRecord.getCharActionParameter(POMP_SYNC_LF_SPID, idx) );
        					if (sid != null)
        					{
        						if (Arrays.areEqual(sid, spRecord.getSpid()))
        							addAckRecord = false;
        					}
        					idx ++;
        				}
        				while (sid != null);
        				if (addAckRecord)
        				{
        					aiRecord.addActionParameter(POMP_SYNC_LF_SPID, spRecord.getSpid());
        				}
        			}
        		}
        		addAckRecord = false;
        	}
        }
		// With no ack record in the output, a new one is added listing every replica factor spid.
		// Only this new record uses the timestamp.
		if (addAckRecord)
		{		
			PeigCoreActionRecord  aiRecord0 = new PeigCoreActionRecord ();
		
			aiRecord0.setObjectType(IDO_TYPE_LOCAL_FACTOR_SYNCHRO);

			aiRecord0.setAction( POM_SYNCHRONIZE_RF_ACK );

			aiRecord0.addPeigTimestampParameter( timestamp );

			aiRecord0.addActionParameter( POMP_SYNC_EVENT_ID, PeigCryptoServices.generateUUID() );

			aiRecord0.addActionParameter( POMP_PEIG_VERSION, PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION_NAME );

			aiRecord0.addActionParameter( POMP_USE_REPLICA_FACTOR );

			for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecordList()) {
				if (    spRecord.getAuthVectorType() == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR) 
				{
					aiRecord0.addActionParameter(POMP_SYNC_LF_SPID, spRecord.getSpid());
				}
			}
			
			engine.addActionOutputRecord(aiRecord0);
		}
	}

	/**
	    * prepare final replica synchronize 
		 * @throws  Exception
	*/

	public void  doPrepareFinalRfSynchronization (
		char[]  spid,
		PeigCoreEngine  engine
		)
	throws   Exception
	{		
		  //1 Final replica synchronization
		  //- prepare final replica synchronization

  		int replicaIndex = lfMain.getReplicaFactorIndex();

  		// For every replica entry except spid, doPrepareSynchronizeRf is called with that entry's
  		// spid and the final method, so each call matches only that entry. ignoreCurrent comes
  		// from the link: with entries A, B, C and spid A, false yields records for B and C, while
  		// true yields none.
  		List <PeigCoreActionRecord>  syncAiRecords = new ArrayList <PeigCoreActionRecord> ();

  		for (int i = 0; i < lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecordList().size(); i ++)
  		{
			  if (!Arrays.areEqual( spid, lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecord(i).getSpid()  ))
			  {
	    		  syncAiRecords = doPrepareSynchronizeRf( syncAiRecords, lfMain.getCurrentLfRecord().get(replicaIndex).getSpRecord(i).getSpid(), engine, POM_SYNCHRONIZE_REPLICA_RF_FINAL, engine.getExtObject0().getLocalLink().isTargetPeigRf() );
			  }
  		}

  		// The records are appended to lfSync without resetting it, so they are sent later by
  		// doPreparedSyncLf together with anything already pending.
  		if ( !syncAiRecords.isEmpty() )
	    {    	
			  for (PeigCoreActionRecord aiRecord : syncAiRecords)
			  {
				  lfSync.add( aiRecord );
			  }
	    }
	}

	
	/**
	 * @return the lfSync
	 */
	public List <PeigCoreActionRecord> getLfSync() {
		// This returns the live pending list, so changes made by the caller or by a later
		// doSynchronizeReplica affect what gets sent.
		return lfSync;
	}
}
