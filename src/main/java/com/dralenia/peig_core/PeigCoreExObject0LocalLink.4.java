/*
 * Advances a local-link exchange between a primary and a secondary device by one step each time
 * primaryLocalLinkWait is called, choosing the step from internalStatus and the role held in
 * action. The step handlers move internalStatus forward, so repeated calls walk the state machine
 * from OIS_INIT to OIS_DO_FINISH. Each step writes its outcome into the engine: status, the action
 * output record, and whether a further request is awaited. After the step, a PEIG_RC_RHM result in
 * tmpResult starts a paced series of secondaryLocalLink calls and forces the finish state. Nothing
 * runs unless the out version or the secondary out version is at least 5.
 */
package com.dralenia.peig_core;

import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectInternalStatus;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;

public class PeigCoreExObject0LocalLink
{
    /**
     * Supplies the map sync, the AIM map write and the replica home AIM step. It must be set
     * before primaryLocalLinkWait reaches any state that calls it.
     */
    private PeigCoreExObject0 eo0Main;

    /**
     * Together with valueKHashAlgorithm, it is turned into a value by PeigCoreMath.getValueK and
     * compared with the successor K from the partner; a mismatch ends the link with PEIG_RC_ICF.
     */
    private byte[] valueK;
    private String valueKHashAlgorithm;
    /**
     * Sent to the partner as POMP_PSP_VALUE_PK once K is verified; if it is null at that point,
     * primaryLocalLinkWait1 throws instead of continuing.
     */
    private byte[] valuePK;

    /**
     * Role of this side: the three POMP_PRIMARY_* values and the three POMP_SECONDARY_* values
     * select different branches, and in several states any other value throws.
     */
    private PeigObjectParameter action = PeigObjectParameter.POMP_UNKNOWN;
    /**
     * State cursor for the dispatch in primaryLocalLinkWait; handlers change it, and some branches
     * check it again right after a handler so that two steps can run in one call.
     */
    private PeigObjectInternalStatus internalStatus = PeigObjectInternalStatus.OIS_UNKNOWN;
    
    /**
     * Written as PEIG_RC_NAU when the partner is asked to recall the local link.
     */
    private PeigReturnCode lfResult = PeigReturnCode.PEIG_RC_UNKNOWN;
    
    /**
     * Target passed to every secondaryLocalLink call in the PEIG_RC_RHM block.
     */
    private String newR3homeAimUrl = null;     
    
    /**
     * Read after the state dispatch: PEIG_RC_RHM starts the secondary calls, AIM_RC_UMR and
     * AIM_RC_CMR make them repeat, and the last value becomes the reported status.
     */
    private PeigReturnCode tmpResult = PeigReturnCode.PEIG_RC_UNKNOWN;
    
    /**
     * Caps the repeat calls: with 10, the first secondaryLocalLink call is followed by at most 10
     * more, each one second apart. The field is public and not final, so callers may change the
     * cap.
     */
    public int MAX_SECONDARY_LINK_CALLS = 10;

    /**
     * Runs the step for the current internalStatus and then handles a pending PEIG_RC_RHM result.
     * localFinished is passed to the handlers that may end local communication, and rec to the
     * handlers that write the AIM map or the replica home AIM. Any exception from a handler
     * propagates and leaves internalStatus where the handler left it.
     */
    void primaryLocalLinkWait(PeigCoreIdRecord rec, PeigCoreEngine peigEngine, boolean localFinished) throws Exception
    {      
        // Both versions below 5 means the call returns at once, with no state change and no output
        // written.
        if(peigEngine.getPeigCore().getOutVersion() >= 5 || peigEngine.getPeigCore().getSecondaryOutVersion() >= 5){
            
            // V6+
            if(peigEngine.getPeigCore().getOutVersion() >= 6 ||
                peigEngine.getPeigCore().getSecondaryOutVersion() >= 6) {
                // Version 6 or higher on either side syncs the maps first, before the direction is
                // set and before the step runs.
                eo0Main.syncPeigMaps(peigEngine);
            }            
            
            // V5+
            automaticDirection(peigEngine);

            // OIS_FINISHED has no case, so a call after the link has ended reaches the default
            // branch and throws.
            switch(internalStatus)
            {
                case OIS_INIT:
                {
                    // Only the initial state looks at the engine method, so the same object serves
                    // the two meeting room variants and the plain local link.
                    switch(peigEngine.getoMethod()) 
                    {
                        case POM_CREATE_MEETING_ROOM_BY_STORY: 
                            createMeetingRoomByStory2(peigEngine);
                            break;
                        case POM_ENTER_MEETING_ROOM_BY_STORY:
                            enterMeetingRoomByStory2(peigEngine);
                            break;
                        case POM_PEIG_LOCAL_LINK:
                            primaryLocalLink2(rec, peigEngine, localFinished);
                            break;
                        default:    
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_SECONDARY_PEIG_START:
                {
                    // Evaluates the partner's answer to the start request; see
                    // primaryLocalLinkWait1.
                    primaryLocalLinkWait1(peigEngine, localFinished); 
                    break;                             
                }
                case OIS_DO_SHARED_SECRET_SYNC:
                {
                    // If the shared secret step moves the state on to OIS_CONFIRM_MEETING_ROOM,
                    // the confirmation and the AIM map write run in this same call instead of
                    // waiting for the next one.
                    primaryLocalLinkSharedSecret(peigEngine); 
                    if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                    {
                        primaryLocalLink3(rec, peigEngine); 
                        eo0Main.writeAimMap(rec, peigEngine);
                        if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                        {
                            // PRIMARY
                            if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                               action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                            {
                                if(internalStatus == PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)
                                    primaryLocalLinkWait2Prim(rec, peigEngine); 
                            }  
                            // SECONDARY
                            else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                                    action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                            {                                    
                                // SECONDARY
                                
                            }
                            else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                        }
                    }
                    break;                             
                }
                case OIS_CONFIRM_MEETING_ROOM:
                {
                    // The AIM map is written after primaryLocalLink3 so that it reflects what that
                    // step produced.
                    primaryLocalLink3(rec, peigEngine); 
                    eo0Main.writeAimMap(rec, peigEngine);
                    if(internalStatus == PeigObjectInternalStatus.OIS_CONFIRM_MEETING_ROOM )
                    {
                        // PRIMARY
                        if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                           action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                        {
                            if(internalStatus == PeigObjectInternalStatus.OIS_DO_MEETING_ROOM_COMFIRMATION)
                                primaryLocalLinkWait2Prim(rec, peigEngine); 
                        }  
                        // SECONDARY
                        else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                                action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                        {                                    
                            // SECONDARY

                        }
                        else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                // The primary roles wait for the confirmation, the secondary roles do nothing
                // here, and any other action throws.
                case OIS_DO_MEETING_ROOM_COMFIRMATION:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        primaryLocalLinkWait2Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    else if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY

                    }
                    else throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

                    break;                             
                }
                // The two role checks here are separate ifs, not an else chain, so an action
                // outside both groups passes through silently instead of throwing as it does in
                // the earlier states.
                case OIS_MEETING_ROOM_COMFIRMED:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Only primary roles advance from the confirmed room; a secondary role in
                        // this state throws.
                        primaryLocalLinkWait3Prim(rec, peigEngine);
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_VERIFY_LOCAL_FACTOR:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Local factor verification is done only by the primary; a secondary role
                        // here throws.
                        primaryLocalLinkWait4Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                            action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION_RESULT:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Only the replica variant of the primary flags replica RF sync before
                        // waiting for the synchronization result; verification and recovery leave
                        // the flag as it was.
                        if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA) peigEngine.setReplicaRfSync(true);
                        primaryLocalLinkWait5Prim(rec, peigEngine); 
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_OBJECT_SYNCHRONIZATION:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // This state belongs to the secondary side, so a primary role throws.
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA) peigEngine.setReplicaRfSync(true);
                        primaryLocalLinkWait6Sec(rec, peigEngine); 
                    }
                    break;                             
                }
                case OIS_WAIT_FOR_REPLICA_FACTOR_ACK:
                {
                    // PRIMARY
                    if(action==PeigObjectParameter.POMP_PRIMARY_REPLICA || action==PeigObjectParameter.POMP_PRIMARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_PRIMARY_RECOVERY) 
                    {
                        // Waiting for the replica factor ack is also secondary-only; a primary
                        // role throws.
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");                            
                    }  
                    // SECONDARY
                    if(action==PeigObjectParameter.POMP_SECONDARY_REPLICA || action==PeigObjectParameter.POMP_SECONDARY_VERIFICATION || 
                       action==PeigObjectParameter.POMP_SECONDARY_RECOVERY) 
                    {                                    
                        // SECONDARY
                        primaryLocalLinkWait7Sec(peigEngine); 
                    }
                    break;                             
                }
                case OIS_DO_FINISH:
                {
                    // The replica home AIM is set from rec before the link is ended, so
                    // primaryLocalLinkEnd runs with it already in place.
                    eo0Main.setReplicaHomeAim(rec, peigEngine);
                    primaryLocalLinkEnd(peigEngine); 
                    break;                             
                }
                default: 
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
             
        }
        else
        {
            // Reached only when both versions are below 5.
            return;
        }
        
        // Runs after whichever state branch ran, so any step that leaves PEIG_RC_RHM in tmpResult
        // triggers the secondary calls in the same invocation.
        if(tmpResult == PeigReturnCode.PEIG_RC_RHM)
        {
            // wait for secondary AIM
            try {
                    // Pause of about one second before the first call; an interrupt triggers one
                    // more second of sleep, and the interrupt flag is restored only if that second
                    // sleep is interrupted too.
                    Thread.sleep(1000);
                } catch(InterruptedException ex) {
                    try {
                            Thread.sleep(1000);
                        } catch(InterruptedException ex2) { Thread.currentThread().interrupt();}
                }
            // call secondary
            secondaryLocalLink(newR3homeAimUrl, peigEngine.getIndex(),
                                peigEngine.getPeigCore().getPeigCoreEnv(), 
                                peigEngine.getPeigCore().getR5Sender(), 
                                true, true, peigEngine);
            
            // Example: if every answer is AIM_RC_UMR, the repeat loop runs until cnt reaches 10
            // and tmpResult is then replaced by AIM_RC_MET.
            int cnt=0;
            // Repeats only when the first answer is AIM_RC_UMR or AIM_RC_CMR; any other answer
            // goes straight to the reporting step.
            if(tmpResult == PeigReturnCode.AIM_RC_UMR || tmpResult == PeigReturnCode.AIM_RC_CMR)
            {
                do
                {
                    try {                
                            Thread.sleep(1000);
                        } catch(InterruptedException ex) {
                            try {
                                    Thread.sleep(1000);
                                } catch(InterruptedException ex2) { Thread.currentThread().interrupt();}
                        }            
                    // Repeat calls pass false where the first call passed true, and keep the same
                    // URL, index, environment and sender.
                    secondaryLocalLink(newR3homeAimUrl, peigEngine.getIndex(),
                                        peigEngine.getPeigCore().getPeigCoreEnv(), 
                                        peigEngine.getPeigCore().getR5Sender(), 
                                        false, true, peigEngine);
                    cnt++;
                } while((tmpResult == PeigReturnCode.AIM_RC_UMR || tmpResult == PeigReturnCode.AIM_RC_CMR) && cnt<MAX_SECONDARY_LINK_CALLS);
                // reached max amount of iterations
                if(cnt>=MAX_SECONDARY_LINK_CALLS) tmpResult = PeigReturnCode.AIM_RC_MET;
            }
            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // PEIG_RC_COR and PEIG_RC_RLI are both reported as PEIG_RC_OK; every other code,
            // including AIM_RC_MET after the cap, is reported unchanged.
            if(tmpResult == PeigReturnCode.PEIG_RC_COR || tmpResult == PeigReturnCode.PEIG_RC_RLI)
            {
                peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,PeigReturnCode.PEIG_RC_OK); 
            }
            else
            {
                peigEngine.setStatusPeig(tmpResult);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS,tmpResult); 
            }

            // A further request is awaited, and OIS_DO_FINISH makes the next call run the finish
            // branch, which overrides whatever state the step left.
            peigEngine.getWaitingControl().setWaitingRequest(true);
            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
            
        }
    }
    
    /**
     * Handles the partner's reply while waiting for the secondary device to start, and either
     * moves on to the shared secret sync, ends the link with a status, or asks for a recall.
     * Callers must be in OIS_WAIT_FOR_SECONDARY_PEIG_START. A reply without a status leaves
     * retCode at PEIG_RC_UNKNOWN, so it lands in the recall branch at the end.
     */
    private void primaryLocalLinkWait1(PeigCoreEngine peigEngine, boolean localFinished) throws Exception
    {
        if(internalStatus != PeigObjectInternalStatus.OIS_WAIT_FOR_SECONDARY_PEIG_START)
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

        // The replica home AIM parameters are set before the delay and before the reply is read.
        peigEngine.localFactorMain.setReplicaHomeAimParams(peigEngine);
        // The value passed on depends on the version: 7 or higher passes the delay as it is, older
        // versions multiply it by 1000, so a delay of 3 becomes 3000. A delay of zero or less
        // skips the call.
        if(peigEngine.getPeigCore().getOutVersion() >= 7 || peigEngine.getPeigCore().getSecondaryOutVersion() >= 7){
            if(peigEngine.getWaitingControl().getDelay() > 0) PeigCoreMath.getWaitDelay(peigEngine.getWaitingControl().getDelay());
        }else{
            if(peigEngine.getWaitingControl().getDelay() > 0) PeigCoreMath.getWaitDelay(peigEngine.getWaitingControl().getDelay()*1000);
        }
        
        PeigReturnCode retCode = PeigReturnCode.PEIG_RC_UNKNOWN;
        // An absent, clear-empty or parameterless input record skips all reply handling, so
        // retCode stays PEIG_RC_UNKNOWN.
        if(peigEngine.getActionInputRecord() != null && !peigEngine.getActionInputRecord().isClearEmpty() && !peigEngine.getActionInputRecord().getParameters().isEmpty())
        {
            if(peigEngine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS))
            {
                retCode = peigEngine.getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                // Local communication is closed only when the caller reports it is still open, and
                // only once a status has arrived.
                if(!localFinished) peigEngine.getPeigCore().getIO().finishLocalCommunication();
            }
            
            // Only PEIG_RC_OK and AIM_RC_MRC are taken as acceptance; every branch inside returns
            // or throws, so the code chain below sees only other codes.
            if(retCode == PeigReturnCode.PEIG_RC_OK || retCode == PeigReturnCode.AIM_RC_MRC)
            {
                byte[] tmpK= peigEngine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSP_SUCCESSOR_K);
                // A reply without a successor K skips the comparison and the auth vector checks
                // that follow it.
                if(tmpK != null)
                {
                    // The check recomputes K from valueK and its hash algorithm and compares it
                    // byte for byte with the value the partner sent.
                    if(!PeigCoreMath.areEqual(tmpK, PeigCoreMath.getValueK(valueK, valueKHashAlgorithm)))
                    {
                        peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_ICF);
                        peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_ICF);
                        peigEngine.getWaitingControl().setWaitingRequest(true);
                        internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                        return;
                    }
                    else
                    {
                        // A matching K without a local-link auth vector item ends with AIM_RC_ADM,
                        // and an item that failed ends with AIM_RC_MAD; both report the code and
                        // go to OIS_DO_FINISH.
                        if(peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K)==null)
                        {
                            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_ADM);
                            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_ADM);
                            peigEngine.getWaitingControl().setWaitingRequest(true);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                        else if(!peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K).isSuccess())
                        {
                            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MAD);
                            peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.AIM_RC_MAD);
                            peigEngine.getWaitingControl().setWaitingRequest(true);
                            internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
                            return;
                        }
                    }
                }

                // On a successful local-link auth item, PK and the partner's status go out with
                // POM_PEIG_LOCAL_LINK as the next action, and the state moves to the shared secret
                // sync.
                if(peigEngine.getAuthVectorResultItem(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K).isSuccess())
                {
                    if(valuePK != null)
                    {
                        peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        peigEngine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_PSP_VALUE_PK, valuePK);
                        peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, retCode); 

                        PeigObjectMethod nextMethod = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
                        internalStatus = PeigObjectInternalStatus.OIS_DO_SHARED_SECRET_SYNC;
                        peigEngine.getActionOutputRecord().setAction(nextMethod);
                        peigEngine.getWaitingControl().setWaitingRequest(true);
                        peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                        return;
                    }
                    else
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                else
                {   
                    // A failed auth item ends the link at once with the partner's code, without
                    // awaiting a further request and without writing the output record.
                    peigEngine.getWaitingControl().setWaitingRequest(false);
                    peigEngine.setStatusPeig(retCode);
                    internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
                    return;
                }
            }
        }       

        // Each of the following codes ends the link: no further request is awaited, the state
        // becomes OIS_FINISHED, and the code becomes the engine status. PEIG_RC_NAP is the
        // exception, leaving the previous status in place.
        if(retCode == PeigReturnCode.PEIG_RC_NAP)
        {   
            peigEngine.getWaitingControl().setWaitingRequest(false);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.AIM_RC_MET)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MET);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        } 
        else if(retCode == PeigReturnCode.AIM_RC_MCT)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MCT);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        } 
        else if(retCode == PeigReturnCode.PEIG_RC_DR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_DR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.AIM_RC_MAD)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.AIM_RC_MAD);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_OPV)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_OPV);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_GRR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_GRR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else if(retCode == PeigReturnCode.PEIG_RC_DGR)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }     
        else if(retCode == PeigReturnCode.PEIG_RC_RHE)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_RHE);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }          
        else if(retCode == PeigReturnCode.PEIG_RC_URM)
        {
            peigEngine.getWaitingControl().setWaitingRequest(false);
            peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_URM);
            internalStatus = PeigObjectInternalStatus.OIS_FINISHED;
            return;
        }
        else
        {
            // Any other code, including PEIG_RC_UNKNOWN, asks the user through the IO layer to
            // recall the local link. On confirmation PEIG_RC_NAU is reported and the state goes to
            // OIS_DO_FINISH. Otherwise the state stays unchanged, so the next call handles this
            // wait again.
            if(peigEngine.getPeigCore().getIO().confirmReplica(PeigCoreMessageCode.RECALL_LOCAL_LINK, 
                                 null, peigEngine.getIndex(), null))
            {
                peigEngine.getWaitingControl().setWaitingRequest(true);
                peigEngine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                peigEngine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                peigEngine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
                lfResult=PeigReturnCode.PEIG_RC_NAU;
                internalStatus = PeigObjectInternalStatus.OIS_DO_FINISH;
            }
        }
    }
}
