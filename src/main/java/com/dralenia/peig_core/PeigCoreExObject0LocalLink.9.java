/*
 * Runs the local pairing (local link) of a PEIG device as a small state machine kept in
 * internalStatus. On the primary side, a wait step is polled until both the replica-factor ack and
 * sync have arrived, and an end step then closes the wait. On the secondary side, QR and USB entry
 * points decode the shared secret and start the link. The primary steps must run in order, since
 * each one checks the state the previous one left, and they report through the engine's waiting
 * control, PEIG status and action output record.
 */
package com.dralenia.peig_core;

import com.dralenia.R2.LocalRequestType;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.util.encoding.Base64;

public class PeigCoreExObject0LocalLink {

    /**
     * Decides which primary step may run; calling a step in any other state throws
     * UnsupportedOperationException.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    private byte [] localLinkSecret = null;
    private String newR3homeAimUrl = null;
    /**
     * Read after secondaryLocalLink; PEIG_RC_RHM makes the QR path redo the link at
     * newR3homeAimUrl.
     */
    private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;

    PeigCore peig = null;

    /**
     * These flags latch: once an ack or sync is seen it is not checked again, so the two may
     * arrive on different polls.
     */
    private boolean isRfAck = false;
    private boolean isRfSyncReceived = false;


    private void primaryLocalLinkWait7Sec(PeigCoreEngine engine) throws Exception {
        if(internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_REPLICA_FACTOR_ACK) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        engine.localFactorMain.setReplicaHomeAimParams(engine);

        PeigReturnCode aimStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
        // With no input record or no status parameter, aimStatus stays PEIG_RC_UNKNOWN and control
        // falls through to the ack and sync checks.
        if((engine.getActionInputRecord() != null) && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))) {
            aimStatus = engine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
        }

        // MET and MCT both end the exchange at once: waiting stops, the code becomes the PEIG
        // status, the state is OIS_FINISHED and no output record is filled.
        if(aimStatus == PeigReturnCode.AIM_RC_MET) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.AIM_RC_MET);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(aimStatus == PeigReturnCode.AIM_RC_MCT) {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.AIM_RC_MCT);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }

        if(!isRfAck) {
            if(engine.localFactorMain.getUtils().checkRfAck(engine)) {
                isRfAck = true;
            }
        }
        if(!isRfSyncReceived) {
            if(engine.localFactorMain.getUtils().checkRfSync(engine)) {
                isRfSyncReceived = true;
            }
        }
        // Only with both flags set does the state move to OIS_DO_FINISH, which primaryLocalLinkEnd
        // requires; otherwise the reply is AIM_RC_RFC and the state stays the same, so the next
        // poll re-enters this method.
        if(isRfAck && isRfSyncReceived) {
            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;

            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);

            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_OK);
        }
        else {
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_PEIG_LOCAL_LINK);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_RFC);
        }
    }


    private void primaryLocalLinkEnd(PeigCoreEngine engine) {
        if(internalStatus != PeigObjectInternalStatus.OIS_DO_FINISH) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Clearing the waiting request is what lets the engine stop polling once both ack and sync
        // have been handled.
        engine.getWaitingControl().setWaitingRequest(false);
        internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
    }

    //PEIG - local pairing - secondary
    boolean secondaryLocalLinkQr(PeigCoreInput peigCoreInput, int currentTimestamp, PeigCoreEnv env, PeigSender peigSender) throws Exception {
        String aimUrl = peigCoreInput.getAimUrl();
        String localLinkSecretText = PeigCoreMath.getLocalLinkSecretText(peigCoreInput.getLocalParameters());
        // A missing secret text sets localLinkSecret to null, so no secret from an earlier pairing
        // is carried over.
        if(localLinkSecretText == null) {
            localLinkSecret = null;
        }
        else {
            localLinkSecret = Base64.decode(localLinkSecretText);
        }

        boolean result = secondaryLocalLink(aimUrl, currentTimestamp, env, peigSender, true, false, null);

        if(tmpResult == PeigReturnCode.PEIG_RC_RHM) {
            result = changedSecondaryLocalLink(newR3homeAimUrl, currentTimestamp, env, peigSender);
        }

        // Runs whether or not the link was redone and whatever the result was.
        peig.getEngine().getLocalFactorMain().finalLfUpdate(peig.getEngine().getActSecIdRecord());

        return result;
    }

    //PEIG - local pairing - secondary
    boolean secondaryLocalLinkUsb(LocalRequestType localRequest, int currentTimestamp, PeigCoreEnv env, PeigSender peigSender) throws Exception {
        String aimUrl = localRequest.getAimUrl();
        String localLinkSecretText = PeigCoreMath.getLocalLinkSecretText(localRequest.getLocalParameters());
        if(localLinkSecretText == null) {
            localLinkSecret = null;
        }
        else {
            localLinkSecret = Base64.decode(localLinkSecretText);
        }

        // Unlike the QR path, this path neither redoes the link on PEIG_RC_RHM nor calls
        // finalLfUpdate.
        return secondaryLocalLink(aimUrl, currentTimestamp, env, peigSender, true, false, null);
    }
}
