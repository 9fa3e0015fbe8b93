package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.ExtObjectType;
import com.dralenia.iface.Ii1RType;
import com.dralenia.iface.Ii2RType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreEngine {
    
    /**
     * Constant byte values, encoded with the platform default charset.
     */
    static final byte[] HWCHECK_INIT = "hahah".getBytes();
    static final byte[] OFFLINE_INIT = "offLine".getBytes();

   
    private char[] spid;
    private int index;
    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private PeigCoreIdRecord actSecIdRecord = new PeigCoreIdRecord();
    private final ADUCIDrequest r3RefuseRequest = new ADUCIDrequest();
    private final PeigCore peigCore;
    private boolean asked = false;
    private int oldStatus;
    private PeigCoreSecurityProfile inputSecProf;
    private PeigCoreSecurityProfile outputSecProf;
    private byte[] rKey2;
    private char[] secSpid;
    private PeigCore secondaryPeigCore;
    private boolean peigCommunication = false;
    private PeigCore primaryPeigCore = null;
    private PeigReturnCode statusPeig;
    private int exObjectIndex = -1;
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private EOPTypeName oType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private final ExtObjectType exObject = new ExtObjectType();
    private boolean isNewExtObject = false;
    private boolean aokPosponedExtObject = false;
    private List<EOPTypeName> aokPosponedExtObjectType = new ArrayList<EOPTypeName>();
    private List<PeigObjectMethod> aokPosponedExtObjectMethod = new ArrayList<PeigObjectMethod>();
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private boolean firstAttempt = true;
    private final List<PeigCoreAuthVector> referenceAuthVector = new ArrayList<PeigCoreAuthVector>();
    private List<PeigCoreAuthVectorResult> authVectorResult = new ArrayList<PeigCoreAuthVectorResult>();
    private List<PeigCoreAuthVector> inputAuthVector = new ArrayList<PeigCoreAuthVector>();
    private byte[] primarySessionKey = null;
    private List<PeigCoreActionRecord> actionOutputRecord = new ArrayList<PeigCoreActionRecord>();
    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<PeigCoreActionRecord>();
    private List<PeigCoreActionRecord> secActionInputRecord = new ArrayList<PeigCoreActionRecord>();
    private List<PeigCoreExObjectEncryptedMethodParameter> actionInputEncryptedParameters = new ArrayList<PeigCoreExObjectEncryptedMethodParameter>();
    private List<PeigCoreExObjectEncryptedMethodParameter> actionOutputEncryptedParameters = new ArrayList<PeigCoreExObjectEncryptedMethodParameter>();

    private List<char[]> sxSpid = new ArrayList<char[]>();
     
    private final PeigCoreAuthMethod4 authMethod4;
    

    private boolean isMyRevocation = false;
    private PeigReturnCode lfReferenceStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject1 extObject1;
    private final PeigCoreExObject2Example extObjectExample;
    private final PeigCoreExObject3 extObject3;

    private int aimSwVersion = 0;
    private byte[] newEncryptedHwCheckReference = null;
    private byte[] valueK = null;
    private byte[] valuePK = null;
    private boolean isEnforcedDelete = false;

    private boolean isClearingUpdate = false;    
    private boolean isSecondaryUpdate = true;
    private boolean isPrimaryErrorTransfer = true;

    private boolean replicaIdentityLinkInit = false;
    private char[] exoName;
    private boolean revokedRf = false;
    private boolean isReplicaDelete = false;
    private boolean isReplicaRfSync = false;

    boolean resetMultiUse = true;
    private PeigCoreWaitControlRecord waitingControl;
    private char[] homeAimSpid = null;
    private String homeAimUrl = null;
    private PeigCoreSecurityProfile nextSecProf = new PeigCoreSecurityProfile();

    PeigLocalFactorMain localFactorMain;

    PeigCoreEngine(PeigCore peigCore, int index) {
        idBuffer = new PeigCoreIdRecord();
        setActIdRecord(null);
        authMethod4 = new PeigCoreAuthMethod4(this);
        extObject0 = new PeigCoreExObject0();
        extObject1 = new PeigCoreExObject1();
        extObjectExample = new PeigCoreExObject2Example();
        extObject3 = new PeigCoreExObject3();
        
        this.peigCore = peigCore;
        this.index = index;
        asked = false;
        oldStatus = 0;
        peigCommunication = false;
        int findLFUser = this.peigCore.getMemory().findLFUser(this.index);
        localFactorMain = new PeigLocalFactorMain(peigCore, findLFUser, this.index, peigCore.getPeigCoreEnv());
    }
    
    
    /**
     * First step of identity initialisation. Returns either a refusal, an Ii1R carrying a non-OK
     * status, or the method-specific Ii1R. Throws UnsupportedOperationException for an unsupported
     * method, a full memory, or a changed SP id.
     */
    ADUCIDrequest ii1(ADUCIDresponse aDUCIDrequestResponse, boolean ask, boolean asked) throws Exception{
        Ii1RType ii1r = new Ii1RType();
        ADUCIDrequest ret = new ADUCIDrequest();
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        getLocalFactorMain().resetPeigSharedSecret();         
        
        // firstAttempt is cleared only when ask is true and all duplicate checks pass. With ask
        // false, every call repeats the display, refusal and version steps.
        if (firstAttempt) {
            setSpid(PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi1().getSpId()));

            // While acting for another PEIG over peigCommunication, the caller-supplied index is
            // kept rather than re-resolved from the current user profile.
            if (!peigCommunication) {
                index = getPeigCore().getIO().getCurrentUserProfile(spid);
            }

            getPeigCore().getIO().newDisplaySP(
                    PeigCoreR5Convertor_ref.doPeigSpDisplayIcon(aDUCIDrequestResponse.getIi1().getDisplayIconSp()),
                    PeigCoreR5Convertor_ref.doPeigSpDisplayName(aDUCIDrequestResponse.getIi1().getDisplayNameSp()),
                    getSpid(),
                    PeigCoreR5Convertor_ref.doPeigUriName(aDUCIDrequestResponse.getIi1().getHomeUrl()),
                    index);

            getPeigCore().getIO().showDisplay(spid, getPeigCore().getGuiControl(), index);

            // The user refusal is checked before any version check, so a refused init never
            // reports PEIG_RC_UV.
            if (isRefused(AOType.AO_INIT)) {
                ret = getRefuseRequest();
                return ret;
            }

            if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(aDUCIDrequestResponse.getVersion()))) {
                setStatusPeig(PeigReturnCode.PEIG_RC_UV);
                ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                ret.setIi1R(ii1r);
                return ret;
            }
            
            if (ask) {
                // A duplicate means a record for this spid already exists in this profile slot.
                if (!peigCore.getMemory().isSpidUnique(spid, index)) {
                    PeigCoreIdRecord foundIdRecord = peigCore.getMemory().findRecord(spid, index);

                    // After the user has been asked, any duplicate is final. A revoked record
                    // yields PEIG_RC_PIR and any other record yields PEIG_RC_DI. Both carry the
                    // existing uid.
                    if (asked) {
                        if (foundIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED) {
                            setStatusPeig(PeigReturnCode.PEIG_RC_PIR);
                        } else {
                            setStatusPeig(PeigReturnCode.PEIG_RC_DI);
                        }
                        ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                        ii1r.setUidPeig(PeigCoreR5Convertor_ref.doR5Uid(foundIdRecord.getUid()));
                        ret.setIi1R(ii1r);
                        return ret;

                    } else {
                        // Without a prior question, PEIG_RC_DI is returned only if the found
                        // record is not revoked and the active record is neither removed nor
                        // temporarily removed. Otherwise initialisation continues over it.
                        if ((foundIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REVOKED)
                                && (actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED)
                                && (actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)) {
                            setStatusPeig(PeigReturnCode.PEIG_RC_DI);
                            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                            ii1r.setUidPeig(PeigCoreR5Convertor_ref.doR5Uid(foundIdRecord.getUid()));
                            ret.setIi1R(ii1r);
                            return ret;
                        }
                    }
                }

                if (isReplicaDuplicity()) {
                    setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
                    ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    ret.setIi1R(ii1r);
                    return ret;
                }
                firstAttempt = false;
            }
        } else {
            // Repeated attempts must target the SP id fixed on the first attempt. Any other SP id
            // aborts with an exception rather than a status.
            if (!Arrays.areEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi1().getSpId()))) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

        // The SP parameter version is checked on every attempt, not only on the first.
        if (!PeigCoreMath.isSParVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(aDUCIDrequestResponse.getIi1().getSPar().getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIi1R(ii1r);
            return ret;
        }

        setInpSecProf(PeigCoreR5Convertor_ref.doPeigSecurityProfile(aDUCIDrequestResponse.getIi1().getSPar(), getPeigCore().getOutVersion()));

        // The method is derived from the SP's requested security profile. An unknown method is
        // reported as PEIG_RC_UPR before any local profile is consulted.
        methodIndex = PeigCoreMath.getAuthMethod(getInpSecProf());
        if (methodIndex == APTypeName.AP_UNKNOWN) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIi1R(ii1r);
            return ret;
        }
        // The local factor profile is restricted to the chosen method. nextSecProf then merges it
        // with the SP's input profile and is used for all later steps of this exchange.
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), methodIndex));

        nextSecProf = PeigCoreMath.getFinalSecurityParameters(methodIndex, getInpSecProf(), getOutputSecProf());
        
        // With no free record space, nothing is prepared and the call falls through to the
        // exception at the end.
        if (peigCore.getMemory().isFreeSpace()) {
            idBuffer = idBuffer.newIdRecord();

            PeigCoreIdRecord foundRecord = peigCore.getMemory().findRecord(spid, index);

            // Reinitialising an existing spid carries its external object records over into the
            // fresh buffer.
            if (foundRecord != null) {
                idBuffer = foundRecord.copyExtObjectRecords(idBuffer);
            }

            switch (methodIndex) {
                case AP_4_UKP:
                case AP_5_UKP2:
                case AP_6_UKP3:

                    ADUCIDrequest r5ii1R = getAuthMethod4().ii1(getOutputSecProf(), nextSecProf, aDUCIDrequestResponse);
                    // A method-4 handler result without Ii1R is treated as unsupported rather than
                    // sent on.
                    if(r5ii1R.getIi1R() == null){
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    return r5ii1R;
            }
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }
    
    /**
     * Second step. Verifies the SP's reply and attaches home-AIM actions, then builds the Ii2R.
     * The SP id must match the one fixed in ii1.
     */
    ADUCIDrequest ii2(ADUCIDresponse aDUCIDrequestResponse, boolean homeAim) throws Exception{

        setStatusPeig(PeigReturnCode.PEIG_RC_OK);

        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi2().getSpId()))) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:

                // The incoming ii2 is checked before any home-AIM or object work touches idBuffer.
                getAuthMethod4().ii2check(nextSecProf, idBuffer, aDUCIDrequestResponse, "II");

                if (getPeigCore().getOutVersion() >= 6) { 
                    if(localFactorMain.isHomeAim()){ 
                       if (!localFactorMain.isMyHomeAim(spid)) {
                            List<PeigCoreActionRecord> aimActionList = new ArrayList<PeigCoreActionRecord>();
                            // When this engine serves another PEIG, that PEIG becomes the
                            // secondary core and no map actions are added. With only
                            // replicaIdentityLinkInit set, the list stays empty.
                            if (peigCommunication || replicaIdentityLinkInit) {
                                if (peigCommunication) {
                                    setSecondaryPeigCore(primaryPeigCore);
                                    aimActionList = null;
                                }
                            } else {
                                try {
                                    // getHomePeigMap may lower statusPeig through this engine. Any
                                    // non-OK status ends ii2 with a status-only Ii2R.
                                    aimActionList = extObject0.getHomePeigMap(spid,peigCore.getAimUrl(), idBuffer, this, homeAim); 
                                    if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                        Ii2RType ii2r = new Ii2RType();
                                        ii2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                        ADUCIDrequest r5ii2r = new ADUCIDrequest();
                                        r5ii2r.setIi2R(ii2r);
                                        return r5ii2r;
                                    }
                                } catch (Exception ex) {
                                    // Only this exact message, including its trailing space, is
                                    // mapped to PEIG_RC_RSF. Every other exception propagates.
                                    if ("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
                                        statusPeig = PeigReturnCode.PEIG_RC_RSF;
                                        Ii2RType ii2r = new Ii2RType();
                                        ii2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                        ADUCIDrequest r5ii2r = new ADUCIDrequest();
                                        r5ii2r.setIi2R(ii2r);
                                        return r5ii2r;
                                    } else {
                                        throw ex;
                                    }
                                }
                            }
                            if (aimActionList!= null && !aimActionList.isEmpty()) {
                                for (PeigCoreActionRecord action : aimActionList) {
                                    actionOutputRecord.add(action);
                                }
                            }
                        }
                    } else {
                        if (homeAim) {
                            extObject0.writeAimMap(idBuffer,this);
                        }
                    }

                    // secondaryPeigCore is set only in the peigCommunication branch above, unless
                    // an earlier call set it.
                    extObject0.asyncInitMgmtObject(idBuffer,this,secondaryPeigCore);
                    
                    prepareLocalCheckResult();
                    preparePushNotificationToken();
                    
                    prepareRfInit();
                    addPeigSwVersionName();
                }

                switch (methodIndex) {
                    case AP_4_UKP:
                    case AP_5_UKP2:
                    case AP_6_UKP3:    
                ADUCIDrequest r5ii2R = getAuthMethod4().ii2(nextSecProf, idBuffer, aDUCIDrequestResponse, "II");
                // actIdRecord is updated only after the Ii2R has been built. If the handler
                // throws, the previous active record stays.
                setActIdRecord(idBuffer);
                return r5ii2R;
                }
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
               
    }
    
    /**
     * Final step. Confirms the identity, updates objects and stores the record. Returns an Ii3R
     * only when something must still be sent, otherwise null.
     */
    ADUCIDrequest ii3(ADUCIDresponse aDUCIDrequestResponse, boolean homeAim) throws Exception{

        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi3().getSpId()))) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // The method chosen in ii1 must equal the one recorded in idBuffer's security profile.
        if (methodIndex != idBuffer.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:

                //check ii3
                getAuthMethod4().ii3(nextSecProf, idBuffer, peigCore, aDUCIDrequestResponse);

                // aok runs only after the ii3 check has passed. The steps that follow rely on a
                // confirmed idBuffer.
                getAuthMethod4().aok(idBuffer, peigCore, aDUCIDrequestResponse);

                readAimSwVersionName();

                doInitHwReferenceUpgrade(idBuffer);

                
                if (getPeigCore().getOutVersion() >= 10) { 
                    extObject0.prepareSyncAimMap(idBuffer,this);
                    //initReplica
                    getLocalFactorMain().getControl().createReplicaFactor(idBuffer, this, false);
                    

                    // In active home-AIM mode, home AIM is enforced only when this PEIG is not
                    // itself a home AIM, and the init flag is set on the record. Passive mode
                    // never enforces it.
                    if (idBuffer.getSecurityProfile().getHomeAimMode()== HomeAimMode.HOME_AIM_MODE_ACTIVE ){
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        if(!localFactorMain.isHomeAim()) {                            
                            peigCore.setEnforcedHomeAim(true);
                            idBuffer.setEnforcedHomeAimInitFlag(true);
                        } else {
                            peigCore.setEnforcedHomeAim(false);
                        }
                    }

                    if (idBuffer.getSecurityProfile().getHomeAimMode()==
                        HomeAimMode.HOME_AIM_MODE_PASSIVE){    
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        peigCore.setEnforcedHomeAim(false);                                                  
                    }                 
                }
                extObject0.asyncInitMgmtObject(idBuffer,this,secondaryPeigCore);  
                
                if (getPeigCore().getOutVersion() >= 6) {
                    extObject0.setHomeAim(idBuffer,this);                    
                    // PEIG maps are synchronised only for this PEIG's own home AIM and only when
                    // the caller requests home-AIM handling.
                    if (localFactorMain.isMyHomeAim(spid) && homeAim) {
                        extObject0.syncPeigMaps(this);
                    }
                    extObject0.setLfSupport(idBuffer,this); 
                    extObject0.setOffLineSupport(idBuffer,this); 

                                             
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3: 
                            getAuthMethod4().newHwCheckReference(idBuffer);
                            break;
                        // Unreachable in practice, because the enclosing switch admits only
                        // methods 4 to 6.
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }                    
                    
                    this.doUpdateAllObjects(idBuffer,null, true, true, false);

                
                }
                confirmSwUpgrade(idBuffer);
                
                // The record is stored only when the SP reports OK. Otherwise the temporary record
                // is deleted.
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(aDUCIDrequestResponse.getIi3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    PeigCoreIdRecord idRec = peigCore.getMemory().findRecord(idBuffer.getSpid(), index);

                    if (idRec != null) {
                        // An existing record for the spid may be replaced only if it is revoked,
                        // removed, temporarily removed or empty, or if revokedRf is set. Any other
                        // state aborts, so a live identity is never overwritten here.
                        if ((idRec.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED)
                                || (idRec.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED)
                                || (idRec.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)
                                || (idRec.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID)
                                || isRevokedRf()) {

                            if (isRevokedRf()) {
                                idRec.deleteIdRecordOnly(localFactorMain);
                            }
                        } else {
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                    
                    // A non-OK status set during the steps above keeps the record out of memory,
                    // but it still becomes the active record.
                    if (getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {
                        peigCore.getMemory().addRecord(idBuffer);
                    }
                    setActIdRecord(idBuffer);
                } else {
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }

            boolean filesosave = false;

                    setSpid(idBuffer.getSpid());
                    // Implicit object initialisation runs only when there are input actions.
                    if (!actionInputRecord.isEmpty()) {
                        if (getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                            if (extObject0.replicaIdentityLink(idBuffer,this, true)) {
                                filesosave = true;
                            }
                        }

                        if (extObject1.implicitInit(idBuffer, this)) {
                            filesosave = true;
                        }
                        
                        if (extObject3.implicitInit(idBuffer, this)) {
                            filesosave = true;
                        }
                    }

                    // A non-OK status always forces an Ii3R, so the status reaches the SP.
                    if (getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                        filesosave = true;
                    }

                    if (filesosave) {
                        switch (methodIndex) {
                            case AP_4_UKP:
                            case AP_5_UKP2:
                            case AP_6_UKP3:

                                ADUCIDrequest r5ii3r = getAuthMethod4().ii3r(idBuffer, aDUCIDrequestResponse, "II");
                                return r5ii3r;
                       }
                    }
                    // Nothing further to send. The caller receives null.
                    return null;  
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }

}
