/*
 * Three private handlers each read the status code carried in the engine's current action input
 * record. Each first checks that the object's internal status matches the one waiting state it
 * serves, and throws UnsupportedOperationException otherwise. They share per-object state in
 * fields (internal status, chosen action, RF acknowledgement flag, confirmation icon), so a later
 * call sees what an earlier one set. Terminal codes clear the engine's waiting request, set the
 * engine's PEIG status and mark the object OIS_FINISHED. Other codes either keep waiting with a
 * WFC status parameter or queue replica synchronization records prepared by the local factor's
 * synchro helper.
 */
package com.dralenia.peig_core;

import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import java.util.ArrayList;
import java.util.List;

// Handlers for the primary local link waiting states; they react to the returned
// status codes and advance the internal status.
public class PeigCoreExObject0LocalLink {
    /** Optional icon passed on when the replica is confirmed. */
    private byte[] confirmationIcon;
    /**
     * Only the four replica values (primary, secondary, home-implicit primary and secondary) let
     * the handlers prepare synchronization records. POMP_PRIMARY_VERIFICATION and
     * POMP_PRIMARY_RECOVERY steer the DLV branches instead.
     */
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Gate for every handler: Wait2 needs OIS_DO_MEETING_ROOM_COMFIRMATION, Wait3 needs
     * OIS_MEETING_ROOM_COMFIRMED and Wait4 needs OIS_VERIFY_LOCAL_FACTOR, so a reply arriving in
     * the wrong phase throws rather than being acted on.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    /**
     * Consulted only together with POMP_PRIMARY_VERIFICATION in the DLV branches;
     * POMP_PRIMARY_RECOVERY qualifies regardless of this flag.
     */
    private boolean isPrimaryLocalFactor = false;
    /**
     * Filled from the secondary action parameter when an RHM reply carries a home AIM SPID, just
     * before changeMyHomeAim runs.
     */
    private String newR3homeAimUrl = null;
    /**
     * Set to RHM in Wait2's RHM branch, alongside the engine status.
     */
    private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
    /**
     * Sticky once true: the handlers call checkRfAck only while this is false, so an
     * acknowledgement seen once is never rechecked.
     */
    private boolean isRfAck = false;
    /**
     * Passed unchanged to every doPrepareSynchronizeRf call in these handlers.
     */
    private boolean isTargetPeigRf = false;

    /**
     * Receives finishVerifyLocalFactor in the DLV branches, together with the current action.
     */
    private PeigCoreExObject0 eo0Main;

    /**
     * Handles replies during meeting-room confirmation. DR and ERR both confirm the replica with
     * FINISH_CONFIRMATION and then finish. NAU and RHE finish without confirming. RHM keeps the
     * phase and may redirect the home AIM. Any other code, including a missing status, runs
     * primaryLfVerification1 and may queue synchronization records.
     */
    private void primaryLocalLinkWait2Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        } else {
            // The icon is read before the status dispatch so the DR and ERR confirmations can pass
            // it. A null or clear-empty record leaves any icon kept from an earlier call, which
            // may still be null.
            if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty())
                    && (engine.getActionInputRecord()
                            .isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON))) {
                this.confirmationIcon = engine.getActionInputRecord()
                        .getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
            }

            // Defaults to UNKNOWN when the record or its status parameter is absent, which routes
            // the reply to the final else branch.
            PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
            if ((engine.getActionInputRecord() != null)
                    && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
                tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }

            if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DR) {
                engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION,
                        this.confirmationIcon, engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_DR);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_ERR) {
                engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION,
                        this.confirmationIcon, engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NAU) {
                // NAU finishes without calling confirmReplica, unlike DR and ERR.
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHM) {
                // RHM leaves the waiting request and internal status untouched, so the next reply
                // is again handled in this same phase.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
                // The record is known to be non-null here, because the RHM status was just read
                // from it.
                if (engine.getActionInputRecord()
                        .isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
                    this.newR3homeAimUrl = engine.getActionInputRecord().getStringSecondaryActionParameter(
                            PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                    // If both the primary and secondary markers are present, the later check wins
                    // and action becomes POMP_SECONDARY_REPLICA. If neither is present, action
                    // keeps its previous value.
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
                        this.action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                    }
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
                        this.action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                    }
                    changeMyHomeAim(engine);
                }
            } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHE) {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
                this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            } else {
                // primaryLfVerification1 may change internalStatus and action, so the condition
                // below tests the state it leaves behind.
                primaryLfVerification1(idRecord, engine, true);
                if ((((this.internalStatus == PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT)
                        || (this.internalStatus == PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED))
                        && ((this.action == PeigObjectParameter.POMP_PRIMARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_SECONDARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA)
                                || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA)))) {
                    // Starts from a fresh empty list; any returned records are appended to the
                    // engine's output records in the order returned.
                    List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                            .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                                    PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                    if (!tmpActionRecords.isEmpty()) {
                        for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                            engine.addActionOutputRecord(tmpActionRecord);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies once the meeting room is confirmed. Every reply first sets the output action
     * to POM_DUMMY and runs updateLf on the ext object found for type-0 PEIG management with
     * POM_VERIFY_LF, passing all input records and this object. The status dispatch follows: MRC
     * and COR lead toward RF synchronization, and DLV and WFC keep waiting. NTD keeps waiting only
     * if the engine already reports WFC or OK, and the remaining codes finish the object.
     */
    private void primaryLocalLinkWait3Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_DUMMY);
        int tmpIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, idRecord);
        engine.localFactorMain.getUpdate().updateLf(idRecord, engine, idRecord.getExtObjectRecord(tmpIndex),
                engine.getAllActionInputRecords(), this);

        PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;

        if ((engine.getActionInputRecord() != null)
                && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // After primaryLfVerification1, sync records are prepared only if the state is now
        // OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT. In that state a missing RF acknowledgement
        // throws; in any other state nothing more happens.
        if (tmpObjectStatus == PeigReturnCode.AIM_RC_MRC) {
            primaryLfVerification1(idRecord, engine, true);
            if (this.internalStatus == PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT) {
                if (!this.isRfAck) {
                    this.isRfAck = engine.localFactorMain.getUtils().checkRfAck(engine);
                }
                if (this.isRfAck) {
                    if ((this.action == PeigObjectParameter.POMP_PRIMARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_SECONDARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA)
                            || (this.action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA)) {
                        List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                                .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(),
                                        engine, PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                        if (!tmpActionRecords.isEmpty()) {
                            for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                                engine.addActionOutputRecord(tmpActionRecord);
                            }
                        }
                    }
                } else {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DLV) {
            // DLV is accepted only for primary verification with a primary local factor, or for
            // primary recovery. Internal status is left unchanged, so the next reply is handled
            // here again.
            if (((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) && (this.isPrimaryLocalFactor))
                    || (this.action == PeigObjectParameter.POMP_PRIMARY_RECOVERY)) {
                this.eo0Main.finishVerifyLocalFactor(idRecord, engine, null, null, this.action);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_COR) {
            // COR confirms verification success, reports OK, stops waiting and moves to the
            // sync-result state. An RF acknowledgement is then required, or the call throws.
            // Non-empty sync records turn waiting back on, add an OK status parameter and move to
            // OIS_DO_FINISH; an empty result leaves waiting off in the sync-result state.
            engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
            if (!this.isRfAck) {
                this.isRfAck = engine.localFactorMain.getUtils().checkRfAck(engine);
            }
            if (this.isRfAck) {
                List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                        .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                                PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
                if (!tmpActionRecords.isEmpty()) {
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                    this.internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                        engine.addActionOutputRecord(tmpActionRecord);
                    }
                }
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_BLR) {
            // BLR and ULF report KO to the engine, whereas LLF, URM, GRR, DGR, RHE and NAU pass
            // their own code through as the engine status.
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_LLF) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_ULF) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_URM) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_GRR) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_DGR) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_RHE) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_WFC) {
            // WFC echoes a WFC status parameter and keeps waiting without touching the internal
            // status.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                    PeigReturnCode.PEIG_RC_WFC);
            engine.getWaitingControl().setWaitingRequest(true);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NAU) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
        } else if (tmpObjectStatus == PeigReturnCode.PEIG_RC_NTD) {
            // With an engine status of WFC or OK, the reply is answered with WFC and waiting stays
            // on. Unlike the WFC branch, the engine status is left as it was. Any other engine
            // status throws. Codes matched by no branch change nothing beyond the update and the
            // POM_DUMMY action set above.
            if ((engine.getStatusPeig() == PeigReturnCode.PEIG_RC_WFC)
                    || (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK)) {
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    /**
     * Handles the reply while a local factor is being verified. Only DLV advances: it always moves
     * the object to OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT and prepares sync records, without
     * the RF acknowledgement check that Wait3 applies.
     */
    private void primaryLocalLinkWait4Prim(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        if (this.internalStatus != PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        PeigReturnCode tmpObjectStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
        if ((engine.getActionInputRecord() != null)
                && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            tmpObjectStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        switch (tmpObjectStatus) {
        case PEIG_RC_DLV:
            // Same eligibility test as Wait3's DLV branch, but here an ineligible action runs
            // primaryLfVerification2 instead of throwing. Both paths leave waiting on.
            if (((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) && (this.isPrimaryLocalFactor))
                    || (this.action == PeigObjectParameter.POMP_PRIMARY_RECOVERY)) {
                this.eo0Main.finishVerifyLocalFactor(idRecord, engine, null, null, this.action);
                engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_WFC);
                engine.getWaitingControl().setWaitingRequest(true);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
            } else {
                primaryLfVerification2(idRecord, engine, true);
                engine.getWaitingControl().setWaitingRequest(true);
            }
            // Assigned after either path, so this is the state left behind whatever those calls
            // set.
            this.internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
            List<PeigCoreActionRecord> tmpActionRecords = engine.localFactorMain.getSynchro()
                    .doPrepareSynchronizeRf(new ArrayList<PeigCoreActionRecord>(), idRecord.getSpid(), engine,
                            PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, this.isTargetPeigRf);
            if (!tmpActionRecords.isEmpty()) {
                for (PeigCoreActionRecord tmpActionRecord : tmpActionRecords) {
                    engine.addActionOutputRecord(tmpActionRecord);
                }
            }
            break;

        // Every listed code, DR included, collapses to KO here, unlike Wait3, which passes several
        // of them through as the engine status.
        case PEIG_RC_BLR:
        case PEIG_RC_DR:
        case PEIG_RC_URM:
        case PEIG_RC_LLF:
        case PEIG_RC_ULF:
        case PEIG_RC_NAU:
        case PEIG_RC_GRR:
        case PEIG_RC_DGR:
        case PEIG_RC_RHE:
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
            this.internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            break;

        // Unlisted codes, including a missing status read as UNKNOWN, are ignored, and the object
        // stays in OIS_VERIFY_LOCAL_FACTOR.
        default:
            break;
        }
    }
}
