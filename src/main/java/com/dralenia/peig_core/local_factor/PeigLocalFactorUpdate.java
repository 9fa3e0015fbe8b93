package com.dralenia.peig_core.local_factor;

import com.dralenia.peig_core.PeigCoreActionParameter;
import com.dralenia.peig_core.PeigCoreActionRecord;
import com.dralenia.peig_core.PeigCoreConstants;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreEventRecord;
import com.dralenia.peig_core.PeigCoreExObject0LocalLink;
import com.dralenia.peig_core.PeigCoreExtObjectRecord;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.tools.Arrays;

import java.util.List;

/**
 * Applies the local factor records that other PEIGs of the same user synchronized through the AIM
 * (the records PeigLocalFactorSynchronization builds: IDO_TYPE_LOCAL_FACTOR_SYNCHRO with
 * POM_SYNCHRONIZE_NEW_LF, _CHANGED_LF, _CHANGED_LF_REFERENCE or _REVOKED_LF), and decrypts what
 * they carry with the PEIG shared secret.
 */
public class PeigLocalFactorUpdate {

	private final PeigLocalFactorMain lfMain;

	/** spid of an identity being re-initialised, kept for the replica sync that follows */
	private char[] reinitSpid = null;

	/** set when a synchronized record comes from a PEIG with a newer local factor version */
	private boolean isNewerPeig = false;

	/** time stamp of the last personal factor recovery applied here; older sync records are old */
	private long lfRecoveryTimeStamp = Long.MIN_VALUE;

	public PeigLocalFactorUpdate(PeigLocalFactorMain lfMain) {
		this.lfMain = lfMain;
	}

	/**
	 * Applies every local factor sync record of the list that this PEIG has not applied yet: the
	 * local factor is found by its id (or created with the technology, name and picture keys that
	 * the record carries), and the provider record of the synchronized spid gets the decrypted
	 * reference. Each applied record is stored as an unconfirmed LF_SYNC event, which
	 * PeigLocalFactorMain.getLfConfirmation confirms to the AIM, and the object's last PEIG sync
	 * time stamp moves on. Nothing is applied from a PEIG with a newer local factor version.
	 */
	public void updateLf(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigCoreExtObjectRecord extObjectRecord,
			List<PeigCoreActionRecord> actionRecords, PeigCoreExObject0LocalLink link) throws Exception {
		if (actionRecords == null || actionRecords.isEmpty()) {
			return;
		}
		verifyPeigVersion(actionRecords);
		if (isNewerPeig) {
			return;
		}
		boolean changed = false;
		for (PeigCoreActionRecord record : actionRecords) {
			if (!isLfSyncRecord(record) || !isFirstPfSync(record, engine, extObjectRecord)) {
				continue;
			}
			if (applyRecord(record, link)) {
				char[] eventId = record.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
				if (eventId != null) {
					engine.getPeigCore().getMemory().addEvent(new PeigCoreEventRecord(eventId, record.getPeigTimeStamp(),
							PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_LF_SYNC, engine.getIndex()));
				}
				if (extObjectRecord != null && record.getPeigTimeStamp() > extObjectRecord.getLastPeigSyncTimeStamp()) {
					extObjectRecord.setLastPeigSyncTimeStamp(record.getPeigTimeStamp());
				}
				changed = true;
			}
		}
		if (changed) {
			lfMain.syncStore();
		}
	}

	private static boolean isLfSyncRecord(PeigCoreActionRecord record) {
		if (record == null || record.getObjectType() != EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) {
			return false;
		}
		PeigObjectMethod action = record.getAction();
		return action == PeigObjectMethod.POM_SYNCHRONIZE_NEW_LF || action == PeigObjectMethod.POM_SYNCHRONIZE_CHANGED_LF
				|| action == PeigObjectMethod.POM_SYNCHRONIZE_CHANGED_LF_REFERENCE
				|| action == PeigObjectMethod.POM_SYNCHRONIZE_REVOKED_LF;
	}

	/**
	 * One record: returns false when it names no local factor, spid or reference.
	 */
	private boolean applyRecord(PeigCoreActionRecord record, PeigCoreExObject0LocalLink link) throws Exception {
		String lfId = record.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID);
		char[] spid = record.getCharActionParameter(PeigObjectParameter.POMP_SYNC_LF_SPID);
		byte[] encryptedReference = record.getByteActionParameter(PeigObjectParameter.POMP_SYNC_LF_REFERENCE);
		if (lfId == null || spid == null || encryptedReference == null) {
			return false;
		}
		long timestamp = record.getPeigTimeStamp();
		long secretId = usedSecretId(record);
		byte[] reference = doPeigDecryption(encryptedReference, spid, timestamp, secretId);

		int lfIndex = lfMain.getLfRecordByName(lfId);
		PeigLocalFactorBaseRecord lfRecord;
		if (lfIndex == Integer.MIN_VALUE) {
			lfRecord = new PeigLocalFactorBaseRecord();
			lfRecord.setLfId(lfId);
			if (record.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_TECHNOLOGY)) {
				lfRecord.setLocalFactorTechnologyIndex(LocalFactorTechnology.create(
						record.getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_TECHNOLOGY)));
			}
			lfRecord.setLfDisplayName(record.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_DISPLAY_NAME));
			lfRecord.setLfInternalId(record.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_ID));
			// the LF list and the temporary list are kept parallel
			lfMain.getCurrentLfRecord().add(lfRecord);
			PeigLocalFactorTemporaryBaseRecord tmpRecord = new PeigLocalFactorTemporaryBaseRecord();
			tmpRecord.setLocalFactorTechnologyIndex(lfRecord.getLocalFactorTechnologyIndex());
			lfMain.getCurrentTmpLfRecord().add(tmpRecord);
		} else {
			lfRecord = lfMain.getCurrentLfRecord().get(lfIndex);
		}

		storePictureKeys(record, lfRecord, spid, timestamp, secretId);

		AuthVectorType authVectorType = AuthVectorType.create(
				record.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM));
		if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN) {
			authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
		}
		int referenceId = record.getIntegerSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_LF_REFERENCE, 0);

		PeigLocalFactorProviderRecord spRecord = lfRecord.getSpRecordBySpid(spid, authVectorType);
		if (spRecord == null) {
			spRecord = new PeigLocalFactorProviderRecord();
			spRecord.setSpid(Arrays.clone(spid));
			spRecord.setAuthVectorType(authVectorType);
			if (record.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_TYPE)) {
				spRecord.setLocalFactorType(LocalFactorTechnology.create(
						record.getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_TYPE)));
			} else {
				spRecord.setLocalFactorType(lfRecord.getLocalFactorTechnologyIndex());
			}
			spRecord.setPoName(record.getCharActionParameter(PeigObjectParameter.POMP_VERIFY_LF_OBJECT_NAME));
			spRecord.setExtObjectType(EOPTypeName.create(
					record.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_OBJECT_TYPE_NAME)));
			spRecord.setAimUrl(record.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_AIMURL));
			if (record.isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
				spRecord.setLocalFactorBufferTime(record.getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
			}
			if (record.isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
				spRecord.setLocalFactorBufferRefreshEnabled(
						record.getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
			}
			lfRecord.addSpRecord(spRecord, record.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REVOKED_LF);
		}
		spRecord.setReferenceAuthValue(reference);
		spRecord.setReferenceId(referenceId);
		spRecord.setLastLfChangeTimeStamp(timestamp);
		if (record.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REVOKED_LF) {
			spRecord.setNewReferenceTimeStamp(timestamp);
		}
		return true;
	}

	/**
	 * Picture keys of a picture keyboard: the plain value and the decrypted hash of each go to the
	 * keyboard data of the local factor's internal id.
	 */
	private void storePictureKeys(PeigCoreActionRecord record, PeigLocalFactorBaseRecord lfRecord, char[] spid,
			long timestamp, long secretId) throws Exception {
		List<PeigCoreActionParameter> keys = record.getParameters(PeigObjectParameter.POMP_SYNC_LF_PICTURE_KEY);
		String internalId = record.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_ID);
		if (keys == null || keys.isEmpty() || internalId == null) {
			return;
		}
		if (lfRecord.getLfInternalId() == null) {
			lfRecord.setLfInternalId(internalId);
		}
		PeigLocalFactorBackupData data = new PeigLocalFactorBackupData(internalId);
		for (PeigCoreActionParameter key : keys) {
			data.add(doPeigDecryption(key.getByteParameterSecondaryValue(), spid, timestamp, secretId),
					key.getByteParameterValue());
		}
		lfMain.setLocalFactorKeyBoardData(data);
	}

	private static long usedSecretId(PeigCoreActionRecord record) {
		String id = record.getStringActionParameter(PeigObjectParameter.PO_PAR_PEIG_USED_SECRET_ID);
		return id == null ? Long.MIN_VALUE : Long.parseLong(id);
	}

	/**
	 * Decrypts what PeigLocalFactorSynchronization.doPeigEncryption made: the same spid and time
	 * stamp, with the PEIG shared secret of the given id (the current secret, or one of the
	 * archive; Long.MIN_VALUE takes the current one).
	 */
	public byte[] doPeigDecryption(byte[] data, char[] spid, long timestamp, long secretId) throws Exception {
		if (data == null) {
			return null;
		}
		byte[] secret = null;
		if (secretId == Long.MIN_VALUE || secretId == lfMain.getCurrentPeigSharedSecretId()) {
			secret = lfMain.getCurrentPeigSharedSecret();
		} else if (lfMain.getCurrentPeigSharedSecretArchive() != null) {
			for (PeigLocalFactorSecretArchiveRecord archived : lfMain.getCurrentPeigSharedSecretArchive()) {
				if (archived.getSecretId() == secretId) {
					secret = archived.getSecret();
					break;
				}
			}
		}
		if (secret == null) {
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		}
		PeigLocalSecurityProfile p = lfMain.getLocalSecurityProfile();
		return PeigCoreMath.doLfSyncDecrypt(data, secret, p.getLfSecretSyncHmacAlgorithm(), p.getLfSecretSyncEncryptionAlgorithm(),
				p.getLfInternalPrimaryKeyLength(), spid, timestamp, p.getLocalFactorCoding());
	}

	/**
	 * Decrypts what the primary PEIG of a local link encrypted for this one
	 * (PeigLocalFactorSynchronization.doPeigPrimaryEncryption): the key comes from the link's
	 * secret; without a link secret the data came unencrypted.
	 */
	public byte[] doPeigPrimaryDecryption(byte[] data, PeigCoreExObject0LocalLink link) throws Exception {
		if (data == null) {
			return null;
		}
		PeigLocalSecurityProfile p = lfMain.getLocalSecurityProfile();
		byte[] secret = link == null ? null
				: link.getLinkSecondarySecret(p.getAuthVectorLocalEncryptionHmacAlgorithm(), p.getLocalFactorCoding());
		if (secret == null) {
			return Arrays.clone(data);
		}
		return PeigCoreMath.doLfSyncDecrypt(data, secret, p.getLfSecretSyncHmacAlgorithm(), p.getLfSecretSyncEncryptionAlgorithm(),
				p.getLfInternalPrimaryKeyLength(), null, (long) Integer.MIN_VALUE, p.getLocalFactorCoding());
	}

	public char[] getReinitSpid() {
		return reinitSpid;
	}

	public void setReinitSpid(char[] spid) {
		this.reinitSpid = Arrays.clone(spid);
	}

	/**
	 * Marks the PEIG as outdated when a record names a local factor version newer than this PEIG's
	 * (or one it does not know).
	 */
	public void verifyPeigVersion(List<PeigCoreActionRecord> actionRecords) {
		if (actionRecords == null) {
			return;
		}
		for (PeigCoreActionRecord record : actionRecords) {
			if (record == null || !record.isActionParameter(PeigObjectParameter.POMP_PEIG_VERSION)) {
				continue;
			}
			String version = record.getStringActionParameter(PeigObjectParameter.POMP_PEIG_VERSION);
			int index = -1;
			for (int i = 1; i < PeigCoreConstants.PEIG_LOCAL_FACTOR_VERSION.length; i++) {
				if (PeigCoreConstants.PEIG_LOCAL_FACTOR_VERSION[i] != null
						&& PeigCoreConstants.PEIG_LOCAL_FACTOR_VERSION[i].equals(version)) {
					index = i;
					break;
				}
			}
			if (index < 0 || index > PeigCoreConstants.LOCAL_FACTOR_CURRENT_VERSION) {
				isNewerPeig = true;
			}
		}
	}

	public boolean isNewerPeig() {
		return isNewerPeig;
	}

	/**
	 * True when the sync record has not been applied here yet: its event is not stored, it is
	 * not older than the last recovery, and not older than the object's last PEIG sync.
	 */
	public boolean isFirstPfSync(PeigCoreActionRecord record, PeigCoreEngine engine, PeigCoreExtObjectRecord extObjectRecord) {
		long timestamp = record.getPeigTimeStamp();
		if (lfRecoveryTimeStamp != Long.MIN_VALUE && timestamp <= lfRecoveryTimeStamp) {
			return false;
		}
		if (extObjectRecord != null && extObjectRecord.getLastPeigSyncTimeStamp() > 0
				&& timestamp < extObjectRecord.getLastPeigSyncTimeStamp()) {
			return false;
		}
		char[] eventId = record.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
		return eventId == null || engine.getPeigCore().getMemory().findEvent(eventId, engine.getIndex(),
				PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_LF_SYNC) == null;
	}

	public void setLfRecoveryTimeStamp(long timestamp) {
		this.lfRecoveryTimeStamp = timestamp;
	}
}
