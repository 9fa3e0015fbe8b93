/*
 * Runs one PEIG's side of a local link between two PEIG objects as a state machine held in
 * internalStatus, with two steps that must run in order. primaryLocalLinkSharedSecret runs only in
 * OIS_DO_SHARED_SECRET_SYNC. It reads the status the other side returned and checks each received
 * shared secret and its refresh ID against the local factor's current one. It then moves to
 * OIS_CONFIRM_MEETING_ROOM or finishes with PEIG_RC_URM. primaryLocalLink3 runs only in
 * OIS_CONFIRM_MEETING_ROOM: it reads action flags from the incoming record, verifies or creates
 * local factors, prepares the replica confirmation with the received icon and answers AIM_RC_MRR.
 * Both steps report through the engine's status and waiting flag, and keep action,
 * confirmationIcon and the factor flags in fields between calls, so one instance has to last the
 * whole exchange.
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
import com.dralenia.tools.Arrays;

/**
 * Object 0 - PEIG mgmt
 * Local link between PEIG Objects: shared secret synchronization and meeting room confirmation.
 *
 * When the PEIG shared secrets are not the same on both links, or their secretRefreshID differs, the procedure ends with PEIG_RC_URM.
 */
public class PeigCoreExObject0LocalLink {

	/**
	 * eo0Main keeps generic settings for PEIG Objects inside Core.
	 */
    private PeigCoreExObject0 eo0Main;

    // Main action parameter of the current request process.
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * Gates both methods: each one throws unless this holds its expected state, and each branch
     * that moves forward sets the next state here.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    /**
     * These four factor flags are only ever set to true, from the POMP_USE_/POMP_INIT_ parameters
     * in primaryLocalLink3, and are never reset by the code here.
     */
    private boolean isPrimaryLocalFactor = false;
    private boolean isSecondaryLocalFactor = false;
    private boolean isPrimaryLocalFactorInit = false;
    private boolean isSecondaryLocalFactorInit = false;
    /**
     * Taken from POMP_SYNC_REPLICA_HOME_AIM_SPID when the other side answers PEIG_RC_RHM, just
     * before changeMyHomeAim is called.
     */
    private String newR3homeAimUrl = null;
    /**
     * Holds PEIG_RC_RHM on the home-aim paths; inside primaryLocalLinkSharedSecret a local
     * variable of the same name hides it, which is why those lines write this.tmpResult.
     */
    private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
    /**
     * Captured from POMP_R_CONFIRMATION_ICON by primaryLocalLink3 and only ever overwritten, so it
     * persists across requests; it is also passed with FINISH_CONFIRMATION when the sync step
     * fails.
     */
    private byte[] confirmationIcon;
    /**
     * Makes sure PREPARE_CONFIRMATION is sent at most once per instance, even though
     * primaryLocalLink3 runs again for every request in the meeting room state.
     */
    private boolean isConfirmationPrepared = false;

    /**
     * It is used to verify and adjust result from SharedSecretSync.
     */
    private void primaryLocalLinkSharedSecret(PeigCoreEngine eaInters) throws Exception{
        // Any call made outside the shared-secret sync state is rejected with an exception instead
        // of being ignored.
        if(internalStatus != PeigObjectInternalStatus.OIS_DO_SHARED_SECRET_SYNC){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // Starts as UNKNOWN, so a missing record or a record without POMP_R_STATUS counts as "no
        // reported status" and falls through to the secret checks below.
        PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
        if(eaInters.getActionInputRecord()!=null && eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
            tmpResult = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // On RHM the home aim changes; internalStatus is left alone, so the object stays in the
        // sync state. When both replica parameters are present, SECONDARY is tested last and wins.
        if(tmpResult==PeigReturnCode.PEIG_RC_RHM){
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
            this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
                newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                    action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                }
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                    action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                }
                changeMyHomeAim(eaInters);
            }
            return;
        }

	    // Any reported status other than UNKNOWN or OK is a failure from the other side. The
	    // confirmation display is finished, waiting stops and that status is passed on; for
	    // example a returned URM ends with status URM and state OIS_FINISHED.
	    if(tmpResult!= PeigReturnCode.PEIG_RC_UNKNOWN && tmpResult != PeigReturnCode.PEIG_RC_OK){
	        eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.FINISH_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
	        eaInters.getWaitingControl().setWaitingRequest(false);
	        eaInters.setStatusPeig(tmpResult);
	        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
	        return;
	    }

        // These actions skip the secret comparison and go straight to meeting room confirmation.
        // POMP_PRIMARY_REPLICA and a still-UNKNOWN action are not listed, so they continue to the
        // checks below.
        if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION || action == PeigObjectParameter.POMP_PRIMARY_RECOVERY ||  action == PeigObjectParameter.POMP_SECONDARY_REPLICA || action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION || action == PeigObjectParameter.POMP_SECONDARY_RECOVERY){
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;
            eaInters.getWaitingControl().setWaitingRequest(true);
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            return;
        }

        // With no record there is nothing to compare, so the state stays as it is and the engine
        // waits for the next request.
        if(eaInters.getActionInputRecord()==null){
            eaInters.getWaitingControl().setWaitingRequest(true);
            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            return;
        }
        // The other side reports no secret, so the local encryption is initialised first if this
        // side has none either. The step does not return, so a POMP_SYNC_LF_INTERNAL_KEY in the
        // same record is still checked below.
        if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_PEIG_NO_SECRET)){
            if(eaInters.localFactorMain.isCurrentPeigSharedSecretEmpty()) {
            	eaInters.localFactorMain.getSynchro().initPeigEncryption();
            }
            eaInters.localFactorMain.setReplicaSharedSecretSync(true);
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;

        }

        //Check if LF is ok
        if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY)){

            // The version is checked over all input records before any key is decrypted.
            eaInters.getLocalFactorMain().getUpdate().verifyPeigVersion(eaInters.getAllActionInputRecords());
            //update Local Factor
            for(int index = 0; index< eaInters.getAllActionInputRecords().size(); index++){
                // The first record fills an empty secret slot, so later records are compared
                // against it. With two records, the first stores its secret and ID and the second
                // must match both. A refresh ID that is not numeric makes Long.parseLong throw
                // NumberFormatException out of this method.
                byte[] main = eaInters.localFactorMain.getUpdate().doPeigPrimaryDecryption(((PeigCoreActionRecord) eaInters.getAllActionInputRecords().get(index)).getByteActionParameter(PeigObjectParameter.POMP_SYNC_LF_INTERNAL_KEY), this);
                //update shared secret ID
                long sharedSecretID = Long.parseLong(((PeigCoreActionRecord) eaInters.getAllActionInputRecords().get(index)).getStringActionParameter(PeigObjectParameter.PO_PAR_PEIG_SECRET_REFRESH_ID));

                //Check if we have a shared secret
                if(eaInters.localFactorMain.isCurrentPeigSharedSecretEmpty()){
                    //create shared secret
                    eaInters.localFactorMain.setCurrentPeigSharedSecret(main);
                    eaInters.localFactorMain.setCurrentPeigSharedSecretId(sharedSecretID);
                }else{
                    //verify shared secret
                    if(Arrays.areEqual(main, eaInters.localFactorMain.getCurrentPeigSharedSecret())==false){
                        //ERROR: encryption keys are not the same on the links
			            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			            // The URM status goes into the output record so that the other link learns
			            // of the mismatch. The state becomes OIS_DO_FINISH rather than FINISHED,
			            // and waiting stays on so that one more exchange can carry it.
			            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
			            eaInters.getWaitingControl().setWaitingRequest(true);
			            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
			            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }else{
                        // Equal secret bytes with a different refresh ID is treated as the same
                        // URM failure.
                        if(sharedSecretID != eaInters.localFactorMain.getCurrentPeigSharedSecretId()){
                            //ERROR: encryption key ID does not match
    			            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    			            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_URM);
    			            eaInters.getWaitingControl().setWaitingRequest(true);
    			            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
    			            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
            }

            // Reached only when every record matched, or when the first record supplied the
            // secret.
            internalStatus = PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM;

        }

        // Shared exit for the non-failing paths: status OK and keep waiting. internalStatus has
        // changed only if one of the branches above set it.
        eaInters.getWaitingControl().setWaitingRequest(true);
        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        return;
    }


    /**
     * This method verify incoming request and allow to continue.
     */
    private void primaryLocalLink3(PeigCoreIdRecord currentLocalLink,PeigCoreEngine eaInters) throws Exception{
        // This step accepts only the meeting room state, so primaryLocalLinkSharedSecret must
        // already have moved the object forward.
        if(internalStatus != PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // The icon is taken whenever it is present, before any branching, so a later request can
        // use an icon that arrived earlier.
        if(eaInters.getActionInputRecord()!=null && !eaInters.getActionInputRecord().isClearEmpty() && eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON)){
            this.confirmationIcon = eaInters.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_R_CONFIRMATION_ICON);
        }

        // A null or empty record leads straight to the shared wait at the end.
        if(eaInters.getActionInputRecord()==null || eaInters.getActionInputRecord().isClearEmpty()){
            //Wait for other action
        }else{

            //Here actionInputRecord is filled so this point is runned by other PEIG
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                // The secondary replica shows the UID wait screen while the decision is pending.
                action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                //Wait for decision

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                // Without an icon no confirmation can be prepared. Only an RHM home-aim change is
                // handled, and the method returns without touching the waiting flag or the state.
                if(confirmationIcon==null){
                    if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                        PeigReturnCode status = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                        if(status== PeigReturnCode.PEIG_RC_RHM){
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
                            this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
                            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
                                newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
                                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                                	action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                                }
                                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
                                	action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
                                }
                                changeMyHomeAim(eaInters);
                            }
                        }
                    }
                    return; //default message
                }

                if(!isConfirmationPrepared){
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                // Answers AIM_RC_MRR and waits for object synchronization. Execution still goes on
                // through the checks below for the same record.
                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
                action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
                // The primary replica moves directly to meeting room confirmation, with no display
                // and no icon.
                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;

            }
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_VERIFICATION)){
                action = PeigObjectParameter.POMP_SECONDARY_VERIFICATION;
            }
            // Tests the field rather than the parameter, so once a secondary verification has
            // started this branch runs again on later records even if the flag is absent.
            if(action == PeigObjectParameter.POMP_SECONDARY_VERIFICATION) {
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)) {
                    isPrimaryLocalFactor = true;
                    eo0Main.isPersonalFactor = true;
                    // A result of Integer.MAX_VALUE means no POM_VERIFY_LF object was found on
                    // this link, so verification is skipped.
                    int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                    if (number != Integer.MAX_VALUE) {
                        //there is a request for verification of LF
                        PeigReturnCode verify = eaInters.localFactorMain.getControl().verifyLocalFactor(currentLocalLink, eaInters, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                        // UNKNOWN and OK both let the flow continue. Any other result is reported
                        // in both R_STATUS and PO_PROF_LF_STATUS, while the engine status stays OK
                        // and the state moves to OIS_DO_FINISH.
                        if (verify != PeigReturnCode.PEIG_RC_UNKNOWN && verify != PeigReturnCode.PEIG_RC_OK) {
                            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, verify);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, verify);
                            eaInters.getWaitingControl().setWaitingRequest(true);
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_PRIMARY_PERSONAL_FACTOR)) {
                    isPrimaryLocalFactorInit = true;
                    eo0Main.isPersonalFactor = true;
                    int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                    if (number != Integer.MAX_VALUE) {
                        //there is a request for creation of LF
                        PeigLocalFactorIndex createInfo = eaInters.localFactorMain.getControl().createLocalFactor(currentLocalLink, eaInters, number, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, action);
                        // Creation has to return exactly OK; unlike verification, an UNKNOWN
                        // result also ends the procedure.
                        if (createInfo.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                            eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, createInfo.getStatus());
                            eaInters.getWaitingControl().setWaitingRequest(true);
                            eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }
                if (eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)) {
                    isSecondaryLocalFactor = true;
                }

                // No icon yet: keep waiting in the same state until a request carries one.
                if (confirmationIcon == null) {
                    eaInters.getWaitingControl().setWaitingRequest(true);
                    eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                    return;
                }

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                if (!isConfirmationPrepared) {
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }

            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_VERIFICATION)){
                action = PeigObjectParameter.POMP_PRIMARY_VERIFICATION;
            }
            // The primary verification moves to meeting room confirmation before its factor flags
            // are recorded.
            if(action == PeigObjectParameter.POMP_PRIMARY_VERIFICATION) {

                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;

                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PRIMARY_PERSONAL_FACTOR)){
                    isPrimaryLocalFactor = true;
                    eo0Main.isPersonalFactor = true;
                }
                if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_INIT_SECONDARY_PERSONAL_FACTOR)){
                    isSecondaryLocalFactorInit = true;
                }
            }
            // Checked for every action, not only for verification.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_SECONDARY_PERSONAL_FACTOR)){
                isSecondaryLocalFactor = true;
            }

            //Primary replica recovery request.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_RECOVERY)){
                // Primary recovery always counts as using the primary factor and moves to meeting
                // room confirmation.
                action = PeigObjectParameter.POMP_PRIMARY_RECOVERY;
                isPrimaryLocalFactor = true;
                internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
            }
            //Secondary replica recovery request.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_RECOVERY)){
                action = PeigObjectParameter.POMP_SECONDARY_RECOVERY;

                // As with secondary verification, a failed factor verification is reported back
                // and finishes the procedure before any confirmation is prepared.
                int number = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,PeigObjectMethod.POM_VERIFY_LF, currentLocalLink);
                if(number!=Integer.MAX_VALUE) {
                    //there is a request for verification of LF
                    PeigReturnCode verify = eaInters.localFactorMain.getControl().verifyLocalFactor(currentLocalLink, eaInters, PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                    if(verify!=PeigReturnCode.PEIG_RC_UNKNOWN && verify!=PeigReturnCode.PEIG_RC_OK){
                        eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, verify);
                        eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, verify);
                        eaInters.getWaitingControl().setWaitingRequest(true);
                        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }
                }

                eaInters.getPeigCore().getIO().startDisplayActivity(eaInters.getPeigCore().getGuiControl());
                eaInters.getPeigCore().getIO().displayUidWait();

                if(!isConfirmationPrepared){
                    eaInters.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.PREPARE_CONFIRMATION, confirmationIcon, eaInters.getIndex(), null);
                    isConfirmationPrepared = true;
                }

                eaInters.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MRR);
                internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
            }

            // Runs after the action branches, so it can override the state they set. For the
            // listed codes the state depends on action: PRIMARY_REPLICA goes to
            // DO_MEETING_ROOM_COMFIRMATION and SECONDARY_REPLICA to
            // WAIT_FOR_OBJECT_SYNCHRONIZATION. Any other action, such as SECONDARY_VERIFICATION
            // with NAU, keeps the state it already had.
            if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
				PeigReturnCode status = eaInters.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				if(status==PeigReturnCode.AIM_RC_MRR || status==PeigReturnCode.PEIG_RC_NAU || status==PeigReturnCode.PEIG_RC_ALF ||
						status==PeigReturnCode.PEIG_RC_LLF || status==PeigReturnCode.PEIG_RC_DGR ||
						status==PeigReturnCode.PEIG_RC_URM || status==PeigReturnCode.PEIG_RC_RHE || status==PeigReturnCode.PEIG_RC_DR){
					if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA) {
						internalStatus = PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION;
					}
					if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA) {
						internalStatus = PeigObjectInternalStatus.OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION;
					}
				}else if(status==PeigReturnCode.PEIG_RC_RHM){

					// Same home-aim handling as in primaryLocalLinkSharedSecret; the return skips
					// the shared wait below.
					eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_RHM);
					this.tmpResult = PeigReturnCode.PEIG_RC_RHM;
					if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID)){
						newR3homeAimUrl = eaInters.getActionInputRecord().getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REPLICA_HOME_AIM_SPID);
						if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PRIMARY_REPLICA)){
							action = PeigObjectParameter.POMP_PRIMARY_REPLICA;
						}
						if(eaInters.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SECONDARY_REPLICA)){
							action = PeigObjectParameter.POMP_SECONDARY_REPLICA;
						}
						changeMyHomeAim(eaInters);
					}
					return;
				}else if(status==PeigReturnCode.PEIG_RC_NTD){
					// NTD is answered by adding WFC to the output while the state stays the same.
					eaInters.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_WFC);
				}
			}
        }

        // Shared exit: every path that has not returned ends with status OK and waits for the next
        // request.
        eaInters.getWaitingControl().setWaitingRequest(true);
        eaInters.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        return;

    }

}
