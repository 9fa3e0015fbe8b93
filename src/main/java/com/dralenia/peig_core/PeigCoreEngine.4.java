package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Ie1RType;
import com.dralenia.iface.Ie2RType;
import com.dralenia.iface.Xu1RType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of one sequence between calls. ie1() sets spid, index, actIdRecord and
 * methodIndex, and ie2() relies on them.
 */
public class PeigCoreEngine {

    private char exoName[];
    private char spid[];
    private PeigReturnCode statusPeig;
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private boolean peigCommunication = false;
    private PeigCore primaryPeigCore = null;
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private boolean isEnforcedDelete = false;
    private boolean isReplicaDelete = false;

    private final PeigCoreExObject0 extObject0;

    private final PeigCore peigCore;

    private int index;

    PeigLocalFactorMain localFactorMain;

    /**
     * Starts the identity deletion sequence.
     * Resolves the user profile index and the id record for the SP ID from Ie1.
     * If the record exists and deletion is not refused, the authentication
     * method builds the Ie1R answer.
     *
     * @param aResp ADUCIDresponse
     * @return ADUCIDrequest with Ie1R; its status is PEIG_RC_UV for an invalid interface
     *         version and PEIG_RC_USP for an unknown service provider
     * @throws Exception exception
     */
    ADUCIDrequest ie1(ADUCIDresponse aResp) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        cleanActionParameters(); 
        ADUCIDrequest ret = new ADUCIDrequest();
        Ie1RType i1 = new Ie1RType();
        
        // The version is checked before the SP ID is read, so an invalid version answers
        // PEIG_RC_UV without consulting memory or the display.
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(aResp.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            i1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe1R(i1);
            return ret;
        } 

        setSpid(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getIe1().getSpId()));      

        // During PEIG communication the index comes from memory, given the SP ID and the current
        // index; otherwise the current user profile decides.
        if (peigCommunication){
            index = peigCore.getMemory().getSystemIndex(spid, index);
        } else {
            /* Getting current user profile index */
            index = this.getPeigCore().getIO().getCurrentUserProfile(spid);
        }
        this.getPeigCore().getIO().showDisplay(spid, this.getPeigCore().getGuiControl(), index);
        
        setActIdRecord(peigCore.getMemory().findRecord(spid, index));
        // Removed and temporarily removed records count as an unknown service provider here, while
        // ie2 rejects only a missing or EMPTY_CYID record.
        if ( actIdRecord == null || (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) ){
            getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER);
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            i1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe1R(i1);
            return ret;  
        }
        
        if (isRefused(AOType.AO_DELETE)){
            return getRefuseRequest();
        }else{
            // Stored so that ie2() can check that the record's method did not change.
            methodIndex = this.actIdRecord.getSecurityProfile().getMethodIndex();
        }
        
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:       
                // The graphical identification is removed only after a valid Ie1R exists; a
                // failure above keeps it displayed.
                ADUCIDrequest ret1 = getAuthMethod4().ie1(this.actIdRecord);
                if (ret1.getIe1R() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                /*Calling interface to delete the graphical identification*/
                this.getPeigCore().getIO().deleteDisplaySP(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getIe1().getSpId()), index);
                return ret1;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Completes the identity deletion sequence.
     *
     * Looks up the id record for the SP ID from Ie2; if it exists, the SP ID of the
     * sequence and the found id record SP ID are compared. If equal, the local factor
     * data of the service provider are cleaned up, the id record is deleted and the
     * Ie2R answer is sent back.
     *
     * PeigCoreEngine.ie1() should have been issued before this method.
     *
     * @param aResp ADUCIDresponse
     * @return ADUCIDrequest with Ie2R; its status is PEIG_RC_USP for an unknown service provider
     * @throws Exception exception
     */
    ADUCIDrequest ie2(ADUCIDresponse aResp) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);

        ADUCIDrequest ret = new ADUCIDrequest();
        Ie2RType s2 = new Ie2RType();
        
        // index is reused from ie1() rather than resolved again, so ie2 must follow ie1 on the
        // same engine.
        setActIdRecord(peigCore.getMemory().findRecord(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getIe2().getSpId()), index));
        if ( actIdRecord == null ||(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID)) {
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            s2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe2R(s2);
            return ret;
        }
        
        // spid still holds the SP ID from ie1(), so an Ie2 naming a different service provider
        // than the Ie1 of this sequence is rejected here.
        if(!PeigCoreMath.isSpidEqual( spid, actIdRecord.getSpid()) ){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        prepareBinding(this.actIdRecord);
        
        // methodIndex was stored by ie1(), so ie2 aborts if the record's method changed between
        // the two steps or ie1() was not run for this record.
        if (methodIndex != this.actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:      
                // The method's check runs before any local factor data are touched, so an
                // exception here leaves them unchanged.
                getAuthMethod4().ie2check(this.actIdRecord, aResp);
                readAimSwVersionName();
                if (getPeigCore().getOutVersion() >= 6){                 
                    if(localFactorMain.isMyHomeAim(spid)){
                        if (getActionInputRecord() != null &&  getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS) && 
                                (getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_PIR)) {
                            // Target AIM SP IDs come from the POMP_SYNC_PEIG_MAP_TARGET_AIM_ID
                            // parameters. This AIM, the revoke origin AIM and, when a primary core
                            // exists, the primary core's SP ID are left out. Each value is cloned
                            // before it is kept.
                            List<char[]> targetSpids = new ArrayList<char[]>();                            
                            for (int i = 0;i< getActionInputRecord().getParameters().size();i++) {
                                if (getActionInputRecord().getParameters().get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) {
                                    char [] targetAimSpId = Arrays.clone(getActionInputRecord().getParameters().get(i).getCharParameterValue());
                                    if (!Arrays.areEqual(targetAimSpId, spid)) {
                                        if (Arrays.areEqual(targetAimSpId, getPeigCore().getRevokeOrigineAim())) {
                                            continue;
                                        }
                                        if (primaryPeigCore == null) {
                                            targetSpids.add(targetAimSpId);
                                        } else {
                                            if (Arrays.areEqual(targetAimSpId, primaryPeigCore.getEngine().getSpid())) {
                                                continue;
                                            }
                                            targetSpids.add(targetAimSpId);
                                        }
                                    }
                                }
                            }
                            localFactorMain.getUtils().doRecoverPersonalFactor(false, targetSpids);
                        }
                    }else if(localFactorMain.isHomeAim() && (getPrimaryPeigCore() == null || !getPrimaryPeigCore().getEngine().isMyRevocation) && 
                            !extObject0.isAimRemove(this) && getActionInputRecord() != null && 
                            getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_SPID_PID)) {                       
                       char[] homeAimSpid = null;
                       byte[] homePid = null;
                       // If the parameter occurs more than once, the last occurrence wins.
                       for (PeigCoreActionParameter pa:getActionInputRecord().getParameters()) {
                           if (pa.getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_SPID_PID) {
                               homeAimSpid = pa.getCharParameterValue();
                               homePid = pa.getByteParameterSecondaryValue();
                           }                         
                       }
                       if(Arrays.areEqual(homeAimSpid, localFactorMain.getMyHomeAimSpid())) {
                            /* Asking the home AIM to verify the revocation */
                            PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
                            actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                            actionRecord.setAction(PeigObjectMethod.POM_VERIFY_REVOCATION);
                            actionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, spid);
                            actionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID, homePid);
                            List<PeigCoreActionRecord> actionInRecords = new ArrayList<PeigCoreActionRecord>();
                            actionInRecords.add(actionRecord);   
                            homeAimSpid = localFactorMain.getMyHomeAimSpid();
                            // The secondary core shares this core's index, environment and sender.
                            // It carries this SP ID as its revoke origin, which a core's engine
                            // skips when collecting recovery targets.
                            PeigCore core = new PeigCore(getIndex(), getPeigCore().getPeigCoreEnv(), getPeigCore().getR5Sender());
                            core.setRevokeOrigineAim(spid);
                            try {
                                core.secondaryAimCommunication(this, localFactorMain.getMyHomeAimR3Url(), homeAimSpid, actionInRecords, 0, false, true,false);
                            } catch (Exception e) {
                                // Only a failure carrying exactly this message, trailing space
                                // included, is swallowed so that deletion still goes on; any other
                                // exception aborts ie2 before the id record is deleted.
                                if (!"PEIG Core - secondary communication error ".equals(e.getMessage())) {
                                    throw e;
                                }
                            }                            
                            if (core.getEngine().getActionInputRecord() != null && core.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)
                                   && (core.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_PIR)) {
                                    List <char[]> targetSpids = new ArrayList<char[]>();                            
                                    for (int i = 0;i< core.getEngine().getActionInputRecord().getParameters().size();i++) {
                                       if (core.getEngine().getActionInputRecord().getParameters().get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) {
                                          char [] targetAimSpId = Arrays.clone(core.getEngine().getActionInputRecord().getParameters().get(i).getCharParameterValue());
                                          if (!Arrays.areEqual(targetAimSpId, spid)) {
                                              // Targets are only added when there is no primary
                                              // core; otherwise recovery is called with an empty
                                              // list.
                                              if (primaryPeigCore == null) {
                                                  targetSpids.add(targetAimSpId);
                                              }
                                          }
                                       }
                                    }
                                    localFactorMain.getUtils().doRecoverPersonalFactor(false, targetSpids);
                                }           
                       }
                    }
                    // An enforced delete also clears the archive of the current PEIG shared
                    // secret.
                    if (isEnforcedDelete) {
                        localFactorMain.clearCurrentPeigSharedSecretArchive();
                    }
                    if (getPeigCore().getOutVersion() >=10 && !isReplicaDelete) {
                        localFactorMain.getUtils().removeRF(actIdRecord.getSpid());
                    }
                    
                    if (getActionInputRecord() != null) {
                        // With an empty shared secret a dummy one is set instead of updating the
                        // local factor.
                        if (localFactorMain.isCurrentPeigSharedSecretEmpty()) {                            
                             localFactorMain.setCurrentDummyPeigSharedSecret();  
                        } else {
                             int targetAimIdIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, actIdRecord);
                             localFactorMain.getUpdate().updateLf(actIdRecord, this, actIdRecord.getExtObjectRecord(targetAimIdIndex), getAllActionInputRecords(), null);
                        }                        

                    }        

                    // When this SP ID is the replica AIM of a PEIG that is not a home AIM, the
                    // personal factor is first recovered from it and then the local replica is
                    // reset.
                    if(!localFactorMain.isHomeAim() && localFactorMain.getReplicaAimSpid() != null && Arrays.areEqual(localFactorMain.getReplicaAimSpid(), spid)) {
                        List <char[]> targetSpids = new ArrayList<char[]>();
                        targetSpids.add(spid);
                        localFactorMain.getUtils().doRecoverPersonalFactor(true, targetSpids);
                        localFactorMain.getUtils().resetLocalReplica();
                    } 
                    // Below version 10 the replica and AIM local factors are removed here, before
                    // the method's ie2; from version 10 they are removed after it.
                    if (getPeigCore().getOutVersion() < 10) {
                        localFactorMain.getReplica().removeServiceProvider(actIdRecord);     
                        localFactorMain.getUtils().removeTheAimLfs(actIdRecord.getSpid());
                    }
                }            
                // Runs for every output version. When this SP ID is the last home AIM, all home
                // AIM state is reset, with the shared secret set to null and its id to
                // Long.MIN_VALUE, and then stored.
                if(localFactorMain.getUtils().isLastHomeAim(spid)) {
                    localFactorMain.getUtils().resetLocalReplica();
                    localFactorMain.setCurrentPeigSharedSecret(null);                    
                    localFactorMain.setCurrentPeigSharedSecretId(Long.MIN_VALUE);               
                    localFactorMain.resetMyHomeAim();
                    localFactorMain.clearReplicaAimSpid();
                    localFactorMain.syncStore();
                }  
                
                // For output version 10 and above, the replica and AIM local factor cleanup below
                // runs after this call but before its result is checked, so it also happens when
                // no Ie2R is returned.
                ADUCIDrequest ret2 = getAuthMethod4().ie2(this.actIdRecord, aResp);
                if (getPeigCore().getOutVersion() >= 10 ) {
                    localFactorMain.getReplica().removeServiceProvider(this.actIdRecord);     
                    localFactorMain.getUtils().removeTheAimLfs(this.actIdRecord.getSpid());
                    if (!isReplicaDelete) {
                        localFactorMain.getUtils().removeRF(actIdRecord.getSpid());
                    }
                    localFactorMain.syncStore();
                }
                if (ret2 == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                if(ret2.getIe2R() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // The id record is deleted last, only after a valid Ie2R exists; any exception
                // above leaves it in memory.
                this.actIdRecord.deleteIdRecord( localFactorMain);
                
                return ret2;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
    /**
     * Recieves ADUCIDresponse with Xu1, resolves the id record of the service provider
     * and builds the Xu1R answer from the authentication method's Iu1R.
     * @param aResp ADUCIDresponse
     * @throws Exception exception
     * @return ADUCIDrequest with Xu1R; its status is PEIG_RC_USP for an unknown service provider
     *         and PEIG_RC_UI for an invalid UID
     */
    ADUCIDrequest xu1(ADUCIDresponse aResp) throws Exception {        
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest req = new ADUCIDrequest();
        Xu1RType xu1Meessg = new Xu1RType();
        setSpid(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getXu1().getSpId()));
        if (peigCommunication){
            index = peigCore.getMemory().getSystemIndex(spid, index);
        } else {
            /* Getting current user profile index */
            index = this.getPeigCore().getIO().getCurrentUserProfile(spid);
        }
        
        this.getPeigCore().getIO().showDisplay(spid, this.getPeigCore().getGuiControl(), index);
        oMethod = PeigCoreR5Convertor_ref.doPeigExMethod(aResp.getXu1().getExMethod());
        exoName = PeigCoreR5Convertor_ref.doPeigExObjectName(aResp.getXu1().getExtObjectName());
       
        actIdRecord = peigCore.getMemory().findRecord(spid, index);
        // Unlike ie1, an unknown service provider here shows no emergency warning.
        if ( actIdRecord == null ||(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) ){
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            xu1Meessg.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            req.setXu1R(xu1Meessg);
            return req;
        }
        
        if (isRefused(AOType.AO_XUSE)){
            return getRefuseRequest();
        }
        
       // An invalid UID is rejected only for output versions below 6; from version 6 on, Xu1 goes
       // ahead without this check.
       if (!PeigCoreMath.isUidValid(actIdRecord.getSecurityProfile()) && this.getPeigCore().getOutVersion() < 6) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UI);
            xu1Meessg.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            req.setXu1R(xu1Meessg);
            return req;
        }
        
        methodIndex = this.actIdRecord.getSecurityProfile().getMethodIndex();
        switch (methodIndex) {
            case AP_4_UKP:     
            case AP_5_UKP2:    
            case AP_6_UKP3:           
                ADUCIDrequest aux = getAuthMethod4().iu1(this.actIdRecord);
                if (aux.getIu1R() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
               
                // Sync PEIG maps are evaluated only after Iu1R has been produced, and only from
                // output version 6 on.
                if (this.getPeigCore().getOutVersion() >= 6) {
                   extObject0.evalSyncPeigMaps(this); 
                }
                
                ADUCIDrequest ret2 = new ADUCIDrequest();
                xu1Meessg.setStatusPeig(aux.getIu1R().getStatusPeig());
                xu1Meessg.setUid(aux.getIu1R().getUid());
                xu1Meessg.setRs2(aux.getIu1R().getRs2());
                xu1Meessg.setDhpuk1(aux.getIu1R().getDhpuk1());
                // Only AP_6_UKP3 passes the PEIG commitment on into Xu1R.
                switch (methodIndex) {
                    case AP_4_UKP:     
                    case AP_5_UKP2:                                      
                        break;
                    case AP_6_UKP3: 
                        xu1Meessg.setPeigCommit(aux.getIu1R().getPeigCommit());                       
                        break;
                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature "); 
                }
                
                // The input type is sent only to peers with output version 7 or higher.
                if (this.getPeigCore().getOutVersion() >= 7) {
                   xu1Meessg.setPeigInputType(aux.getIu1R().getPeigInputType());
                }
                ret2.setXu1R(xu1Meessg);
                return ret2;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }        
    }     
}
