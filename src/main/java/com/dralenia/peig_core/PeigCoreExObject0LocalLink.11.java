/*
 * Runs a local-link exchange as a small state machine whose state lives in internalStatus.
 * secondaryLocalLink1Sec sends local-link requests until a final reply arrives. If a confirmation
 * icon came with that reply, it then runs primary local factor verification and one more reply
 * round. secondaryLocalLinkPrim1 handles statuses while the state is object-synchronization
 * waiting, and secondaryLocalLinkPrim2 handles them while the state is replica-factor-ack waiting;
 * each throws in any other state. Paths with factors to share append replica-factor
 * synchronization records to the engine's action output, and the methods return true while another
 * round is expected and false once the exchange ends.
 */
package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;
import java.util.ArrayList;
import java.util.List;

public class PeigCoreExObject0LocalLink {

    /**
     * Completes local factor verification when the early-finish condition on action holds, in both
     * secondaryLocalLinkPrim1 and secondaryLocalLink1Sec.
     */
    private PeigCoreExObject0 eo0Main;

    /**
     * Starts unknown, and each Prim method accepts only its own waiting state, so the caller must
     * pick the method matching the current state; OIS_FINISHED marks the end of every finishing
     * path.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    /**
     * Taken from the reply's POMP_R_CONFIRMATION_ICON parameter; if none ever arrives,
     * secondaryLocalLink1Sec skips local factor verification and returns true. Passed to
     * confirmReplica on finishing paths.
     */
    private byte[] confirmationIcon;
    /**
     * Compared against the verification and recovery values to decide whether the local factor
     * check can finish at once, without the second verification pass or replica synchronization.
     */
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;

    /**
     * In secondaryLocalLinkPrim1 either flag allows the early finish for primary verification;
     * secondaryLocalLink1Sec checks only isSecondaryLocalFactor, for secondary verification.
     */
    private boolean isSecondaryLocalFactor = false;
    private boolean isSecondaryLocalFactorInit = false;
    /**
     * Loaded in the first branch of secondaryLocalLinkPrim1 and handed to recallSecReplica on
     * failure paths; it stays null until that branch runs.
     */
    private List<String> lfList = null;

    /**
     * Remembers a successful checkRfAck so later calls of secondaryLocalLinkPrim2 finish without
     * checking again.
     */
    private boolean isRfAck = false;

    /**
     * Passed unchanged to every doPrepareSynchronizeRf call.
     */
    private boolean isTargetPeigRf = false;

    /**
     * Handles one status while waiting for object synchronization; returns true when another round
     * is expected and false once finished or aborted, and throws in any other internal state or
     * for an unlisted verification result.
     */
    private boolean secondaryLocalLinkPrim1(PeigCore aPei, PeigReturnCode aStatus, String aSpid, PeigCoreEnv aIo) throws Exception{

        // Internal status handling
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Cases are PeigReturnCode ordinals
        switch (aStatus.ordinal()){
            case 24:
            case 50:
            case 105:{

                // Loaded first because both verification passes and recallSecReplica take this
                // list.
                lfList = getSecReplicaLfList(aPei);

                // The first verification result chooses between finishing, recalling,
                // synchronizing and continuing to wait.
                PeigReturnCode status_ulf1 = secondaryLfVerification1(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false, aSpid, lfList);

                switch (status_ulf1){

                    case PEIG_RC_DLV:{

                        // Early finish: primary verification with either local-factor flag set, or
                        // primary recovery, completes through eo0Main and skips the second pass
                        // and all replica synchronization.
                        if ((this.action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION &&
                                (isSecondaryLocalFactor || isSecondaryLocalFactorInit)) ||
                                action == PeigObjectParameter.POMP_PRIMARY_RECOVERY) {
                            eo0Main.finishVerifyLocalFactor(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), null, null, action);
                            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                            return false;
                        }

                        // The second pass result is examined only after synchronization records
                        // have been queued below.
                        PeigReturnCode status_ulf2 = secondaryLfVerification2(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false, aSpid, lfList);
                        // Becomes the return value in the default branch, so the method continues
                        // only when an acknowledgement is awaited.
                        boolean waitForReplicaAck = true;

                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        // Starts from an empty input list; every returned record is appended to
                        // the engine's action output records.
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            // Non-empty output means an acknowledgement is expected, and this is
                            // the state secondaryLocalLinkPrim2 requires.
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                        } else {
                            waitForReplicaAck = false;
                        }

                        // Return Codes (PeigReturnCode ordinals)
                        switch (status_ulf2.ordinal()) {

                            case 23:
                            case 76:
                            case 77:{
                                // These second-pass results call recallSecReplica with lfList
                                // before finishing.
                                recallSecReplica(aPei, lfList);
                                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                                return false;
                            }
                            case 15:
                            case 28:{
                                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                                return false;
                            }
                            default:{
                                return waitForReplicaAck;
                            }
                        }
                    }

                    case PEIG_RC_LLF:
                    case PEIG_RC_ULF:
                    case PEIG_RC_BLR:

                        // These first-pass results call recallSecReplica before finishing.
                        recallSecReplica(aPei, lfList);
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                        return false;

                    case PEIG_RC_NAU:
                    case AIM_RC_MCT:
                    case PEIG_RC_KO:

                        // These results finish without calling recallSecReplica.
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                        return false;

                    case PEIG_RC_COR:
                    case PEIG_RC_ALF:
                    case PEIG_RC_OK:
                    case PEIG_RC_NLF:
                    {
                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        // Same synchronization as in the DLV branch, but here its result alone
                        // decides the return: true with records queued and ack awaited, false with
                        // nothing to send.
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                            return true;
                        }
                        return false;
                    }

                    case PEIG_RC_FLS:

                        // Keeps the object-synchronization wait so that this method accepts the
                        // next status too.
                        internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                        return true;

                    default:{

                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                    }
                }
            }
            // Answers DSV in the current output record and stays in object-synchronization
            // waiting.
            case 103:{

                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_DSV);
                aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

                return true;
            }
            case 104:{

                // Only the first input record of the local-factor-synchro type is acted on,
                // because that branch returns.
                for (PeigCoreActionRecord aInputRecord : aPei.getEngine().getAllActionInputRecords()) {
                    if (aInputRecord.getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO) {

                        // Update Output Object Records
                        aPei.getEngine().doUpdateAllObjects(aPei.getEngine().getActSecIdRecord(), this, false, true, true);

                        // Set before synchronization, so the final state is OIS_FINISHED when
                        // nothing is queued and replica-ack waiting otherwise.
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                        // Synchronize replica factors
                        ArrayList<PeigCoreActionRecord> innerReplicaRecordsInput = new ArrayList<>();
                        List<PeigCoreActionRecord> innerReplicaRecordsOutput1 = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(innerReplicaRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                        if (!innerReplicaRecordsOutput1.isEmpty()){
                            for (PeigCoreActionRecord aICAR : innerReplicaRecordsOutput1) {
                                aPei.getEngine().addActionOutputRecord(aICAR);
                            }
                            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK;
                        }

                        // Returns false either way; a pending acknowledgement is carried only by
                        // internalStatus.
                        return false;
                    }
                }

                // No local factor synchro record yet, keep waiting
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
                // Answers FLS, the same status the first branch treats as a reason to keep
                // waiting.
                aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_FLS);
                aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

                return true;
            }
            case 15:
            case 22:
            case 23:
            case 52:
            case 76:
            case 94:
            case 95:
            // Error statuses: calls recallSecReplica, records aStatus, calls confirmReplica with
            // the stored icon and signals ERR to the GUI.
            case 120:{

                recallSecReplica(aPei, lfList);
                aPei.getEngine().setStatusPeig(aStatus);
                aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
                aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
                return false;
            }
            default:{

                // Only when confirmReplica approves the recall is NAU queued and a service call
                // awaited; otherwise true keeps the wait going.
                if (aIo.getIO().confirmReplica(PeigCoreMessageCode.RECALL_LOCAL_LINK, null, aPei.getEngine().getIndex(), null)) {
                    aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                    aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    aPei.secondaryAimWaitServiceCall(aSpid);
                    aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    aPei.getEngine().setStatusPeig(aStatus);
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Handles one status while waiting for the replica-factor acknowledgement; throws unless
     * internalStatus is OIS_WAIT_FOR_REPLICA_FACTOR_ACK, or for an unlisted ordinal, and returns
     * true only while the acknowledgement is still missing.
     */
    private boolean secondaryLocalLinkPrim2(PeigCore aPei, PeigReturnCode aStatus) throws Exception {

        // Internal status handling
        if (internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Cases are PeigReturnCode ordinals
        switch (aStatus.ordinal()) {

            case 1:
            case 24:

                // After the first successful check, later calls finish without calling checkRfAck
                // again.
                if (!isRfAck) {

                    if (aPei.getEngine().localFactorMain.getUtils().checkRfAck(aPei.getEngine())) {
                        isRfAck = true;
                        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                    } else {
                        // Acknowledgement not present yet, so the state stays at replica-ack
                        // waiting.
                        return true;
                    }
                } else {
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                }

                return false;

            // The remaining listed ordinals end the exchange without checking the acknowledgement.
            case 15:

                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                return false;

            case 28:
            case 52:

                internalStatus = PeigObjectInternalStatus.OIS_FINISHED;

                return false;

            default:{

                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

            }
        }
    }

    /**
     * Requests a local link until a final reply arrives, then, if an icon came, verifies the local
     * factor and waits for the result. Returns true when no icon arrived or the reply allows
     * continuing; false means the exchange ended.
     */
    private boolean secondaryLocalLink1Sec(PeigCore aPei, String aSpid, PeigCoreEnv aIo) throws Exception {
        PeigReturnCode aExObjectStatus;
        do {
            // The WaitingControl delay is passed unchanged when getSecondaryOutVersion() is 7 or
            // more and multiplied by 1000 below that; for example, delay 3 on version 6 calls
            // getWaitDelay(3000). Zero or negative delays skip waiting.
            if (aPei.getEngine().getPeigCore().getSecondaryOutVersion() >= 7){
                if (aPei.getEngine().getWaitingControl().getDelay() > 0) {
                    PeigCoreMath.getWaitDelay(aPei.getEngine().getWaitingControl().getDelay());
                }
            }else{
                if (aPei.getEngine().getWaitingControl().getDelay() > 0) {
                    PeigCoreMath.getWaitDelay(aPei.getEngine().getWaitingControl().getDelay() * 1000);
                }
            }

            // Runs on every pass; failure returns false before any request is queued.
            if (!secondaryLocalLinkSharedSecret(aPei)) {
                return false;
            }

            // Local link request record
            PeigCoreActionRecord aICAROut = new PeigCoreActionRecord();
            aICAROut.setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            aICAROut.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // Each pass queues a fresh request carrying AIM_RC_MRC, then waits in
            // secondaryAimWaitServiceCall for the reply.
            aICAROut.addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRC);
            aPei.getEngine().addActionOutputRecord(aICAROut);
            aPei.secondaryAimWaitServiceCall(aSpid);

            automaticDirection(aPei.getEngine());

            aExObjectStatus = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            // Overwritten only when a reply carries an icon, so an icon from an earlier pass is
            // kept.
            if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
                confirmationIcon = aPei.getEngine().getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
            }

            // Repeat until a final status arrives
        } while (
                aExObjectStatus != PeigReturnCode.AIM_RC_MRR
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_NAU
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_ALF
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_LLF
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_DGR
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_URM
                        && aExObjectStatus != PeigReturnCode.PEIG_RC_RHE
        );

        // ERROR handling
        if (aExObjectStatus == PeigReturnCode.PEIG_RC_NAU) {

            // NAU, ALF and LLF all become ERR, while DGR and URM are passed through as themselves;
            // MRR and RHE fall past this chain to the icon check.
            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_ALF) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_LLF) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_ERR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_DGR) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_DGR);

            return false;

        } else if (aExObjectStatus == PeigReturnCode.PEIG_RC_URM) {

            aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_URM);

            return false;

        }

        // Without an icon no verification takes place and the caller continues.
        if (confirmationIcon == null){

            return true;
        }

        // An empty input record keeps statuses from the link request from being read again as
        // verification results.
        aPei.getEngine().setActionInputRecord(new PeigCoreActionRecord());
        // Stays PEIG_RC_UNKNOWN if no later input record carries POMP_R_STATUS.
        PeigReturnCode aPeigReturnCodeError = PeigReturnCode.PEIG_RC_UNKNOWN;
        primaryLfVerification1(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false);

        // Runs only when the state is OIS_VERIFY_LOCAL_FACTOR after the first verification pass.
        if (internalStatus == PeigObjectInternalStatus.OIS_VERIFY_LOCAL_FACTOR) {
            aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            aPei.secondaryAimWaitServiceCall(aSpid);

            automaticDirection(aPei.getEngine());

            // Early finish for secondary verification with a local factor, or for secondary
            // recovery: confirm, adopt a copy of the secondary SPID, report OK, queue replica
            // synchronization and end with false.
            if ((this.action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION && isSecondaryLocalFactor) ||
                    action == PeigObjectParameter.POMP_SECONDARY_RECOVERY) {
                eo0Main.finishVerifyLocalFactor(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), null, null, action);
                aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
                // Update actual SPID
                aPei.getEngine().setSpid(Arrays.clone(aPei.getEngine().getSecSpid()));
                aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                aPei.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
                ArrayList<PeigCoreActionRecord> aRLFRecordsInput = new ArrayList<>();
                List<PeigCoreActionRecord> aRLFRecordsOutput = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(aRLFRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
                if (!aRLFRecordsOutput.isEmpty()) {
                    for (PeigCoreActionRecord aICAR : aRLFRecordsOutput) {
                        aPei.getEngine().addActionOutputRecord(aICAR);
                    }
                }
                return false;
            }

            // Otherwise the second pass runs and the state changes to waiting for the
            // synchronization result.
            primaryLfVerification2(aPei.getEngine().getActSecIdRecord(), aPei.getEngine(), false);

            internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
        }

        aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
        ArrayList<PeigCoreActionRecord> aRLFRecordsInput = new ArrayList<>();
        // Replica-factor records are queued whether or not verification ran.
        List<PeigCoreActionRecord> aRLFRecordsOutput = aPei.getEngine().localFactorMain.getSynchro().doPrepareSynchronizeRf(aRLFRecordsInput, aPei.getEngine().getActSecIdRecord().getSpid(), aPei.getEngine(), PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_RF, isTargetPeigRf);
        if (!aRLFRecordsOutput.isEmpty()){
            for (PeigCoreActionRecord aICAR : aRLFRecordsOutput) {
                aPei.getEngine().addActionOutputRecord(aICAR);
            }
        }

        boolean aisContinue = true;
        
        // Reads the empty record set above unless the verification or wait calls replaced it.
        if (aPei.getEngine().getActionInputRecord() != null) {
        	if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
            	aPeigReturnCodeError = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
            }
        } 

        // PEIG_RC_AU skips the extra round and returns true; any other value, including UNKNOWN,
        // waits for one more reply.
        if (aPeigReturnCodeError != PeigReturnCode.PEIG_RC_AU) {
            aPei.secondaryAimWaitServiceCall(aSpid);
            automaticDirection(aPei.getEngine());
            if (aPei.getEngine().getActionInputRecord() != null) {
            	if (aPei.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                	aPeigReturnCodeError = aPei.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                }
            } 
            
            // Failures end with the code itself as engine status, OK and COR answer WFC and
            // continue, ALF ends as OK, and any other code, UNKNOWN included, throws.
            switch (aPeigReturnCodeError) {
                case PEIG_RC_BLR:
                case PEIG_RC_LLF:
                case PEIG_RC_KO:
                case PEIG_RC_NAU:
                    aPei.getEngine().setStatusPeig(aPeigReturnCodeError);

                    aisContinue = false;

                    break;
                case PEIG_RC_OK:
                case PEIG_RC_COR:
                    aPei.getEngine().getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    aPei.getEngine().getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
                    aPei.getEngine().getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
                    internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT;
                    break;
                // ALF counts as success here, unlike in the request loop, where it becomes ERR.
                case PEIG_RC_ALF:
                    aPei.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);

                    aisContinue = false;

                    break;
                default:{

                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                }
            }
        }

        // Ending paths call confirmReplica with the stored icon, adopt a copy of the secondary
        // SPID and pass the received code to the GUI signals.
        if (!aisContinue) {
            aIo.getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, aPei.getEngine().getIndex(), null);
            // Update actual SPID
            aPei.getEngine().setSpid(Arrays.clone(aPei.getEngine().getSecSpid()));
            aPei.getEngine().setFinalGuiSignals(aPeigReturnCodeError);
            return false;
        }

        return true;
    }
}
