package com.dralenia.peig_core;

import static com.dralenia.peig_core.enums.PeigObjectParameter.*;

import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.peig_core.local_factor.PeigLocalFactorSecretArchiveRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the PEIG management external object (type 0): creating it on an identity record,
 * applying profile and local factor settings, and syncing secret refresh and revocation.
 */
public class PeigCoreExObject0 {

	/**
	 * This class only ever sets these flags to true, so once set they stay set for later calls on
	 * the same instance.
	 */
	protected boolean isPersonalFactor = false;
	protected boolean isComfortFactor = false;

	protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);


	public void doSynchronizePeigAction(PeigLocalFactorMain localFactorMain,
			PeigCoreActionRecord sorR5, List<PeigCoreAimIdRecord> aimList, int communicationMethod) throws Exception{
		if (aimList.isEmpty())
			return;
		// A separate core is built on the same index, environment and sender, with the local
		// engine as primary and its asked state copied.
		PeigCore baseP = new PeigCore(localFactorMain.getEngine().getIndex(), localFactorMain.getEngine().getPeigCore().getPeigCoreEnv(),
				localFactorMain.getEngine().getPeigCore().getR5Sender());
		baseP.getEngine().setPrimaryPeigCore(localFactorMain.getEngine().getPeigCore());
		if (localFactorMain.getEngine().isAsked()) {
			baseP.getEngine().setAsked();
		}
		for (PeigCoreAimIdRecord aimRecord : aimList) {
			// Each aim gets its own single-action list.
			List<PeigCoreActionRecord> compressActions = new ArrayList<>();
			compressActions.add(sorR5);
			try {
				// Methods 0 and 2 differ only in the seventh flag. Any other value throws on the
				// first aim, and because that message differs from the one swallowed below, it
				// propagates.
				if (communicationMethod == 0) {
					baseP.secondaryAimCommunication(null, aimRecord.getAimUrl(), aimRecord.getSpid(), compressActions, communicationMethod,
							false, true, false);
				}
				else if (communicationMethod == 2) {
					baseP.secondaryAimCommunication(null, aimRecord.getAimUrl(), aimRecord.getSpid(), compressActions, communicationMethod,
							false, false, false);
				}
				else
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				if (sorR5.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_MY_REVOCATION) {
					// After a revocation sync that ends with AIM_RC_UU, the local identity is
					// removed unless it is a replica factor. The displayed SP entry is deleted
					// before the record itself.
					if (baseP.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
						PeigCoreIdRecord peigCoreIdRecord = localFactorMain.findRecord(aimRecord.getSpid());
						if (!localFactorMain.getControl().isReplicaFactor(peigCoreIdRecord)) {
							localFactorMain.getEngine().getPeigCore().getIO().deleteDisplaySP(
									aimRecord.getSpid(), localFactorMain.getEngine().getPeigCore().getIndex());
							peigCoreIdRecord.deleteIdRecord(localFactorMain);
						}
					}
				}
			}
			catch (Exception e) {
				// Only the secondary communication error with exactly this message is swallowed,
				// and the loop moves on to the next aim; any other exception stops the remaining
				// aims.
				if (!"PEIG Core - secondary communication error ".equals(e.getMessage()))
					throw e;
			}
		}
	}

	void doUpdate(PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine, List<PeigCoreActionRecord> actionsRecords, PeigCoreExObject0LocalLink localLink) throws Exception{
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		// Integer.MAX_VALUE is the not-found result; the management object is created and looked
		// up again so index points at it.
		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		// The management object is created even when there are no actions to apply.
		if (actionsRecords.isEmpty())
			return;
		// The PEIG version is checked before any action is applied.
		engine.getLocalFactorMain().getUpdate().verifyPeigVersion(actionsRecords);

		for (int i = 0; i < actionsRecords.size(); i++) {
			if ((actionsRecords.get(i).getObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT)
					&& (actionsRecords.get(i).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH)) {
				doPeigSecretUpdate(targetPeigCoreIdRecord, engine, actionsRecords.get(i));
			}
			if (actionsRecords.get(i).getObjectType() == EOPTypeName.IDO_TYPE_XOBJECT_PARAMS) {
				// Values are read from the engine's current input record; each profile field
				// changes only when its parameter is present.
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_SIGNATURE_CODING_NAME)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setSignatureCodingName(engine.getActionInputRecord().getStringActionParameter(PO_PROF_SIGNATURE_CODING_NAME));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_DELAY)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_DELAY));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_TIME)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_BUFFER_TIME));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
				}
				// Only the first parameter record is applied; a secret refresh record placed after
				// it in the list is not processed by this loop.
				break;
			}
		}

		// no updates for enforced delete
		if (!engine.isEnforcedDelete()) {
			engine.getLocalFactorMain().getUpdate().updateLf(targetPeigCoreIdRecord, engine, 
					targetPeigCoreIdRecord.getExtObjectRecord(index), actionsRecords, localLink);
			engine.getPeigCore().setUpdatedLfSpid(targetPeigCoreIdRecord.getSpid());
		}
	}

	/**
	 * Applies a replica secret refresh once per event and always queues a confirmation carrying
	 * the event id and AIM timestamp.
	 */
	public void doPeigSecretUpdate(PeigCoreIdRecord idRecord1, PeigCoreEngine engine, PeigCoreActionRecord receivedInputActionRecord) throws Exception {
		// get Event ID
		char[] eventId = receivedInputActionRecord.
				getCharActionParameter(POMP_SYNC_EVENT_ID);

		// time stamp of the event
		long newPeigSecretId = receivedInputActionRecord.getAimTimeStamp();

		// get new secret
		byte[] newPeigSecret = receivedInputActionRecord.
				getByteActionParameter(PO_PAR_PEIG_SECRET_REFRESH_VALUE);
		// This throws NumberFormatException if the secondary parameter is not a decimal long; that
		// happens before any event or secret state is changed.
		long newPeigSecretTimeStamp = Long.parseLong(
				receivedInputActionRecord.getStringSecondaryActionParameter(PO_PAR_PEIG_SECRET_REFRESH_VALUE));
		String hashAsString = receivedInputActionRecord.
				getStringActionParameter(PO_PAR_PEIG_SECRET_REFRESH_HASH_NAME);

		// check whether the same event was not processed previously
		{
			PeigCoreEventRecord event =
					engine.getPeigCore().getMemory().findEvent(
							eventId, engine.getIndex(),
							PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_PEIG_REFRESH_SYNC);
			// A replay of an already recorded event with the same timestamp skips the secret
			// recomputation but still falls through to the confirmation below, so repeated
			// delivery is answered without changing the secret twice.
			boolean newEventInMemory = ((event != null) && (event.getTimeStamp() == newPeigSecretId));
			if (!newEventInMemory) {
				// check whether the peigSecret is newer
				if (newPeigSecretId <= engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {
					// unexpected error
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
	
				// add Event in memory
				event = new PeigCoreEventRecord(eventId, newPeigSecretId,
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_PEIG_REFRESH_SYNC, engine.getIndex());
				// The event is recorded before the secret is derived, so an event that arrives
				// while the current secret is empty is still marked as processed and confirmed
				// without any secret change.
				engine.getPeigCore().getMemory().addEvent(event);

				// check whether current peigShareSecret was not destroyed
				if (!engine.getLocalFactorMain().isCurrentPeigSharedSecretEmpty()) {
					// calculate new shared peigSecret
					byte[] result = engine.getLocalFactorMain().getCurrentPeigSharedSecret();
					// New secret = hash(current secret || refresh value || refresh constant),
					// using the hash named by hashAsString; with a 32-byte secret and a 32-byte
					// refresh value the hash input is 64 bytes plus the constant's length.
					result = com.dralenia.tools.Arrays.concatenateByteArrays(result, newPeigSecret);
					result = com.dralenia.tools.Arrays.concatenateByteArrays(result, 
							PeigCoreConstants.PEIG_SECRET_REFRESH_CONSTANT);
					result = PeigCoreMath.getHash(result, hashAsString);

					// replacing new PeigSecret
					PeigLocalFactorSecretArchiveRecord localFactorSecretArchiveRecord = 
							new PeigLocalFactorSecretArchiveRecord();
					// The archive record must read the current secret and id before they are
					// overwritten below.
					localFactorSecretArchiveRecord. setSecret(
							engine.getLocalFactorMain().getCurrentPeigSharedSecret());
					localFactorSecretArchiveRecord.setSecretId(
							engine.getLocalFactorMain().getCurrentPeigSharedSecretId());

					// insert to archive
					engine.getLocalFactorMain().addCurrentPeigSharedSecretArchive(
							localFactorSecretArchiveRecord);

					// insert new PeigShareSecret
					engine.getLocalFactorMain().setCurrentPeigSharedSecret(result);
					// The stored id comes from the refresh value's secondary parameter, while the
					// freshness check above compares the event's AIM timestamp against the current
					// id.
					engine.getLocalFactorMain().setCurrentPeigSharedSecretId(newPeigSecretTimeStamp);
				}
			}
		}

		// replying secret update signal
		final PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
		// The confirmation is sent for new events, replays and the empty-secret case alike.
		actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actionRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH);
		actionRecord.addSyncConfirmation(eventId, newPeigSecretId);
		engine.addActionOutputRecord(actionRecord);
		return;
	}

	/**
	 * Ensures the management object exists, runs the local factor update with all input records,
	 * then stores the requested factor settings.
	 */
	void initMgmtObject (PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine) throws Exception {
		/* ************************************************************************************ */
		// create Target EO
		/* ************************************************************************************ */
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);

		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		/* ************************************************************************************ */
		// Init Reference ID update
		/* ************************************************************************************ */
		engine.getLocalFactorMain().getUpdate().updateLf(targetPeigCoreIdRecord, engine, 
				targetPeigCoreIdRecord.getExtObjectRecord(index), engine.getAllActionInputRecords(), localLink);

		/* ************************************************************************************ */
		// read which local factors are requested
		/* ************************************************************************************ */
		if ((engine.getActionInputRecord() != null)
				&& (!engine.getActionInputRecord().isClearEmpty())) {
			// Presence of the parameter enables the factor; its value is not read.
			if (engine.getActionInputRecord().isActionParameter(POMP_USE_PERSONAL_FACTOR)) {
				isPersonalFactor = true;
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_USE_COMFORT_FACTOR)) {
				isComfortFactor = true;
			}
		}

		/* ************************************************************************************ */
		// Saving new ExtObject setting
		/* ************************************************************************************ */
		if (isPersonalFactor || isComfortFactor) {
			// Profile settings are saved only when at least one local factor was requested.
			setLfSupport(targetPeigCoreIdRecord, engine);
		}
	}

	void setLfSupport(PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine) throws Exception{
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		// A null or cleared input record leaves the profile unchanged.
		if ((engine.getActionInputRecord() != null)
				&& (!engine.getActionInputRecord().isClearEmpty())) {
			PeigCoreExtObjectProfile extObjectProfile = 
					new PeigCoreExtObjectProfile();
			extObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

			if (engine.getActionInputRecord().isActionParameter(PO_PROF_SIGNATURE_CODING_NAME)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setSignatureCodingName(engine.getActionInputRecord().getStringActionParameter(PO_PROF_SIGNATURE_CODING_NAME));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_DELAY)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_DELAY));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_TIME)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_BUFFER_TIME));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED));
			}

			// Reference ID lists go to the local factor control, not into the profile.
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_INIT_REFERENCE_ID)) {
				List<Integer> initPersonalFactorReferenceId = engine.getActionInputRecord().
						getIntListActionSecondaryParameters(POMP_SYNC_LF_INIT_REFERENCE_ID);
				engine.getLocalFactorMain().getControl().setInitPersonalFactorReferenceId(initPersonalFactorReferenceId);
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_INIT_CF_REFERENCE_ID)) {
				List<Integer> initComfortFactorReferenceId = engine.getActionInputRecord().
						getIntListActionSecondaryParameters(POMP_SYNC_LF_INIT_CF_REFERENCE_ID);
				engine.getLocalFactorMain().getControl().setInitComfortFactorReferenceId(initComfortFactorReferenceId);
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
			}
		}
	}
}
