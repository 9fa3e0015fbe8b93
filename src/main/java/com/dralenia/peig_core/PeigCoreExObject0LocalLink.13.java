/*
 * Runs the local-factor step of a replica, verification or recovery action on the PEIG management
 * object, in two stages. The first stage asks the I/O layer to confirm the replica. It then runs
 * either a replica check or a local-factor check, chosen by the action, and turns the return code
 * into output status parameters, the engine's PEIG status, a waiting request and a new internal
 * status. The second stage runs the second replica verification call and maps its result the same
 * way. Both stages read the shared fields action, confirmationIcon, the two factor flags and
 * eo0Main. Only primary calls post a waiting request.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;

public class PeigCoreExObject0LocalLink {

    /**
     * Passed unchanged to confirmReplica as the icon for the confirmation prompt; nothing else
     * reads it.
     */
    private byte[]                  confirmationIcon;
    /**
     * Chooses the branch in the first stage and the status mapping in both. While it is still
     * POMP_UNKNOWN no branch runs, rc stays PEIG_RC_UNKNOWN and the switch's default throws.
     */
    private PeigObjectParameter     action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Tracks progress. It becomes OIS_MEETING_ROOM_COMFIRMED once the prompt is accepted, and then
     * DLV, OK, KO and ULF outcomes move it on again.
     */
    private PeigObjectInternalStatus    internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;

    /**
     * Only one flag counts per call. With isPrimary true only isPrimaryLocalFactor is checked,
     * otherwise only isSecondaryLocalFactor. A false flag skips verification and gives PEIG_RC_OK.
     */
    private boolean                 isPrimaryLocalFactor    = false;
    private boolean                 isSecondaryLocalFactor  = false;

    /**
     * Receives isPersonalFactor and, on primary success, isLfSyncComfirmed. It is dereferenced on
     * those paths, so it must be set before they run.
     */
    private PeigCoreExObject0       eo0Main;

    /**
     * First stage. Every path ends with the output record typed as a PEIG management object,
     * except when verifyReplicaLocalFactor1 or verifyLocalFactor leave rc unchanged; those cases
     * throw in the switch.
     */
    private void primaryLfVerification1(PeigCoreIdRecord record, PeigCoreEngine engine, boolean isPrimary) throws Exception {

        // A rejected confirmation skips all verification and goes to the else branch at the end,
        // which reports PEIG_RC_NAU.
        if(engine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.CONFIRM_REPLICA, confirmationIcon, engine.getIndex(), null)){
            internalStatus = PeigObjectInternalStatus.OIS_MEETING_ROOM_COMFIRMED;
            // Typed before verification, so the status parameters added below land on a PEIG
            // management object.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            PeigReturnCode rc = PeigReturnCode.PEIG_RC_UNKNOWN;
            // Replica actions set up the management object first and then run the first replica
            // verification, with the boolean argument set to true.
            if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                    || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){

                replicaInitMgmtObject(record, engine);

                //verify replica
                rc = engine.localFactorMain.getReplica().verifyReplicaLocalFactor1(record, engine, true, action);

            }else if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                    || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION
                    || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY
                    || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){

                // Truth table: isPrimary true and isPrimaryLocalFactor true verifies; isPrimary
                // false and isSecondaryLocalFactor true verifies; any other combination skips to
                // PEIG_RC_OK.
                if((isPrimaryLocalFactor && isPrimary)
                        || (isSecondaryLocalFactor && !isPrimary)){

                    // Integer.MAX_VALUE is the not-found result. Then no verification runs, rc
                    // stays PEIG_RC_UNKNOWN and the default case throws.
                    if(PeigCoreMath.findExtObject(null,
                            EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                            PeigObjectMethod.POM_VERIFY_LF,
                            record) != Integer.MAX_VALUE){
                        rc = engine.localFactorMain.getControl().
                                verifyLocalFactor(record, engine, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // Set whatever verifyLocalFactor returned.
                        eo0Main.isPersonalFactor = true;
                        // A real result is recorded as PO_PROF_LF_STATUS here. PEIG_RC_UNKNOWN is
                        // turned into PEIG_RC_DLV without that parameter.
                        if(rc != PeigReturnCode.PEIG_RC_UNKNOWN){
                            engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                        }else{
                            rc = PeigReturnCode.PEIG_RC_DLV;
                        }
                    }

                }else{
                    // No local factor is required for this side, so it counts as a pass.
                    rc = PeigReturnCode.PEIG_RC_OK;
                }
            }

            // Maps the verification result. Replica actions usually report a replica-specific code
            // in POMP_R_STATUS, while verification and recovery actions report KO or the raw code.
            switch(rc){
                // The local factor is still to be verified. The PEIG status and POMP_R_STATUS both
                // become DLV, and the object waits in OIS_VERIFY_LOCAL_FACTOR.
                case PEIG_RC_DLV:
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_DLV);
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_DLV);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    internalStatus = PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR;
                    break;
                // Success is reported to the output as PEIG_RC_COR, not PEIG_RC_OK. A primary call
                // marks sync confirmed on eo0Main; a secondary call does it through the engine's
                // ext object 0.
                case PEIG_RC_OK:
                    if(isPrimary){
                        eo0Main.isLfSyncComfirmed = true;
                    }else{
                        engine.getExtObject0().setLfSyncIsComfirmed();
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_COR);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    // Only replica actions start a full object synchronization. Verification and
                    // recovery still wait for a synchronization result without starting one here.
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.doSynchronizeAllObjects(record, this);
                    }
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;

                    break;
                // Replica actions report BLR and other actions KO. Both set the engine status to
                // BLR and finish the object.
                case PEIG_RC_KO:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                    internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                    break;
                // DSV and FLS only add status parameters. The engine status, internal status and
                // waiting request stay unchanged.
                case PEIG_RC_DSV:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_DSV);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                case PEIG_RC_FLS:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_FLS);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_KO);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                // Replica actions report BLR, while other actions report LLF unchanged.
                case PEIG_RC_LLF:
                    if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                        || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    }else{
                        engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_LLF);
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    rc);
                    break;
                // ULF is reported as PEIG_RC_AU. It synchronizes all objects whatever the action,
                // unlike the OK case.
                case PEIG_RC_ULF:
                    //do synchronisation all objects
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_AU);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                    engine.doSynchronizeAllObjects(record, this);
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
                    break;
                // Synchronizes like ULF but leaves internalStatus at OIS_MEETING_ROOM_COMFIRMED
                // and posts no waiting request.
                case PEIG_RC_RLI:

                    //do synchronisation all objects
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_RLI);
                    engine.doSynchronizeAllObjects(record, this);
                    break;
                // Verification and recovery actions report NAU but keep the engine status OK.
                // Replica actions set the engine status to NAU and re-type the output.
                case PEIG_RC_NAU:
                    if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION
                            || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION
                            || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY
                            || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.POMP_R_STATUS,
                                rc);
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    }else{
                        engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.POMP_R_STATUS,
                                PeigReturnCode.PEIG_RC_NAU);
                        if(isPrimary){
                            //do waiting request
                            engine.getWaitingControl().setWaitingRequest(true);
                        }
                    }
                    break;
                // ALF is handled only when getOutVersion() is below 8. For example, version 7 on a
                // primary call reports DLV and waits, while a secondary call reports ALF with
                // status OK. Version 8 or above throws.
                case PEIG_RC_ALF:
                    if(engine.getPeigCore().getOutVersion() < 8){
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        if(isPrimary){
                            engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_DLV);
                            engine.getWaitingControl().setWaitingRequest(true);
                        }else{
                            engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_ALF);
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        }
                    }else{
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;
                // Any other code, including PEIG_RC_UNKNOWN from a skipped check, throws rather
                // than producing output.
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }else{
            // The rejected prompt reports NAU, leaves internalStatus and the engine status
            // unchanged, and still posts a waiting request for the primary.
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().addStatusParameter(
                        PeigObjectParameter.POMP_R_STATUS,
                        PeigReturnCode.PEIG_RC_NAU);
            if(isPrimary){
                //do waiting request
                engine.getWaitingControl().setWaitingRequest(true);
            }
        }
    }

    /**
     * Second stage. There is no confirmation prompt: it calls verifyReplicaLocalFactor2 directly
     * with the current action and maps only OK, ALF and KO explicitly.
     */
    private void primaryLfVerification2(PeigCoreIdRecord record, PeigCoreEngine engine, boolean isPrimary) throws Exception {
        //verify replica
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        PeigReturnCode recoveryRes = engine.localFactorMain.getReplica().verifyReplicaLocalFactor2(record, engine, action);
        switch(recoveryRes){
            // Same as the first stage's OK, except that PO_PROF_LF_STATUS is also recorded as OK.
            case PEIG_RC_OK:
                if(isPrimary){
                    eo0Main.isLfSyncComfirmed = true;
                }else{
                    engine.getExtObject0().setLfSyncIsComfirmed();
                }
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_COR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
                if(action == PeigObjectParameter.POMP_PRIMARY_REPLICA
                    || action == PeigObjectParameter.POMP_SECONDARY_REPLICA){
                    engine.doSynchronizeAllObjects(record, this);
                }
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;

                break;
            // Below out version 8 this reports BLR but sets the engine status to ALF, not BLR.
            // Version 8 and above throws, as in the first stage.
            case PEIG_RC_ALF:
                if(engine.getPeigCore().getOutVersion() < 8){
                    engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_ALF);
                    if(isPrimary){
                        //do waiting request
                        engine.getWaitingControl().setWaitingRequest(true);
                    }
                }else{
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                break;
            // Reports BLR with the raw KO in PO_PROF_LF_STATUS and sets the engine status to BLR.
            // internalStatus is not changed here, unlike the first stage's KO.
            case PEIG_RC_KO:
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
                break;
            // Unlike the first stage, unexpected codes do not throw. They are handled exactly like
            // KO, with the actual code kept in PO_PROF_LF_STATUS.
            default:
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.POMP_R_STATUS,
                                    PeigReturnCode.PEIG_RC_BLR);
                engine.getActionOutputRecord().addStatusParameter(
                                    PeigObjectParameter.PO_PROF_LF_STATUS,
                                    recoveryRes);
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_BLR);
                if(isPrimary){
                    //do waiting request
                    engine.getWaitingControl().setWaitingRequest(true);
                }
        }
    }

}
