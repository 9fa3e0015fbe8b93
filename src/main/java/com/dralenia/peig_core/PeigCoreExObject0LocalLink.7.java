/*
 * Runs one polling step of the primary side of a local link while it waits for the object
 * synchronization result. Each call of primaryLocalLinkWait5Prim requires the
 * OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT status, refreshes the replica home AIM parameters,
 * waits the engine's delay and records any RF acknowledgement or sync seen. It then updates the
 * local factor from the POM_VERIFY_LF external object and maps the incoming R_STATUS to an engine
 * status, an output record and a next internal status. The fields keep state from one call to the
 * next, so a replica confirmation seen in one call and RF acknowledgements seen in later calls
 * together reach OIS_DO_FINISH.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;

/**
 * The fields keep the link's progress between repeated calls of the wait step, so an instance must
 * stay alive for the whole exchange rather than be rebuilt on each poll.
 */
public class PeigCoreExObject0LocalLink {

    /**
     * Passed to confirmReplica with FINISH_CONFIRMATION when the PEIG_RC_ERR status arrives.
     */
    private byte[] confirmationIcon;
    /**
     * Chooses the branch taken on PEIG_RC_AU and PEIG_RC_COR; the PEIG_RC_RHM case may overwrite
     * it from the input record's replica parameters.
     */
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    /**
     * Together with isSecondaryLocalFactorInit, this decides whether PEIG_RC_AU finishes a primary
     * verification or keeps waiting.
     */
    private boolean isSecondaryLocalFactor = false;
    /**
     * Set when PEIG_RC_DSV arrives, even if creating the factor then fails.
     */
    private boolean isPrimaryLocalFactorInit = false;
    private boolean isSecondaryLocalFactorInit = false;
    /**
     * Filled from POMP_SYNC_REPLICA_HOME_AIM_SPID on PEIG_RC_RHM just before changeMyHomeAim is
     * called.
     */
    private String newR3homeAimUrl = null;
    /**
     * Holds PEIG_RC_RHM after a replica home AIM change was signalled.
     */
    private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;

    /**
     * The three flags below only go from false to true in this code, so an acknowledgement or
     * confirmation seen in any earlier call still counts in later ones.
     */
    private boolean isRfAck = false;
    private boolean isRfSyncReceived = false;
    private boolean isReplicaConfirmed = false;

    /*
     * Primary side of the local link while waiting for the object synchronization
     * result: polls the replica and verification state, picks the next status and
     * output, and either finishes or keeps waiting.
     */
    private void primaryLocalLinkWait5Prim(PeigCoreIdRecord myRecord,
            PeigCoreEngine engine) throws Exception {
        // Any other internal status, including OIS_DO_FINISH or OIS_FINISHED set by an earlier
        // call, is rejected with an exception.
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Refreshed on every poll, before anything below reads the local factor state.
        engine.localFactorMain.setReplicaHomeAimParams(engine);
        // Older protocol versions give the delay in seconds, newer ones in milliseconds
        if (engine.getPeigCore().getOutVersion() >= 7
                || engine.getPeigCore().getSecondaryOutVersion() >= 7) {
            // Either the primary or the secondary out version at 7 or above selects milliseconds;
            // a delay of 0 or less skips the wait in both branches.
            if (engine.getWaitingControl().getDelay() > 0) {
                PeigCoreMath.getWaitDelay(engine.getWaitingControl().getDelay());
            }
        } else {
            if (engine.getWaitingControl().getDelay() > 0) {
                // Example: a delay of 2 under version 6 waits getWaitDelay(2000), while under
                // version 7 the same 2 is passed unchanged.
                PeigCoreMath.getWaitDelay(engine.getWaitingControl().getDelay() * 1000);
            }
        }
        // The check is only made until it first succeeds; after that the flag stays set for the
        // rest of the exchange.
        if (isRfAck == false && engine.localFactorMain.getUtils().checkRfAck(engine) == true) {
            isRfAck = true;
        }
        if (isRfSyncReceived == false && engine.localFactorMain.getUtils().checkRfSync(engine) == true) {
            isRfSyncReceived = true;
        }
        // The PEIG_RC_DSV case treats an index of Integer.MAX_VALUE as no matching object and then
        // skips creating the factor.
        int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, myRecord);
        engine.localFactorMain.getUpdate().updateLf(myRecord, engine, myRecord.getExtObjectRecord(index),
                engine.getAllActionInputRecords(), this);
        // With no input record or no R_STATUS parameter, status stays PEIG_RC_UNKNOWN and falls
        // into the waiting case, so a poll without news keeps waiting.
        PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
        if (engine.getActionInputRecord() != null
                && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
            status = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }
        // Every branch sets the waiting request, the engine status and usually the output
        // R_STATUS; any code not listed reaches default and throws.
        switch (status) {

            // Both codes are reported to the engine as PEIG_RC_KO rather than as themselves, and
            // the link ends without further waiting.
            case PEIG_RC_BLR:
            case PEIG_RC_ULF: {
                //break error
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_KO);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            // These codes are passed to the engine unchanged and end the link at once.
            case PEIG_RC_DR:
            case PEIG_RC_URM:
            case PEIG_RC_NAU:
            case PEIG_RC_GRR:
            case PEIG_RC_DGR:
            case PEIG_RC_RHE:
            case PEIG_RC_NAP:
            case AIM_RC_MET:
            case AIM_RC_MCT:
            case PEIG_RC_KO:
            case PEIG_RC_UTR: {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(status);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            //break error
            case PEIG_RC_LLF: {
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_LLF);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            //Authenticated - finish for verification with secondary factor or recovery, otherwise keep waiting
            case PEIG_RC_AU: {
                // Example: action POMP_PRIMARY_VERIFICATION with both secondary flags false takes
                // the else branch, sends PEIG_RC_WFC and keeps waiting with engine status
                // PEIG_RC_AU; POMP_PRIMARY_RECOVERY always finishes with PEIG_RC_OK.
                if ((action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                        && (isSecondaryLocalFactor == true || isSecondaryLocalFactorInit == true))
                        || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY) {
                    engine.getWaitingControl().setWaitingRequest(false);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                } else {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_WFC);
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_AU);
                }
                break;
            }
            //Error - confirm finish and end with error status
            case PEIG_RC_ERR: {
                // The finish confirmation is shown before the waiting request is cleared, so it
                // happens while the link is still active.
                engine.getPeigCore().getIO().confirmReplica(
                        PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon,
                        engine.getIndex(), null);
                engine.getWaitingControl().setWaitingRequest(false);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                break;
            }
            case PEIG_RC_COR: {

                // Only the explicit replica actions update all objects; the home-implicit replica
                // actions go straight to the confirmation check below.
                if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA) {
                    engine.doUpdateAllObjects(myRecord, this, false, true, true);
                }
                //Check current action and decide what to do
                if (action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA
                        || action == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA) {
                    // Remembered so that a later PEIG_RC_WFC or PEIG_RC_UNKNOWN poll can finish
                    // once both RF flags arrive, even if COR is not sent again.
                    isReplicaConfirmed = true;
                    // Both the RF acknowledgement and the RF sync must have been seen;
                    // OIS_DO_FINISH moves the internal status away from waiting, so the next call
                    // would throw at the guard.
                    if (isRfAck == true && isRfSyncReceived == true) {
                        //Confirm link between object
                        engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_OK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    } else {
                        // Without both RF flags, AIM_RC_RFC is sent under POM_PEIG_LOCAL_LINK and
                        // neither the internal status nor the waiting request is changed, so
                        // polling goes on.
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.AIM_RC_RFC);
                    }
                } else {
                    //Confirm link between object
                    engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                }
                break;
            }
            //Still waiting - finish once the replica is confirmed and acknowledged, otherwise wait
            case PEIG_RC_WFC:
            case PEIG_RC_UNKNOWN: {
                // Example: PEIG_RC_WFC before any COR answers with WFC; the same WFC after a COR,
                // with both RF flags set, confirms the link and moves to OIS_DO_FINISH.
                if (isReplicaConfirmed == false) {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_WFC);
                    engine.getWaitingControl().setWaitingRequest(true);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_WFC);
                } else {
                    if (isRfAck == true && isRfSyncReceived == true) {
                        //Confirm link between object
                        engine.localFactorMain.getReplica().confirmLfVerificationSuccess();
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_OK);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    } else {
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.AIM_RC_RFC);
                    }
                }
                break;
            }
            //Create the personal factor and prepare its synchronization data
            case PEIG_RC_DSV: {
                // Set before the index check, so it is true even when no POM_VERIFY_LF object was
                // found.
                isPrimaryLocalFactorInit = true;
                if (index != Integer.MAX_VALUE) {
                    PeigLocalFactorIndex result = engine.localFactorMain.getControl().createLocalFactor(
                            myRecord, engine, index, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                            AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                    // On success the factor status and synchronization data are added and
                    // PEIG_RC_FLS is reported, while the internal status stays waiting for the
                    // next poll.
                    if (result.getStatus() == PeigReturnCode.PEIG_RC_OK) {
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                                result.getStatus());
                        engine.localFactorMain.getSynchro().prepareSyncLfData(engine, this);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_FLS);
                        engine.getWaitingControl().setWaitingRequest(true);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_FLS);
                    } else {
                        // On failure the link is marked PEIG_RC_BLR with the factor's own status
                        // attached and goes to OIS_DO_FINISH, though the waiting request is still
                        // set true.
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_BLR);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                        engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                                result.getStatus());
                        engine.getWaitingControl().setWaitingRequest(true);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        break;
                    }
                }
                break;
            }
            //REPLICA HOME AIM -> change status, check action replica home aim url and continue
            case PEIG_RC_RHM: {
                // The internal status is left waiting; without the SPID parameter only the two
                // statuses change.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                tmpResult = PeigReturnCode.PEIG_RC_RHM;
                // The input record exists here, because PEIG_RC_RHM can only come from reading it
                // above.
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)) {
                    newR3homeAimUrl = engine.getActionInputRecord().getStringSecondaryActionParameter(
                            PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)) {
                        action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                    }
                    // When both replica parameters are present, the secondary one wins because it
                    // is checked last.
                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)) {
                        action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                    }
                    // Called only after the new home AIM URL and the action have been set.
                    changeMyHomeAim(engine);
                }
                break;
            }
            case AIM_RC_RFC: {
                // The RF flags are checked again here in the same way as at the top of the call.
                if (isRfAck == false && engine.localFactorMain.getUtils().checkRfAck(engine) == true) {
                    isRfAck = true;
                }
                if (isRfSyncReceived == false && engine.localFactorMain.getUtils().checkRfSync(engine) == true) {
                    isRfSyncReceived = true;
                }
                // Only with both flags set does the link finish with PEIG_RC_OK; otherwise
                // AIM_RC_RFC is sent back and the internal status stays waiting.
                if (isRfAck == true && isRfSyncReceived == true) {
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.PEIG_RC_OK);
                } else {
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,
                            PeigReturnCode.AIM_RC_RFC);
                }
                break;
            }

            default: {
                // The same exception as the guard at the top is thrown, so an unexpected status
                // stops the step without changing any engine state set here.
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

    }

}
