/*
 * Verifies a replica's local factor during a PEIG local-link step, reports the result in the
 * engine's output action record, and finishes or rolls back replica processing. Per-instance
 * fields hold the current replica action and flags that shape both paths, so the same instance
 * must serve the verification and the later replicaEnd call. secondaryLfVerification2 checks the
 * factor through the replica, adds an R_STATUS of COR, ULF or BLR to the output, and recalls
 * factors on failure. In verify-only mode it sets the engine status; otherwise it waits for the
 * secondary AIM and takes the status from its reply. Other helpers collect local factor ids from
 * synchronize input records, fill or refresh the management object profile, and set the replica
 * direction.
 */
package com.dralenia.peig_core;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.ReplicaType;
import com.dralenia.tools.Arrays;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds replica state across calls on one engine run; action starts as POMP_UNKNOWN, and while it
 * stays there replicaEnd does nothing and no backward synchronization starts from the action test.
 */
public class PeigCoreExObject0LocalLink {

	/*
	 * Current replica action.
	 */
	private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;

	/**
	 * When true, a successful verification always starts backward synchronization, whatever the
	 * engine's lfSync state or the current action.
	 */
	private boolean isBacwardLfSync = false;

	/**
	 * Set by changeMyHomeAim to the value of Arrays.clone on the home AIM spid, taken before
	 * localFactorMain is switched to the new home AIM.
	 */
	private char[] oldHomeAimSpid = null;

	/**
	 * Together with a non-OK engine status, makes replicaEnd clear the shared secret and temporary
	 * replica factor and restore enforced home AIM flags from aimIds.
	 */
	private boolean isNoReplica = false;
	/**
	 * Read only in the replicaEnd cleanup branch, which iterates it, so it must be non-null
	 * whenever isNoReplica is set and the status is not OK.
	 */
	private List<PeigCoreAimIdRecord> aimIds = null;

	/**
	 * With an automatic direction parameter, the pair decides isTargetPeigRf: it becomes true only
	 * when the requested direction names the opposite role to isSecondaryPeig.
	 */
	private boolean isSecondaryPeig = false;
	private boolean isTargetPeigRf = false;

	/**
	 * Verification of valid secondary Peig local factor.
	 *
	 * @return resulting Peig status
	 */
	private PeigReturnCode secondaryLfVerification2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean verifyOnly,
			String replicaFactorSyncSenderId, List<String> lfIdList) throws Exception {

		//real Replica data verification
		PeigReturnCode rc = engine.localFactorMain.getReplica().verifyReplicaLocalFactor2(idRecord, engine, action);

		// On success the COR status is always written to the output record, but the engine status
		// changes only in verify-only mode, because a full run takes its result from the peer's
		// reply instead.
		if (rc == PeigReturnCode.PEIG_RC_OK) {

			// no error
			engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
			if (verifyOnly) {
				engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
			}

			// Backward synchronization runs when forced by the flag, or when the local factor is
			// not yet synchronized and the action is an explicit primary or secondary replica; the
			// two home-implicit actions do not pass this second test.
			if (isBacwardLfSync || (!engine.localFactorMain.isLfSync()
					&& ((action == PeigObjectParameter.POMP_PRIMARY_REPLICA
					|| action == PeigObjectParameter.POMP_SECONDARY_REPLICA)))) {

				// backward synchronization
				doBacwardLfSynchronization(idRecord, engine);
			}
		} else {

			// Every non-OK result first recalls each listed local factor and then the replica
			// factor, before the break request and status are written.
			recallReplica(engine, lfIdList);

			// Only ULF keeps its own code; every other failure code, whatever it is, is reported
			// as BLR, and both ask the peer to break the replica.
			if (rc == PeigReturnCode.PEIG_RC_ULF) {
				// unknown Local Factor

				engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
				engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
				if (verifyOnly) {
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
				}

			} else {

				// bad Local factor or bad replica
				engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
				engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
				if (verifyOnly) {
					engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
				}

			}
		}

		// Verify-only returns the status set just above (COR, ULF or BLR) and leaves the engine
		// waiting for the next request.
		if (verifyOnly) {
			engine.getWaitingControl().setWaitingRequest(true);
			return engine.getStatusPeig();
		} else {
			// A full run marks the output as a local-link action on the type 0 management object,
			// adds the buffered RF acknowledgements, and only then blocks in the secondary AIM
			// wait, so the reply can see them.
			engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
			engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

			engine.localFactorMain.getUtils().addFromRfAckBuffer(engine);

			engine.getPeigCore().secondaryAimWaitServiceCall(replicaFactorSyncSenderId);

			// The local verification code is dropped here; with no input record or no R_STATUS in
			// it the result is PEIG_RC_UNKNOWN.
			if (engine.getActionInputRecord() != null && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				rc = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			} else {
				rc = PeigReturnCode.PEIG_RC_UNKNOWN;
			}

			return rc;
		}
	}

	/**
	 * Gathers POMP_VERIFY_LF_ID values from every SYNCHRONIZE_XOBJECT input record in order,
	 * keeping duplicates; an empty list makes recallReplica recall only the replica factor.
	 */
	private List<String> getReplicaLfList(PeigCoreEngine engine) {

		List<String> lfIdList = new ArrayList<>();

		for (PeigCoreActionRecord ar : engine.getAllActionInputRecords()) {
			if (ar.getAction() == PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT
					&& ar.isActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID)) {
				lfIdList.add(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID));
			}
		}

		return lfIdList;
	}

	private void refreshOffLineSupport(PeigCoreIdRecord idRecord) {

		// The loop never stops early, so the last matching rollback profile wins; for rollback
		// types [mgmt, other, mgmt] rbMgtIndex ends as 2.
		int rbMgtIndex = -1;
		for (int i = 0; i < idRecord.getRollBackExtProf().size(); i++) {
			if (((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(i)).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
				rbMgtIndex = i;
			}
		}
		if (rbMgtIndex != -1) {
			int mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			// Integer.MAX_VALUE is taken as "not found": an empty management record is added and
			// the search repeated to learn its index.
			if (mgtIndex == Integer.MAX_VALUE) {
				PeigCoreExtObjectRecord mgtOrec = new PeigCoreExtObjectRecord();
				PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
				mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				idRecord.addExObjectRecord(mgtOrec, mgtProf);
				mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			}

			// Offline OTP, hardware-check OTP and local encryption settings are moved one field at
			// a time from the rollback profile; a new offline field needs its own line here or it
			// keeps its old value.
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPdigitsNumber(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineOTPdigitsNumber());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPtruncationOffset(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineOTPtruncationOffset());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPtimeStepLength(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineOTPtimeStepLength());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPaddChecksum(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).isOffLineOTPaddChecksum());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineChallengeOtpEnabled(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).isOffLineChallengeOtpEnabled());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineGuiOtpEnabled(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).isOffLineGuiOtpEnabled());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineReferenceHmacAlgorithmName(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineReferenceHmacAlgorithmName());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineReferenceCodingName(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineReferenceCodingName());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineOTPcharNumber(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineOTPcharNumber());

			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPdigitsNumber(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineHardwareCheckOTPdigitsNumber());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPtruncationOffset(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineHardwareCheckOTPtruncationOffset());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPaddChecksum(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).isOffLineHardwareCheckOTPaddChecksum());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineHardwareCheckOTPcharNumber(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineHardwareCheckOTPcharNumber());

			idRecord.getExtObjectProfile(mgtIndex).setOffLineLocalEncryptionAlgorithm(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineLocalEncryptionAlgorithm());
			idRecord.getExtObjectProfile(mgtIndex).setOffLineLocalEncryptionKeyLength((((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineLocalEncryptionKeyLength()));
			idRecord.getExtObjectProfile(mgtIndex).setOffLineTransactionTemplate(((PeigCoreExtObjectProfile) idRecord.getRollBackExtProf().get(rbMgtIndex)).getOffLineTransactionTemplate());

		} else {
			// Without a management rollback profile nothing is changed and the call fails.
			throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
		}
	}

	/**
	 * if an error occurs, the Replica Local Factor must be recalled.
	 *
	 * @param engine
	 * @param lfIdList
	 */
	private void recallReplica(PeigCoreEngine engine, List<String> lfIdList) throws Exception {
		// A null list is allowed; each listed uuid is recalled before the replica factor itself.
		if (lfIdList != null) {
			for (String uuid : lfIdList) {
				engine.localFactorMain.recallLocalFactor(uuid);
			}
		}
		engine.localFactorMain.recallReplicaFactor();
	}

	/**
	 * Same sequence as recallReplica, reaching localFactorMain through peigCore.getEngine().
	 */
	private void recallSecReplica(PeigCore peigCore, List<String> lfIdList) throws Exception {
		if (lfIdList != null) {
			for (String uuid : lfIdList) {
				peigCore.getEngine().localFactorMain.recallLocalFactor(uuid);
			}
		}
		peigCore.getEngine().localFactorMain.recallReplicaFactor();
	}

	/**
	 * Like getReplicaLfList but drops repeats by a linear scan of the ids already kept; input ids
	 * a, b, a give [a, b].
	 */
	private List<String> getSecReplicaLfList(PeigCore peigCore) {

		List<String> lfIdList = new ArrayList<>();

		for (PeigCoreActionRecord ar : peigCore.getEngine().getAllActionInputRecords()) {
			if (ar.getAction() == PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT
					&& ar.isActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID)) {
				boolean add = true;
				for (String s : lfIdList) {
					if (s.equals(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID))) {
						add = false;
					}
				}
				if (add) {
					lfIdList.add(ar.getStringActionParameter(PeigObjectParameter.POMP_VERIFY_LF_ID));
				}
			}
		}

		return lfIdList;
	}

	private void replicaInitMgmtObject(PeigCoreIdRecord idRecord, PeigCoreEngine engine) {

		// Finds the management object or creates an empty one, remembering the creation so a
		// clear-empty input can be rejected below.
		int mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		boolean createMgtObject = false;
		if (mgtIndex == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord mgtOrec = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
			mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			idRecord.addExObjectRecord(mgtOrec, mgtProf);
			mgtIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
			createMgtObject = true;
		}

		// With no input record the method only ensures the object exists; absent parameters leave
		// the matching profile values unchanged.
		if (engine.getActionInputRecord() != null) {
			if (!engine.getActionInputRecord().isClearEmpty()) {

				PeigCoreExtObjectProfile mgtProf = new PeigCoreExtObjectProfile();
				mgtProf.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

				// Each lock, buffer, HMAC, coding and encryption parameter present in the input
				// record overwrites the same field of the management profile at mgtIndex.
				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME)) {
					idRecord.getExtObjectProfile(mgtIndex).setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_HMAC_ALGORITHM));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_LOCAL_FACTOR_CODING));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
				}

				if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
					idRecord.getExtObjectProfile(mgtIndex).setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
				}

			} else {

				// The throw comes after addExObjectRecord, so the newly created management object
				// stays in idRecord.
				if (createMgtObject) {
					throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}

			}
		}
	}

	/**
	 * Backward synchronisation of Replica Aim Local Factor.
	 */
	void doBacwardLfSynchronization(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		// The NEW variant of backward synchronization is requested when the secondary local factor
		// is marked as initialised.
		if (engine.localFactorMain.getReplica().isSecondaryLfInit()) {
			engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_BACKWARD_NEW_LF_SYNCHRONIZATION);
		} else {
			engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_BACKWARD_LF_SYNCHRONIZATION);
		}

		// Sync data is prepared with this instance, then the link for the management object found
		// by search, then again for each management-type profile in 0..lastExtObjectIndex.
		engine.localFactorMain.getSynchro().prepareSyncLfData(engine, this);

		int mgtObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		engine.localFactorMain.getSynchro().prepareSyncLfLink(idRecord, engine, mgtObjectIndex);

		// A negative last index means the record has no external objects and the loop is skipped;
		// the bound is inclusive.
		if (idRecord.getLastExtObjectIndex() >= 0) {
			int exObjectTypeCount = idRecord.getLastExtObjectIndex();
			for (int k = 0; k <= exObjectTypeCount; k++) {
				if (idRecord.getExtObjectProfile(k).getExtObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT) {
					engine.localFactorMain.getSynchro().prepareSyncLfLink(idRecord, engine, k);
				}
			}
		}

		// Queues ar.duplicate() of every local factor synchro output record except the replica RF
		// and RF final actions, so doPreparedSyncLf in replicaEnd later handles only LF
		// synchronization records.
		for (PeigCoreActionRecord ar : engine.getAllActionOutputRecords()) {
			if (ar.getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO
					&& ar.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF
					&& ar.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF_FINAL) {
				engine.localFactorMain.getSynchro().getLfSync().add(ar.duplicate());
			}
		}
	}

	/**
	 * Check and close of replica processing.
	 *
	 * @param aimSpid
	 * @param engine
	 */
	void replicaEnd(char[] aimSpid, PeigCoreEngine engine) throws Exception {

		// Only the four replica actions are handled; any other action leaves the engine untouched.
		if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
				|| action == PeigObjectParameter.POMP_SECONDARY_REPLICA
				|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA
				|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {

			if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {

				// The replica AIM spid and type are set unless this PEIG is home AIM and its home
				// spid already equals the replica AIM spid.
				if (!engine.localFactorMain.isHomeAim()
						|| !Arrays.areEqual(engine.localFactorMain.getMyHomeAimSpid(), engine.localFactorMain.getReplicaAimSpid())) {

					ReplicaType homeType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType secondaryType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType primaryType = ReplicaType.REPLICA_TYPE_UNKNOWN;
					ReplicaType globalType = ReplicaType.REPLICA_TYPE_UNKNOWN;

					// Worked case: action SECONDARY_REPLICA, aimSpid equal to both spid and
					// secSpid, not home AIM gives homeType LOCAL_SECONDARY, secondaryType
					// LOCAL_PRIMARY and globalType LOCAL_PRIMARY; with no match globalType stays
					// UNKNOWN.
					if (engine.getSpid() != null && Arrays.areEqual(engine.getSpid(), aimSpid)) {
						if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
								|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA) {
							homeType = ReplicaType.REPLICA_TYPE_LOCAL_PRIMARY_PEIG;
						} else {
							homeType = ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG;
						}
					}

					if (engine.getSecSpid() != null && Arrays.areEqual(engine.getSecSpid(), aimSpid)) {
						if (action == PeigObjectParameter.POMP_SECONDARY_REPLICA
								|| action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {
							secondaryType = ReplicaType.REPLICA_TYPE_LOCAL_PRIMARY_PEIG;
						} else {
							secondaryType = ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG;
						}
					}

					if (engine.localFactorMain.isHomeAim() && Arrays.areEqual(engine.localFactorMain.getMyHomeAimSpid(), aimSpid)) {
						primaryType = ReplicaType.REPLICA_TYPE_GLOBAL;
					}

					// the home aim match takes precedence over the secondary and primary spid matches
					if (primaryType != ReplicaType.REPLICA_TYPE_UNKNOWN) {
						globalType = primaryType;
					} else if (secondaryType != ReplicaType.REPLICA_TYPE_UNKNOWN) {
						globalType = secondaryType;
					} else {
						globalType = homeType;
					}

					engine.localFactorMain.setReplicaAimSpid(aimSpid, globalType);

				}

				// Order kept: confirm the replica factor, prepare the final RF synchronization for
				// aimSpid, mark RF sync done, then run the LF records queued earlier.
				engine.localFactorMain.confirmReplicaFactor();

				// end of Replica Aim Home/Local factor synchronization
				engine.localFactorMain.getSynchro().doPrepareFinalRfSynchronization(aimSpid, engine);

				engine.setReplicaRfSync(true);

				engine.localFactorMain.getSynchro().doPreparedSyncLf(engine);
			} else if (isNoReplica && engine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
				// Failure cleanup drops the current shared secret, sets its id to Long.MIN_VALUE
				// and discards the temporary replica factor.
				engine.localFactorMain.setCurrentPeigSharedSecret(null);
				engine.localFactorMain.setCurrentPeigSharedSecretId(Long.MIN_VALUE);
				engine.localFactorMain.cleanTmpReplicaFactor();
				// Restores each saved enforced home AIM flag on its id record; a missing record
				// whose flag is set throws after earlier records were already updated.
				for (PeigCoreAimIdRecord peigCoreAimIdRecord : aimIds) {
					PeigCoreIdRecord idRecord = engine.getPeigCore().getMemory().findRecord(peigCoreAimIdRecord.getSpid(),
							engine.getIndex());
					if (idRecord != null) {
						idRecord.setEnforcedHomeAimInitFlag(peigCoreAimIdRecord.isEnforcedHomeAimInitFlag());
					}
					if (peigCoreAimIdRecord.isEnforcedHomeAimInitFlag() && idRecord == null) {
						throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
					}
				}
			}
		}

	}

	private void changeMyHomeAim(PeigCoreEngine engine) throws Exception {
		// Spid, pii and GUI URL come from the current input record, which must be non-null here.
		char[] spid = engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		String pii = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
		String guiUrl = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_GUI_URL);

		// The old home spid is saved before changeMyHomeAim runs, since that call replaces what
		// getMyHomeAimSpid returns.
		this.oldHomeAimSpid = Arrays.clone(engine.localFactorMain.getMyHomeAimSpid());
		PeigCoreIdRecord idRecord = engine.getPeigCore().getMemory().findRecord(spid, engine.getIndex());
		engine.localFactorMain.changeMyHomeAim(idRecord, spid, pii, guiUrl);
	}

	private void automaticDirection(PeigCoreEngine engine) {
		// Every input record carrying a direction overwrites isTargetPeigRf, so the last one wins;
		// recovery, verification and NONE leave it as it was.
		for (PeigCoreActionRecord action : engine.getAllActionInputRecords()) {
			if (action.isActionParameter(PeigObjectParameter.POMP_AUTOMATIC_REPLICA_DIRECTION)) {
				PeigObjectParameter direction = PeigObjectParameter.create(action.getStringActionParameter(PeigObjectParameter.POMP_AUTOMATIC_REPLICA_DIRECTION));
				switch (direction) {
					case POMP_NONE:
						break;
					case POMP_PRIMARY_REPLICA:
						// PRIMARY_REPLICA on a secondary PEIG, or SECONDARY_REPLICA on a primary
						// one, sets the flag true; the same-role direction sets it false.
						if (this.isSecondaryPeig) {
							this.isTargetPeigRf = true;
						} else {
							this.isTargetPeigRf = false;
						}
						break;
					case POMP_SECONDARY_REPLICA:
						if (this.isSecondaryPeig) {
							this.isTargetPeigRf = false;
						} else {
							this.isTargetPeigRf = true;
						}
						break;
					case POMP_PRIMARY_RECOVERY:
						break;
					case POMP_SECONDARY_RECOVERY:
						break;
					case POMP_PRIMARY_VERIFICATION:
						break;
					case POMP_SECONDARY_VERIFICATION:
						break;
					default:
						// Any direction value outside the listed cases stops processing with an
						// exception.
						throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
			}
		}
	}
}
