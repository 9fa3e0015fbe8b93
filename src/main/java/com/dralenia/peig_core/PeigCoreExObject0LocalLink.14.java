/*
 * Runs the local-factor verification step for a category-0 management exchange object, within a
 * replica, verification or recovery flow. It first confirms the replica to the user. For replica
 * actions it then clears and resynchronises all external objects, and it maps the resulting
 * synchronisation status to a reply status. It then verifies, creates or accepts the local factor
 * according to the action and this object's flags, and may queue extra remote-factor
 * synchronisation records. The main object ends by setting the engine's waiting request and
 * returning the engine status. A secondary object sends a local-link record and returns the status
 * that comes back.
 */
package com.dralenia.peig_core;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import java.util.ArrayList;
import java.util.List;

/**
 * The {@code PeigCoreExObject0LocalLink} class
 * represents local link function for exchange objects category 0 (management).
 *
 */
public class PeigCoreExObject0LocalLink {

    /**
     * When the method runs as the main object, it reads and writes the local-factor confirmation
     * flag directly on this object; otherwise it uses the engine's own EO0 object.
     */
    private PeigCoreExObject0 eo0Main; // reference to the EO0 management object

    /**
     * Passed unchanged to confirmReplica as the first step of verification.
     */
    private byte[] confirmationIcon;

    // external parameters
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Set to OIS_MEETING_ROOM_COMFIRMED after the replica confirmation, then to
     * OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION for replica actions, and to OIS_DO_FINISH when
     * verification returns PEIG_RC_KO.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;

    // internal variables of the external object
	private boolean isSecondaryLocalFactor = false; // indicates external object as a holder of secondary local factor
	private boolean isSecondaryLocalFactorInit = false; // indicates external object for initialization of secondary local factor
	/**
	 * The method below only sets this flag to true, never to false. While it is true, the early
	 * return after object synchronisation is skipped and doBacwardLfSynchronization runs later.
	 */
	private boolean isBacwardLfSync = false; // indicates necessary backward synchronization of local factor
    /**
     * Passed to doPrepareSynchronizeRf each time extra remote-factor synchronisation records are
     * prepared.
     */
    private boolean isTargetPeigRf = false; // indicates the object works with target PEIG core remote factor

    /**
     * Returns the engine's PEIG status for the main object, and for a secondary object the
     * R_STATUS of the reply (or PEIG_RC_KO after an early exit). Output goes into the engine's
     * action output record, so callers read both the return value and that record. Throws
     * UnsupportedOperationException for any status it has no case for.
     */
    private PeigReturnCode secondaryLfVerification1(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean mainObject, String callMethod, List<String> replicaList) throws Exception {
        // The confirmation happens before any status change, so every path below runs after the
        // user has seen the finish confirmation.
        engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, engine.getIndex(), null);
        internalStatus = PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED;

        // Only replica actions rebuild the external objects. For verification and recovery
        // actions, control goes straight to the local-factor check at the next block.
        if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {

            // delete all external objects records
            idRecord.deleteAllExtObjectRecords(engine);

            // refresh off-line support
            refreshOffLineSupport(idRecord);

            // prepare the synchronization of all existing external objects
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_DUMMY);
            // The output action is reset to POM_DUMMY first, so that the synchronisation results
            // read below come only from doUpdateAllObjects.
            engine.doUpdateAllObjects(idRecord, this, false, true, true);
            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;

            // check status of the external objects synchronization for the replica
            if (engine.getActionOutputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_STATUS)) {
                PeigReturnCode status = engine.getActionOutputRecord().getExObjectStatus(PeigObjectParameter.POMP_SYNC_LF_STATUS);
                // switch on the ordinal of the synchronization status
                switch(status.ordinal()) {
                    case 1:
                        // The success ordinal reports PEIG_RC_OK and keeps the synchronisation
                        // status as PO_PROF_LF_STATUS, with no rollback.
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        }
                    break;
                    case 28:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        }
                    break;
                    case 92: // backward local factor synchronization
                        isBacwardLfSync = true;

                        if (mainObject) {
                            eo0Main.isLfSyncComfirmed = false;
                        } else {
                            // A secondary object has no eo0Main of its own, so it resets the flag
                            // through the engine's EO0 object.
                            engine.getExtObject0().resetLfSyncIsComfirmed();
                        }
                        idRecord.rollBackMgmtExtObjectRecords();
                    break;
                    // Ordinals 120, 94 and 95 add no PO_PROF_LF_STATUS, unlike the other failure
                    // branches.
                    case 120:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_RHE);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
                        }
                    break;
                    case 94:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_GRR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
                        }
                    break;
                    case 95:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DGR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
                        }
                    break;
                    // Nothing is recorded here, but the early return below still applies unless
                    // the status is PEIG_RC_SLS.
                    case 78:
                        // NOP
                    break;
                    // Three ordinals share one outcome and are all reported as PEIG_RC_URM.
                    case 22:
                    case 77:
                    case 82:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
                        }
                    break;
                    case 76:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LLF);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                        }
                    break;
                    case 15:
                        idRecord.rollBackAllExtObjectRecords();
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,status);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        }
                    break;
                    default:
                        // An unlisted ordinal throws before any rollback or status is recorded.
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }

                // Apart from backward synchronisation or PEIG_RC_SLS, the synchronisation outcome
                // ends the call here. The main object waits for the user. A secondary object sends
                // a local-link management record, stores the status in the engine and returns
                // PEIG_RC_KO.
                if (!isBacwardLfSync && status != PeigReturnCode.PEIG_RC_SLS) {
                    if (mainObject) {
                        engine.getWaitingControl().setWaitingRequest(true); // wait for user
                        return engine.getStatusPeig();
                    } else {
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                        engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                        engine.setStatusPeig(status);
                        return PeigReturnCode.PEIG_RC_KO;
                    }
                }
            }
        }

        // The flag is chosen by role: eo0Main for the main object, and the engine's EO0 object
        // otherwise. If the flag is already confirmed, the else branch at the end reports
        // PEIG_RC_COR with no new verification.
        if (!(mainObject ? eo0Main.isLfSyncComfirmed : engine.getExtObject0().isLfSyncComfirmed())) {

            // verify external object local factor
            PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
            // A primary biometric result other than PEIG_RC_UNKNOWN takes over the whole decision.
            // The action-based verification below is then skipped, and the method returns from
            // inside this block.
            if (engine.localFactorMain.getControl().getPrimaryBioLfVerification() != PeigReturnCode.PEIG_RC_UNKNOWN) {
                PeigReturnCode primaryBioLfverificationResult =  engine.localFactorMain.getControl().getPrimaryBioLfVerification();
                // switch on the ordinal of the primary verification result
                switch(primaryBioLfverificationResult.ordinal()) {
                    // Every result except the verified ordinal recalls the replica and adds
                    // POMP_BREAK_REPLICA. The default maps any unlisted result to PEIG_RC_BLR
                    // instead of throwing.
                    case 15:
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        }
                    break;
                    case 1: // local factor is verified
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
                        }
                    break;
                    case 77:
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
                        }
                    break;
                    default: // any other result is reported as blocked local factor (BLR)
                        recallReplica(engine, replicaList);
                        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                        if (mainObject) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        }
                }
                if (isBacwardLfSync) {
                    doBacwardLfSynchronization(idRecord, engine);
                }

                if (mainObject) {
                    engine.getWaitingControl().setWaitingRequest(true);
                    return engine.getStatusPeig();
                } else {
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                    engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                    // A secondary object returns the POMP_R_STATUS of the action input record, or
                    // PEIG_RC_UNKNOWN if there is no input record or it has no such parameter.
                    return ((engine.getActionInputRecord() != null) && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
                    ?  engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS)
                    : PeigReturnCode.PEIG_RC_UNKNOWN;

                }
            }

            if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                // The management object is initialised for the replica before its local factor is
                // verified.
                replicaInitMgmtObject(idRecord, engine);
                status = engine.localFactorMain.getReplica().verifyReplicaLocalFactor1(idRecord, engine, false, action);
            } else if (action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY) {
                if (isSecondaryLocalFactor && !mainObject) {
                    // find verify local factor command
                    int idx = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
                    if (idx != Integer.MAX_VALUE) {
                        status = engine.localFactorMain.getControl().verifyLocalFactor(idRecord, engine, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // A PEIG_RC_UNKNOWN result is reported as PEIG_RC_DLV. Only other results
                        // are recorded as PO_PROF_LF_STATUS.
                        if (status == PeigReturnCode.PEIG_RC_UNKNOWN) {
                            status = PeigReturnCode.PEIG_RC_DLV;
                        } else {
                            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                        }
                    }
                } else if (isSecondaryLocalFactorInit && !mainObject) {
                    // find verify local factor command
                    int idx = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
                    if (idx != Integer.MAX_VALUE) {
                        // The found index idx is passed to createLocalFactor. A PEIG_RC_OK
                        // creation is reported as PEIG_RC_DLV, and any other status passes through
                        // unchanged.
                        PeigLocalFactorIndex localFactorIndex = engine.localFactorMain.getControl().createLocalFactor(idRecord, engine, idx, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                        if (localFactorIndex.getStatus() == PeigReturnCode.PEIG_RC_OK) {
                            status = PeigReturnCode.PEIG_RC_DLV;
                        } else {
                            status = localFactorIndex.getStatus();
                        }
                    }
                } else {
                    // NOP secondary factor is not modified
                    status = PeigReturnCode.PEIG_RC_OK;
                }
            }

            // Each status is turned into a POMP_R_STATUS reply, and usually only the main object
            // updates the engine status. PEIG_RC_KO is the exception and always sets PEIG_RC_BLR.
            switch(status) {
                case PEIG_RC_OK: // correct - local factor is verified
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
                    }
                break;
                case PEIG_RC_NAU:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    }
                break;
                case PEIG_RC_DSV: // delayed showcase, necessary to send error answer now
                    // The output record is switched to a local-link management reply at once. Only
                    // the main object also waits, with POM_PEIG_LOCAL_LINK stored as the pending
                    // personal method.
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DSV);
                    if (mainObject) {
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getWaitingControl().setPersonalObjectMethod(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_DSV);
                    } // else NOP
                break;
                case PEIG_RC_DLV:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DLV);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_DLV);
                    }
                break;
                case PEIG_RC_LLF:
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_LLF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                    }
                break;
                // PEIG_RC_RLI leaves the engine status unchanged for both roles.
                case PEIG_RC_RLI: // RLI - recieved local instance
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_RLI);
                    // there is no recieved local instance we expect correct procedure - we set PEIG_RC_OK TODO solve this situation better
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_OK);
                break;
                case PEIG_RC_ALF:// authentication of local factor - what the remote peig core want from local factor
                    // PEIG_RC_ALF is accepted only while both output versions are below 8. For
                    // example, an out version of 7 with a secondary out version of 8 throws.
                    if (engine.getPeigCore().getOutVersion() >= 8 || engine.getPeigCore().getSecondaryOutVersion() >= 8) {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ALF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_ALF);
                    }
                break;
                case PEIG_RC_ULF:
                // PEIG_RC_ULT is reported the same way as PEIG_RC_ULF: the replica is recalled and
                // broken, and ULF is returned.
                case PEIG_RC_ULT:
                    recallReplica(engine, replicaList);
                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_BREAK_REPLICA);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ULF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_ULF);
                    }
                break;
                case PEIG_RC_NLF: // indicates no local factor is used - no personal saved factor
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NLF);
                    if (mainObject) {
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NLF);
                    }
                break;
                case PEIG_RC_KO: // error in local factor
                    // TODO - what to do when the KO answer? - immediately breake
                    if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_BLR);
                    } else {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, status);
                    // The engine status becomes PEIG_RC_BLR even for a secondary object, and
                    // internalStatus moves to OIS_DO_FINISH.
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                break;
                default:
                    {
                        // This also catches PEIG_RC_UNKNOWN left over from the action selection
                        // above.
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
            }
            if (isBacwardLfSync) {
                // Backward synchronisation on this path needs a PEIG_RC_OK result, so a failed
                // verification never pushes the local factor back.
                if (status == PeigReturnCode.PEIG_RC_OK) {
                    doBacwardLfSynchronization(idRecord, engine);
                }
            }

            // Only a plain PEIG_RC_OK queues the extra remote-factor records. PEIG_RC_DLV or
            // PEIG_RC_NLF do not, even though they are not failures.
            if (status == PeigReturnCode.PEIG_RC_OK) {
                // prepare list of extra objects for FULL RF synchronization
                List<PeigCoreActionRecord> extraActionOutputRecords = new ArrayList<PeigCoreActionRecord>();
                // The returned list replaces the empty one passed in, and each of its records is
                // appended to the engine's output records.
                extraActionOutputRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(extraActionOutputRecords, idRecord.getSpid(), engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                if (!(extraActionOutputRecords.isEmpty())) { // add extra output action records
                    for (PeigCoreActionRecord r : extraActionOutputRecords) {
                        engine.addActionOutputRecord(r);
                    }
                }
            }
            // The final hand-off matches the early exits: the main object waits for the user, and
            // a secondary object sends the local-link reply and returns the POMP_R_STATUS from the
            // input record.
            if (mainObject) {
                engine.getWaitingControl().setWaitingRequest(true);
                return engine.getStatusPeig();
            } else {
                engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                return engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
		} else {
            // When the flag is already confirmed, the result is always PEIG_RC_COR, and
            // remote-factor synchronisation records are always prepared, with no verification and
            // no backward synchronisation.
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_COR);
            // prepare list of extra objects for FULL RF synchronization
            List<PeigCoreActionRecord> extraActionOutputRecords = new ArrayList<PeigCoreActionRecord>();
            extraActionOutputRecords = engine.localFactorMain.getSynchro().doPrepareSynchronizeRf(extraActionOutputRecords, idRecord.getSpid(), engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
            if (!(extraActionOutputRecords.isEmpty())) { // add extra output action records
                for (PeigCoreActionRecord r : extraActionOutputRecords) {
                    engine.addActionOutputRecord(r);
                }
            }
            if (mainObject) {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_COR);
            }
            if (mainObject) {
                engine.getWaitingControl().setWaitingRequest(true);
                return engine.getStatusPeig();
            } else {
                // The secondary object sends the same local-link management reply as on the other
                // paths, and returns the status it receives.
                engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.localFactorMain.getUtils().setRfAckBuffer(engine);
                engine.getPeigCore().secondaryAimWaitServiceCall(callMethod);
                return engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
        }
    }

}
