package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-link state for the PEIG management object (type 0): which local factors the link uses, lock
 * and status flags, and the remote ID record found by identityLink. The flags are only ever set to
 * true in the methods shown, so they carry over between calls on the same instance.
 */
public class PeigCoreExObject0
{


    private PeigCoreIdRecord remoteIdRecord;
    
    /** use personal factor */
    protected boolean isPersonalFactor = false;
    
    /** use comfort factor */
    protected boolean isComfortFactor = false;
    
    /** local factor is timelocked */
    private boolean isLfTimeLockActive = false; 
    
    /** automatic verification of local factor after init */
    protected boolean isAutoVerifyLocalFactorInit = false;
    
    /** local factor was initialized within identity link with init */
    private boolean isIlinkInitLF = false;
    
    /** local factor status from secondary AIM */
    private PeigReturnCode secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    
    /** is AIM request, USSP will be set instead of NTD */
    private boolean isAimRequest = false;
    
    /** identity link uses a local factor */
    private boolean isIlinkLf = false;
	
	/** is transaction with user confirmed */
	private boolean isTransactionConfirmed = false;
    
    /** local factor status */
    private PeigReturnCode statusLf = PeigReturnCode.PEIG_RC_UNKNOWN;
    
    /** reference to local link */
    protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);


    /**
     * Completes a local factor init. The revocation step runs only when primary revocation is
     * active and statusLf is OK. After that, the init is either verified or the communication is
     * closed, depending on isAutoVerifyLocalFactorInit.
     */
    void finishInitLf(PeigCoreIdRecord actIdRecord, PeigCoreEngine engine, ADUCIDresponse response) throws Exception
    {
        if (engine.getLocalFactorMain().isPrimaryLfRevocation() && statusLf == PeigReturnCode.PEIG_RC_OK)
        {  
            PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, actIdRecord);
            
            if (engine.getLocalFactorMain().getReplicaAimSpid() != null)
            {
                engine.getLocalFactorMain().getControl().createLocalFactorHome(actIdRecord, engine, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
            }
        }
        
        if (isAutoVerifyLocalFactorInit)
        {
            // remoteIdRecord is whatever identityLink last stored, and it is null if identityLink
            // has not found a remote record.
            finishVerifyLocalFactor(actIdRecord, engine, remoteIdRecord, response, PeigObjectParameter.POMP_NONE);
        }
        else
        {
            finishCommunication(engine, response);
        }
    }
    
    /**
     * Only an OK SP status clears the waiting request and sets PEIG OK. Any other status leaves
     * the engine state as it was.
     */
    private void finishCommunication(PeigCoreEngine engine, ADUCIDresponse response) throws Exception 
    {
        PeigReturnCode sts = PeigCoreR5Convertor_ref.doPeigStatusSP(response.getXuwr().getStatusSp());
        if (sts == PeigReturnCode.PEIG_RC_OK)
        {
            engine.getWaitingControl().setWaitingRequest(false);
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        }
    }


    /**
     * Links the current ID to a remote AIM. It picks the AIM, checks local factor locks, updates
     * local factors and runs a secondary PEIG core against that AIM. It then copies the sync
     * results to the output and verifies the local factor. Each early return has already set the
     * engine status.
     */
    void identityLink(PeigCoreIdRecord actIdRecord, PeigCoreEngine engine)
    throws Exception 
    {
        List<PeigCoreAimIdRecord> aimList = getRemoteAimList(actIdRecord, engine);
        // Starts empty, so the confirmation dialogs and the sync message parameter get a string
        // when no message was supplied.
        String oneTimeMessageStr = "";
        char [] oneTimeMessageData = null;
        
        engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        
        /* check local factor usage */
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR))
        {
            isPersonalFactor = true;
        }
		
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR))
        {
            isComfortFactor = true;
        }
        
        // No AIM to link to: an AIM request reports USSP, any other request reports NTD.
        if (aimList == null || aimList.isEmpty()) 
        {
            if (isAimRequest)
            {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
            }
            else
            {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
            }
            
            return;
        }
        
        /* remap to action to list with selected source AIM */
        PeigCoreAimIdRecord linkedAimIdRecord = new PeigCoreAimIdRecord();
        
        /* transaction with message needs user confirmation */
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE))
        {
            if (engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE) != null)
            {
                oneTimeMessageStr = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE); 
            }
            
            if (engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE_DATA) != null)
            {
                oneTimeMessageData = engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE_DATA);
            }            
            
            // With one AIM the user only confirms the message. With several, the user also picks
            // the AIM, and a null result means the user declined.
            if (aimList.size() == 1)
            {
                if (engine.getPeigCore().getIO().confirmGenericTransaction(actIdRecord.getSpid(), oneTimeMessageStr) == false) 
                {
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    return;
                }
                
                /* only one source AIM list */
                linkedAimIdRecord.setSpid(aimList.get(0).getSpid());
                linkedAimIdRecord.setAimUrl(aimList.get(0).getAimUrl());
                
				isTransactionConfirmed = true;
            }
            else
            {
                char [] remoteSpid = engine.getPeigCore().getIO().confirmGenericTransactionWithSelection(actIdRecord.getSpid(), oneTimeMessageStr, aimList);
                
                if (remoteSpid == null) 
                {
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
                    return;
                }
                
                /* set sx SPID selected by user */
                linkedAimIdRecord.setSpid(remoteSpid);
                
                /* remap AIM URL */
                for (PeigCoreAimIdRecord aimRec : aimList) 
                {
                    // Every matching entry overwrites the URL, so the last match wins. If nothing
                    // matches, the URL stays unset.
                    if (Arrays.areEqual(aimRec.getSpid(), remoteSpid)) 
                    {
                        linkedAimIdRecord.setAimUrl(aimRec.getAimUrl());
                    }
                }

				isTransactionConfirmed = true;
            }
        }
        else
        {
            /* check if is only one or user needs select from AIM list */            
            if (aimList.size() == 1)
            {
                linkedAimIdRecord.setSpid(aimList.get(0).getSpid());
                linkedAimIdRecord.setAimUrl(aimList.get(0).getAimUrl());
            }
            else
            {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
            }
        }
        
        // Null when no record for the linked AIM is stored yet. It is looked up again after the
        // secondary communication, which may create it.
        remoteIdRecord = engine.getPeigCore().getMemory().findRecord(linkedAimIdRecord.getSpid(), engine.getIndex());
        
        /* get actual action object index */
        int actionIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, engine.getActIdRecord());
        // Integer.MAX_VALUE is the not-found result. An empty management object is appended and
        // the index is looked up again, this time by POM_INIT.
        if (actionIndex == Integer.MAX_VALUE) 
        {
            /* no index was found, add PEIG management object to ID */
            PeigCoreExtObjectRecord eobj = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile hdr = new PeigCoreExtObjectProfile();
            
            hdr.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            actIdRecord.addExObjectRecord(eobj, hdr);
            
            actionIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActIdRecord());
        }
        
        if (isPersonalFactor || isComfortFactor)
        {
            isIlinkLf = true;
        }
        
        // A remote record that exists but is not ON ends the link with USSP before any local
        // factor work.
        if (remoteIdRecord != null && remoteIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON)
        {
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
            return;
        }
        
        
        PeigLocalFactorIndex lfIndex = null;
		
		
        if (isPersonalFactor)
        {
            lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, actIdRecord.getSpid());
            
            // Integer.MIN_VALUE means no local factor index for this SPID, so the remote SPID is
            // tried as a fallback.
            if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE && remoteIdRecord != null) 
            {
                lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, remoteIdRecord.getSpid());
            }
			
            if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE)
            {   
                int localFactorIndex = lfIndex.getLocalFactorIndex();
                AuthVectorType avi = lfIndex.getAuthVectorItem();
                
                /* local factor exists */
                boolean locked;
                
                // Primary and secondary verification check the lock on the local record only.
                // Other actions check both SPIDs, passing a null remote SPID when there is no
                // remote record.
                if (getLocalLink().getAction() == PeigObjectParameter.POMP_PRIMARY_VERIFICATION 
                    || getLocalLink().getAction() == PeigObjectParameter.POMP_SECONDARY_VERIFICATION)
                {
                    locked = engine.getLocalFactorMain().getControl().isLfLocked(actIdRecord, localFactorIndex, false);
                }
                else
                {
                    if (remoteIdRecord == null) 
                    {
                        locked = engine.getLocalFactorMain().isLfLockedDual(actIdRecord.getSpid(), null, localFactorIndex); 
                    }
                    else
                    {
                        locked = engine.getLocalFactorMain().isLfLockedDual(actIdRecord.getSpid(), remoteIdRecord.getSpid(), localFactorIndex);
                    }
                }
                
                if (locked)
                {
                    if (remoteIdRecord == null)
                    {
                        engine.getLocalFactorMain().displayLfIsLocked(actIdRecord.getSpid(), localFactorIndex);
                    }
                    else
                    {
                        engine.getLocalFactorMain().displayLfIsLocked(actIdRecord.getSpid(), remoteIdRecord.getSpid(), localFactorIndex);
                    }
                    
                    // Records the lock. isLfTimeLockActive is never cleared here, so it also
                    // blocks later calls on this instance.
                    engine.getLocalFactorMain().getControl().setLfIsLocked(actIdRecord, engine, avi, engine.getLocalFactorMain().getReferenceId(localFactorIndex, actIdRecord.getSpid(), true));
                    
                    isLfTimeLockActive = true;
                }
            }
        }
        
        
        // When both factors are requested, this lookup overwrites lfIndex, so the init check below
        // uses the comfort factor index.
        if (isComfortFactor)
        {
            lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR, actIdRecord.getSpid());
            
            if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE && remoteIdRecord != null) 
            {
                lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR, remoteIdRecord.getSpid());
            }

            if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE)
            {
                int localFactorIndex = lfIndex.getLocalFactorIndex();
                AuthVectorType avi = lfIndex.getAuthVectorItem();
                
                /* local factor exists */
                boolean locked;
                
                if (getLocalLink().getAction() == PeigObjectParameter.POMP_PRIMARY_VERIFICATION 
                    || getLocalLink().getAction() == PeigObjectParameter.POMP_SECONDARY_VERIFICATION)
                {
                    locked = engine.getLocalFactorMain().getControl().isLfLocked(actIdRecord, localFactorIndex, false);
                }
                else
                {
                    if (remoteIdRecord == null) 
                    {
                        locked = engine.getLocalFactorMain().isLfLockedDual(actIdRecord.getSpid(), null, localFactorIndex); 
                    }
                    else
                    {
                        locked = engine.getLocalFactorMain().isLfLockedDual(actIdRecord.getSpid(), remoteIdRecord.getSpid(), localFactorIndex);
                    }
                }
                
                if (locked)
                {
                    // Unlike the personal factor branch, this always displays the lock with the
                    // local SPID only.
                    engine.getLocalFactorMain().displayLfIsLocked(actIdRecord.getSpid(), localFactorIndex);
                    
                    engine.getLocalFactorMain().getControl().setLfIsLocked(actIdRecord, engine, avi, engine.getLocalFactorMain().getReferenceId(localFactorIndex, actIdRecord.getSpid(), true));
                    
                    isLfTimeLockActive = true;
                }
            }
        }

        
        /* no verification if local factor (personal factor) is time locked */
        if (isLfTimeLockActive)
        {
            // While a local factor is locked, both statuses are reported as LLF, and no update or
            // secondary communication takes place.
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_LLF);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_SECONDARY_LF_STATUS, PeigReturnCode.PEIG_RC_LLF);
            
            return;
        }
        
        /* update local factor */
        engine.getPeigCore().doUpdateLocalFactor(actIdRecord);
        // The update must run before the init check below, which reads the current local factor
        // records.
        engine.getLocalFactorMain().getUpdate().updateLf(actIdRecord, engine, actIdRecord.getExtObjectRecord(actionIndex), engine.getAllActionInputRecords(), localLink);
        
        if (engine.getActionInputRecord() != null && !engine.getActionInputRecord().isClearEmpty())
        {
			if (((engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR) 
				|| engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR)))
				&& ((engine.getActionInputRecord().getAction() == PeigObjectMethod.POM_IDENTITY_LINK_WITH_INIT)
                || engine.getActionInputRecord().getAction() == PeigObjectMethod.POM_ONE_TIME_LINK_WITH_INIT))
			{
				// The MIN_VALUE test comes first and short-circuits, so get() is never called with
				// the sentinel. Init verification runs when there is no index, or when the record
				// has no personal factor entry for this SPID.
				if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE 
					|| ((PeigLocalFactorBaseRecord)engine.getLocalFactorMain().getCurrentLfRecord().get(lfIndex.getLocalFactorIndex()))
					.getSpRecordBySpid(actIdRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) == null)
				{
					verifyLocalFactorWithInit1(actIdRecord, engine, true);
		
					setIlinkInitLF(true);
				}
	        }
		}

        
        PeigCore secondaryPeigCore = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
        PeigCoreActionRecord secondaryActionRecord = new PeigCoreActionRecord();
        
        secondaryActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        
        // Both WITH_INIT variants map to their plain link method on the secondary side. Any other
        // method aborts the link.
        switch (engine.getoMethod())
        {
        case POM_DELETE_IDENTITY_LINK :
            secondaryActionRecord.setAction(PeigObjectMethod.POM_DELETE_IDENTITY_LINK);
            break;
        case POM_IDENTITY_LINK_WITH_INIT:
        case POM_IDENTITY_LINK :
            secondaryActionRecord.setAction(PeigObjectMethod.POM_IDENTITY_LINK);
            break;
        case POM_ONE_TIME_LINK_WITH_INIT:
        case POM_ONE_TIME_LINK :
            secondaryActionRecord.setAction(PeigObjectMethod.POM_ONE_TIME_LINK);
            break;

        default:
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        secondaryActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, actIdRecord.getSpid());
        
        // Message data takes precedence: exactly one of the message string or the message data is
        // sent.
        if (oneTimeMessageData == null)
        {
            secondaryActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_LINKED_ID_MESSAGE, oneTimeMessageStr);
        }
        else
        {
            secondaryActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_LINKED_ID_MESSAGE_DATA, oneTimeMessageData);
        }
        List<PeigCoreActionRecord> secondaryActionRecordList = new ArrayList<PeigCoreActionRecord>();
        
        secondaryActionRecordList.add(secondaryActionRecord);
        
        secondaryPeigCore.getEngine().setoType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        
        switch (engine.getoMethod())
        {
        case POM_DELETE_IDENTITY_LINK :
            secondaryPeigCore.getEngine().setoMethod(PeigObjectMethod.POM_DELETE_IDENTITY_LINK);
            break;
        case POM_IDENTITY_LINK_WITH_INIT:
        case POM_IDENTITY_LINK :
            secondaryPeigCore.getEngine().setoMethod(PeigObjectMethod.POM_IDENTITY_LINK);
            break;
        case POM_ONE_TIME_LINK_WITH_INIT:
        case POM_ONE_TIME_LINK :
            secondaryPeigCore.getEngine().setoMethod(PeigObjectMethod.POM_ONE_TIME_LINK);
            break;

        default:
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        // The secondary core must know which factors the link uses, because its local factor
        // status is read back later.
        secondaryPeigCore.getEngine().getExtObject0().isPersonalFactor = isPersonalFactor;
        secondaryPeigCore.getEngine().getExtObject0().isComfortFactor = isComfortFactor;
        
        /* secondary communication */
        for (char[] aimSpid : engine.getSxSpid()) 
        {
            /* already verified Sx SPIDs */
            secondaryPeigCore.getEngine().addSxSpid(aimSpid);
        }
        
        try 
        {
            // With no stored remote record, the linked AIM's URL and SPID are used with argument
            // 2. Otherwise the stored record is used with 0.
            if (remoteIdRecord == null) 
            {
                /* use second AIM */
                secondaryPeigCore.secondaryAimCommunication(secondaryPeigCore.getEngine(), linkedAimIdRecord.getAimUrl(), linkedAimIdRecord.getSpid(), secondaryActionRecordList, 2, true, false, false);
            }
            else
            {
                secondaryPeigCore.secondaryAimCommunication(secondaryPeigCore.getEngine(), remoteIdRecord.getAimUrl(), remoteIdRecord.getSpid(), secondaryActionRecordList, 0, true, false, false);
            }
        }
        catch (Exception e)
        {
            // Matched by exact message text, including the trailing space. Changing the thrown
            // text would turn SCE into an uncaught exception.
            if ("PEIG Core - secondary communication error ".equals(e.getMessage()))
            {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
                return;
            }
            else
            {
                throw e;
            }
        }


        
        // The secondary SPID is recorded even when the secondary core failed.
        engine.addSxSpid(secondaryPeigCore.getEngine().getSecSpid());
        
        if (secondaryPeigCore.getEngine().getStatusPeig() != PeigReturnCode.PEIG_RC_OK)
        {
            engine.setStatusPeig(secondaryPeigCore.getEngine().getStatusPeig());
            return;
        }
        
        /* get output from secondary action */
        for (PeigCoreActionRecord secondaryAction : secondaryPeigCore.getEngine().getAllActionInputRecords())
        {
            // Only the five sync-map parameters are copied into a fresh parameter object. Other
            // secondary parameters are not passed on.
            if (secondaryAction.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP)
            {
                engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP); 
                
                List<PeigCoreActionParameter> secondaryActionParametersList = secondaryAction.getParameters();

                for (int i = 0; i < secondaryActionParametersList.size(); i++) 
                {
                    if (secondaryActionParametersList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REFERENCE_AIM_SPID
                     || secondaryActionParametersList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_IL_PID
                     || secondaryActionParametersList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_USER_REFERENCE_ID 
                     || secondaryActionParametersList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_USER_ONE_TIME_ID 
                     || secondaryActionParametersList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE)
                    {
                        PeigCoreActionParameter actionParameter = new PeigCoreActionParameter();
                        actionParameter.setParameterName(secondaryActionParametersList.get(i).getParameterName());
                        actionParameter.setByteParameterValue(secondaryActionParametersList.get(i).getByteParameterValue());
                        actionParameter.setByteParameterSecondaryValue(secondaryActionParametersList.get(i).getByteParameterSecondaryValue());
                        actionParameter.setCharParameterValue(secondaryActionParametersList.get(i).getCharParameterValue());
                        actionParameter.setCharParameterSecondaryValue(secondaryActionParametersList.get(i).getCharParameterSecondaryValue());
                        
                        engine.getActionOutputRecord().addParameter(actionParameter);
                    }
                }
            }
        }
        
        /* set local context of the used secondary object */
        engine.setSecondaryPeigCore(secondaryPeigCore);
        
        if (remoteIdRecord == null) 
        {
            /* update reference to remote PEIG ID */
            remoteIdRecord = engine.getPeigCore().getMemory().findRecord(linkedAimIdRecord.getSpid(), engine.getIndex());
        }
        
        // Reaching this point without a remote record after a successful secondary run aborts the
        // link.
        if (remoteIdRecord == null) 
        {
            /* remote PEIG ID is required */
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        

        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_REMOTE_AIM, remoteIdRecord.getSpid(), remoteIdRecord.getAimUrl().toCharArray());
		
		if (isPersonalFactor || isComfortFactor)
		{
        	/* local factor verification */
        	if (isLfTimeLockActive() == true || secondaryPeigCore.getEngine().getExtObject0().isLfTimeLockActive())
        	{
				secondaryLfStatus = secondaryPeigCore.getEngine().getExtObject0().getSecondaryLfStatus();
				
				if (secondaryLfStatus != PeigReturnCode.PEIG_RC_UNKNOWN)
				{
					engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_SECONDARY_LF_STATUS, secondaryLfStatus);
				}
				else
				{
					/* local factor locked */
        			engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_LLF);
				}       	
        	}
        	else 
        	{
            	// Verification runs in the secondary engine, with this core's record passed as the
            	// remote record and no response.
            	finishVerifyLocalFactor(secondaryPeigCore.getEngine().getActSecIdRecord(), secondaryPeigCore.getEngine(), actIdRecord, null, PeigObjectParameter.POMP_NONE);
                        
            	secondaryLfStatus = secondaryPeigCore.getEngine().getExtObject0().getSecondaryLfStatus();
				
				if (secondaryLfStatus != PeigReturnCode.PEIG_RC_UNKNOWN)
				{
					engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_SECONDARY_LF_STATUS, secondaryLfStatus);
				}
				else
				{
                	/* pass local factor verification status */
					if (secondaryPeigCore.getEngine().getActionInputRecord() != null 
						&& secondaryPeigCore.getEngine().getActionInputRecord()
	                    .isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS) == true)
					{
						secondaryLfStatus = secondaryPeigCore.getEngine().getActionInputRecord()
		                    .getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS);
						
						engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_SECONDARY_LF_STATUS, 
						    		secondaryPeigCore.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.PO_PROF_LF_STATUS));
					}
				}
    			
				/* verify remote local factor copy */
				if (secondaryLfStatus == PeigReturnCode.PEIG_RC_OK
						|| secondaryLfStatus == PeigReturnCode.PEIG_RC_ALF)
                {
                    if (isPersonalFactor || isComfortFactor)
                    {
                        verifyIdentityLinkLocalFactor(engine, false);
                    }
                } 
                else 
                {
                    if (isIlinkInitLF)
                    {
                        setIlinkInitLF(false);
                        
                        engine.resetAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT); 
                        
                        if (engine.getWaitingControl() != null)
                        {
                            engine.getWaitingControl().setWaitingRequest(false);
                        }
                        
                        /* local factor was initialized within the link */
                        verifyIdentityLinkLocalFactor(engine, true);
                    }
                    else
                    {
                        if (secondaryLfStatus == PeigReturnCode.PEIG_RC_KO)
                        {
                            verifyIdentityLinkLocalFactor(engine, false);
                        }
                        else
                        {
                            verifyIdentityLinkLocalFactor(engine, true);
                        }
                    } 
                }
        	}
			
			
			/* merge output from secondary local factor and submit to primary */
        	engine.getLocalFactorMain().getUtils().copyPersonalFactorSubstitutesComfortFactor
			(
            	secondaryPeigCore.getEngine().getLocalFactorMain().getUtils().isPersonalFactorSubstitutesComfortFactor()
        	);

        	engine.getLocalFactorMain().mergeTimeLock(secondaryPeigCore.getEngine().getLocalFactorMain().getTimeLock(), null,
            	secondaryPeigCore.getEngine().getLocalFactorMain().getReallyUsedLF());
        }
    }


}
