/*
 * Runs the PEIG side of the message sequences for one user profile: init (ii1 to ii3), use (iu1,
 * iu2), change (ic1 to ic3), reinit (ri1 to ri3), rechange (rc1), delete (ie1, ie2), extended use
 * (xu1, xu2, xuw, xuwr), the secondary exchange (sx1r to sxwr) and aok. Each step converts the
 * incoming ADUCIDresponse with PeigCoreR5Convertor_ref, checks it against the id records held in
 * the core memory, and for the AP_4_UKP, AP_5_UKP2 and AP_6_UKP3 methods hands the cryptographic
 * work to PeigCoreAuthMethod4, which builds the next ADUCIDrequest. The steps of one sequence
 * share engine state: spid, index, methodIndex, nextSecProf, idBuffer for a record under
 * construction, actIdRecord for the stored record, and the action records and authentication
 * vectors exchanged with the external objects. The first step of a sequence fixes the SP ID and
 * the method, and later steps throw UnsupportedOperationException when either differs; ordinary
 * refusals and failures come back as a status code inside the reply.
 */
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
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.Ic1RType;
import com.dralenia.iface.Ic2RType;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.Iu2RType;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.iface.Ii1Type;
import com.dralenia.iface.Ii2Type;
import com.dralenia.iface.Ii3Type;
import com.dralenia.iface.Rc1RType;
import com.dralenia.iface.Ri1RType;
import com.dralenia.iface.Ri2RType;
import com.dralenia.iface.Ie1RType;
import com.dralenia.iface.Ie2RType;
import com.dralenia.iface.Xu1RType;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.iface.Xu2RType;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.iface.Sx2Type;
import com.dralenia.iface.Sx3Type;
import com.dralenia.iface.XuwType;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.common.util.StringUtils;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.ReplicaType;
import java.util.Iterator;


public class PeigCoreEngine {
    
    /**
     * Initialisation vector for the local encryption of HW check references: prepareHwCheck
     * decrypts with it and prepareHwCheckReferenceUpgrade encrypts with it, so both sides must
     * keep using the same bytes.
     */
    static final byte[] HWCHECK_INIT = "hahah".getBytes();
    /**
     * Initialisation vector for the off-line authentication references built in
     * newOffLineAuthReference and prepareOffLineAuthReference, and for decrypting an existing
     * reference again.
     */
    static final byte[] OFFLINE_INIT = "offLine".getBytes();

   
    /**
     * SP ID of the running sequence; the first message stores it through setSpid, later messages
     * are compared against it and any mismatch throws.
     */
    private char[] spid;
    /**
     * Profile index used for every memory lookup; it starts at the constructor value and is
     * replaced from the IO's current user profile or, in PEIG-to-PEIG communication, from
     * getSystemIndex.
     */
    private int index;
    /**
     * Record being built by init, change or reinit; it reaches memory only through addRecord,
     * changeRecord or reinitRecord once the SP reports OK, otherwise its temporary data are
     * dropped by deleteTmpIdRecord.
     */
    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    /**
     * Stored record of the current SP; the constructor resets it to null, and each sequence
     * reloads it from memory or points it at idBuffer after the second init or reinit step.
     */
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    /**
     * Stored record of the secondary SP named by secSpid, loaded in sx1r and used by the later sx
     * steps and by getSecondaryLF.
     */
    private PeigCoreIdRecord actSecIdRecord = new PeigCoreIdRecord();
    /**
     * Single reply object reused for every refusal: isRefused sets the R part matching the refused
     * action and getRefuseRequest returns this same instance.
     */
    private final ADUCIDrequest r3RefuseRequest = new ADUCIDrequest();
    private final PeigCore peigCore;
    /**
     * Together with oldStatus it caches the user's answer for isRefused, so the user is asked at
     * most once until resetAsked; an oldStatus of 1 means the action was granted.
     */
    private boolean asked = false;
    private int oldStatus;
    /**
     * Security profile proposed by the SP; it is combined with outputSecProf, the profile allowed
     * by local control for the chosen method, into nextSecProf for the new record.
     */
    private PeigCoreSecurityProfile inputSecProf;
    private PeigCoreSecurityProfile outputSecProf;
    private byte[] rKey2;
    private char[] secSpid;
    private PeigCore secondaryPeigCore;
    /**
     * True when this engine talks to another PEIG core; then the profile index comes from
     * getSystemIndex and, in ii2 and ri2, the primary core stands in as the secondary core.
     */
    private boolean peigCommunication = false;
    private PeigCore primaryPeigCore = null;
    private PeigReturnCode statusPeig;
    /**
     * Position of the external object chosen in xu2 by PeigCoreMath.findExtObject;
     * Integer.MAX_VALUE there is taken as the management object, and -1 is the value before any
     * lookup.
     */
    private int exObjectIndex = -1;
    /**
     * Method and object type of the extended use; oMethod comes from Xu1 and oType from the first
     * input action record in xu2, and both steer the later xu2, sx2r and refusal logic.
     */
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    private EOPTypeName oType = EOPTypeName.EOP_TYPE_UNKNOWN;
    private final ExtObjectType exObject = new ExtObjectType();
    /**
     * When true, xuw attaches exObject to its reply; xu2 clears it for each input record before
     * the handler runs.
     */
    private boolean isNewExtObject = false;
    /**
     * Operations that must be finished in aok: the flag plus two parallel lists in which position
     * i of the type list belongs to position i of the method list.
     */
    private boolean aokPosponedExtObject = false;
    private List<EOPTypeName> aokPosponedExtObjectType = new ArrayList<EOPTypeName>();
    private List<PeigObjectMethod> aokPosponedExtObjectMethod = new ArrayList<PeigObjectMethod>();
    /**
     * Authentication method of the running sequence; every step dispatches on it, and later steps
     * require it to match the method stored in the record's profile.
     */
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    /**
     * True until the first message of a sequence passes its opening checks; afterwards a repeated
     * first message only has its SP ID compared.
     */
    private boolean firstAttempt = true;
    /**
     * referenceAuthVector receives values from prepareLocalLinkAntiAttackReference;
     * inputAuthVector receives those of the binding, anticopy, HW check, off-line and local link
     * preparations; authVectorResult holds results set from outside and looked up by type.
     */
    private final List<PeigCoreAuthVector> referenceAuthVector = new ArrayList<PeigCoreAuthVector>();
    private List<PeigCoreAuthVectorResult> authVectorResult = new ArrayList<PeigCoreAuthVectorResult>();
    private List<PeigCoreAuthVector> inputAuthVector = new ArrayList<PeigCoreAuthVector>();
    private byte[] primarySessionKey = null;
    /**
     * Action records sent to and received from the external objects; getActionOutputRecord and
     * getActionInputRecord work on position 0 of these lists.
     */
    private List<PeigCoreActionRecord> actionOutputRecord = new ArrayList<PeigCoreActionRecord>();
    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<PeigCoreActionRecord>();
    /**
     * Copies of the input records taken by doUpdateAllObjects when it handles a request rather
     * than an answer, kept apart from actionInputRecord.
     */
    private List<PeigCoreActionRecord> secActionInputRecord = new ArrayList<PeigCoreActionRecord>();
    /**
     * Encrypted form of the action parameters in both directions; cleanActionParameters clears
     * both lists together with the plain action records.
     */
    private List<PeigCoreExObjectEncryptedMethodParameter> actionInputEncryptedParameters = new ArrayList<PeigCoreExObjectEncryptedMethodParameter>();
    private List<PeigCoreExObjectEncryptedMethodParameter> actionOutputEncryptedParameters = new ArrayList<PeigCoreExObjectEncryptedMethodParameter>();

    /**
     * SP IDs recorded through anticopyIsPrepared and merged from other engines by updateSxSpid.
     */
    private List<char[]> sxSpid = new ArrayList<char[]>();
     
    private final PeigCoreAuthMethod4 authMethod4;
    

    /**
     * Read by ie2 of another engine through its primary core: when set here, that engine skips
     * asking its Home AIM to verify a revocation.
     */
    private boolean isMyRevocation = false;
    /**
     * Local factor reference status, only stored and returned by this class.
     */
    private PeigReturnCode lfReferenceStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject1 extObject1;
    private final PeigCoreExObject2Example extObjectExample;
    private final PeigCoreExObject3 extObject3;

    /**
     * AIM software version from the first input record carrying POMP_AIM_SW_VERSION; 0 until
     * readAimSwVersionName finds one.
     */
    private int aimSwVersion = 0;
    /**
     * Encrypted HW check reference made by prepareHwCheckReferenceUpgrade; confirmSwUpgrade writes
     * it into the record only after the AIM confirms the upgrade.
     */
    private byte[] newEncryptedHwCheckReference = null;
    /**
     * Values held for other classes of the core.
     */
    private byte[] valueK = null;
    private byte[] valuePK = null;
    /**
     * When set, ie2 clears the archive of current PEIG shared secrets during deletion.
     */
    private boolean isEnforcedDelete = false;

    private boolean isClearingUpdate = false;    
    /**
     * Passed by sx2r as the betterContent argument of doUpdateAllObjects, so false stops the
     * secondary update after the local factor recovery step.
     */
    private boolean isSecondaryUpdate = true;
    private boolean isPrimaryErrorTransfer = true;

    /**
     * When set without peigCommunication, ii2 skips fetching the Home PEIG map and forwards no
     * actions.
     */
    private boolean replicaIdentityLinkInit = false;
    private char[] exoName;
    private boolean revokedRf = false;
    /**
     * isReplicaDelete keeps ie2 from removing the replica factor; revokedRf lets ii3 accept an
     * existing record and delete it; isReplicaRfSync is only stored and returned here.
     */
    private boolean isReplicaDelete = false;
    private boolean isReplicaRfSync = false;

    /**
     * Passed to every local factor verify and recover call made from xu2.
     */
    boolean resetMultiUse = true;
    /**
     * Operation waiting for completion; xuwr dispatches on its object type and method to finish
     * it.
     */
    private PeigCoreWaitControlRecord waitingControl;
    /**
     * Home AIM SP ID and URL kept for other classes; this class only stores and returns them.
     */
    private char[] homeAimSpid = null;
    private String homeAimUrl = null;
    /**
     * Final security profile for the record under construction, from
     * PeigCoreMath.getFinalSecurityParameters; later steps of init, change and reinit pass it to
     * the auth method.
     */
    private PeigCoreSecurityProfile nextSecProf = new PeigCoreSecurityProfile();

    /**
     * Local factor services for the user found in the constructor; most replica, Home AIM and
     * shared secret decisions go through it.
     */
    PeigLocalFactorMain localFactorMain;

    /**
     * Creates the external object handlers and the auth method helper, then resolves the local
     * factor user for the given index; the memory of peigCore must already be usable because
     * findLFUser is called here.
     */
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
        // Must run after index is assigned, since both the lookup and the new PeigLocalFactorMain
        // depend on it.
        int findLFUser = this.peigCore.getMemory().findLFUser(this.index);
        localFactorMain = new PeigLocalFactorMain(peigCore, findLFUser, this.index, peigCore.getPeigCoreEnv());
    }
    
    
    /**
     * First init step. With firstAttempt set it loads the SP ID, picks the profile index, shows
     * the SP, asks the user, checks the interface version and, when ask is set, rejects duplicate
     * identities; on every call it then validates the SP parameters, picks the method, computes
     * nextSecProf and, if memory has room, starts a fresh idBuffer and lets the auth method build
     * Ii1R. The parameter asked hides the field of the same name used by isRefused. Full memory or
     * a method outside the three UKP methods ends in UnsupportedOperationException.
     */
    ADUCIDrequest ii1(ADUCIDresponse aDUCIDrequestResponse, boolean ask, boolean asked) throws Exception{
        Ii1RType ii1r = new Ii1RType();
        ADUCIDrequest ret = new ADUCIDrequest();
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        // Clears any PEIG shared secret left from an earlier sequence before this init begins.
        getLocalFactorMain().resetPeigSharedSecret();         
        
        if (firstAttempt) {
            setSpid(PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi1().getSpId()));

            // In PEIG-to-PEIG communication the index given to the constructor is kept.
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

            // The user is asked before the version check, so a refused init replies with
            // PEIG_RC_NAU even when the interface version would also be invalid.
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
            
            // firstAttempt is cleared only inside this block, so with ask false every call takes
            // the first-attempt path again; isRefused then answers from its cached value once the
            // user has been asked.
            if (ask) {
                if (!peigCore.getMemory().isSpidUnique(spid, index)) {
                    PeigCoreIdRecord foundIdRecord = peigCore.getMemory().findRecord(spid, index);

                    // With asked true, any existing record for this SP ends the init: PEIG_RC_PIR
                    // when that record is revoked, PEIG_RC_DI otherwise, both returned with the
                    // stored UID.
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
                        // Without asked, the duplicate is tolerated only when the found record is
                        // revoked or the active record is removed or temporarily removed; for
                        // example a found record in state ON with actIdRecord null gives
                        // PEIG_RC_DI.
                        if ((foundIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REVOKED)
                                && (actIdRecord == null || actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_REMOVED)
                                && (actIdRecord == null || actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED)) {
                            setStatusPeig(PeigReturnCode.PEIG_RC_DI);
                            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                            ii1r.setUidPeig(PeigCoreR5Convertor_ref.doR5Uid(foundIdRecord.getUid()));
                            ret.setIi1R(ii1r);
                            return ret;
                        }
                    }
                }

                // A replica duplicity, as decided by isReplicaDuplicity, is reported as
                // PEIG_RC_DGR before any key material is made.
                if (isReplicaDuplicity()) {
                    setStatusPeig(PeigReturnCode.PEIG_RC_DGR);
                    ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    ret.setIi1R(ii1r);
                    return ret;
                }
                firstAttempt = false;
            }
        } else {
            // A repeated Ii1 for a different SP ID is not supported within one sequence.
            if (!Arrays.areEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi1().getSpId()))) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

        // The SP parameter version is checked on every call, not only the first.
        if (!PeigCoreMath.isSParVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(aDUCIDrequestResponse.getIi1().getSPar().getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIi1R(ii1r);
            return ret;
        }

        // The SP parameters are converted for the core's output version, so the same SPar can
        // yield different profiles under different versions.
        setInpSecProf(PeigCoreR5Convertor_ref.doPeigSecurityProfile(aDUCIDrequestResponse.getIi1().getSPar(), getPeigCore().getOutVersion()));

        // AP_UNKNOWN means the SP asked for parameters or a method this core cannot serve; the
        // reply carries PEIG_RC_UPR.
        methodIndex = PeigCoreMath.getAuthMethod(getInpSecProf());
        if (methodIndex == APTypeName.AP_UNKNOWN) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIi1R(ii1r);
            return ret;
        }
        // The local security profile, limited to the chosen method, gives the profile the PEIG is
        // willing to use.
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), methodIndex));

        nextSecProf = PeigCoreMath.getFinalSecurityParameters(methodIndex, getInpSecProf(), getOutputSecProf());
        
        // Without free space the block is skipped and the method ends in the exception at its end.
        if (peigCore.getMemory().isFreeSpace()) {
            idBuffer = idBuffer.newIdRecord();

            // If a record for this SP exists, its external object records are copied into the new
            // buffer so those objects carry over into the new identity.
            PeigCoreIdRecord foundRecord = peigCore.getMemory().findRecord(spid, index);

            if (foundRecord != null) {
                idBuffer = foundRecord.copyExtObjectRecords(idBuffer);
            }

            // Only the three UKP methods are handled; any other method leaves the switch and
            // reaches the exception.
            switch (methodIndex) {
                case AP_4_UKP:
                case AP_5_UKP2:
                case AP_6_UKP3:

                    ADUCIDrequest r5ii1R = getAuthMethod4().ii1(getOutputSecProf(), nextSecProf, aDUCIDrequestResponse);
                    // A reply without Ii1R is treated as a failure of the auth method.
                    if(r5ii1R.getIi1R() == null){
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    return r5ii1R;
            }
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }
    
    /**
     * Second init step: checks the SP ID, lets the auth method check Ii2 against idBuffer, and
     * from output version R4_0 collects Home AIM actions, starts the asynchronous management
     * object init and adds local check results, push token, replica factor init and software
     * version to the output record before the auth method builds Ii2R. On return actIdRecord
     * points at idBuffer, which ii3 stores or discards.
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

                // Runs before the Home AIM handling below, which passes idBuffer to getHomePeigMap
                // and writeAimMap.
                getAuthMethod4().ii2check(nextSecProf, idBuffer, aDUCIDrequestResponse, "II");

                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) { 
                    // The Home PEIG map is fetched only when this PEIG has a Home AIM and the
                    // current SP is not that Home AIM.
                    if(localFactorMain.isHomeAim()){ 
                       if (!localFactorMain.isMyHomeAim(spid)) {
                            List<PeigCoreActionRecord> aimActionList = new ArrayList<PeigCoreActionRecord>();
                            // In PEIG-to-PEIG communication the primary core serves as the
                            // secondary core and no map is fetched; replicaIdentityLinkInit alone
                            // also skips the fetch, leaving the list empty.
                            if (peigCommunication || replicaIdentityLinkInit) {
                                if (peigCommunication) {
                                    setSecondaryPeigCore(primaryPeigCore);
                                    aimActionList = null;
                                }
                            } else {
                                try {
                                    // getHomePeigMap reports problems through statusPeig on this
                                    // engine, so the status is checked right after the call and
                                    // any non-OK value goes back in Ii2R.
                                    aimActionList = extObject0.getHomePeigMap(spid,peigCore.getAimUrl(), idBuffer, this, homeAim); 
                                    if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                        Ii2RType ii2r = new Ii2RType();
                                        ii2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                        ADUCIDrequest r5ii2r = new ADUCIDrequest();
                                        r5ii2r.setIi2R(ii2r);
                                        return r5ii2r;
                                    }
                                } catch (Exception ex) {
                                    // Only an exception whose message equals this exact text,
                                    // trailing space included, becomes PEIG_RC_RSF; any other
                                    // exception is rethrown.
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
                            // Actions received from the Home AIM are forwarded to the SP among the
                            // output records.
                            if (aimActionList!= null && !aimActionList.isEmpty()) {
                                for (PeigCoreActionRecord action : aimActionList) {
                                    actionOutputRecord.add(action);
                                }
                            }
                        }
                    } else {
                        // Without a Home AIM on this PEIG, a homeAim request writes the AIM map
                        // for the new record.
                        if (homeAim) {
                            extObject0.writeAimMap(idBuffer,this);
                        }
                    }

                    // secondaryPeigCore may still be null here when no PEIG-to-PEIG communication
                    // took place.
                    extObject0.asyncInitMgmtObject(idBuffer,this,secondaryPeigCore);
                    
                    prepareLocalCheckResult();
                    preparePushNotificationToken();
                    
                    prepareRfInit();
                    addPeigSwVersionName();
                }

                // The inner switch repeats the method test of the outer one, so it always matches
                // here.
                switch (methodIndex) {
                    case AP_4_UKP:
                    case AP_5_UKP2:
                    case AP_6_UKP3:    
                ADUCIDrequest r5ii2R = getAuthMethod4().ii2(nextSecProf, idBuffer, aDUCIDrequestResponse, "II");
                // From here on actIdRecord and idBuffer are the same object.
                setActIdRecord(idBuffer);
                return r5ii2R;
                }
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
               
    }
    
    /**
     * Final init step. It checks the SP ID and that methodIndex equals the method in idBuffer's
     * profile, runs the auth method's ii3 and aok on idBuffer, applies Home AIM, replica, local
     * factor, off-line and HW reference settings according to the output version, then stores
     * idBuffer if the SP reported OK. It returns an ii3r reply only when an implicit object init
     * or replica link produced data to send or the status is not OK; otherwise it returns null.
     */
    ADUCIDrequest ii3(ADUCIDresponse aDUCIDrequestResponse, boolean homeAim) throws Exception{

        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(aDUCIDrequestResponse.getIi3().getSpId()))) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        if (methodIndex != idBuffer.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:

                //check ii3
                getAuthMethod4().ii3(nextSecProf, idBuffer, peigCore, aDUCIDrequestResponse);

                // The auth method's aok runs here on idBuffer, within the init sequence.
                getAuthMethod4().aok(idBuffer, peigCore, aDUCIDrequestResponse);

                // Reads the AIM software version before doInitHwReferenceUpgrade, which depends on
                // aimSwVersion.
                readAimSwVersionName();

                // Sets the buffer's software version: an AIM version from 1 up to one below
                // PEIG_CURRENT_VERSION is stored as it is, while 0, the value when none was read,
                // or any higher value stores PEIG_CURRENT_VERSION.
                doInitHwReferenceUpgrade(idBuffer);

                
                // From R5_0 the AIM map sync and the replica factor for the new record are
                // prepared, and the Home AIM mode of the SP profile is applied.
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) { 
                    extObject0.prepareSyncAimMap(idBuffer,this);
                    //initReplica
                    getLocalFactorMain().getControl().createReplicaFactor(idBuffer, this, false);
                    

                    // An active Home AIM mode makes the core enforce a Home AIM unless this PEIG
                    // already has one, and flags the record as initialised under that enforcement.
                    if (idBuffer.getSecurityProfile().getHomeAimMode()== HomeAimMode.HOME_AIM_MODE_ACTIVE ){
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        if(!localFactorMain.isHomeAim()) {                            
                            peigCore.setEnforcedHomeAim(true);
                            idBuffer.setEnforcedHomeAimInitFlag(true);
                        } else {
                            peigCore.setEnforcedHomeAim(false);
                        }
                    }

                    // A passive mode only records the GUI URL and never enforces a Home AIM.
                    if (idBuffer.getSecurityProfile().getHomeAimMode()==
                        HomeAimMode.HOME_AIM_MODE_PASSIVE){    
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        peigCore.setEnforcedHomeAim(false);                                                  
                    }                 
                }
                // Runs for every output version, after the R5_0 block, with whatever secondary
                // core is set at this point.
                extObject0.asyncInitMgmtObject(idBuffer,this,secondaryPeigCore);  
                
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                    extObject0.setHomeAim(idBuffer,this);                    
                    // Peig maps are synchronised only when this SP is the PEIG's own Home AIM and
                    // the caller asked for Home AIM handling.
                    if (localFactorMain.isMyHomeAim(spid) && homeAim) {
                        extObject0.syncPeigMaps(this);
                    }
                    extObject0.setLfSupport(idBuffer,this); 
                    extObject0.setOffLineSupport(idBuffer,this); 

                                             
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3: 
                            // A new HW check reference is made for the record; this switch repeats
                            // the outer method test.
                            getAuthMethod4().newHwCheckReference(idBuffer);
                            break;
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }                    
                    
                    // Updates all objects as an answer with full content and without the redundant
                    // Home AIM refresh.
                    this.doUpdateAllObjects(idBuffer,null, true, true, false);

                
                }
                // Accepts a software upgrade the AIM confirmed in the input records, possibly
                // replacing the record's HW check reference.
                confirmSwUpgrade(idBuffer);
                
                // Only an OK from the SP leads to storing idBuffer; any other SP status drops its
                // temporary data.
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(aDUCIDrequestResponse.getIi3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    PeigCoreIdRecord idRec = peigCore.getMemory().findRecord(idBuffer.getSpid(), index);

                    if (idRec != null) {
                        // An older record for the SP may exist only when revoked, removed,
                        // temporarily removed or empty, or when the replica factor was revoked; a
                        // record in any other state, such as ON, throws. With revokedRf the old
                        // record's data are deleted before the buffer is added.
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
                    
                    // idBuffer is added only if no earlier step in this method changed the status
                    // away from OK, yet it becomes actIdRecord either way.
                    if (getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {
                        peigCore.getMemory().addRecord(idBuffer);
                    }
                    setActIdRecord(idBuffer);
                } else {
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }

            // Set when a step below produced data that must reach the SP in an ii3r reply.
            boolean filesosave = false;

                    // The sequence SP ID is taken from the record just built.
                    setSpid(idBuffer.getSpid());
                    // Implicit work runs only when input action records arrived; the replica
                    // identity link is tested on the first record only.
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

                    // A non-OK status always forces the ii3r reply so the SP learns of it.
                    if (getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                        filesosave = true;
                    }

                    if (filesosave) {
                        switch (methodIndex) {
                            case AP_4_UKP:
                            case AP_5_UKP2:
                            case AP_6_UKP3:

                                return getAuthMethod4().ii3r(idBuffer, aDUCIDrequestResponse, "II");
                       }
                    }
                    // Null tells the caller that no further message is needed.
                    return null;  
        }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }



    /**
     * Starts the use sequence: loads the SP ID and profile index, requires a stored record that is
     * not empty, removed or temporarily removed, shows the SP, asks the user and checks the UID,
     * then lets the auth method build Iu1R from the stored record. Unlike the init steps it has no
     * firstAttempt guard, so each call reloads the SP ID and index.
     */
    ADUCIDrequest iu1(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Iu1RType output_iu1 = new Iu1RType();
        // (1) load parameters - iu1 request
        setSpid(PeigCoreR5Convertor_ref.doPeigSpId(input.getIu1().getSpId()));
        if (peigCommunication) {
            index = peigCore.getMemory().getSystemIndex(spid, index);
        } else {
            index = getPeigCore().getIO().getCurrentUserProfile(spid);
        }
        // (2) load id record
        actIdRecord = peigCore.getMemory().findRecord(spid, index);
        if (actIdRecord == null
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) {
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            output_iu1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIu1R(output_iu1);
            return output;
        }
        // (3) open gui control
        getPeigCore().getIO().showDisplay(spid, getPeigCore().getGuiControl(), index);

        // (5) check refuse
        boolean isrfs = isRefused(AOType.AO_OPEN);
        if (isrfs) {
            return getRefuseRequest();
        }

        // (7) check parameters
        if (PeigCoreMath.isUidValid(actIdRecord.getSecurityProfile()) == false) {
            // Below R4_0 an invalid UID ends the step with PEIG_RC_UI; from R4_0 the status stays
            // PEIG_RC_UI and the sequence still continues to the auth method.
            setStatusPeig(PeigReturnCode.PEIG_RC_UI);
            if (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                output_iu1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                output.setIu1R(output_iu1);
                return output;
            }
        }
        // (8) create request - output record
        // select authentication method
        methodIndex = actIdRecord.getSecurityProfile().getMethodIndex();

        // methodIndex comes from the stored record, not from the SP, and iu2 requires it to be
        // unchanged.
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDrequest output_method = getAuthMethod4().iu1(actIdRecord);
                // A reply without Iu1R counts as a failure of the auth method.
                if (output_method.getIu1R() != null) {
                    return output_method;
                } else {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }

            default: {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    /**
     * Completes the use sequence. The record is looked up again by the SP ID in Iu2; a missing or
     * empty record gives PEIG_RC_USP and any state other than ON gives AIM_RC_LI. It then adds
     * binding vectors, checks Iu2, updates all objects including the redundant Home AIM refresh,
     * handles a replica identity link and the scheduled local factor verification, and lets the
     * auth method build Iu2R.
     */
    ADUCIDrequest iu2(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Iu2RType output_iu2 = new Iu2RType();
        // (1) load parameters - iu2 response
        setActIdRecord(peigCore.getMemory().findRecord(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIu2().getSpId()), index));
        // Removed and temporarily removed records pass this test and are rejected by the ON test
        // below with AIM_RC_LI.
        if (actIdRecord == null
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) {
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            output_iu2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIu2R(output_iu2);
            return output;
        }

        // (2) check id status
        if (actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
            setStatusPeig(PeigReturnCode.AIM_RC_LI);
            output_iu2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIu2R(output_iu2);
            return output;
        }

        // (3) check spid
        if (PeigCoreMath.isSpidEqual(spid, actIdRecord.getSpid()) == false) {
            // The SP ID must be the one iu1 stored; a mismatch throws.
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Binding vectors are added before the method test and before iu2check runs.
        prepareBinding(actIdRecord);
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // From R4_0 the output record carries local check results, the push token and the PEIG
        // software version.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
            prepareLocalCheckResult();
            preparePushNotificationToken();
            addPeigSwVersionName();
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                // Iu2 is checked first; only then are the objects updated with the records
                // received.
                getAuthMethod4().iu2check(actIdRecord, input, "IU");
                doUpdateAllObjects(actIdRecord, null, true, true, true);
                readAimSwVersionName();
                boolean act = !actionInputRecord.isEmpty();
                if (act == true
                        && getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                    extObject0.replicaIdentityLink(actIdRecord, this, false);
                }
                PeigReturnCode tst;
                // A non-OK result of the scheduled verification replaces the status, yet the auth
                // method still builds the Iu2R reply.
                tst = extObject0.doSheduledLfVerification(actIdRecord, this);
                if (tst != PeigReturnCode.PEIG_RC_OK) {
                    setStatusPeig(tst);
                }

                switch (methodIndex) {
                    case AP_4_UKP:
                    case AP_5_UKP2:
                    case AP_6_UKP3: {
                        ADUCIDrequest output_method = getAuthMethod4().iu2(actIdRecord, input, "IU");
                        // Both a null reply and a reply without Iu2R are treated as failures.
                        if (output_method != null) {
                            if (output_method.getIu2R() != null) {
                                return output_method;
                            } else {
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                        } else {
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }

                    }

                    default: {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                }
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Starts the change sequence. It validates both versions, derives the method the SP now asks
     * for, requires a usable stored record, asks the user and requires a valid UID, then builds
     * nextSecProf for the requested method while the reply is made with the stored record's
     * method. For example, SP parameters naming AP_5_UKP2 against a record stored with AP_4_UKP
     * give an AP_5_UKP2 profile in nextSecProf, while methodIndex stays AP_4_UKP for this and the
     * following steps.
     */
    ADUCIDrequest ic1(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Ic1RType output_ic1 = new Ic1RType();

        // (1) check and load parameters - ic1 request
        if (PeigCoreMath
                .isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(input.getVersion()))) {
            // The interface version has already been checked, before the first-attempt handling,
            // whereas ii1 shows the SP and asks the user first.
            if (firstAttempt) {
                setSpid(PeigCoreR5Convertor_ref.doPeigSpId(input.getIc1().getSpId()));
                if (peigCommunication) {
                    index = peigCore.getMemory().getSystemIndex(spid, index);
                } else {
                    index = getPeigCore().getIO().getCurrentUserProfile(spid);
                }

                // open GUI control
                getPeigCore().getIO()
                        .showDisplay(spid, getPeigCore().getGuiControl(), index);

                firstAttempt = false;
            } else {
                if (Arrays.areEqual(spid,
                        PeigCoreR5Convertor_ref.doPeigSpId(input.getIc1().getSpId())) == false) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        } else {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }

        if (PeigCoreMath.isSParVersionValid(PeigCoreR5Convertor_ref
                .doPeigVersion(input.getIc1().getSParn().getVersion())) == false) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }
        // (2) Check security parameters

        setInpSecProf(PeigCoreR5Convertor_ref
                .doPeigSecurityProfile(input.getIc1().getSParn(), getPeigCore().getOutVersion()));

        // authMethod is the method requested by the SP and is used only to build the new profile.
        APTypeName authMethod = PeigCoreMath.getAuthMethod(getInpSecProf());

        if (authMethod == APTypeName.AP_UNKNOWN) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }

        // (3) load old id record
        setActIdRecord(peigCore.getMemory().findRecord(spid, index));
        // A missing, empty, removed or temporarily removed record also shows the unknown service
        // provider warning.
        if (actIdRecord == null
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) {
            getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER);
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }

        // (4) check refuse
        boolean isrfs = isRefused(AOType.AO_CHANGE);
        if (isrfs) {
            return getRefuseRequest();
        }

        // (6) check parameters
        if (PeigCoreMath.isUidValid(actIdRecord.getSecurityProfile()) == false) {
            // Unlike iu1, an invalid UID ends the change with PEIG_RC_UI for every output version.
            setStatusPeig(PeigReturnCode.PEIG_RC_UI);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }

        // (7) set security parameters for new id_record
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), authMethod));
        nextSecProf = PeigCoreMath.getFinalSecurityParameters(authMethod, getInpSecProf(),
                getOutputSecProf());

        // (8) create request - output record
        // select authentication method
        methodIndex = actIdRecord.getSecurityProfile().getMethodIndex();

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                // The auth method receives the stored record together with both new profiles.
                ADUCIDrequest output_method = getAuthMethod4().ic1(actIdRecord, getOutputSecProf(),
                        nextSecProf);
                if (output_method.getIc1R() != null) {
                    return output_method;
                } else {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }

            }

            default: {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    /**
     * Second change step. After the record, state and SP ID tests known from iu2 it updates the SP
     * display, starts a fresh idBuffer for the changed identity, lets the auth method check Ic2
     * against nextSecProf, updates all objects, fetches the Home PEIG map when the SP asks for it,
     * adds binding vectors and lets the auth method build Ic2R.
     */
    ADUCIDrequest ic2(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Ic2RType output_ic2 = new Ic2RType();

        // (1) load parameters - ic2 response
        setActIdRecord(peigCore.getMemory().findRecord(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc2().getSpId()), index));
        if (actIdRecord == null
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) {
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc2R(output_ic2);
            return output;
        }

        // (2) check id status
        if (actIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
            setStatusPeig(PeigReturnCode.AIM_RC_LI);
            output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc2R(output_ic2);
            return output;
        }

        // (3) Check spid
        if (PeigCoreMath.isSpidEqual(spid, actIdRecord.getSpid()) == false) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Update displayed service provider from input
        getPeigCore().getIO().changeDisplaySP(
                PeigCoreR5Convertor_ref.doPeigSpDisplayIcon(input.getIc2().getDisplayIconSp()),
                PeigCoreR5Convertor_ref.doPeigSpDisplayName(input.getIc2().getDisplayNameSp()),
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc2().getSpId()),
                PeigCoreR5Convertor_ref.doPeigUriName(input.getIc2().getHomeUrl()), index);
        // The buffer is replaced here, so anything held in it before is discarded even if a later
        // test throws.
        idBuffer = idBuffer.newIdRecord();

        // (4) Check authentication method
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // A preset that ic2check overwrites with its own result.
        setStatusPeig(PeigReturnCode.PEIG_RC_ERR);

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                setStatusPeig(getAuthMethod4().ic2check(actIdRecord, idBuffer, nextSecProf, input,
                        "IC"));
                // A failed Ic2 check is not answered with a status; the sequence ends with the
                // exception.
                if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                doUpdateAllObjects(actIdRecord, null, true, true, true);
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                    // The Home PEIG map is fetched only when the SP status is AIM_RC_HAR and this
                    // PEIG has a Home AIM other than this SP.
                    if (input.getIc2().getStatusSp() != null) {
                        if (PeigCoreR5Convertor_ref
                                .doPeigStatusPEIG(input.getIc2().getStatusSp()) == PeigReturnCode.AIM_RC_HAR) {
                            if (localFactorMain.isHomeAim()) {
                                if (!localFactorMain.isMyHomeAim(spid)) {
                                    // fetch the action records from the Home AIM
                                    List<PeigCoreActionRecord> output_record = new ArrayList<PeigCoreActionRecord>();
                                    try {
                                        output_record = extObject0.getHomePeigMap(spid, peigCore.getAimUrl(), actIdRecord,
                                                this, true);
                                    } catch (Exception e) {
                                        // Here a secondary communication error becomes
                                        // PEIG_RC_SCE, whereas ii2 reports the same message as
                                        // PEIG_RC_RSF.
                                        if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                                            statusPeig = PeigReturnCode.PEIG_RC_SCE;
                                            output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                            output.setIc2R(output_ic2);
                                            return output;
                                        }
                                        throw e;
                                    }
                                    if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                        output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                        output.setIc2R(output_ic2);
                                        return output;
                                    }
                                    if ((output_record != null) && (!output_record.isEmpty())) {
                                        for (PeigCoreActionRecord i : output_record) {
                                            actionOutputRecord.add(i);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    addPeigSwVersionName();
                }

                boolean act = !actionInputRecord.isEmpty();
                if (act == true
                        && getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                    extObject0.replicaIdentityLink(actIdRecord, this, false);
                }

                // Unlike iu2, the binding vectors are added after Ic2 is checked and just before
                // the reply is built.
                prepareBinding(actIdRecord);
                switch (methodIndex) {
                    case AP_4_UKP:
                    case AP_5_UKP2:
                    case AP_6_UKP3: {
                        ADUCIDrequest output_method = getAuthMethod4().ic2(actIdRecord, idBuffer,
                                nextSecProf, input, "IC");
                        if (output_method != null) {
                            if (output_method.getIc2R() != null) {
                                return output_method;
                            } else {
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                        } else {
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                    default:
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Final change step. It requires the stored record and matching SP IDs, dropping the temporary
     * buffer before each of these failures, adds the local check result and push token, lets the
     * auth method process Ic3, applies the off-line, HW reference and Home AIM settings to
     * idBuffer, and replaces the stored record with idBuffer only when the SP reports OK. The auth
     * method's reply is returned in every case, even after the status becomes PEIG_RC_CR.
     */
    ADUCIDrequest ic3(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);

        // input
        setActIdRecord(peigCore.getMemory().findRecord(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc3().getSpId()), index));
        if (actIdRecord == null) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Both the sequence SP ID and the one in Ic3 must equal the stored record's SP ID.
        if (PeigCoreMath.isSpidEqual(spid, actIdRecord.getSpid()) == false) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        if (PeigCoreMath.isSpidEqual(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc3().getSpId()),
                actIdRecord.getSpid()) == false) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        prepareLocalCheckResult();
        preparePushNotificationToken();

        // check authentication method
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDrequest output_method = getAuthMethod4().ic3(actIdRecord, statusPeig, input);
                readAimSwVersionName();
                // The software upgrade confirmation applies to the old stored record, while the
                // off-line and HW reference settings below go to idBuffer.
                confirmSwUpgrade(actIdRecord);

                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                    extObject0.setLfSupport(idBuffer, this);
                    extObject0.setOffLineSupport(idBuffer, this);

                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3: {
                            getAuthMethod4().newHwCheckReference(idBuffer);
                            break;
                        }
                        default:
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                }

                // Home AIM
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) {
                    // The Home AIM modes of the new and the old profile are compared: only a
                    // change to active enforces a Home AIM.
                    if (idBuffer.getSecurityProfile()
                            .getHomeAimMode() == HomeAimMode.HOME_AIM_MODE_ACTIVE) {
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        if (actIdRecord.getSecurityProfile()
                                .getHomeAimMode() != HomeAimMode.HOME_AIM_MODE_ACTIVE) {
                            // Home AIM newly activated: enforce it unless this PEIG is already a Home AIM
                            if (!localFactorMain.isHomeAim()) {
                                peigCore.setEnforcedHomeAim(true);
                            } else {
                                peigCore.setEnforcedHomeAim(false);
                            }
                        }
                    }
                    if (idBuffer.getSecurityProfile()
                            .getHomeAimMode() == HomeAimMode.HOME_AIM_MODE_PASSIVE) {
                        // passive Home AIM: keep its GUI URL but do not enforce it
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        peigCore.setEnforcedHomeAim(false);
                    }
                }

                // store the new id record only when the service provider confirmed the change
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(
                        input.getIc3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    // changeRecord puts idBuffer in place of the stored record; otherwise
                    // PEIG_RC_CR is set and the buffer's temporary data are dropped.
                    peigCore.getMemory().changeRecord(actIdRecord, idBuffer);
                } else {
                    setStatusPeig(PeigReturnCode.PEIG_RC_CR);
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }

                return output_method;
            }
            default: {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }



    /*
     * tvorba DRALENIA Request pre RI1
     *
     */
    ADUCIDrequest ri1(ADUCIDresponse DuresponseData) throws Exception {
        // Starts the reinit sequence, which replaces an existing identity for the SP. The first
        // attempt requires a stored record for the SP and an AIM URL equal to the core's, then
        // shows the SP. After the version, method and user checks it starts a fresh idBuffer,
        // repackages the Ri1 fields as an Ii1 message so the auth method's init code is reused,
        // and copies the resulting Ii1R fields into Ri1R.
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest duResponse = new ADUCIDrequest();
        Ri1RType ri1R = new Ri1RType();
        // kontrola verzie startfunkcie
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(DuresponseData.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
            duResponse.setRi1R(ri1R);
            return duResponse;
        }
        if (firstAttempt) {
            // rozparsovanie ASN1 vo forme ADUCIDresponse na Peig Core dat struktury
            setSpid(PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi1().getSpId()));
            if (peigCommunication) {
                index = peigCore.getMemory().getSystemIndex(spid, index);
            } else {
                // zistenie indexu trenutneho uzivatela
                index = getPeigCore().getIO().getCurrentUserProfile(spid);
            }
            // je spid unikatny?
            if (!peigCore.getMemory().isSpidDuplicit(spid, index)) { // spid je unikatny alebo neplatny
                setStatusPeig(PeigReturnCode.PEIG_RC_MI);
                ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
                duResponse.setRi1R(ri1R);
                return duResponse;
            }
            PeigCoreIdRecord idRecord = peigCore.getMemory().findRecord(spid, index);
            // je aimUrl zhodne s tym co je v systeme
            if (!Arrays.areEqual(peigCore.getAimUrl().toCharArray(), idRecord.getAimUrl().toCharArray())) {
                setStatusPeig(PeigReturnCode.PEIG_RC_FAD);
                ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
                duResponse.setRi1R(ri1R);
                return duResponse;
            }
            getPeigCore().getIO().newDisplaySP(PeigCoreR5Convertor_ref.doPeigSpDisplayIcon(DuresponseData.getRi1().getDisplayIconSp()), PeigCoreR5Convertor_ref.doPeigSpDisplayName(DuresponseData.getRi1().getDisplayNameSp()), spid, PeigCoreR5Convertor_ref.doPeigUriName(DuresponseData.getRi1().getHomeUrl()), index);
            getPeigCore().getIO().showDisplay(spid, getPeigCore().getGuiControl(), index);
            // nastav flag
            firstAttempt = false;
        } else {
            if (!Arrays.areEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi1().getSpId()))) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // kontrola verzie bezpecnostnych parametrov
        if (!PeigCoreMath.isSParVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(DuresponseData.getRi1().getSPar().getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
            duResponse.setRi1R(ri1R);
            return duResponse;
        }
        setInpSecProf(PeigCoreR5Convertor_ref.doPeigSecurityProfile(DuresponseData.getRi1().getSPar(), getPeigCore().getOutVersion()));
        methodIndex = PeigCoreMath.getAuthMethod(getInpSecProf());
        if (methodIndex == APTypeName.AP_UNKNOWN) { // nepodporovane parametre alebo nepodporovane autentifikacne metody
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
            duResponse.setRi1R(ri1R);
            return duResponse;
        }
        // odmietnutie reinitializacie
        if (isRefused(AOType.AO_REINIT)) {
            return getRefuseRequest();
        }
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), methodIndex));
        nextSecProf = PeigCoreMath.getFinalSecurityParameters(methodIndex, getInpSecProf(), getOutputSecProf());

        idBuffer = idBuffer.newIdRecord();

        // Copies the Ri1 fields one by one into an Ii1 request, so any field added to Ri1 must
        // also be copied here to reach the auth method.
        ADUCIDresponse draleniaResponse = new ADUCIDresponse();
        Ii1Type ii1 = new Ii1Type();
        ii1.setSPar(DuresponseData.getRi1().getSPar());
        ii1.setSpId(DuresponseData.getRi1().getSpId());
        ii1.setUidSp(DuresponseData.getRi1().getUidSp());
        ii1.setSppuk(DuresponseData.getRi1().getSppuk());
        ii1.setEsppuk(DuresponseData.getRi1().getEsppuk());
        ii1.setDhpuk1(DuresponseData.getRi1().getDhpuk1());
        ii1.setDisplayNameSp(DuresponseData.getRi1().getDisplayNameSp());
        ii1.setDisplayIconSp(DuresponseData.getRi1().getDisplayIconSp());
        draleniaResponse.setIi1(ii1);
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDrequest draleniaRequest = getAuthMethod4().ii1(getOutputSecProf(), nextSecProf, draleniaResponse);
                if (draleniaRequest.getIi1R() == null) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                ADUCIDrequest duRequest = new ADUCIDrequest();
                ri1R.setStatusPeig(draleniaRequest.getIi1R().getStatusPeig());
                ri1R.setSPar(draleniaRequest.getIi1R().getSPar());
                ri1R.setUidPeig(draleniaRequest.getIi1R().getUidPeig());
                ri1R.setUipk(draleniaRequest.getIi1R().getUipk());
                ri1R.setEuipk(draleniaRequest.getIi1R().getEuipk());
                ri1R.setDhpuk2(draleniaRequest.getIi1R().getDhpuk2());
                ri1R.setRs2(draleniaRequest.getIi1R().getRs2());
                ri1R.setDhpuk1(draleniaRequest.getIi1R().getDhpuk1());
                // From R4_1 the reply also carries the PEIG input type and the UID of the record
                // being replaced.
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                    ri1R.setPeigInputType(draleniaRequest.getIi1R().getPeigInputType());
                    ri1R.setOldUid(PeigCoreR5Convertor_ref.doR5Uid(peigCore.getMemory().findRecord(spid, index).getUid()));
                }
                duRequest.setRi1R(ri1R);
                return duRequest;
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

    }

    /*
     * tvorba DRALENIA Request pre RI2
     *
     */
    ADUCIDrequest ri2(ADUCIDresponse DuresponseData) throws Exception {
        // Second reinit step. It checks the SP ID and, from R4_0, removes the PEIG's own replica
        // factor for the SP, fetches the Home PEIG map or resets the Home AIM when this SP is it,
        // writes the AIM map and adds the usual output parameters; it then repackages Ri2 as Ii2,
        // lets the auth method check and answer it under the RI label, and copies the Ii2R fields
        // into Ri2R.
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi2().getSpId()))) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        ADUCIDrequest duResponse = new ADUCIDrequest();
        Ri2RType ri2R = new Ri2RType();
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
            // prvotne odstranim replicu z lokalneho faktora
            getLocalFactorMain().getControl().removeMyReplicaFactor(spid, null, false);
            if (localFactorMain.isHomeAim()) {
                // ak sme na HomeAIM a toto HomeAIM je iny ako spusteny primarny Core
                if (!localFactorMain.isMyHomeAim(spid)) {
                    List<PeigCoreActionRecord> list = new ArrayList<>();
                    // As in ii2, PEIG-to-PEIG communication uses the primary core as the secondary
                    // core instead of fetching the map.
                    if (peigCommunication) {
                        // pri lokalnej komunikacii sa primarny Core nastavi ako sekundarny
                        setSecondaryPeigCore(primaryPeigCore);
                    } else {
                        try {
                            list = extObject0.getHomePeigMap(spid, peigCore.getAimUrl(), idBuffer, this, true);
                            if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                ri2R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                duResponse.setRi2R(ri2R);
                                return duResponse;
                            }
                        } catch (Exception e) {
                            if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                                statusPeig = PeigReturnCode.PEIG_RC_SCE;
                                ri2R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                duResponse.setRi2R(ri2R);
                                return duResponse;
                            } else {
                                throw e;
                            }
                        }
                    }
                    if ((list != null && !list.isEmpty())) {
                        for (PeigCoreActionRecord rec : list) {
                            actionOutputRecord.add(rec);
                        }
                    }
                } else {
                    // Reinitialising the PEIG's own Home AIM resets that Home AIM setting.
                    localFactorMain.resetMyHomeAim();
                }
            }
            // The AIM map is written on every reinit from R4_0, whatever the Home AIM branch did.
            extObject0.writeAimMap(idBuffer, this);
            prepareLocalCheckResult();
            preparePushNotificationToken();
            addPeigSwVersionName();
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDresponse draleniaResponse = new ADUCIDresponse();
                Ii2Type ii2 = new Ii2Type();
                ii2.setStatusSp(DuresponseData.getRi2().getStatusSp());
                ii2.setSpId(DuresponseData.getRi2().getSpId());
                ii2.setUidSp(DuresponseData.getRi2().getUidSp());
                ii2.setSppuk(DuresponseData.getRi2().getSppuk());
                ii2.setEX(DuresponseData.getRi2().getEX());
                ii2.setDhpuk2(DuresponseData.getRi2().getDhpuk2());
                ii2.setSchnorrE(DuresponseData.getRi2().getSchnorrE());
                ii2.setSY(DuresponseData.getRi2().getSY());
                draleniaResponse.setIi2(ii2);
                getAuthMethod4().ii2check(nextSecProf, idBuffer, draleniaResponse, "RI");
                ADUCIDrequest draleniaRequest = getAuthMethod4().ii2(nextSecProf, idBuffer, draleniaResponse, "RI");
                // idBuffer becomes actIdRecord before the reply fields are copied, as in ii2.
                setActIdRecord(idBuffer);
                ri2R.setStatusPeig(draleniaRequest.getIi2R().getStatusPeig());
                ri2R.setUidPeig(draleniaRequest.getIi2R().getUidPeig());
                ri2R.setUipk(draleniaRequest.getIi2R().getUipk());
                ri2R.setMgmtPeig(draleniaRequest.getIi2R().getMgmtPeig());
                ri2R.setPeigInputType(draleniaRequest.getIi2R().getPeigInputType());
                // The authentication vectors are copied into the list owned by Ri2R after it is
                // cleared.
                ri2R.getAuthenticationVector().clear();
                ri2R.getAuthenticationVector().addAll(draleniaRequest.getIi2R().getAuthenticationVector());
                ri2R.setExtObject(draleniaRequest.getIi2R().getExtObject());
                ri2R.setSZ(draleniaRequest.getIi2R().getSZ());
                duResponse.setRi2R(ri2R);
                return duResponse;
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

    }

    /*
     * tvorba DRALENIA Request pre RI3
     *
     */
    ADUCIDrequest ri3(ADUCIDresponse DuresponseData) throws Exception {
        // Final reinit step. It checks the SP ID and the method against idBuffer, repackages Ri3
        // as Ii3, runs the auth method's ii3 and aok, confirms software upgrades and starts the
        // management object init; from R4_0 it also calls reinitRecord, sets up the replica factor
        // and Home AIM and refreshes local factor, off-line and HW references. An OK from the SP
        // removes actIdRecord from the replica and calls reinitRecord again; otherwise the status
        // becomes PEIG_RC_CR. An ii3r reply is returned only for a non-OK status, null otherwise.
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi3().getSpId()))) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        if (methodIndex != idBuffer.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        ADUCIDresponse draleniaResponse = new ADUCIDresponse();
        Ii3Type ii3 = new Ii3Type();
        // The external object is copied again below for every version, so only the return status
        // depends on R4_0.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
            ii3.setReturnStatus(DuresponseData.getRi3().getReturnStatus());
            ii3.setExtObject(DuresponseData.getRi3().getExtObject());
        }
        ii3.setStatusSp(DuresponseData.getRi3().getStatusSp());
        ii3.setSpId(DuresponseData.getRi3().getSpId());
        ii3.setSY(DuresponseData.getRi3().getSY());
        ii3.setPeigReturnName(DuresponseData.getRi3().getPeigReturnName());
        ii3.setExtObject(DuresponseData.getRi3().getExtObject());
        draleniaResponse.setIi3(ii3);
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                getAuthMethod4().ii3(nextSecProf, idBuffer, peigCore, draleniaResponse);
                // aok receives the original Ri3 message, while ii3 above gets the repackaged Ii3.
                getAuthMethod4().aok(idBuffer, peigCore, DuresponseData);
                // nacitaj name & softversion AIM
                readAimSwVersionName();
                confirmSwUpgrade(idBuffer);
                // async. inicializacia mgmt objektu
                extObject0.asyncInitMgmtObject(idBuffer, this, secondaryPeigCore);
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                    // nastavenie HW referencie, LF, offLine ...
                    peigCore.getMemory().reinitRecord(actIdRecord, idBuffer);
                    extObject0.prepareSyncAimMap(idBuffer, this);
                    getLocalFactorMain().getControl().createReplicaFactor(idBuffer, this, true);
                    // Reinitialising the last Home AIM also resets the local replica.
                    if (localFactorMain.getUtils().isLastHomeAim(spid)) {
                        // reset lokalnej repliky
                        localFactorMain.getUtils().resetLocalReplica();
                    }
                    extObject0.setHomeAim(idBuffer, this);
                    // Unlike ii3, the peig maps are synced whenever this SP is the PEIG's own Home
                    // AIM, without a homeAim flag.
                    if (localFactorMain.isMyHomeAim(spid)) {
                        // primarny Core je HomeCore
                        // zapise ciastkove synch. mapy na HomePEIG
                        extObject0.syncPeigMaps(this);
                    }
                    extObject0.setLfSupport(idBuffer, this);
                    extObject0.setOffLineSupport(idBuffer, this);
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3: {
                            getAuthMethod4().newHwCheckReference(idBuffer);
                            break;
                        }
                        default: {
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                }
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(DuresponseData.getRi3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    // On OK the SP leaves the replica, reinitRecord runs once more and idBuffer
                    // becomes actIdRecord.
                    localFactorMain.getReplica().removeServiceProvider(actIdRecord);
                    peigCore.getMemory().reinitRecord(actIdRecord, idBuffer);
                    setActIdRecord(idBuffer);
                } else {
                    // ak registracia zlyhala, nastavim kod neuspesnej registracie a vymazem docasny zaznam
                    setStatusPeig(PeigReturnCode.PEIG_RC_CR);
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }
                setSpid(idBuffer.getSpid());
                // Only a failure needs the extra reply; on success null ends the sequence.
                boolean sendNotification = (getStatusPeig() != PeigReturnCode.PEIG_RC_OK);
                if (sendNotification) {
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3: {
                            return getAuthMethod4().ii3r(idBuffer, draleniaResponse, "II");
                        }
                        default: {
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                }
                return null;
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /*
     * tvorba DRALENIA Request pre RC1
     *
     */
    ADUCIDrequest rc1(ADUCIDresponse DuresponseData) throws Exception {
        // Starts the rechange sequence. It follows ic1, but the user is asked only on the first
        // attempt, a removed record is not rejected here, and a UID still inside its validity
        // range is refused with PEIG_RC_VI. The auth method's ic1 builds the answer, whose fields,
        // including both PEIG commits, are copied into Rc1R.
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest duResponse = new ADUCIDrequest();
        Rc1RType rc1R = new Rc1RType();
        // kontrola verzie startfunkcie
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(DuresponseData.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        if (firstAttempt) {
            setSpid(PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRc1().getSpId()));
            if (peigCommunication) {
                // pri lokalnej komunikacii sa ziskava systemovy index
                index = peigCore.getMemory().getSystemIndex(spid, index);
            } else {
                // zistenie indexu trenutneho uzivatela
                index = getPeigCore().getIO().getCurrentUserProfile(spid);
            }
            getPeigCore().getIO().showDisplay(spid, getPeigCore().getGuiControl(), index);
            // The refusal check runs only on the first attempt, before the security parameter
            // version is validated.
            if (isRefused(AOType.AO_RECHANGE)) {
                return getRefuseRequest();
            }
            // nastav flag
            firstAttempt = false;
        } else {
            if (!Arrays.areEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRc1().getSpId()))) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // kontrola verzie bezpecnostnych parametrov
        if (!PeigCoreMath.isSParVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(DuresponseData.getRc1().getSParn().getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        setInpSecProf(PeigCoreR5Convertor_ref.doPeigSecurityProfile(DuresponseData.getRc1().getSParn(), getPeigCore().getOutVersion()));
        APTypeName authMethod = PeigCoreMath.getAuthMethod(getInpSecProf());
        if (authMethod == APTypeName.AP_UNKNOWN) { // nepodporovane parametre alebo nepodporovane autentifikacne metody
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        setActIdRecord(peigCore.getMemory().findRecord(spid, index));
        if (actIdRecord == null || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) { // neznamy service provider
            getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER);
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        // A rechange is allowed only once the UID has left its validity range; while it is inside,
        // PEIG_RC_VI is returned.
        if (PeigCoreMath.isUidInValidityRange(actIdRecord.getSecurityProfile())) { // UID v rozahu platnosti bezpecnostnej politky
            setStatusPeig(PeigReturnCode.PEIG_RC_VI);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), authMethod));
        nextSecProf = PeigCoreMath.getFinalSecurityParameters(authMethod, getInpSecProf(), getOutputSecProf());
        // As in ic1, the new profile uses the SP's method while the reply is made with the stored
        // record's method.
        methodIndex = actIdRecord.getSecurityProfile().getMethodIndex();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDrequest draleniaRequest = getAuthMethod4().ic1(actIdRecord, getOutputSecProf(), nextSecProf);
                if (draleniaRequest.getIc1R() == null) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                ADUCIDrequest draleniaResponse = new ADUCIDrequest();
                rc1R.setStatusPeig(draleniaRequest.getIc1R().getStatusPeig());
                rc1R.setSParn(draleniaRequest.getIc1R().getSParn());
                rc1R.setUid(draleniaRequest.getIc1R().getUid());
                rc1R.setRs2(draleniaRequest.getIc1R().getRs2());
                rc1R.setDhpuk1(draleniaRequest.getIc1R().getDhpuk1());
				rc1R.setPeigCommit(draleniaRequest.getIc1R().getPeigCommit());
                rc1R.setNewPeigCommit(draleniaRequest.getIc1R().getNewPeigCommit());
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                    rc1R.setPeigInputType(draleniaRequest.getIc1R().getPeigInputType());
                }
                draleniaResponse.setRc1R(rc1R);
                return draleniaResponse;
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }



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
        // Clears all action records and encrypted parameters left from earlier steps, so the
        // delete sequence starts without them.
        cleanActionParameters(); 
        ADUCIDrequest ret = new ADUCIDrequest();
        Ie1RType i1 = new Ie1RType();
        
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(aResp.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            i1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe1R(i1);
            return ret;
        } 

        setSpid(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getIe1().getSpId()));      

        // As in the other first steps, PEIG-to-PEIG communication uses a system index instead of
        // the user's current profile.
        if (peigCommunication){
            index = peigCore.getMemory().getSystemIndex(spid, index);
        } else {
            /* Getting current user profile index */
            index = this.getPeigCore().getIO().getCurrentUserProfile(spid);
        }
        this.getPeigCore().getIO().showDisplay(spid, this.getPeigCore().getGuiControl(), index);
        
        setActIdRecord(peigCore.getMemory().findRecord(spid, index));
        if ( actIdRecord == null || (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED) ||
                (actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) ){
            getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER);
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            i1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe1R(i1);
            return ret;  
        }
        
        // The method is read from the record only after the user accepts; a refusal returns the
        // shared refuse request carrying PEIG_RC_NAU.
        if (isRefused(AOType.AO_DELETE)){
            return getRefuseRequest();
        }else{
            methodIndex = this.actIdRecord.getSecurityProfile().getMethodIndex();
        }
        
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:       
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
        
        setActIdRecord(peigCore.getMemory().findRecord(PeigCoreR5Convertor_ref.doPeigSpId(aResp.getIe2().getSpId()), index));
        if ( actIdRecord == null ||(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID)) {
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            s2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            ret.setIe2R(s2);
            return ret;
        }
        
        // The SP ID must equal the one ie1 stored.
        if(!PeigCoreMath.isSpidEqual( spid, actIdRecord.getSpid()) ){
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Binding vectors are added before the method test and before ie2check.
        prepareBinding(this.actIdRecord);
        
        if (methodIndex != this.actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:      
                // Ie2 is checked before any local factor or replica data are touched.
                getAuthMethod4().ie2check(this.actIdRecord, aResp);
                readAimSwVersionName();
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0){                 
                    // When the SP being deleted is the PEIG's own Home AIM and the first input
                    // record reports PEIG_RC_PIR, its target AIM IDs are collected, except this
                    // SP, the AIM that started the revocation and the primary core's SP, and the
                    // personal factor is recovered for them.
                    if(localFactorMain.isMyHomeAim(spid)){
                        if (getActionInputRecord() != null &&  getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS) && 
                                (getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_PIR)) {
                            List<char[]> targetSpids = new ArrayList<char[]>();                            
                            // Every parameter of the first input record is examined, so several
                            // target AIM IDs can be collected.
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
                       // Reached when this PEIG has a Home AIM elsewhere, the primary core is not
                       // handling its own revocation, the AIM is not being removed and the input
                       // record names a target Home AIM with its PEIG ID; the last such parameter
                       // wins, and this local homeAimSpid hides the field of the same name.
                       char[] homeAimSpid = null;
                       byte[] homePid = null;
                       for (PeigCoreActionParameter pa:getActionInputRecord().getParameters()) {
                           if (pa.getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_SPID_PID) {
                               homeAimSpid = pa.getCharParameterValue();
                               homePid = pa.getByteParameterSecondaryValue();
                           }                         
                       }
                       // Only a target equal to the PEIG's own Home AIM triggers a revocation
                       // check with it.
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
                            // A separate core with this engine's index carries out the exchange
                            // with the Home AIM, with this SP set as the origin of the revocation.
                            PeigCore core = new PeigCore(getIndex(), getPeigCore().getPeigCoreEnv(), getPeigCore().getR5Sender());
                            core.setRevokeOrigineAim(spid);
                            try {
                                core.secondaryAimCommunication(this, localFactorMain.getMyHomeAimR3Url(), homeAimSpid, actionInRecords, 0, false, true,false);
                            } catch (Exception e) {
                                // A secondary communication error is tolerated so the deletion can
                                // go on; any other exception aborts it.
                                if (!"PEIG Core - secondary communication error ".equals(e.getMessage())) {
                                    throw e;
                                }
                            }                            
                            // When the Home AIM confirms the revocation with PEIG_RC_PIR, its
                            // target AIMs other than this SP are collected, but only while no
                            // primary core is set, and the personal factor is recovered for them.
                            if (core.getEngine().getActionInputRecord() != null && core.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)
                                   && (core.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_PIR)) {
                                    List <char[]> targetSpids = new ArrayList<char[]>();                            
                                    for (int i = 0;i< core.getEngine().getActionInputRecord().getParameters().size();i++) {
                                       if (core.getEngine().getActionInputRecord().getParameters().get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) {
                                          char [] targetAimSpId = Arrays.clone(core.getEngine().getActionInputRecord().getParameters().get(i).getCharParameterValue());
                                          if (!Arrays.areEqual(targetAimSpId, spid)) {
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
                    // An enforced delete also clears the archive of current PEIG shared secrets.
                    if (isEnforcedDelete) {
                        localFactorMain.clearCurrentPeigSharedSecretArchive();
                    }
                    // From R5_0 the replica factor of the SP is removed unless the deletion comes
                    // from replica handling.
                    if (getPeigCore().getOutVersion() >=PeigCoreConstants.DRALENIA_VERSION_R5_0 && !isReplicaDelete) {
                        localFactorMain.getUtils().removeRF(actIdRecord.getSpid());
                    }
                    
                    // getActionInputRecord returns an empty record rather than null when there are
                    // no input records, so this branch runs on every deletion from R4_0: a missing
                    // shared secret is replaced by a dummy one, otherwise the local factor is
                    // updated through the management object's POM_VERIFY_LF entry.
                    if (getActionInputRecord() != null) {
                        if (localFactorMain.isCurrentPeigSharedSecretEmpty()) {                            
                             localFactorMain.setCurrentDummyPeigSharedSecret();  
                        } else {
                             int targetAimIdIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, actIdRecord);
                             localFactorMain.getUpdate().updateLf(actIdRecord, this, actIdRecord.getExtObjectRecord(targetAimIdIndex), getAllActionInputRecords(), null);
                        }                        

                    }        

                    // If this PEIG has no Home AIM and the deleted SP is the replica AIM, the
                    // personal factor is recovered for it and the local replica is reset.
                    if(!localFactorMain.isHomeAim() && localFactorMain.getReplicaAimSpid() != null && Arrays.areEqual(localFactorMain.getReplicaAimSpid(), spid)) {
                        List <char[]> targetSpids = new ArrayList<char[]>();
                        targetSpids.add(spid);
                        localFactorMain.getUtils().doRecoverPersonalFactor(true, targetSpids);
                        localFactorMain.getUtils().resetLocalReplica();
                    } 
                    // Below R5_0 the SP leaves the replica and its local factors here; from R5_0
                    // this happens after the Ie2R reply is built.
                    if (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R5_0) {
                        localFactorMain.getReplica().removeServiceProvider(actIdRecord);     
                        localFactorMain.getUtils().removeTheAimLfs(actIdRecord.getSpid());
                    }
                }            
                // Deleting the last Home AIM clears the local replica, the current shared secret
                // with its id, the Home AIM and the replica AIM, then stores the local factor
                // data.
                if(localFactorMain.getUtils().isLastHomeAim(spid)) {
                    localFactorMain.getUtils().resetLocalReplica();
                    localFactorMain.setCurrentPeigSharedSecret(null);                    
                    localFactorMain.setCurrentPeigSharedSecretId(Long.MIN_VALUE);               
                    localFactorMain.resetMyHomeAim();
                    localFactorMain.clearReplicaAimSpid();
                    localFactorMain.syncStore();
                }  
                
                // The reply is built before the R5_0 cleanup, and the record is deleted only after
                // the reply has been checked.
                ADUCIDrequest ret2 = getAuthMethod4().ie2(this.actIdRecord, aResp);
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0 ) {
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
                // The record and its local factor data are deleted last, just before returning.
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
        // The method and object name are kept in fields: isRefused passes oMethod to the user
        // query, and xu2 matches the object name against its input records.
        oMethod = PeigCoreR5Convertor_ref.doPeigExMethod(aResp.getXu1().getExMethod());
        exoName = PeigCoreR5Convertor_ref.doPeigExObjectName(aResp.getXu1().getExtObjectName());
       
        actIdRecord = peigCore.getMemory().findRecord(spid, index);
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
        
       // An invalid UID stops the extended use only below R4_0; from R4_0 it continues with the
       // status unchanged.
       if (!PeigCoreMath.isUidValid(actIdRecord.getSecurityProfile()) && this.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) {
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
                // The auth method's use step builds the answer, and its fields are copied into
                // Xu1R.
                ADUCIDrequest aux = getAuthMethod4().iu1(this.actIdRecord);
                if (aux.getIu1R() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
               
                // From R4_0 the peig map synchronisation is evaluated before the reply is built.
                if (this.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0) {
                   extObject0.evalSyncPeigMaps(this); 
                }
                
                ADUCIDrequest ret2 = new ADUCIDrequest();
                xu1Meessg.setStatusPeig(aux.getIu1R().getStatusPeig());
                xu1Meessg.setUid(aux.getIu1R().getUid());
                xu1Meessg.setRs2(aux.getIu1R().getRs2());
                xu1Meessg.setDhpuk1(aux.getIu1R().getDhpuk1());
                switch (methodIndex) {
                    case AP_4_UKP:     
                    case AP_5_UKP2:                                      
                        break;
                    // Only AP_6_UKP3 sends the PEIG commit.
                    case AP_6_UKP3: 
                        xu1Meessg.setPeigCommit(aux.getIu1R().getPeigCommit());                       
                        break;
                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature "); 
                }
                
                // From R4_1 the reply also carries the PEIG input type.
                if (this.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                   xu1Meessg.setPeigInputType(aux.getIu1R().getPeigInputType());
                }
                ret2.setXu1R(xu1Meessg);
                return ret2;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }        
    }


    //xu2
    ADUCIDrequest xu2(ADUCIDresponse response , boolean bind) throws Exception {
        // Completes the extended use. After record, state and SP ID tests it checks Xu2, updates
        // all objects, runs the scheduled local factor verification and then walks every input
        // action record, resolving its object type, method and owning record and calling the
        // handler chosen by the ordinals of type and method. A non-OK status after the loop is
        // returned alone in Xu2R; otherwise the auth method builds Xu2R and a pending SMS proofing
        // step is finished. With bind set, binding vectors are added before the check.
        this.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest clientRequest = new ADUCIDrequest();
        Xu2RType xu2r = new Xu2RType();
        // Action records from earlier steps are cleared so the loop below sees only those received
        // with Xu2.
        cleanActionParameters();
        PeigCoreIdRecord peigIdentityRecord;
        char[] receivedSpidChar = PeigCoreR5Convertor_ref.doPeigSpId(response.getXu2().getSpId());
        peigIdentityRecord = this.peigCore.getMemory().findRecord(receivedSpidChar, index);
        this.setActIdRecord(peigIdentityRecord);

        // A missing or empty record skips all processing and is answered with PEIG_RC_USP from the
        // else branch at the end.
        if (!(actIdRecord == null)&& !(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID)){
            if (!(actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_ON)){
                this.setStatusPeig(PeigReturnCode.AIM_RC_LI);
                xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                clientRequest.setXu2R(xu2r);
                return clientRequest;
            }
            if (!(PeigCoreMath.isSpidEqual(this.spid, actIdRecord.getSpid()))){
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if(bind)this.prepareBinding(actIdRecord);
            switch(this.methodIndex){
                case AP_4_UKP: //AP_4
                case AP_5_UKP2: //AP_5
                case AP_6_UKP3: //AP_6_UKP3
                    PeigCoreAuthMethod4 authMethod4 = this.getAuthMethod4();
                    // Checks Xu2 and then updates all objects as an answer with full content and
                    // the redundant Home AIM refresh.
                    authMethod4.xu2check(actIdRecord , response , bind);
                    //GET ALL OBJECT
                    doUpdateAllObjects(actIdRecord, null, true, true , true);
                    readAimSwVersionName();
                    // VERIFY SCHEDULED LF //
                    ADUCIDrequest xu2r_tmp = new ADUCIDrequest();
                    PeigReturnCode verification_status_peig;
                    verification_status_peig = extObject0.doSheduledLfVerification(actIdRecord, this);
                    // The verification result ends the step only for a POM_VERIFY_LF request and
                    // only when it is neither OK nor PEIG_RC_ALF; the auth method's reply is then
                    // sent with that status.
                    if (verification_status_peig != PeigReturnCode.PEIG_RC_OK && verification_status_peig != PeigReturnCode.PEIG_RC_ALF && this.oMethod == PeigObjectMethod.POM_VERIFY_LF){
                        this.setStatusPeig(verification_status_peig);
                        switch(this.methodIndex){
                            case AP_4_UKP: //AP_4
                            case AP_5_UKP2: //AP_5
                            case AP_6_UKP3: 
                                PeigCoreAuthMethod4 authMethod4a = this.getAuthMethod4();
                                
                                Xu2RType xu2r_tmp_r = authMethod4a.xu2(actIdRecord, response, this.oMethod);
                                xu2r_tmp_r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                                xu2r_tmp.setXu2R(xu2r_tmp_r);
                                return xu2r_tmp;
                            default:
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    }
                    
                    
                    PeigCoreIdRecord tmp_id_descriptor = new PeigCoreIdRecord();
                    EOPTypeName objectTypeName;
                    PeigObjectMethod peigObject_method;
                    // Input records are processed in order; tmp_id_descriptor keeps the record
                    // found for the last one and is used again after the loop, and stays an empty
                    // new record when there are no input records.
                    if(getActionInputRecord()!=null){
                        objectTypeName = EOPTypeName.EOP_TYPE_UNKNOWN;
                        peigObject_method = PeigObjectMethod.POM_UNKNOWN;
                        for (int i = 0; i < this.getAllActionInputRecords().size(); i++){
                            // An object name in any record must match the name from Xu1; a
                            // mismatch throws.
                            if (this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME)){
                                char[] conveney_ex_name;
                                conveney_ex_name = this.getAllActionInputRecords().get(i).getObjectName();
                                if (!(PeigCoreMath.isExObjectNameEqual(exoName, conveney_ex_name))){
                                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                }
                            }

                            // The object type comes from the record when present and is unknown
                            // otherwise; the first record's type becomes oType.
                            if(this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)){
                                objectTypeName = this.getAllActionInputRecords().get(i).getObjectType();
                                if(i==0) this.oType = objectTypeName;
                            }
                            else{
                                objectTypeName = EOPTypeName.EOP_TYPE_UNKNOWN;
                            }
                            // Record 0 uses the method from Xu1, later records use their own
                            // action.
                            if(i == 0){
                                peigObject_method = this.oMethod;
                            }
                            else{
                                peigObject_method = this.getAllActionInputRecords().get(i).getAction();
                            }
                            char[] object_owner_name;
                            // An owner name selects the owner's stored record; otherwise the
                            // record is found by object name, type, method and the SP ID received
                            // in Xu2.
                            if(this.getAllActionInputRecords().get(i).isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_OWNER_NAME)){
                                object_owner_name = this.getAllActionInputRecords().get(i).getObjectOwnerName();
                                tmp_id_descriptor = this.peigCore.getMemory().findRecord(object_owner_name, index);
                            }
                            else{
                                tmp_id_descriptor = findExtObjectRecord(exoName, objectTypeName, peigObject_method, receivedSpidChar);
                            }
                            // The index may be Integer.MAX_VALUE, which the next test treats as
                            // the management object.
                            setExObjectIndex(PeigCoreMath.findExtObject(exoName, objectTypeName, peigObject_method, tmp_id_descriptor));
                            
                            // An unknown type is resolved from the found record: Integer.MAX_VALUE
                            // gives the management type, any other index the type in that object's
                            // profile.
                            if(objectTypeName == EOPTypeName.EOP_TYPE_UNKNOWN && tmp_id_descriptor != null){
                                if(this.getExObjectIndex() == Integer.MAX_VALUE) objectTypeName = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
                                else objectTypeName = PeigCoreMath.getExtObjectType(tmp_id_descriptor.getExtObjectProfile(getExObjectIndex()));
                            }
                            setNewExtObject(false);
                           boolean goto_skip_object_finding_block = false; 
                            // Without a record, local factor and object parameter types need no
                            // lookup; for other types the synchronisation methods need none,
                            // POM_INIT on one of the four object types uses the SP's own record,
                            // and other methods give PEIG_RC_NEO, except record 0 of an unknown
                            // type, which is skipped without a status.
                            if(tmp_id_descriptor == null){
                                switch(objectTypeName){
                                        
                                    case IDO_TYPE_LOCAL_FACTOR_SYNCHRO:
                                    case IDO_TYPE_LOCAL_FACTOR_LINK:
                                    case IDO_TYPE_XOBJECT_PARAMS:
                                        goto_skip_object_finding_block = true; 
                                        break;
                                    case EOP_TYPE_UNKNOWN:
                                        switch(peigObject_method){
                                            case POM_SYNCHRONIZE_CHANGED_LF: //synchronization methods
                                            case POM_SYNCHRONIZE_NEW_LF:
                                            case EOM_SYNCHRONIZE_MERGED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF_SP_ITEM:
                                            case POM_CONFIRM_LF_SYNCHRONIZATION:
                                            case POM_SYNCHRONIZE_CHANGED_LF_REFERENCE:
                                            case POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH:
                                            case POM_SYNCHRONIZE_GET_PEIG_MAP:
                                            case POM_SYNCHRONIZE_UPDATE_PEIG_MAP:
                                            case POM_SYNCHRONIZE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REVOKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_MY_REVOCATION:
                                            case POM_SYNCHRONIZE_REVOKED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_IDENTITY_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_ONE_TIME_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_REMOTE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REMOVED_AIM:
                                            case POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION:

                                            
                                            case EOM_SYNCHRONIZE_XOBJECT: //eXternal objects synchronization methods
                                            case EOM_SYNCHRONIZE_SHADOW_XOBJECT:

                                            case POM_SYNCHRONIZE_PING:
                                            case POM_SYNCHRONIZE_BROWSER_CONTROL:
                                                goto_skip_object_finding_block = true; 
                                                break;
                                            default:
                                                // With an unknown type only records after the first
                                                // set PEIG_RC_NEO.
                                                if (i>0) {
                                                    this.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);    
                                                }
                                                break;
                                        }//switch
                                        break;
                                        
                                    case EOP_TYPE_0_PEIG_MGMT:
                                    case EOP_TYPE_1_CRYPTO:
                                    case EOP_TYPE_2_TEMPLATE:
                                    case EOP_TYPE_3_BROWSER_CONTROL:
                                        switch(peigObject_method){
                                            case POM_INIT:
                                                tmp_id_descriptor = this.actIdRecord;
                                                break;
                                            case POM_SYNCHRONIZE_CHANGED_LF: //synchronization methods
                                            case POM_SYNCHRONIZE_NEW_LF:
                                            case EOM_SYNCHRONIZE_MERGED_LF:
                                            case EOM_SYNCHRONIZE_DELETED_LF_SP_ITEM:
                                            case POM_CONFIRM_LF_SYNCHRONIZATION:
                                            case POM_SYNCHRONIZE_CHANGED_LF_REFERENCE: 
                                            case POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH:
                                            case POM_SYNCHRONIZE_GET_PEIG_MAP: 
                                            case POM_SYNCHRONIZE_UPDATE_PEIG_MAP:
                                            case POM_SYNCHRONIZE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REVOKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_PEIG:
                                            case POM_SYNCHRONIZE_MY_REVOCATION:
                                            case POM_SYNCHRONIZE_REVOKED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_ACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_DEACTIVATED_LINKED_PEIG:
                                            case POM_SYNCHRONIZE_IDENTITY_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_ONE_TIME_LINKED_USER_DATA:
                                            case POM_SYNCHRONIZE_REMOTE_AIM_LIST:
                                            case POM_SYNCHRONIZE_REMOVED_AIM:
                                            case POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION:
                                            
                                            case EOM_SYNCHRONIZE_XOBJECT: //eXternal objects synchronization methods
                                            case EOM_SYNCHRONIZE_SHADOW_XOBJECT:

                                            case POM_SYNCHRONIZE_PING:
                                            case POM_SYNCHRONIZE_BROWSER_CONTROL:
                                                
                                            case POM_SYNCHRONIZE_REVOKED_LF:
                                            
                                            case POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM:
                                            
                                                goto_skip_object_finding_block = true; 
                                                break;
                                            
                                            default:
                                                this.setStatusPeig(PeigReturnCode.PEIG_RC_NEO);
                                                break;
                                        }//switch
                                        break;
                                        
                                    default: 
                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                }//switch
                                
                            }//not found
                            // Once PEIG_RC_NEO is set it stays, so every later record skips its
                            // handler; for example, if record 1 sets it, record 2 is not
                            // dispatched and the reply carries PEIG_RC_NEO.
                            if(this.statusPeig!=PeigReturnCode.PEIG_RC_NEO){
                                if(!goto_skip_object_finding_block && tmp_id_descriptor!=null){
                                    // canMethodBeExecuted decides whether this SP may call the
                                    // method on the found object; a refusal gives PEIG_RC_NER and
                                    // the loop goes on.
                                    if(PeigCoreMath.canMethodBeExecuted(spid, peigObject_method, tmp_id_descriptor, this.getExObjectIndex())){
                                        // object types and methods are dispatched by their enum ordinals
                                        switch(objectTypeName.ordinal()){
                                            // Because these cases are ordinals, reordering or
                                            // inserting constants in EOPTypeName or
                                            // PeigObjectMethod changes which handler runs.
                                            case 0:
                                                break;
                                            case 1:
                                                switch(peigObject_method.ordinal()){
                                                    case 1: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                      break;
                                                    case 11: extObject0.getLocalLink().createMeetingRoomByStory1(tmp_id_descriptor, this);
                                                                      break;
                                                    case 12: extObject0.getLocalLink().enterMeetingRoomByStory1(tmp_id_descriptor, this);
                                                                      break;
                                                    case 3: extObject0.read(tmp_id_descriptor, this);
                                                                      break;
                                                    case 5: extObject0.list(tmp_id_descriptor, this);
                                                                      break;
                                                    // Two method ordinals share this branch, whose
                                                    // handler depends on the output version: from R4_2
                                                    // the verify-with-init handler, below it the plain
                                                    // verification with POM_VERIFY_LF.
                                                    case 13:
                                                    case 107:
                                                        if (this.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_2) {
                                                            extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                        }
                                                        else {
                                                            extObject0.verifyLocalFactor1(tmp_id_descriptor, this, PeigObjectMethod.POM_VERIFY_LF);
                                                        }
                                                        break;
                                                    case 25: extObject0.enableLocalInput(tmp_id_descriptor, this);
                                                                      break;
                                                    case 26: extObject0.enableLocalInput(tmp_id_descriptor, this);
                                                                      break;
                                                    case 28: extObject0.getLocalLink().primaryLocalLink1(tmp_id_descriptor, this, false); 
                                                                      break;
                                                    case 131:
                                                    case 132: 
                                                    case 133: extObject0.identityLink(tmp_id_descriptor, this);
                                                                      break;
                                                    case 139:
                                                    case 140: extObject0.identityLink(tmp_id_descriptor, this);
                                                                      break;
                                                    case 134: break;
                                                    case 22: extObject0.recoverLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                      break;
                                                    // This method both verifies the local factor and
                                                    // starts SMS proofing; the proofing is finished
                                                    // after the auth method's reply is built.
                                                    case 177: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse); 
                                                                        extObject0.doSmsProofing1(tmp_id_descriptor, this); 
                                                                        break;
                                                    
                                                    // Each of these methods only schedules a local
                                                    // factor verification, passing the method itself on.
                                                    case 187:
                                                    case 188:
                                                    case 189:
                                                    case 190:
                                                    case 191:
                                                    case 192:
                                                        extObject0.setSheduledLfVerification(tmp_id_descriptor, this, peigObject_method);
                                                        break;

                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            case 2:
                                                switch(peigObject_method.ordinal()){
                                                    case 1:   extObject1.init(tmp_id_descriptor, this, false);          
                                                                          break;
                                                    case 3:   extObject1.read(tmp_id_descriptor, this);        
                                                                          break;
                                                    case 4:   extObject1.delete(tmp_id_descriptor, this);     
                                                                          break;
                                                    case 150: extObject1.refreshEncryptionKeys(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 151: extObject1.encrypt(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 152: extObject1.decrypt(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 153: extObject1.readKey(tmp_id_descriptor, this);      
                                                                          break;
                                                    case 154: extObject1.decrypt(tmp_id_descriptor, this);
                                                                          extObject1.readKey(tmp_id_descriptor, this);
                                                                          break;
                                                    case 159: extObject1.initSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 161: extObject1.readSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    // The combined cases verify the local factor first
                                                    // and then run the crypto operation on the same
                                                    // record.
                                                    case 155: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.encrypt(tmp_id_descriptor, this);
                                                                          break;
                                                    case 156: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.decrypt(tmp_id_descriptor, this);     
                                                                          break;
                                                    case 157: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.readKey(tmp_id_descriptor, this);
                                                                          break;
                                                    case 158: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.decrypt(tmp_id_descriptor, this);
                                                                          extObject1.readKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 160: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.initSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 162: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.readSshKey(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 163: extObject1.getAotp(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 164: extObject0.verifyLocalFactorWithInit1(tmp_id_descriptor, this, resetMultiUse);
                                                                          extObject1.getAotp(tmp_id_descriptor, this); 
                                                                          break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            case 3:
                                                switch(peigObject_method.ordinal()){
                                                    case 1:   extObjectExample.init1(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 3:   extObjectExample.read(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 4:   extObjectExample.delete(tmp_id_descriptor, this);    
                                                                          break;
                                                    case 6:   extObjectExample.setExecuteRight(tmp_id_descriptor, this); 
                                                                          break;
                                                    case 7:   extObjectExample.clearExecuteRight(tmp_id_descriptor, this);
                                                                          break;
                                                    case 165: 
                                                    case 166: extObjectExample.templateA(tmp_id_descriptor, this); 
                                                                          break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                                
                                            // The browser control object is dispatched on the
                                            // method constants themselves rather than on ordinals.
                                            case 4:
                                                switch(peigObject_method){
                                                    case POM_INIT: extObject3.init(tmp_id_descriptor, this, false);
                                                                      break;
                                                    case POM_READ: extObject3.read(tmp_id_descriptor, this);
                                                                      break;
                                                    case POM_DELETE: extObject3.delete(tmp_id_descriptor, this);
                                                                      break;
                                                    default: 
                                                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                                }//internal switch
                                                break;
                                            
                                            default: 
                                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                                        }
                                    }//canMethodBeExecuted 
                                    else {
                                        // The method may not run on this object; the status
                                        // becomes PEIG_RC_NER and later records are still
                                        // processed.
                                        this.setStatusPeig(PeigReturnCode.PEIG_RC_NER);
                                    }
                                }
                            }//is PEIG_RC_NEO
                        }//for
                    }//getActionInputRecord()!=null
                    // Any non-OK status from the update, the loop or the handlers is answered with
                    // a bare Xu2R carrying only that status.
                    if ( this.statusPeig!= PeigReturnCode.PEIG_RC_OK){
                        xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                        xu2r_tmp.setXu2R(xu2r);
                        return xu2r_tmp;
                    }
                    
                    if(!actionInputRecord.isEmpty() && getActionInputRecord().getAction()==PeigObjectMethod.POM_REPLICA_IDENTITY_LINK){
                        extObject0.replicaIdentityLink(actIdRecord, this, false);
                    }
                        
                    // A local factor confirmation prepared by the handlers is appended to the
                    // output records; addActionOutputRecord ignores it when it is empty.
                    PeigCoreActionRecord tmp_p_new_action = localFactorMain.getLfConfirmation();
                    if(tmp_p_new_action != null){
                        addActionOutputRecord(tmp_p_new_action);
                    }
                    if (this.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0){
                        prepareLocalCheckResult();
                        preparePushNotificationToken();
                        addPeigSwVersionName();
                    }
                    switch(methodIndex){
                        case AP_4_UKP: //AP_4
                        case AP_5_UKP2: //AP_5
                        case AP_6_UKP3: 
                            PeigCoreAuthMethod4 authMethod42 = this.getAuthMethod4();
                            Xu2RType xu2r_tmp_1 = authMethod42.xu2(actIdRecord, response, this.oMethod);
                            // oType holds the first record's type; only the second SMS proofing
                            // step is handled here, with the auth method's SMS binding result and
                            // the record found for the last input record.
                            switch(oType.ordinal()){
                                case 0:
                                    break;
                                case 1:
                                    switch(oMethod){
                                        case POM_SMS_PROOFING:
                                            extObject0.doSmsProofing2(tmp_id_descriptor, this,
                                                    getAuthMethod4().getAuthVectorResult(AuthVectorType.AUTH_VECTOR_ITEM_SMS_BINDING));
                                            break;
                                        default: break;
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    break;
                                default: 
                                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }//switch(oType)
                            // A status set by the SMS proofing replaces the status already in the
                            // reply.
                            if( this.statusPeig!=PeigReturnCode.PEIG_RC_OK){
                                xu2r_tmp_1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
                                xu2r_tmp.setXu2R(xu2r_tmp_1);
                                return xu2r_tmp;
                            }
                            xu2r_tmp.setXu2R(xu2r_tmp_1);
                            return xu2r_tmp;
                        default: 
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }//xu2
                    
                default: 
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        else{
            this.setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(this.statusPeig));
            clientRequest.setXu2R(xu2r);
            return clientRequest;
        }
    }

    
    /**
     * Builds the XUW waiting reply through the auth method, attaches the pending external object
     * when one is marked new, reports PEIG_RC_UNKNOWN as OK, and sets the core's authentication
     * id.
     */
    ADUCIDrequest xuw(final ADUCIDresponse response) throws Exception {
        ADUCIDrequest request = new ADUCIDrequest();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
            	XuwType info = getAuthMethod4().xuw(actIdRecord, response);
                if (isNewExtObject()) {
                    info.setExtObject(getExObject());
                }
                // A status still unknown counts as success in the waiting reply.
                if (statusPeig == PeigReturnCode.PEIG_RC_UNKNOWN) {
                	setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                }
                info.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                request.setXuw(info);
                // A missing authentication id throws instead of sending the reply.
                if (getPeigCore().getAuthId() == null) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                } else {
                    request.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getPeigCore().getAuthId()));
                }
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return request;
    }

    /**
     * Handles the answer to a waiting message: clears action records and input vectors, lets the
     * auth method check it, finishes the operation named by waitingControl, and then either
     * reports an error status in a new XUW request or confirms a software upgrade and returns
     * null.
     */
    ADUCIDrequest xuwr(final ADUCIDresponse response) throws Exception {

        ADUCIDrequest request = new ADUCIDrequest();
        XuwType info = new XuwType();
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
            	
                getAuthMethod4().xuwrCheck(actIdRecord, response);
                // Without waitingControl nothing is finished and only the status decides the
                // outcome.
                if (getWaitingControl() != null) {
                    switch (getWaitingControl().getPersonalObjectType()) {
                        case EOP_TYPE_0_PEIG_MGMT:
                            // dispatch on the ordinal of the waiting PeigObjectMethod
                            switch (getWaitingControl().getPersonalObjectMethod().ordinal()) {
                                // As in xu2 these cases are PeigObjectMethod ordinals, so the
                                // constant order of that enum must not change.
                                case 1:
                                    extObject0.finishInitLf(actIdRecord, this, response);
                                    break;
                                case 13:
                                case 107:
                                    extObject0.finishVerifyLocalFactor(actIdRecord, this, null, response, PeigObjectParameter.POMP_NONE);
                                    break;
                                case 177:
                                    extObject0.finishSmsProofing(actIdRecord, this);
                                    break;
                                case 10:
                                case 28:
                                case 29:
                                case 30:
                                    extObject0.getLocalLink().primaryLocalLinkWait(actIdRecord, this, false);
                                    break;
                                default:
                                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                            break;
                        // A crypto operation needs no finishing step here.
                        case EOP_TYPE_1_CRYPTO:
                           break;
                        case EOP_TYPE_2_TEMPLATE:
                            switch (getWaitingControl().getPersonalObjectMethod()) {
                                case POM_INIT:
                                    extObjectExample.finishCommunication(this, response);
                                    break;
                                default:
                                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                            break;
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                }
                // any status outside this list is reported back in the XUW request
                if ((statusPeig != PeigReturnCode.PEIG_RC_OK)
                        && (statusPeig != PeigReturnCode.PEIG_RC_AU)
                        && (statusPeig != PeigReturnCode.PEIG_RC_NAU)
                   		&& (statusPeig != PeigReturnCode.AIM_RC_MET)
                		&& (statusPeig != PeigReturnCode.AIM_RC_MCT)
                        && (statusPeig != PeigReturnCode.PEIG_RC_KO)
                        && (statusPeig != PeigReturnCode.PEIG_RC_BLR)
                        && (statusPeig != PeigReturnCode.PEIG_RC_COR)
                        && (statusPeig != PeigReturnCode.PEIG_RC_ULF)
                        && (statusPeig != PeigReturnCode.PEIG_RC_LLF)
                        && (statusPeig != PeigReturnCode.PEIG_RC_DLV)
                        && (statusPeig != PeigReturnCode.PEIG_RC_WFC)
      					&& (statusPeig != PeigReturnCode.PEIG_RC_URM)
      					&& (statusPeig != PeigReturnCode.PEIG_RC_ICF)
                		&& (statusPeig != PeigReturnCode.AIM_RC_ADM)
                		&& (statusPeig != PeigReturnCode.AIM_RC_MAD)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_UTR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_UNKNOWN)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_GRR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_DGR)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_FLS)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_DSV)
                		&& (statusPeig != PeigReturnCode.PEIG_RC_RHE)
                        && (statusPeig != PeigReturnCode.PEIG_RC_ERR)) {
                	// For example PEIG_RC_AU passes the list and leads to null, while PEIG_RC_NTE
                	// is sent back here in the XUW info.
                	info.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    request.setXuw(info);
                    return request;
                }
				// Only statuses from the list reach the upgrade confirmation, and null means no
				// further waiting message is sent.
				confirmSwUpgrade(actIdRecord);
				return null;
            }
        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
    }

    /**
     * Starts the secondary exchange: checks the interface version, loads the record of the
     * secondary SP, falling back to the local factor buffer during replica factor init, checks the
     * UID, and lets the auth method build Sx2 from that record. methodIndex is replaced by the
     * secondary record's method, which the later sx steps use.
     */
    ADUCIDrequest sx1r(final ADUCIDresponse response) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        if (!PeigCoreMath.isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(response.getVersion()))) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UV);
            return PeigCoreR5Convertor_ref.doErrorMessage(statusPeig);
        }
        secSpid = PeigCoreR5Convertor_ref.doPeigSpId(response.getSx1R().getSpId());
        boolean aoLink = peigCommunication;
			actSecIdRecord = peigCore.getMemory().findRecord(secSpid, index);
			if (actSecIdRecord == null) {
		        // During replica factor init the secondary record may exist only in the local
		        // factor buffer; without it PEIG_RC_USSP is returned in Sx2.
		        if (localFactorMain.getUtils().isRfInit() && localFactorMain.getUtils().getIdBuffer() != null) {
	                // fall back to the buffered identity record
	                actSecIdRecord = localFactorMain.getUtils().getIdBuffer();
		        } else {
		            setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
		            ADUCIDrequest request = new ADUCIDrequest();
		            Sx2Type sx2 = new Sx2Type();
		            sx2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
		            request.setSx2(sx2);
		            return request;
				} 
			}
			// An invalid UID is rejected only when the output version is below R4_0 or the
			// secondary version is 6 or more; otherwise it is accepted.
			if (!PeigCoreMath.isUidValid(actSecIdRecord.getSecurityProfile()) && (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 || getPeigCore().getSecondaryOutVersion() >= 6) ) {
				setStatusPeig(PeigReturnCode.PEIG_RC_UI);
				return PeigCoreR5Convertor_ref.doErrorMessage(statusPeig);
			}
			methodIndex = actSecIdRecord.getSecurityProfile().getMethodIndex();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                ADUCIDrequest request = getAuthMethod4().sx1r(actSecIdRecord);
        		// A reply without Sx2 is a failure of the auth method.
        		if (request.getSx2() == null) {
        			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        		}
                    return request;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Handles the secondary SP's reply. The SP ID must match secSpid and the secondary record must
     * be ON; the input vectors are cleared, Sx2R is checked, objects are updated as a request, a
     * pending identity, one-time or replica link is done, and the auth method builds the next
     * request. A central replica status with a successful local factor sync also starts the local
     * factor init on the primary record and postpones its completion.
     */
    ADUCIDrequest sx2r(final ADUCIDresponse response, boolean isFirstRequest) throws Exception {
        ADUCIDrequest request = new ADUCIDrequest();
		// eval sx2 response
        if (PeigCoreMath.isSpidEqual(secSpid, PeigCoreR5Convertor_ref.doPeigSpId(response.getSx2R().getSpId()))) {
            if (actSecIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
                setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
                Sx3Type sx3 = new Sx3Type();
                sx3.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                request.setSx3(sx3);
                return request;
            }
            setStatusPeig(PeigReturnCode.PEIG_RC_OK);
            // Vectors from earlier steps must not reach the Sx2R check.
            getInputAuthVector().clear();
            switch (methodIndex) {
                case AP_4_UKP:
                case AP_5_UKP2:
                case AP_6_UKP3:
                    getAuthMethod4().sx2rCheck(actSecIdRecord, response, "SX");
					// isAnswer false copies the input records into secActionInputRecord;
					// isSecondaryUpdate decides whether the objects are updated beyond that.
					doUpdateAllObjects(actSecIdRecord, null, false, isSecondaryUpdate, false);
		    		// oType and oMethod still hold the values of the primary extended use, so they
		    		// select the link made with the secondary SP.
		    		switch (oType) {
		    			case EOP_TYPE_0_PEIG_MGMT:
		    					switch (oMethod) {
		    						case POM_IDENTITY_LINK:
		    							extObject0.secondaryLink(this, true);
		    							break;
		    						case POM_ONE_TIME_LINK:
		    							extObject0.secondaryLink(this, true);
		    							break;
		    						case POM_REPLICA_IDENTITY_LINK:
		    							extObject0.secondaryLink(this, false);
		    							break;
		    						default:
		    					}
		    					break;
		                case EOP_TYPE_1_CRYPTO:   
		                	break;
		                default:
		    			}
					
					// The local check result, push token and version go out only to secondary
					// cores of version 6 or more.
					if (getPeigCore().getSecondaryOutVersion() >= 6) {
						prepareLocalCheckResult();
						preparePushNotificationToken();
                        addPeigSwVersionName();
					}
                    if (!actionInputRecord.isEmpty() && getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                    	extObject0.replicaIdentityLink(actSecIdRecord, this, false);
                    }
                    switch (methodIndex) {
                        case AP_4_UKP:
                        case AP_5_UKP2:
                        case AP_6_UKP3:
                            request = getAuthMethod4().sx2r(actSecIdRecord, response, "SX", isFirstRequest);
                            // Starts the local factor init with the XW waiting message and
                            // registers POM_INIT so that sx3r or aok finishes it.
                            if (getActionInputRecord() != null && ! getActionInputRecord().isClearEmpty()
            								&& getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)
            								&& getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS) == PeigReturnCode.PEIG_RC_REP
                            		) {
                            	if (getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_STATUS)
                            		&& getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_SYNC_LF_STATUS) == PeigReturnCode.PEIG_RC_OK
                            		) {
                            		// central replica: start the local factor init and finish it in AOK
                            		getActionInputRecord().addActionParameter(PeigObjectParameter.PO_PAR_WAITING_MESSAGE, WaitMessage.WAIT_MESSAGE_XW.getValue());
                            		getExtObject0().verifyLocalFactorWithInit1(actIdRecord, this, false);
                            		extObject0.setCentralReplica(true);
                            		setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT);
                            	}
                            }
                            break;
                        default:
                            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    break;
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
		} else {
    		throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        return request;
    }

    /**
     * Closes the secondary exchange: clears action records and input vectors, lets the auth method
     * process Sx3R with the secondary record, confirms a software upgrade for it, takes the
     * secondary PEIG return name and, if any operation was postponed, finishes the local factor
     * init on the primary record.
     */
    void sx3r(final ADUCIDresponse response) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                getAuthMethod4().sx3r(actSecIdRecord, peigCore, response);
                readAimSwVersionName();
                confirmSwUpgrade(actSecIdRecord);
                readSecondaryPeigReturnName();
                // Any postponed operation triggers this same completion, whatever its type and
                // method; the postponed lists themselves are left unchanged for aok.
                if (aokPosponedExtObject) {
                	extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                }
                clearExObjectTemporaryFlags();
        		break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
	//////////////////
	// SXW
	//////////////////

    ADUCIDrequest sxw(final ADUCIDresponse response) throws Exception {
    	// A null response is answered with a generic PEIG_RC_ERR error message.
    	if (response == null) {
    		return PeigCoreR5Convertor_ref.doErrorMessage(PeigReturnCode.PEIG_RC_ERR);
    	}
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                ADUCIDrequest request = getAuthMethod4().sxw(actSecIdRecord, response);
                // The secondary exchange uses the core's second authentication id.
                request.setAuthId(PeigCoreR5Convertor_ref.doR5Authid(getPeigCore().getAuthId2()));
                return request;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    void sxwr(final ADUCIDresponse response) throws Exception {
        // Action records, input vectors and status are reset before the auth method checks the
        // secondary waiting answer; the secondary return name is read afterwards.
        cleanActionParameters();
        inputAuthVector = new ArrayList<PeigCoreAuthVector>();
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                getAuthMethod4().sxwrCheck(actSecIdRecord, response);
                readSecondaryPeigReturnName();
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    //////////////////
	// AOK
	//////////////////

    void aok(final ADUCIDresponse response) throws Exception {
        // Final acknowledgement: clears action records, requires the method of actIdRecord, lets
        // the auth method finish the sequence, updates the AIM URL and validity count, confirms a
        // replica factor change, updates all objects, confirms software upgrades and then
        // completes every postponed external object operation in the order it was registered.
        cleanActionParameters();
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                // An old validity count of 1 increments the stored count and resets the input
                // vectors; other values leave both unchanged.
                int oldValct = getAuthMethod4().aok(actIdRecord, peigCore, response);
                actIdRecord.updateAimUrl(getPeigCore().getAimUrl());
                if (oldValct == 1) {
                    peigCore.getMemory().incrementValidityCount(actIdRecord);
					inputAuthVector = new ArrayList<PeigCoreAuthVector>();
                }
				localFactorMain.getUtils().confirmRfChangeSuccess(actIdRecord, this);
                setSpid(actIdRecord.getSpid());
                // Objects are updated as an answer with full content but without the redundant
                // Home AIM refresh.
                doUpdateAllObjects(actIdRecord, null, true, true, false);
                readAimSwVersionName();
                confirmSwUpgrade(actIdRecord);
                // finish the external object operations postponed until AOK
                if (aokPosponedExtObject) {
                	// Pairs are finished in registration order; an unexpected pair throws and
                	// leaves the later pairs undone.
                	for (int i = 0; i < aokPosponedExtObjectType.size(); i++) {
                		switch (aokPosponedExtObjectType.get(i)) {
                			case EOP_TYPE_0_PEIG_MGMT:
                				switch (aokPosponedExtObjectMethod.get(i)) {
                					case POM_INIT:
                					case POM_IDENTITY_LINK_WITH_INIT:
                					case POM_ONE_TIME_LINK_WITH_INIT:
                			        	extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                			        	break;
                					case POM_PEIG_LOCAL_LINK:
                			        	extObject0.getLocalLink().primaryLocalLink2(actIdRecord, this, false);
                						break;
                			        case POM_CREATE_MEETING_ROOM_BY_STORY:
                			        	extObject0.getLocalLink().createMeetingRoomByStory2(this);
                			            break;
                			        case POM_ENTER_MEETING_ROOM_BY_STORY:
                			        	extObject0.getLocalLink().enterMeetingRoomByStory2(this);
                			            break;
                					case POM_VERIFY_LF:
                					case POM_VERIFY_MESSAGE:
                					case POM_SMS_PROOFING:
                						// From R4_2 verification uses the init-based second step,
                						// older versions the plain one.
                						if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_2) {
                							extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
                						} else {
                							extObject0.verifyLocalFactor2(actIdRecord, this);
                						}
                						break;
                					case POM_PEIG_IDENTITY_LINK_END:
                			        	extObject0.identityLinkEnd(actIdRecord, this, response);
                			            break;
                		        	default:
                		    			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			case EOP_TYPE_1_CRYPTO:
                				switch (aokPosponedExtObjectMethod.get(i)) {
			                		case POM_AUTHENTICATED_ENCRYPT_WITH_LF:
			                		case POM_AUTHENTICATED_DECRYPT_WITH_LF:
			                		case POM_AUTHENTICATED_READ_KEY_WITH_LF:
			                		case POM_AUTHENTICATED_DECRYPT_WITH_READ_KEY_WITH_LF:
			                	        extObject0.verifyLocalFactorWithInit2(actIdRecord, this);
			            	        	break;
		                			default:
		                				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			case EOP_TYPE_2_TEMPLATE:
                				switch (aokPosponedExtObjectMethod.get(i)) {
                					case POM_INIT:
                						extObjectExample.init2(actIdRecord, this);
                						break;
                					default:
                						throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                				}
                				break;
                			default:
                				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                		}
                	}
                }
                clearExObjectTemporaryFlags();
                break;
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }


    /*
     * PeigCoreEngine is low level module of Core for work
     * with DRALENIA architecture.
     */

    /**
     * Returns true, if the current action AO is refused. TU is asked
     * only once; its answer is remembered and reused. In standby mode
     * or when TU does not grant the action, the refuse request is prepared.
     *
     * @param aoType the action type
     * @return true if the action is refused
     * @throws Exception
     */
    private boolean isRefused(AOType aoType) throws Exception {
        // Starts from the cached answer when the user was already asked, and from 0 otherwise,
        // which counts as a refusal.
        int status = asked ? oldStatus : 0;
        // In standby mode the user is never asked and the action is always refused.
        if (!peigCore.getStore().isStandbyMode()) {
            if (!asked) {
                switch (aoType) {
                    case AO_INIT:
                    case AO_OPEN:
                    case AO_CHANGE:
                    case AO_DELETE:
                    case AO_RECHANGE:
                        // Only a return value of 1 grants the action; any other value is cached
                        // and refuses this and every later step until resetAsked. For example
                        // verifyAction returning 2 for AO_OPEN gives PEIG_RC_NAU now and on later
                        // calls without a new query.
                        status = getPeigCore().getIO().verifyAction(aoType,
                                PeigObjectMethod.POM_UNKNOWN, spid, index);
                        break;
                    // Only extended use passes the requested object method to the user query.
                    case AO_XUSE:
                        status = getPeigCore().getIO().verifyAction(aoType,
                                oMethod, spid, index);
                        break;
                    case AO_REINIT:
                        getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.POSSIBLY_FAKED_SERVICE_PROVIDER);
                        status = getPeigCore().getIO().verifyAction(aoType,
                                PeigObjectMethod.POM_UNKNOWN, spid, index);
                        break;
                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                asked = true;
                oldStatus = status;
            }
        }
        // The refusal fills the part of the shared refuse request that matches the action type,
        // each carrying PEIG_RC_NAU and, from R4_1, the PEIG input type.
        if (peigCore.getStore().isStandbyMode() || status != 1) {
            setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
            switch (aoType) {
                case AO_INIT:
                    Ii1RType ii1R = new Ii1RType();

                    ii1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        ii1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIi1R(ii1R);
                    break;
                case AO_OPEN:
                    Iu1RType iu1R = new Iu1RType();

                    iu1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        iu1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIu1R(iu1R);
                    break;
                case AO_CHANGE:
                    Ic1RType ic1R = new Ic1RType();

                    ic1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        ic1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIc1R(ic1R);
                    break;
                case AO_DELETE:
                    Ie1RType ie1R = new Ie1RType();

                    ie1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        ie1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIe1R(ie1R);
                    break;
                case AO_RECHANGE:
                    Rc1RType rc1R = new Rc1RType();

                    rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        rc1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setRc1R(rc1R);
                    break;
                case AO_XUSE:
                    Xu1RType xu1R = new Xu1RType();

                    xu1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        xu1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setXu1R(xu1R);
                    break;
                case AO_REINIT:
                    Ri1RType ri1R = new Ri1RType();

                    ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_1) {
                        ri1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setRi1R(ri1R);
                    break;
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            return true;
        }
        return false;
    }

    /**
     * Prepare bind information to checked vector.
     *
     * @param idRecord the identifier
     * @throws Exception
     */
    void prepareBinding(PeigCoreIdRecord idRecord) throws Exception {
        // Nothing is added below R2_5; from R2_5 a binding key adds a bind vector and an
        // AUTH_VECTOR_ITEM_CORE_ATTACK_CHECK vector, and from R5_0 each TLS certificate known to
        // the core adds its own vector.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R2_5) {
            if (getPeigCore().getBindingKey() != null) {
                // 'bind' vector
                PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();

                peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_BINDING);
                peigCoreAuthVector.setAuthValue(getPeigCore().getBindingKey());
                addInputAuthVector(peigCoreAuthVector);
                // 'attack' vector         
                peigCoreAuthVector = new PeigCoreAuthVector();
                peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ATTACK_CHECK);
                // The check value is the binding key followed by the record's UID encryption
                // public key and its SP encryption public key.
                peigCoreAuthVector.setAuthValue(PeigCoreMath.concatOf(getPeigCore().getBindingKey(), idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));
                addInputAuthVector(peigCoreAuthVector);
            }

            if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) {
                if (getPeigCore().getTlsBindingCert() != null) {
                    // 'tls bind' vector
                    PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();

                    peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_TLS_CERTIFICATE_BINDING);
                    peigCoreAuthVector.setAuthValue(getPeigCore().getTlsBindingCert());
                    addInputAuthVector(peigCoreAuthVector);
                }

                if (getPeigCore().getTlsR3BindingCert() != null) {
                    // 'tls bind' vector
                    PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();

                    peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_R3_TLS_CERTIFICATE);
                    peigCoreAuthVector.setAuthValue(getPeigCore().getTlsR3BindingCert());
                    addInputAuthVector(peigCoreAuthVector);
                }

                // Each certificate in the list becomes a separate TLS binding vector, after the
                // single certificates above.
                if (!getPeigCore().getTlsBindingCerts().isEmpty()) {
                    for (byte[] cert : getPeigCore().getTlsBindingCerts()) {
                        // 'tls bind' vector
                        PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();

                        peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_TLS_CERTIFICATE_BINDING);
                        peigCoreAuthVector.setAuthValue(cert);
                        addInputAuthVector(peigCoreAuthVector);
                    }
                }
            }
        }
    }

    /**
     * Prepare anticopy vector to check.
     *
     * @param idRecord ID record
     * @param spEnPublicKey value stored as the newest anticopy vector
     * @throws Exception
     */
    void prepareAnticopy(PeigCoreIdRecord idRecord, byte[] spEnPublicKey) throws Exception {
        // Keeps a history of SP key values in the record's anticopy buffer, newest at position 0,
        // and sends every older entry as an input vector with its position as secondary index;
        // then it prepares the HW check vectors and syncs the store. Nothing happens below R3
        // unless the secondary version is 5 or more, and an anticopy length of 0 skips only the
        // history part.
        int anticopyLength;

        anticopyLength = idRecord.getSecurityProfile().getAnticopyVectorLength();
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R3 || getPeigCore().getSecondaryOutVersion() >= 5) {

            if (anticopyLength > 0) {
                byte[] key;
                // From R4_0, or secondary version 6, the stored value is the hash of the key under
                // the profile's hash algorithm; older versions store the key itself.
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 || getPeigCore().getSecondaryOutVersion() >= 6) {
                    key = Arrays.clone(PeigCoreMath.getHash(spEnPublicKey, idRecord.getSecurityProfile().getHashAlgorithm()));
                } else {
                    key = Arrays.clone(spEnPublicKey);
                }
                // While the buffer holds no more entries than the configured length, the new key
                // is inserted in front and the buffer grows; once it is longer, entries shift down
                // one place and the last falls off. For example with length 2 and buffer [a, b,
                // c], key k gives [k, a, b].
                if (idRecord.getAnticopyBuffer().size() <= anticopyLength) {
                    PeigCoreAuthVector spEnPublicKeyVector = new PeigCoreAuthVector();
                    spEnPublicKeyVector.setAuthValue(key);
                    spEnPublicKeyVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ANTICOPY);
                    idRecord.getAnticopyBuffer().add(0, spEnPublicKeyVector);
                } else {
                    int index;

                    for (index = anticopyLength; index > 0; index--) {
                        idRecord.getAnticopyBuffer().get(index).setAuthValue(idRecord.getAnticopyBuffer().get(index - 1).getAuthValue());
                        idRecord.getAnticopyBuffer().get(index).setType(idRecord.getAnticopyBuffer().get(index - 1).getType());
                    }
                    idRecord.getAnticopyBuffer().get(0).setAuthValue(key);
                    idRecord.getAnticopyBuffer().get(0).setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ANTICOPY);
                }

                // Only entries behind the new key are sent, so a buffer of one entry adds no
                // vector; with [k, a, b], a goes out with secondary index 1 and b with index 2.
                if (idRecord.getAnticopyBuffer().size() > 1) {
                    for (int index = 1; index < idRecord.getAnticopyBuffer().size(); index++) {
                        PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();
                        peigCoreAuthVector.setType(idRecord.getAnticopyBuffer().get(index).getType());
                        peigCoreAuthVector.setSecondaryIndex(index);
                        peigCoreAuthVector.setAuthValue(idRecord.getAnticopyBuffer().get(index).getAuthValue());
                        addInputAuthVector(peigCoreAuthVector);
                    }
                }
            }

            // HW check vectors are added even when the anticopy length is 0.
            prepareHwCheck(idRecord);

            // sync store
            getPeigCore().getStore().syncStore();
        }
    }

    /**
     * Call after anticopy vector is prepared successfully.
     *
     * @param spid SPid
     * @throws Exception
     */
    void anticopyIsPrepared(char[] spid) throws Exception {
        // Records the SP ID both in this engine's list and in the core's list.
        addSxSpid(spid);
        getPeigCore().addSxSpid(spid);
    }

    /**
     * Prepare local hw check vector to check.
     *
     * @param idRecord secId record, point to ID storage.
     * @throws Exception
     */
    private void prepareHwCheck(PeigCoreIdRecord idRecord) throws Exception {

        // Adds one HW check vector per entry of the record's HW check buffer: each stored
        // reference is decrypted with the HW identification for that position, and a failed
        // decryption yields a spare value of keyLength/8 bytes instead of an error, for example 32
        // bytes for a 256-bit key. The loop variable index hides the field of the same name, so
        // getHwIdentification receives the buffer position.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R3 || getPeigCore().getSecondaryOutVersion() >= 5) {
            // Reads the AIM software version before the loop.
            readAimSwVersionName();
            for (int index = 0; index < idRecord.getHwCheckBuffer().size(); index++) {
                byte[] decryptedMessage = null;
                byte[] hwVector = getPeigCore().getIO().getHwIdentification(index);

                // From R4_0, or secondary version 6, the off-line parameters of the management
                // init object are used, and an outdated record version also prepares an upgraded
                // HW reference for the same position.
                if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 || getPeigCore().getSecondaryOutVersion() >= 6) {
                    PeigCoreExtObjectProfile eoProfile;
                    int indx = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
                    eoProfile = idRecord.getExtObjectProfile(indx);
                    try {
                        decryptedMessage = PeigCoreMath.getLocalDecryptMessage(idRecord.getHwCheckBuffer().get(index).getAuthValue(),
                                hwVector,
                                eoProfile.getOffLineReferenceHmacAlgorithmName(),
                                eoProfile.getOffLineLocalEncryptionAlgorithm(),
                                eoProfile.getOffLineLocalEncryptionKeyLength(),
                                eoProfile.getOffLineReferenceCodingName(),
                                HWCHECK_INIT);
                    } catch (Exception exception) {
                        decryptedMessage = PeigCoreMath.getSpareLocalDecryptMessage(eoProfile.getOffLineLocalEncryptionKeyLength() / 8);
                    }
                    if (isHwCheckReferenceUpgrade(idRecord, decryptedMessage)) {
                        prepareHwCheckReferenceUpgrade(idRecord, hwVector, indx, index);
                    }
                } else {                    
                    // Older versions use the local security profile's parameters and never prepare
                    // an upgrade.
                    try {
                        decryptedMessage = PeigCoreMath.getLocalDecryptMessage(idRecord.getHwCheckBuffer().get(index).getAuthValue(),
                                hwVector,
                                localFactorMain.getLocalSecurityProfile().getAuthVectorLocalEncryptionHmacAlgorithm(),
                                localFactorMain.getLocalSecurityProfile().getAuthVectorLocalHwEncryptionAlgorithm(),
                                localFactorMain.getLocalSecurityProfile().getAuthVectorLocalEncryptionKeyLength(),
                                localFactorMain.getLocalSecurityProfile().getLocalFactorCoding(),
                                HWCHECK_INIT);
                    } catch (Exception exception) {
                        decryptedMessage = PeigCoreMath.getSpareLocalDecryptMessage(localFactorMain.getLocalSecurityProfile().getAuthVectorLocalEncryptionKeyLength() / 8);
                    }
                }

                PeigCoreAuthVector hwIdentificatorVector = new PeigCoreAuthVector();
                hwIdentificatorVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_HW_CHECK);
                hwIdentificatorVector.setSecondaryIndex(index);
                hwIdentificatorVector.setAuthValue(decryptedMessage);
                addInputAuthVector(hwIdentificatorVector);
            }
        }
    }

    private boolean isHwCheckReferenceUpgrade(PeigCoreIdRecord idRecord, byte[] plainRef) {
        // The result depends only on the record's software version differing from
        // PEIG_CURRENT_VERSION.
        return (idRecord.getSwVersion() != PeigCoreConstants.PEIG_CURRENT_VERSION);
    }

    private void doInitHwReferenceUpgrade(PeigCoreIdRecord idRecord) {
        // Runs after readAimSwVersionName, so aimSwVersion already reflects the input records of
        // this step.
        if (aimSwVersion > 0 && aimSwVersion < PeigCoreConstants.PEIG_CURRENT_VERSION) {
            idRecord.setSwVersion(aimSwVersion);
        } else {
            idRecord.setSwVersion(PeigCoreConstants.PEIG_CURRENT_VERSION);
        }
    }

    private void prepareHwCheckReferenceUpgrade(PeigCoreIdRecord idRecord, byte[] hwIdentification, int indx, int returnedIDNUmber) throws Exception {
        // Makes a new HW local reference, keeps its encrypted form for confirmSwUpgrade and sends
        // the plain value as an upgrade vector with the buffer position as secondary index; any
        // failure is rethrown as UnsupportedOperationException without its cause.
        try {
            byte[] lF = getAuthMethod4().getNewHwLocalReference(idRecord);
            PeigCoreExtObjectProfile eoProfile = idRecord.getExtObjectProfile(indx);
            newEncryptedHwCheckReference = PeigCoreMath.getLocalEncryptMessage(lF,
                    hwIdentification,
                    eoProfile.getOffLineReferenceHmacAlgorithmName(),
                    eoProfile.getOffLineLocalEncryptionAlgorithm(),
                    eoProfile.getOffLineLocalEncryptionKeyLength(),
                    eoProfile.getOffLineReferenceCodingName(),
                    HWCHECK_INIT);

            PeigCoreAuthVector localFactor = new PeigCoreAuthVector();
            localFactor.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_HW_CHECK_UPGRADE);
            localFactor.setSecondaryIndex(returnedIDNUmber);
            localFactor.setAuthValue(lF);
            addInputAuthVector(localFactor);
        } catch (Exception exception) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Prepare local link anti-attack vector to check.
     *
     * @param idRecord secId record, point to ID storage.
     * @param spEnPublicKey SP En public key
     * @param authVectorType auth vector type
     * @throws Exception
     */
    void prepareLocalLinkAntiAttackReference(PeigCoreIdRecord idRecord, byte[] spEnPublicKey, AuthVectorType authVectorType, int peigCoreVersion) throws Exception {
        // Only PEIG core versions from 4 add the vector, and a null record or key throws. The
        // value is the given key, then the record's UID encryption key, then its SP encryption
        // key, and it goes into the reference vectors.
        if (peigCoreVersion >= 4) {

            if (idRecord == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }

            PeigCoreAuthVector localLinkAntiAttackVector = new PeigCoreAuthVector();
            localLinkAntiAttackVector.setType(authVectorType);
            if (spEnPublicKey == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            localLinkAntiAttackVector.setAuthValue(PeigCoreMath.concatOf(spEnPublicKey, idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));

            addReferenceAuthVector(localLinkAntiAttackVector);
        }
    }

    /**
     * Prepare local link anti-attack vector to check.
     *
     * @param idRecord secId record, point to ID storage.
     * @param spEnPublicKey SP En public key
     * @param authVectorType auth vector type
     * @throws Exception
     */
    void prepareLocalLinkAntiAttack(PeigCoreIdRecord idRecord, byte[] spEnPublicKey, AuthVectorType authVectorType, int peigCoreVersion) throws Exception {
        // Same tests as the reference variant, but the last two keys are ordered SP key then UID
        // key and the value goes into the input vectors, so the two values differ unless those
        // keys are equal.
        if (peigCoreVersion >= 4) {

            if (idRecord == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }

            PeigCoreAuthVector localLinkAntiAttackVector = new PeigCoreAuthVector();
            localLinkAntiAttackVector.setType(authVectorType);
            if (spEnPublicKey == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            localLinkAntiAttackVector.setAuthValue(PeigCoreMath.concatOf(spEnPublicKey, idRecord.getSpEnPublicKey(), idRecord.getUidEnPublicKey()));

            addInputAuthVector(localLinkAntiAttackVector);
        }
    }

    /**
     * Prepare local check result to output action record. Function gets
     * local check results from UTerm and adds them to the output action record.
     */
    void prepareLocalCheckResult() throws Exception {

        // Only for output version R4_0 or secondary version 6 or more; a null or empty result list
        // adds nothing.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 || getPeigCore().getSecondaryOutVersion() >= 6) {
            List<PeigCoreLocalCheckResult> localCheckResults = getPeigCore().getIO().doLocalCheck();
            if (localCheckResults == null) {
                return;
            }
            if (localCheckResults.isEmpty()) {
                return;
            }

            for (PeigCoreLocalCheckResult localCheckResult : localCheckResults) {
                getActionOutputRecord().addLocalCheckResult(localCheckResult);
            }

            // Results go into the first output record, which is typed as the management object
            // unless it already has a type.
            if (!getActionOutputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)) {
                getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            }
        }
    }

    /**
     * Prepare push notification token to output action record.
     */
    void preparePushNotificationToken() throws Exception {

        // A missing token adds nothing; otherwise it goes into the first output record, typed as
        // in prepareLocalCheckResult.
        if (getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 || getPeigCore().getSecondaryOutVersion() >= 6) {
            String pushNotificationToken = getPeigCore().getIO().getPushToken();
            if (pushNotificationToken == null) {
                return;
            }

            getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_PAR_LOCAL_PUSH_NOTIFICATION_TOKEN, pushNotificationToken);
            if (!getActionOutputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)) {
                getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            }
        }
    }

    /**
     * Remove local link anti-attack reference vector from authentication data.
     *
     * @param authVectorType auth vector type
     * @param peigCoreVersion output core version
     * @throws Exception
     */
    void removeLocalLinkAntiAttackReference(AuthVectorType authVectorType, int peigCoreVersion) throws Exception {
        // Removes every reference vector of the given type while keeping the order of the rest;
        // the list is final, so it is cleared and refilled in place and every holder of it sees
        // the change.
        if (peigCoreVersion >= 4) {
            List<PeigCoreAuthVector> authVectors = new ArrayList<PeigCoreAuthVector>();
            for (PeigCoreAuthVector authVector : referenceAuthVector) {
                if (authVector.getType() != authVectorType) {
                    authVectors.add(authVector);
                }
            }
            referenceAuthVector.clear();
            for (PeigCoreAuthVector authVector : authVectors) {
                if (authVector.getType() != authVectorType) {
                    referenceAuthVector.add(authVector);
                }
            }
        }
    }

    /**
     * Get secondary local factor.
     *
     * @param spEkf the plain SP Ekf to create secondary LF
     * @return the secondary LF
     * @throws Exception
     */
    public byte[] getSecondaryLF(byte[] spEkf) throws Exception {
        // Uses the secondary record's profile, so sx1r must have loaded actSecIdRecord; a null
        // input returns null.
        if (spEkf == null) {
            return null;
        }

        switch (methodIndex) {
            case AP_6_UKP3:
            case AP_5_UKP2:
            case AP_4_UKP:
                return getAuthMethod4().getSecondaryLF(spEkf, actSecIdRecord.getSecurityProfile());
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

    /**
     * Encrypt PEO parameters.
     *
     * @param actionParameters parameters
     * @param idRecord id record
     * @return encrypted parameters
     * @throws Exception
     */
    List<PeigCoreExObjectEncryptedMethodParameter> multiEncryptActionParameters(List<PeigCoreActionRecord> actionParameters, PeigCoreIdRecord idRecord) throws Exception {
        // Uses the auth method's normal message encryption.
        return uniMultiEncryptActionParameters(actionParameters, idRecord, false);
    }

    /**
     * Encrypt PEO parameters.
     *
     * @param actionParameters parameters
     * @param idRecord id record
     * @return encrypted parameters
     * @throws Exception
     */
    List<PeigCoreExObjectEncryptedMethodParameter> secMultiEncryptActionParameters(List<PeigCoreActionRecord> actionParameters, PeigCoreIdRecord idRecord) throws Exception {
        // Uses the auth method's secondary message encryption.
        return uniMultiEncryptActionParameters(actionParameters, idRecord, true);
    }

    /**
     * Decrypt PEO parameters.
     *
     * @param actionParameters parameters
     * @param idRecord id record
     * @return decrypted parameters
     * @throws Exception
     */
    List<PeigCoreActionRecord> multiDecryptActionParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionParameters, PeigCoreIdRecord idRecord) throws Exception {
        // Uses the auth method's normal message decryption.
        return uniMultiDecryptActionParameters(actionParameters, idRecord, false);
    }

    /**
     * Decrypt PEO parameters.
     *
     * @param actionParameters parameters
     * @param idRecord id record
     * @return decrypted parameters
     * @throws Exception
     */
    List<PeigCoreActionRecord> secMultiDecryptActionParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionParameters, PeigCoreIdRecord idRecord) throws Exception {
        // Uses the auth method's secondary message decryption.
        return uniMultiDecryptActionParameters(actionParameters, idRecord, true);
    }


    /**
     * Returns null for a null record list, record or security profile, and an empty list when no
     * record has parameters. Each parameter becomes one encrypted entry, with strings encoded
     * using the profile's signature coding name as charset.
     */
    private List<PeigCoreExObjectEncryptedMethodParameter> uniMultiEncryptActionParameters(List<PeigCoreActionRecord> actionRecords, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        if (actionRecords == null) {
            return null;
        }

        List<PeigCoreExObjectEncryptedMethodParameter> enParameters = new ArrayList<>();
        if (idRecord == null) {
            return null;
        }

        PeigCoreExObjectEncryptedMethodParameter ps;
        if (idRecord.getSecurityProfile() == null) {
            return null;
        }

        String signature = idRecord.getSecurityProfile().getSignatureCodingName();
        if (!actionRecords.isEmpty()) {
            for (int r = 0; r < actionRecords.size(); r++) {
                if (!actionRecords.get(r).getParameters().isEmpty()) {
                    for (int y = 0; y < actionRecords.get(r).getParameters().size(); y++) {
                        ps = new PeigCoreExObjectEncryptedMethodParameter();
                        // with several records the record index is appended to the parameter name
                        if (actionRecords.size() == 1) {
                            // For example with two records, parameter P of record 1 is encrypted
                            // as its name value followed by @@@1; the decrypt side splits on @@@
                            // to rebuild the records.
                            ps.setParameterName(encryptMessage(actionRecords.get(r).getParameters().get(y).getParameterName().getValue().getBytes(signature), idRecord, secure));
                        } else {
                            ps.setParameterName(encryptMessage((actionRecords.get(r).getParameters().get(y).getParameterName().getValue() + "@@@" + String.valueOf(r)).getBytes(signature), idRecord, secure));
                        }

                        // A byte value is preferred, a char value is sent as the bytes of its
                        // string, and with neither no value is set.
                        if (actionRecords.get(r).getParameters().get(y).getByteParameterValue() != null) {
                            ps.setParameterValue(encryptMessage((actionRecords.get(r).getParameters().get(y).getByteParameterValue()), idRecord, secure));
                        } else if (actionRecords.get(r).getParameters().get(y).getCharParameterValue() != null) {
                            ps.setParameterValue(encryptMessage(new String(actionRecords.get(r).getParameters().get(y).getCharParameterValue()).getBytes(signature), idRecord, secure));
                        }

                        // The secondary value follows the same rule.
                        if (actionRecords.get(r).getParameters().get(y).getByteParameterSecondaryValue() != null) {
                            ps.setParameterSecondaryValue(encryptMessage((actionRecords.get(r).getParameters().get(y).getByteParameterSecondaryValue()), idRecord, secure));
                        } else if (actionRecords.get(r).getParameters().get(y).getCharParameterSecondaryValue() != null) {
                            ps.setParameterSecondaryValue(encryptMessage(new String(actionRecords.get(r).getParameters().get(y).getCharParameterSecondaryValue()).getBytes(signature), idRecord, secure));
                        }

                        enParameters.add(ps);
                    }
                }

            }
        }
        return enParameters;
    }

    private List<PeigCoreActionRecord> uniMultiDecryptActionParameters(List<PeigCoreExObjectEncryptedMethodParameter> encParameters, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        List<PeigCoreActionRecord> decParameters = new ArrayList<>();
        String signature = idRecord.getSecurityProfile().getSignatureCodingName();
        PeigCoreActionRecord act = new PeigCoreActionRecord();

        PeigObjectParameter name;
        String sName;
        byte[] value;
        byte[] sValue;
        int ind;
        if (!encParameters.isEmpty()) {
            ind = -1;
            for (int i = 0; i < encParameters.size(); i++) {
                name = PeigObjectParameter.POMP_UNKNOWN;
                value = null;
                if (encParameters.get(i).getParameterName() != null) {
                    sName = new String(decryptMessage(encParameters.get(i).getParameterName(), idRecord, secure), signature);
                    String[] splited = StringUtils.split(sName, "@@@");
                    // ind keeps the last suffix seen, -1 before any, and a new record starts only
                    // when it exceeds the number of records already closed.
                    if (splited.length > 1) {
                        ind = Integer.valueOf(splited[1]);
                    }
                    name = PeigObjectParameter.create(splited[0]);
                    // A name that does not map to a known parameter throws.
                    if (name == PeigObjectParameter.POMP_UNKNOWN) {
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    if (ind > decParameters.size()) {
                        decParameters.add(act);
                        act = new PeigCoreActionRecord();
                    }
                }
                if (encParameters.get(i).getParameterValue() != null) {
                    value = Arrays.clone(decryptMessage(encParameters.get(i).getParameterValue(), idRecord, secure));
                }
                if (encParameters.get(i).getParameterSecondaryValue() != null) {
                    sValue = Arrays.clone(decryptMessage(encParameters.get(i).getParameterSecondaryValue(), idRecord, secure));
                    // With a secondary value, the parameter name decides which of the two values
                    // stay bytes and which become characters.
                    switch (name) {
                        case PO_PAR_ACCESS_RIGHT:
                        case PO_PROF_LF_STATUS:
                        case PO_PAR_LOCAL_PARAMETER:
                        case POMP_SYNC_PEIG_MAP_TARGET_AIM_ID:
                        case PO_PAR_LOCAL_CHECK_RESULT:
                        case POMP_SYNC_LF_NEW_REFERENCE_ID:
                        case POMP_SYNC_LF_NEW_REFERENCE_TYPE:
                        case POMP_SYNC_LF_INIT_REFERENCE_ID:
                        case POMP_SYNC_LF_INIT_CF_REFERENCE_ID:
                        case POMP_REPLICA_REMOTE_AIM:
                        case POMP_SYNC_BROWSER_VARIABLE_NAME:
                        case PO_PAR_BROWSER_CONTROL:
                        case PO_PAR_BROWSER_CONTROL_ID:
                        case PO_PAR_BROWSER_CONTROL_URL:
                        case PO_PAR_BROWSER_CONTROL_SPID:
                        case POMP_SYNC_PEIG_MAP_HOME_AIM_SPID:
                        case POMP_SYNC_REPLICA_HOME_AIM_SPID:
                        case POMP_SYNC_PEIG_REPLICA_AIM_ID:
                        case POMP_SYNC_REDUNDANT_HOMEAIM_SPID:
                            act.addActionParameter(name, new String(value, signature).toCharArray(), new String(sValue, signature).toCharArray());
                            break;

                        case POMP_SYNC_LF_REFERENCE:
                        case PO_PAR_PEIG_SECRET_REFRESH_VALUE:
                        case PO_PAR_BROWSER_VARIABLE_KEY:
                            act.addActionParameter(name, value, new String(sValue, signature).toCharArray());
                            break;

                        case POMP_SYNC_LF_PICTURE_KEY:
                        case POMP_SYNC_CRYPTO_KEYS:
                            act.addActionParameter(name, value, sValue);
                            break;

                        default:
                            act.addActionParameter(name, new String(value, signature).toCharArray(), sValue);
                    }

                } else {
                    // Without a secondary value, a missing value adds only the name; otherwise the
                    // ordinal switch chooses raw bytes or a string, so reordering
                    // PeigObjectParameter changes the decoding.
                    if (value == null) {
                        act.addActionParameter(name);
                    } else {
                        // ordinals of the parameters whose value stays raw bytes
                        switch (name.ordinal()) {
                            case 16:
                            case 17:
                            case 32:
                            case 48:
                            case 50:
                            case 54:
                            case 55:
                            case 58:
                            case 64:
                            case 76:
                            case 77:
                            case 78:
                            case 91:
                            case 169:
                            case 170:
                            case 171:
                            case 177:
                            case 178:
                            case 191:
                            case 192:
                            case 193:
                            case 204:
                            case 208:
                            case 224:
                                act.addActionParameter(name, value);
                                break;
                            default:
                                act.addActionParameter(name, new String(value, signature));
                        }
                    }
                }

            }
            // The record still being filled is added at the end, so a non-empty input always
            // yields at least one record.
            decParameters.add(act);
        }
        return decParameters;
    }

    private byte[] encryptMessage(byte[] message, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        // secure selects the auth method's secondary encryption; methods other than the three UKP
        // ones throw.
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                return secure ? getAuthMethod4().secEncryptMessage(message, idRecord) : getAuthMethod4().encryptMessage(message, idRecord);
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

    }

    private byte[] decryptMessage(byte[] message, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        // secure selects the auth method's secondary decryption; methods other than the three UKP
        // ones throw.
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                return secure ? getAuthMethod4().secDecryptMessage(message, idRecord) : getAuthMethod4().decryptMessage(message, idRecord);
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

        }
    }

    /**
     * Prepares the local factor sync data first; then each external object from 0 to the last
     * index inclusive synchronises itself, crypto objects being skipped there, and the crypto
     * handler runs once after the loop whether or not such objects exist. A last index below 0
     * skips the loop.
     */
    void doSynchronizeAllObjects(PeigCoreIdRecord idRecord, PeigCoreExObject0LocalLink link) throws Exception {
        localFactorMain.getSynchro().prepareSyncLfData(this, link);
        if ((idRecord.getLastExtObjectIndex() >= 0)) {
            for (int i = 0; i <= idRecord.getLastExtObjectIndex(); i++) {
                switch (idRecord.getExtObjectProfile(i).getExtObjectType()) {
                    case EOP_TYPE_0_PEIG_MGMT:
                        extObject0.doSynchronize(idRecord, this, i);
                        break;

                    case EOP_TYPE_1_CRYPTO:
                        break;

                    case EOP_TYPE_2_TEMPLATE:
                        extObjectExample.doSynchronize(idRecord, this, i);
                        break;

                    case EOP_TYPE_3_BROWSER_CONTROL:
                        extObject3.doSynchronize(idRecord, this, i);
                        break;

                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }

        extObject1.doSynchronize(this);
    }

    /**
     * Sorts the input action records into the mg, cr, tm and br lists and passes each list to its
     * object handler. The local factor recovery step always runs first; with isAnswer false the
     * input records are also copied into secActionInputRecord, and with betterContent false the
     * method stops after that.
     */
    void doUpdateAllObjects(PeigCoreIdRecord idRecord, PeigCoreExObject0LocalLink link, boolean isAnswer, boolean betterContent, boolean redundantHome) throws Exception {

        List<PeigCoreActionRecord> mg = new ArrayList<>();
        List<PeigCoreActionRecord> cr = new ArrayList<>();
        List<PeigCoreActionRecord> tm = new ArrayList<>();
        List<PeigCoreActionRecord> br = new ArrayList<>();

        if (isAnswer) {
            extObject0.recoverLocalFactorWithInit2(idRecord, this, true);
        } else {
            extObject0.recoverLocalFactorWithInit2(idRecord, this, false);
            for (int r = 0; r < getAllActionInputRecords().size(); r++) {
                secActionInputRecord.add(getAllActionInputRecords().get(r).duplicate());
            }
        }

        if (!betterContent) {
            return;
        }

        // The action ordinal picks the group and the sync object type picks the list; actions not
        // listed are ignored and an unexpected type throws. Except for the final group, every case
        // ends in continue or a throw, so none falls into the next case.
        if (!getAllActionInputRecords().isEmpty()) {
            for (int i = 0; i < getAllActionInputRecords().size(); i++) {
                int actionOrdinal = getAllActionInputRecords().get(i).getAction().ordinal();
                int typeOrdinal;
                // records are sorted to the objects by the ordinal of their action
                switch (actionOrdinal) {
                    // Here the type is matched by ordinal: ordinal 0 drops the record and ordinals
                    // 1 to 4 go to mg, cr, tm and br in that order.
                    case 144:
                        typeOrdinal = getAllActionInputRecords().get(i).getSyncObjectType().ordinal();
                        switch (typeOrdinal) {
                            case 0:
                                continue;
                            case 1:
                                mg.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case 2:
                                cr.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case 3:
                                tm.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case 4:
                                br.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            default:
                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    // Here unknown types drop the record and local factor sync records join the mg
                    // list.
                    case 8:
                        switch (getAllActionInputRecords().get(i).getSyncObjectType()) {
                            case EOP_TYPE_UNKNOWN:
                                continue;
                            case IDO_TYPE_LOCAL_FACTOR_SYNCHRO:
                            case EOP_TYPE_0_PEIG_MGMT:
                                mg.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case EOP_TYPE_1_CRYPTO:
                                cr.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case EOP_TYPE_2_TEMPLATE:
                                tm.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case EOP_TYPE_3_BROWSER_CONTROL:
                                br.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            default:
                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    // For this action only type ordinal 1 is kept, in mg; every other known
                    // ordinal drops the record.
                    case 21:
                        typeOrdinal = getAllActionInputRecords().get(i).getSyncObjectType().ordinal();
                        switch (typeOrdinal) {
                            case 0:
                                continue;
                            case 1:
                                mg.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case 2:
                            case 3:
                            case 4:
                                continue;
                            default:
                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    // For this group unknown and local factor sync types also go to mg, and the
                    // other object types are dropped.
                    case 15:
                    case 16:
                    case 17:
                    case 20:
                    case 23:
                    case 24:
                    case 178:
                    case 179:
                    case 180:
                    case 181:
                    case 182:
                    case 193:
                        switch (getAllActionInputRecords().get(i).getSyncObjectType()) {
                            case EOP_TYPE_UNKNOWN:
                            case IDO_TYPE_LOCAL_FACTOR_SYNCHRO:
                            case EOP_TYPE_0_PEIG_MGMT:
                                mg.add(getAllActionInputRecords().get(i).duplicate());
                                continue;
                            case EOP_TYPE_1_CRYPTO:
                            case EOP_TYPE_2_TEMPLATE:
                            case EOP_TYPE_3_BROWSER_CONTROL:
                                continue;
                            default:
                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    // These actions fall through to the switch below, which keeps only browser
                    // control records.
                    case 167:
                    case 168:
                    case 169:
                        break;
                    default:
                        continue;
                }

                // only browser control records of these actions are passed on
                switch (getAllActionInputRecords().get(i).getSyncObjectType()) {
                    case EOP_TYPE_UNKNOWN:
                    case IDO_TYPE_LOCAL_FACTOR_SYNCHRO:
                    case EOP_TYPE_0_PEIG_MGMT:
                    case EOP_TYPE_1_CRYPTO:
                    case EOP_TYPE_2_TEMPLATE:
                        break;
                    case EOP_TYPE_3_BROWSER_CONTROL:
                        br.add(getAllActionInputRecords().get(i).duplicate());
                        break;
                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }

        // The management update runs first, and a non-OK status from it skips all other lists.
        if (!mg.isEmpty()) {
            extObject0.doUpdate(idRecord, this, mg, link);
        }

        if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
            return;
        }

        if (!cr.isEmpty()) {
            extObject1.doUpdate(this, cr);
        }

        if (!br.isEmpty()) {
            extObject3.doUpdate(idRecord, this, br);
        }

        /*
        Template module update
         */
        if (!tm.isEmpty()) {
            extObjectExample.doUpdate(idRecord, this, tm, link);
        }

        // Only a fully successful update marks the record's SP as the one whose local factor was
        // updated and, when requested, refreshes the redundant Home AIM.
        if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
            return;
        }
        getPeigCore().setUpdatedLfSpid(idRecord.getSpid());

        if (redundantHome) {
            extObject0.doRedundantHomeAimRefresh(idRecord.getSpid(), this);
        }

    }

    PeigCoreIdRecord findExtObjectRecord(char[] spid, EOPTypeName oType, PeigObjectMethod oMetho, char[] asid) {
        // Delegates to memory with this engine's profile index.
        return peigCore.getMemory().findExtObjectRecord(spid, oType, oMetho, asid, index);
    }

    public int getIndex() {
        return index;
    }

    private ADUCIDrequest getRefuseRequest() {
        // Returns the shared refuse request as filled by the last refusal.
        return r3RefuseRequest;
    }

    private void clearExObjectTemporaryFlags() throws Exception {
        // Only validates that every external object of actIdRecord has one of the four known
        // types, throwing otherwise; with no record or a last index of 0 or less nothing is
        // examined.
        if (actIdRecord == null) {
            return;
        }
        if (actIdRecord.getLastExtObjectIndex() <= 0) {
            return;
        }

        EOPTypeName type;
        for (int r = 0; r <= actIdRecord.getLastExtObjectIndex(); r++) {
            type = PeigCoreMath.getExtObjectType(actIdRecord.getExtObjectProfile(r));
            switch (type) {
                case EOP_TYPE_0_PEIG_MGMT:
                case EOP_TYPE_1_CRYPTO:
                case EOP_TYPE_2_TEMPLATE:
                case EOP_TYPE_3_BROWSER_CONTROL:
                    break;
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }

    void setFinalGuiSignals(PeigReturnCode statusPeig) {
        // Uses the primary SP ID, or the secondary one when none is set, for the final GUI call.
        char[] temuid = spid;
        if (temuid == null) {
            temuid = null;
        }

        if (temuid == null) {
            temuid = getSecSpid();
        }

        // The parameter statusPeig hides the field: it decides the branch, while getPeigMessage
        // converts the field.
        if (statusPeig == PeigReturnCode.PEIG_RC_OK) {
            boolean spidAcceptable;
            // The orange UID test uses idBuffer when it has an SP ID, else the stored record, else
            // the secondary record.
            if (idBuffer.getSpid() != null) {
                spidAcceptable = PeigCoreMath.isUidOrange(idBuffer.getSecurityProfile());
            } else if (actIdRecord != null) {
                spidAcceptable = PeigCoreMath.isUidOrange(actIdRecord.getSecurityProfile());
            } else {
                spidAcceptable = PeigCoreMath.isUidOrange(getActSecIdRecord().getSecurityProfile());
            }

            // The internal browser input type gets no final GUI call.
            if (getPeigCore().getInputType() != PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER) {
                getPeigCore().getIO().finishAuthnectication(getPeigMessage(), spidAcceptable, temuid, getPeigCore().getGuiControl(), index);
            }
        } else if (getPeigCore().getInputType() != PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER) {
            getPeigCore().getIO().finishAuthnectication(getPeigMessage(), false, temuid, getPeigCore().getGuiControl(), index);
        }
    }


    public void resetAsked() {
        // Forgets the cached answer so isRefused asks the user again.
        this.asked = false;
        this.oldStatus = 0;
    }

    public void setAsked() {
        // Marks the action as already granted: oldStatus 1 makes isRefused return false outside
        // standby mode without asking.
        this.asked = true;
        this.oldStatus = 1;
    }

    public boolean isAsked() {
        return this.asked;
    }

    public PeigCore getPeigCore() {
        return peigCore;
    }

    public void setStatusPeig(PeigReturnCode statusPeig) {
        this.statusPeig = statusPeig;
    }

    public PeigReturnCode getStatusPeig() {
        // A status never set reads as PEIG_RC_UNKNOWN.
        return this.statusPeig == null ? PeigReturnCode.PEIG_RC_UNKNOWN : this.statusPeig;
    }

    public PeigCoreMessageCode getPeigMessage() {
        // A null status maps to KO.
        PeigCoreMessageCode mes = convertPeigMessage(this.statusPeig);
        return mes == null ? PeigCoreMessageCode.KO : mes;
    }


    public static PeigCoreMessageCode convertPeigMessage(PeigReturnCode pr){

        // Maps a return code to the message shown to the user: the codes above the long list get
        // their own message, every other code, listed or not, gives KO, and null gives null.
        if(pr == null){
            return null;
        }

        switch(pr){

            case PEIG_RC_OK:
                return PeigCoreMessageCode.OK;

            case PEIG_RC_ERR:
            case PEIG_RC_KO:
                return PeigCoreMessageCode.KO;

            case PEIG_RC_USP:
                return PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER;
            case PEIG_RC_NAU:
                return PeigCoreMessageCode.NOT_ACCPTED_BY_USER;
            case PEIG_RC_UI:
                return PeigCoreMessageCode.UNVALID_ID;
            case AIM_RC_LI:
                return PeigCoreMessageCode.LOCKED_ID;
            case AIM_RC_PTO:
                return PeigCoreMessageCode.PROCESS_TIMEOUT;
            case PEIG_RC_NTE:
                return PeigCoreMessageCode.NETWORK_ERROR;

            case PEIG_RC_SUV:
            case PEIG_RC_SPE:
                return PeigCoreMessageCode.SECONDARY_PEIG_ERROR;

            case PEIG_RC_DR:
                return PeigCoreMessageCode.DUPLICATE_REPLICA;

            case PEIG_RC_EOP:
            case PEIG_RC_URM:
                return PeigCoreMessageCode.UNSUPPORTED_REPLICA_MODE;

            case PEIG_RC_RHE:
                return PeigCoreMessageCode.REPLICA_HOMEAIM_ERROR;
            case PEIG_RC_GRR:
                return PeigCoreMessageCode.GLOBAL_REPLICA_REQUIRED;
            case PEIG_RC_DGR:
                return PeigCoreMessageCode.DUPLICIT_IDENTITY_GLOBAL_REPLICA_REQUIRED;
            case PEIG_RC_UTR:
                return PeigCoreMessageCode.UNTRUSTED_REPLICA;
            case PEIG_RC_REV:
                return PeigCoreMessageCode.REPLICA_VERIFICATION;
            case AIM_RC_MET:
                return PeigCoreMessageCode.MEETING_ROOM_ENTER_TIMEOUT;
            case AIM_RC_MCT:
                return PeigCoreMessageCode.MEETING_ROOM_CONFIRM_TIMEOUT;
            case PEIG_RC_USSP:
                return PeigCoreMessageCode.UNKNOWN_SECONDARY_SERVICE_PROVIDER;
            case PEIG_RC_SCE:
                return PeigCoreMessageCode.SECONDARY_COMMUNICATION_ERROR;
            case AIM_RC_UMR:
                return PeigCoreMessageCode.UNKNOWN_MEETING_ROOM;

            case AIM_RC_CMR:
                return PeigCoreMessageCode.CLOSED_MEETING_ROOM;

            case AIM_RC_DMR:
                return PeigCoreMessageCode.DUPLICIT_MEETING_ROOM;

            case AIM_RC_CTO:
                return PeigCoreMessageCode.COMMUNICATION_TIME_OUT;

            case PEIG_RC_DI:
                return PeigCoreMessageCode.DUPLICIT_IDENTITY;
            case AIM_RC_UU:
                return PeigCoreMessageCode.UNKNOWN_USER;
            case PEIG_RC_MI:
                return PeigCoreMessageCode.MISSING_IDENTITY;

            // All codes from here on, and any code not named, share the KO message.
            case PEIG_RC_UV:
            case PEIG_RC_UPR:
            case PEIG_RC_CR:
            case PEIG_RC_VI:
            case PEIG_RC_NEO:
            case PEIG_RC_UOP:
            case PEIG_RC_NER:
            case PEIG_RC_NU:
            case PEIG_RC_NTD:
            case PEIG_RC_LFM:
            case PEIG_RC_BLR:
            case PEIG_RC_COR:
            case PEIG_RC_WFC:
            case PEIG_RC_DLV:
            case PEIG_RC_NAP:
            case PEIG_RC_CNS:
            case AIM_RC_UUS:
            case AIM_RC_UTL:
            case AIM_RC_DLN:
            case AIM_RC_UCC:
            case AIM_RC_NOP:
            case AIM_RC_STO:
            case AIM_RC_UIL:
            case AIM_RC_ILM:
            case AIM_RC_ISE:
            case AIM_RC_NSA:
            case AIM_RC_PNP:
            case AIM_RC_NS:
            case AIM_RC_MRC:
            case PEIG_RC_AU:
            case AIM_RC_MRR:
            case AIM_RC_SLP:
            case AIM_RC_DLQ:
            case AIM_RC_PIS:
            case AIM_RC_BKA:
            case AIM_RC_SLP_TLS:
            case AIM_RC_DLQ_TLS:
            case AIM_RC_WAIT_FOR_BINDING_KEY_TLS:
            case AIM_RC_BIM:
            case AIM_RC_BEE:
            case AIM_RC_UBM:
            case AIM_RC_MAD:
            case AIM_RC_BTO:
            case AIM_RC_PCD:
            case AIM_RC_ADM:
            case AIM_RC_AAF:
            case AIM_RC_PAF:
            case AIM_RC_ACI:
            case PEIG_RC_LLF:
            case PEIG_RC_ULF:
            case PEIG_RC_SLS:
            case PEIG_RC_ALF:
            case PEIG_RC_ULT:
            case PEIG_RC_DLI:
            case PEIG_RC_NLF:
            case PEIG_RC_ICF:
            case AIM_RC_HCM:
            case AIM_RC_HCD:
            case PEIG_RC_OPV:
            case PEIG_RC_USF:
            case PEIG_RC_BLS:
            case PEIG_RC_LRD:
            case PEIG_RC_WLF:
            case PEIG_RC_DBI:
            case PEIG_RC_DAI:
            case PEIG_RC_UFO:
            case AIM_RC_ASE:
            case AIM_RC_RSE:
            case PEIG_RC_REP:
            case PEIG_RC_IDP:
            case PEIG_RC_NIL:
            case PEIG_RC_LCI:
            case PEIG_RC_FAD:
            case AIM_RC_HAR:
            case PEIG_RC_PIR:
            case PEIG_CC_CLOSE_PEIG:
            case PEIG_CC_SEND_VIA_CMD:
            case PEIG_CC_OPEN_URL:
            case PEIG_CC_BACK_TO_QR:
            case PEIG_CC_BACK_TO_CALLER:
            case PEIG_CC_CALL_PEIG_GUI:
            case PEIG_CC_OPEN_INTERNAL_BROWSER:
            case PEIG_CC_OPEN_INTERNAL_SECURED_BROWSER:
            case AIM_RC_ORM:
            case AIM_RC_ORE:
            case AIM_RC_PNE:
            case AIM_RC_PNM:
            case AIM_RC_PNR:
            case AIM_RC_IFF:
            case PEIG_RC_DSV:
            case PEIG_RC_FLS:
            case PEIG_RC_NOL:
            case AIM_RC_RIM:
            case AIM_RC_RBE:
            case PEIG_RC_NBR:
            case AIM_RC_DLQ_CERT:
            case AIM_RC_DLQ_CERT0:
            case AIM_RC_DLQ_CERT2:
            case AIM_RC_DLQ_CERT3:
            case PEIG_RC_PNA:
            case PEIG_RC_RHM:
            case AIM_RC_NFM:
            case AIM_RC_SPM:
            case PEIG_RC_RLI:
            case PEIG_RC_RSF:
                return PeigCoreMessageCode.KO;
            default:
                return PeigCoreMessageCode.KO;
        }
    }


    PeigCoreAuthMethod4 getAuthMethod4(){
        return authMethod4;
    }

    /**
     * @return the extObject0
     */
    public PeigCoreExObject0 getExtObject0() {
        return extObject0;
    }

    /**
     * @return the extObject1
     */
    PeigCoreExObject1 getExtObject1() {
        return extObject1;
    }


    byte[] getrKey2(){
        return rKey2;
    }

    /**
     * @param exObjectIndex the exObjectIndex to set
     */
    void setExObjectIndex(int exObjectIndex) {
        this.exObjectIndex = exObjectIndex;
    }

    /**
     * @return the exObjectIndex
     */
    int getExObjectIndex() {
        return exObjectIndex;
    }

    /**
     * @return the exObject
     */
    ExtObjectType getExObject() {
        return exObject;
    }

    
    /**
     * @param isNewExtObject the isNewExtObject to set
     */
    void setNewExtObject(boolean isNewExtObject) {
        this.isNewExtObject = isNewExtObject;
    }

    /**
     * @return the isNewExtObject
     */
    boolean isNewExtObject() {
        return isNewExtObject;
    }


    /**
     * @param oMethod
     */
    void setoMethod(PeigObjectMethod oMethod){
        this.oMethod = oMethod;
    }

    /**
     * @return the oMethod
     */
    PeigObjectMethod getoMethod() {
        return oMethod;
    }

    /**
     * @param oType the objectType to set
     */
    void setoType(EOPTypeName oType) {
        this.oType = oType;
    }

    /**
     * @return the oType
     */
    EOPTypeName getoType() {
        return oType;
    }

    /**
     * @param actIdRecord the actIdRecord to set
     */
    public void setActIdRecord(PeigCoreIdRecord actIdRecord) {
        this.actIdRecord = actIdRecord;
    }

    /**
     * @return the actIdRecord
     */
    public PeigCoreIdRecord getActIdRecord() {
        return actIdRecord;
    }

    public PeigCoreIdRecord getActSecIdRecord() {
        return actSecIdRecord;
    }

    public PeigCoreIdRecord getIdBuffer() {
        return this.idBuffer;
    }

    private void setInpSecProf(PeigCoreSecurityProfile inputSecProf) {
        this.inputSecProf = inputSecProf;
    }

    /**
     * @return the inputSecProf
     */
    PeigCoreSecurityProfile getInpSecProf() {
        return inputSecProf;
    }

    private void setOutputSecProf(PeigCoreSecurityProfile outputSecProf) {
        this.outputSecProf = outputSecProf;
    }

    /**
     * @return the outputSecProf
     */
    PeigCoreSecurityProfile getOutputSecProf() {
        return outputSecProf;
    }

    
    /**
     * @param spid the spid to set
     */
    void setSpid(char[] spid) {
        this.spid = Arrays.clone(spid);
    }

    /**
     * @return the spid
     */
    public char[] getSpid() {
        return spid;
    }

    public char[] getSpidLf(){
        char[] pom;
        
        pom = null;
        // Prefers the primary SP ID and falls back to the secondary one; null when neither is set.
        if(spid != null){
            pom = spid;
        }
        else if(secSpid != null){
            pom = secSpid;
        }
        
        return pom;
    }

    public char[] getSecSpid(){
        return secSpid;
    }



    /**
     * @param waitingControl the waitingControl to set
     */
    void setWaitingControl(PeigCoreWaitControlRecord waitingControl) {
        this.waitingControl = waitingControl;
    }

    /**
     * @return the waitingControl
     */
    PeigCoreWaitControlRecord getWaitingControl() {
        return waitingControl;
    }

    void setAokPosponedExtObject(EOPTypeName oType, PeigObjectMethod oMethod){
        boolean pom;

        // The flag is set even when the pair is already registered; a duplicate pair is not added
        // again.
        aokPosponedExtObject = true;

        if(aokPosponedExtObjectType.size() > 0){
            pom = false;
            for(int i = 0; i < aokPosponedExtObjectType.size(); i++){
                if((aokPosponedExtObjectType.get(i) == oType) && (aokPosponedExtObjectMethod.get(i) == oMethod)){
                    pom = true;
                    break;
                }
            }

            if(pom){
                return;
            }
        }

        aokPosponedExtObjectType.add(oType);
        aokPosponedExtObjectMethod.add(oMethod);
    }

    void resetAokPosponedExtObject(EOPTypeName oType, PeigObjectMethod oMethod){
        if(aokPosponedExtObjectType.size() > 0){
            // Walks backwards so that removing a matching pair does not shift positions still to
            // be visited; the flag is cleared once no pair remains.
            for(int i = aokPosponedExtObjectType.size() - 1; i >= 0; i--){
                if((aokPosponedExtObjectType.get(i) == oType) && (aokPosponedExtObjectMethod.get(i) == oMethod)){
                    aokPosponedExtObjectType.remove(i);
                    aokPosponedExtObjectMethod.remove(i);
                }
            }
        }

        if(aokPosponedExtObjectType.size() <= 0){
            aokPosponedExtObject = false;
        }
    }


    public void addInputAuthVector(PeigCoreAuthVector v){
        // Null vectors are ignored.
        if(v != null){
            inputAuthVector.add(v);
        }
    }

    public void cleanInputAuthVector(){
        // Replaces the list instead of clearing it, so a list obtained earlier from
        // getInputAuthVector keeps its old vectors.
        inputAuthVector = new ArrayList<>();
    }


    /**
     * @return the inputAuthVector
     */
    List<PeigCoreAuthVector> getInputAuthVector() {
        return inputAuthVector;
    }

    /**
     * @param primarySessionKey the primarySessionKey to set
     */
    void setPrimarySessionKey(byte[] primarySessionKey) {
        // Session key from which the off-line reference methods derive their secret.
        this.primarySessionKey = Arrays.clone(primarySessionKey);
    }

    /**
     * @return the primarySessionKey
     */
    public byte[] getPrimarySessionKey() {
        return primarySessionKey;
    }

    /**
     * @param peigCommunication the peigCommunication to set
     */
    public void setPeigCommunication(boolean peigCommunication) {
        // Must be set before the first step of a sequence, since those steps read it to choose the
        // profile index.
        this.peigCommunication = peigCommunication;
    }

    /**
     * @return the referenceAuthVector
     */
    List<PeigCoreAuthVector> getReferenceAuthVector() {
        return referenceAuthVector;
    }


    void addReferenceAuthVector(PeigCoreAuthVector v){
        if(v != null){
            referenceAuthVector.add(v);
        }
    }


    /**
     * @param authVectorResult the authVectorResult to set, ignored when null
     */
    void setAuthVectorResult(List<PeigCoreAuthVectorResult> authVectorResult) {
        if(authVectorResult != null){
            this.authVectorResult = authVectorResult;
        }
    }

    PeigCoreAuthVectorResult getAuthVectorResultItem(AuthVectorType vt){
        int pos;
        
        // Returns the first result whose index type equals vt, or null when none matches.
        pos = -1;

        for(int i = 0; i < authVectorResult.size(); i++){
            if(authVectorResult.get(i).getIndex() == vt){
                pos = i;
                break;
            }
        }

        if(pos < 0){
            return null;
        }
        
        return authVectorResult.get(pos);
    }

    /**
     * @param actionOutputRecord the actionOutputRecord to set
     */
    public void setActionOutputRecord(PeigCoreActionRecord actionOutputRecord) {
        // Replaces all output records with the single given one.
        this.actionOutputRecord.clear();
        this.actionOutputRecord.add(actionOutputRecord);
    }

    public void setAllActionOutputRecords(List<PeigCoreActionRecord> actionOutputRecords){
        // Keeps the given list itself, so later changes made through it are seen here and clearing
        // here clears the caller's list.
        this.actionOutputRecord = actionOutputRecords;
    }

    /**
     * @param actionOutputRecord the actionOutputRecord to add
     */
    public void addActionOutputRecord(PeigCoreActionRecord actionOutputRecord) {
        // Clear-empty records are not added.
        if(!actionOutputRecord.isClearEmpty()){
            this.actionOutputRecord.add(actionOutputRecord);
        }
        
    }

    /**
     * @return the actionOutputRecord
     */
    public PeigCoreActionRecord getActionOutputRecord() {
        // Creates an empty first record on demand, so callers can always add parameters at
        // position 0.
        if(actionOutputRecord.isEmpty()){
            actionOutputRecord.add(new PeigCoreActionRecord());
        }
        return actionOutputRecord.get(0);
    }

    public List<PeigCoreActionRecord> getAllActionOutputRecords(){
        return actionOutputRecord;
    }

    /**
     * @param actionInputRecord the actionInputRecord to set
     */
    public void setActionInputRecord(PeigCoreActionRecord actionInputRecord) {
        this.actionInputRecord.clear();
        this.actionInputRecord.add(actionInputRecord);
    }

    public void setAllActionInputRecords(List<PeigCoreActionRecord> actionInputRecords){
        // Keeps the given list itself, as setAllActionOutputRecords does.
        this.actionInputRecord = actionInputRecords;
    }


    
    /**
     * @return the actionInputRecord
     */
    public PeigCoreActionRecord getActionInputRecord() {
        // Without input records a new empty record is returned that is not part of the list, so
        // the result is never null and changes to it are lost.
        if(actionInputRecord.isEmpty()){
            return new PeigCoreActionRecord();
        }

        return actionInputRecord.get(0);
    }

    public List<PeigCoreActionRecord> getAllActionInputRecords(){
        return actionInputRecord;
    }

    public List<PeigCoreActionRecord> getAllSecActionInputRecords(){
        return secActionInputRecord;
    }


    /**
     * @param actionOutputEncryptedParameters the actionOutputEncryptedParameters to set
     */
    public void setOutputEncryptedParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionOutputEncryptedParameters) {
        this.actionOutputEncryptedParameters = actionOutputEncryptedParameters;
    }

    /**
     * @return the actionOutputEncryptedParameters
     */
    List<PeigCoreExObjectEncryptedMethodParameter> getOutputEncryptedParameters() {
        return actionOutputEncryptedParameters;
    }

    /**
     * @return true if actionOutputEncryptedParameters is empty
     */
    public boolean isOutputEncryptedEmpty() {
        return actionOutputEncryptedParameters.isEmpty();
    }


     /**
     * @return the actionInputEncryptedParameters
     */
    List<PeigCoreExObjectEncryptedMethodParameter> getInputEncryptedParameters() {
        return actionInputEncryptedParameters;
    }

    public boolean isInputEncryptedEmpty() {
        if(actionInputEncryptedParameters.isEmpty()){
            return true;
        }

        return actionInputEncryptedParameters.size() == 0;
    }

    /**
     * @param actionInputEncryptedParameters the actionInputEncryptedParameters to set
     */
    public void setInputEncryptedParameters(List<PeigCoreExObjectEncryptedMethodParameter> actionInputEncryptedParameters) {
        this.actionInputEncryptedParameters = actionInputEncryptedParameters;
    }


    void cleanActionParameters(){

        // Clears the four action lists in place; secActionInputRecord and the authentication
        // vectors are left as they are.
        if(actionOutputRecord != null){
            actionOutputRecord.clear();
        }
        if(actionInputRecord != null){
            actionInputRecord.clear();
        }
        if(actionInputEncryptedParameters != null){
            actionInputEncryptedParameters.clear();
        }
        if(actionOutputEncryptedParameters != null){
            actionOutputEncryptedParameters.clear();
        }

    }
 
    void cleanOutputActionRecord(){
        // Clears only the output records.
        if(actionOutputRecord != null){
            actionOutputRecord.clear();
        }
    }

    void cleanInitActionOutputRecords(){
        // Clears only the output records, like cleanOutputActionRecord.
        if (actionOutputRecord != null) {
            actionOutputRecord.clear();
        }
    }

    
    public List<char[]> getSxSpid(){
        return sxSpid;
    }

    public void addSxSpid(char[] spid){
        sxSpid.add(spid);
    }

    /**
     * Adds the spids of the given engine that are not yet present here.
     * @param secondaryPeigCore
     */
    public void updateSxSpid(PeigCoreEngine secondaryPeigCore){
        boolean pom;

        // Compares by content; an SP ID repeated in the other engine's list is added once, because
        // each addition is seen by the following comparisons.
        for(char[] spid:  secondaryPeigCore.getSxSpid()){
            pom = false;
            for(char[] pom2: getSxSpid()){
                if(Arrays.areEqual(pom2, spid)){
                    pom = true;
                }
            }
            if(!pom){
                sxSpid.add(spid);
            }
        }
    }

    /**
     * @return the secondaryPeigCore
     */
    public PeigCore getSecondaryPeigCore() {
        return secondaryPeigCore;
    }

    /**
     * @param secondaryPeigCore the secondaryPeigCore to set
     */
    void setSecondaryPeigCore(PeigCore secondaryPeigCore) {
        this.secondaryPeigCore = secondaryPeigCore;
    }

    /**
     * @return the primaryPeigCore
     */
    public PeigCore getPrimaryPeigCore() {
        return primaryPeigCore;
    }

    /**
     * @param primaryPeigCore the primaryPeigCore to set
     */
    void setPrimaryPeigCore(PeigCore primaryPeigCore) {
        this.primaryPeigCore = primaryPeigCore;
    }

    /**
     * @param isMyRevocation the isMyRevocation to set
     */
    public void setMyRevocation(boolean isMyRevocation) {
        this.isMyRevocation = isMyRevocation;
    }

    /**
     * From R4_0 replaces the record's off-line buffer with one AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH
     * vector: a secret derived from primarySessionKey and the management init profile is combined
     * with offLineCoresponse under the profile's off-line algorithms and OFFLINE_INIT, and the
     * output record is told a new off-line reference is set. Unlike prepareOffLineAuthReference,
     * the vector is active at once and needs no confirmation.
     */
    public void newOffLineAuthReference(PeigCoreIdRecord id, byte[] offLineCoresponse) throws Exception {
        byte[] x, x2;
        
        PeigObjectMethod oMethod;
        EOPTypeName servType;

        PeigCoreAuthVector v;
        PeigCoreExtObjectProfile op;

        if(getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0){
            return;
        }

        oMethod = PeigObjectMethod.POM_INIT;
        servType = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
        
        op = id.getExtObjectProfile(PeigCoreMath.findExtObject(null, servType, oMethod, id));
        
        id.getOffLineBuffer().clear();

        // The loop runs once, giving the single vector secondary index 0.
        for(int i = 0; i < 1; i++){
            
            x = PeigCoreMath.doOffLineInitSecret(primarySessionKey, op);

            x2 = PeigCoreMath.getLocalEncryptMessage(x, offLineCoresponse, op.getOffLineReferenceHmacAlgorithmName(),
                 op.getOffLineLocalEncryptionAlgorithm(),
                 op.getOffLineLocalEncryptionKeyLength(),
                 op.getOffLineReferenceCodingName(),
                 OFFLINE_INIT);

            v = new PeigCoreAuthVector();
            v.setAuthValue(x2);
            v.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
            v.setSecondaryIndex(i);

            id.getOffLineBuffer().add(v);
        }

        getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_SET_NEW_OFF_LINE_REFERENCE);
    }

	
	/**
	 * From R4_0, an existing off-line buffer turns into a check: the first OFF_LINE_AUTH value is
	 * decrypted with offLinePass and sent as an input vector, a failed decryption giving a spare
	 * value of keyLength/8 bytes. An empty buffer instead gets a NEW_OFF_LINE_AUTH vector built
	 * from primarySessionKey, waiting for confirmOffLineAuthReference or
	 * confirmOffLineAuthReferenceFailure, provided the management init object and its off-line
	 * HMAC algorithm exist.
	 */
	public void prepareOffLineAuthReference(PeigCoreIdRecord idRecord, byte[] offLinePass) throws Exception
	{
		int index;
		int extObjectIndex;
		PeigCoreExtObjectProfile extObjectProfile;
		PeigCoreAuthVector av;
		byte[] oldOffLineAuthValue;
		byte[] offLineAuthValue;
		
		if (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0)
		{
			return;
		}

		extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
		extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
		
		oldOffLineAuthValue = null;
		
		if (!idRecord.getOffLineBuffer().isEmpty())
		{
			Iterator<PeigCoreAuthVector> iterator = idRecord.getOffLineBuffer().iterator();
			while (iterator.hasNext())
			{
				av = iterator.next();
				
				if(av.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH)
				{
					// Only the first vector of that type is used; if the buffer holds none, null
					// goes into the decryption.
					oldOffLineAuthValue = Arrays.clone(av.getAuthValue());
					break;
				}				
			}
			
			try 
			{
				offLineAuthValue = PeigCoreMath.getLocalDecryptMessage
				(
					oldOffLineAuthValue, 						// final byte[] key,
					offLinePass, 								// final byte[] message,
					extObjectProfile.getOffLineReferenceHmacAlgorithmName(), 	// final String hmacAlgorithmName,
					extObjectProfile.getOffLineLocalEncryptionAlgorithm(),		// final String messageEncryptionAlgorithmName,
					extObjectProfile.getOffLineLocalEncryptionKeyLength(),		// final int keyLength,
					extObjectProfile.getOffLineReferenceCodingName(),			// final String encodingName,
					OFFLINE_INIT								// final byte[] initVector				
				);
			}
			catch (Exception e)
			{
				// Decryption failed: use a spare value of the key length in bytes
				offLineAuthValue = PeigCoreMath.getSpareLocalDecryptMessage(extObjectProfile.getOffLineLocalEncryptionKeyLength()/8);
			}
			
			av = new PeigCoreAuthVector();
			av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
			av.setAuthValue(offLineAuthValue);
			av.setSecondaryIndex(0);
			
			addInputAuthVector(av);
			
			return;
		}

		// A record without the management init object or without an off-line HMAC algorithm gets
		// no new reference.
		if (extObjectIndex < 0)
		{
			return;
		}

		if (idRecord.getExtObjectProfile(extObjectIndex).getOffLineReferenceHmacAlgorithmName() == null)
		{
			return;
		}
		
		idRecord.getOffLineBuffer().clear();
		
		for (index = 0; index < 1; index++)
		{
			offLineAuthValue = PeigCoreMath.getLocalEncryptMessage
			(
				PeigCoreMath.doOffLineInitSecret(primarySessionKey, extObjectProfile),							// final byte[] key,
				offLinePass, 									// final byte[] message,
				extObjectProfile.getOffLineReferenceHmacAlgorithmName(), 	// final String hmacAlgorithmName,
				extObjectProfile.getOffLineLocalEncryptionAlgorithm(),		// final String messageEncryptionAlgorithmName,
				extObjectProfile.getOffLineLocalEncryptionKeyLength(),		// final int keyLength,
				extObjectProfile.getOffLineReferenceCodingName(),			// final String encodingName,
				OFFLINE_INIT									// final byte[] initVector				
			);

			av = new PeigCoreAuthVector();
			
			av.setAuthValue(offLineAuthValue);
			av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH);
			av.setSecondaryIndex(index);

			idRecord.getOffLineBuffer().add(av);
		}

		getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_SET_NEW_OFF_LINE_REFERENCE);
	}
	
	/**
	 * Promotes every pending NEW_OFF_LINE_AUTH vector to OFF_LINE_AUTH, so the next
	 * prepareOffLineAuthReference checks against it.
	 */
	public void confirmOffLineAuthReference(PeigCoreIdRecord idRecord) throws Exception
	{
		if (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0)
		{
			return;
		}
		
		for (PeigCoreAuthVector av : idRecord.getOffLineBuffer())
		{
			if (av.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH)
			{
				av.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH);
			}
		}
	}

	/**
	 * Drops the first pending NEW_OFF_LINE_AUTH vector; when it was the only entry the buffer is
	 * empty again and the next prepareOffLineAuthReference creates a fresh one.
	 */
	public void confirmOffLineAuthReferenceFailure(PeigCoreIdRecord idRecord) throws Exception
	{
		
		if (getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0)
		{
			return;
		}
		
		for (int i=0; i<idRecord.getOffLineBuffer().size(); i++)
		{
			if (idRecord.getOffLineBuffer().get(i).getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_NEW_OFF_LINE_AUTH)
			{
				idRecord.getOffLineBuffer().remove(i);
				break;
			}
		}
	}

	/**
	 * Without PEIG encryption, or when this PEIG has a Home AIM, there is no duplicity; otherwise
	 * there is one when the replica type is the local secondary PEIG or when isPersonalFactor is
	 * true for the current SP ID.
	 */
	private boolean isReplicaDuplicity() throws Exception
	{
		if (!localFactorMain.isPeigEncryption())
		{
			return false;
		}
		if (localFactorMain.isHomeAim())
		{
			return false;
		}
		
		if (localFactorMain.getReplicaType() == ReplicaType.REPLICA_TYPE_LOCAL_SECONDARY_PEIG)
		{
			return true;
		}
		
		if (localFactorMain.isPersonalFactor(spid))
		{
			return true;
		}
		
		return false;
	}

	public PeigReturnCode getLfReferenceStatus()
	{
		return lfReferenceStatus;
	}

	public void setLfReferenceStatus(PeigReturnCode lfReferenceStatus)
	{
		this.lfReferenceStatus = lfReferenceStatus;
	}
	
	/**
	 * Adds PEIG_CURRENT_VERSION to the first output record, creating that record if needed.
	 */
	private void addPeigSwVersionName()
	{
		getActionOutputRecord().addActionParameter
		(
			PeigObjectParameter.POMP_PEIG_SW_VERSION, 
			PeigCoreConstants.PEIG_CURRENT_VERSION
		);
	}
	
	/**
	 * Takes the value from the first input record that carries it and leaves aimSwVersion
	 * unchanged when none does.
	 */
	private void readAimSwVersionName()
	{
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar != null && ar.isActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION))
			{
				aimSwVersion = ar.getIntegerActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION);
				return;
			}
		}		
	}
	
	/**
	 * Passes the first secondary PEIG return name found in the input records to the core; nothing
	 * changes when there is none.
	 */
	private void readSecondaryPeigReturnName()
	{
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar != null && ar.isActionParameter(PeigObjectParameter.POMP_SECONDARY_PEIG_RETURN_NAME))
			{
				getPeigCore().setSecondaryPeigReturnName(ar.getCharActionParameter(PeigObjectParameter.POMP_SECONDARY_PEIG_RETURN_NAME));
				return;
			}
		}		
	}
	
	
	/**
	 * Gathers the upgrade confirmations from all input records, the last one carrying a version
	 * winning, and lets PeigCoreMath decide from the record's, the confirmed and the AIM version
	 * whether to accept; without any confirmation the confirmed version stays 0. On acceptance the
	 * record takes the confirmed version and, if the HW reference upgrade was confirmed too, its
	 * first HW check entry takes the reference prepared in prepareHwCheckReferenceUpgrade.
	 */
	private void confirmSwUpgrade(PeigCoreIdRecord idRecord)
	{
		int swVersionUpgrade = 0;
		boolean hwCheckReferenceUpgradeConfirmation = false;
		
		for (PeigCoreActionRecord ar : getAllActionInputRecords())
		{
			if (ar == null)
			{
				continue;
			}
			if (ar.isActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION_UPGRADE_CONFIRMATION))
			{
				swVersionUpgrade = ar.getIntegerActionParameter(PeigObjectParameter.POMP_AIM_SW_VERSION_UPGRADE_CONFIRMATION);
			}
			if (ar.isActionParameter(PeigObjectParameter.POMP_AIM_HW_CHECK_REFERENCE_UPGRADE_CONFIRMATION))
			{
				hwCheckReferenceUpgradeConfirmation = true;
			}
		}
		
		if (PeigCoreMath.isSwUpgradeAcceptable(idRecord.getSwVersion(), swVersionUpgrade, aimSwVersion))
		{
			idRecord.setSwVersion(swVersionUpgrade);
			if (hwCheckReferenceUpgradeConfirmation)
			{
				if (!idRecord.getHwCheckBuffer().isEmpty())
				{
					idRecord.getHwCheckBuffer().get(0).setAuthValue(newEncryptedHwCheckReference);
				}
			}
		}
	}
	
	/** Prepares the replica factor verification for the record's SPID, either as a reference change
	 * or as a reuse of a revoked replica factor.
	 */
	void prepareRfVerification(PeigCoreIdRecord idRecord) throws Exception
	{		
		// Integer.MIN_VALUE marks a missing replica factor, SP entry, reference id or revoked id
		// throughout.
		int replicaFactorIndex = localFactorMain.getReplicaFactorIndex();
		
		if (replicaFactorIndex == Integer.MIN_VALUE) return;
		
		int rfIndex = localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecordIndexBySpid(idRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
				
		if (rfIndex == Integer.MIN_VALUE) return;
		
		int referenceId = localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecord(rfIndex).getReferenceId();
		int revokedRfId = localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecord(rfIndex).getRevokedRfId();
		byte[] oldReferenceAuthValue = Arrays.clone(localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecord(rfIndex).getReferenceAuthValue());

		// A current reference with a stored value means a replica factor change: the old value is
		// verified and the change is started.
		if (referenceId != Integer.MIN_VALUE && oldReferenceAuthValue != null) // RF Change
		{
			localFactorMain.prepareLfVerification(this, AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR, oldReferenceAuthValue, referenceId);
			localFactorMain.getUtils().doRfReferenceChange(idRecord, this);
			return;
		}

		// No current reference but a revoked id means a revoked replica factor is reused and
		// verified against the old value.
		if (referenceId == Integer.MIN_VALUE && revokedRfId != Integer.MIN_VALUE) // Reuse of revoked RF
		{
			localFactorMain.prepareLfVerification(this, AuthVectorType.AUTH_VECTOR_ITEM_REVOKED_REPLICA_FACTOR, oldReferenceAuthValue, revokedRfId);
			return;
		}
		
		// Any other combination, such as a reference id without a stored value, throws.
		throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
		
	}

	/** Adds the revoked replica factor reference id for this SPID to the output record, if there is one.
	 */
	void prepareRfInit()
	{		
		// Stops at the first Integer.MIN_VALUE, whether for the replica factor, the entry for spid
		// or the revoked id, without adding anything.
		int replicaFactorIndex = localFactorMain.getReplicaFactorIndex();
		
		if (replicaFactorIndex == Integer.MIN_VALUE)
		{
			return;
		}
		
		int rfIndex = localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecordIndexBySpid(spid, AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
		
		if (rfIndex == Integer.MIN_VALUE)
		{
			return;
		}
		
		int revokedRfId = localFactorMain.getCurrentLfRecord().get(replicaFactorIndex).getSpRecord(rfIndex).getRevokedRfId();

		if (revokedRfId == Integer.MIN_VALUE)
		{
			return;
		}
	
		getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_SYNC_RF_REVOKED_REFERENCE_ID, revokedRfId);
	}

	
	
	byte[] getValueK()
	{
		return valueK;
	}

	void setValueK(byte[] valueK)
	{
		this.valueK = Arrays.clone(valueK); 
	}

	byte[] getValuePK()
	{
		return valuePK;
	}

	void setValuePK(byte[] valuePK)
	{
		this.valuePK = Arrays.clone(valuePK); 
	}

	public boolean isEnforcedDelete()
	{
		return isEnforcedDelete;
	}

	public void setEnforcedDelete(boolean isEnforcedDelete)
	{
		this.isEnforcedDelete = isEnforcedDelete;
	}

	public boolean isClearingUpdate()
	{
		return isClearingUpdate;
	}

	public PeigCoreExObject3 getExtObject3()
	{
		return extObject3;
	}

	public PeigLocalFactorMain getLocalFactorMain()
	{
		return localFactorMain;
	}

	boolean isSecondaryUpdate()
	{ 
		return isSecondaryUpdate;
	}

	void setSecondaryUpdate(boolean isSecondaryUpdate)
	{ 
		this.isSecondaryUpdate = isSecondaryUpdate;
	}

	public String getHomeAimGuiUrl()
	{ 
		// The Home AIM GUI URLs are held by the local factor data, not by this engine.
		return localFactorMain.getMyHomeAimGuiUrl();
	}

	void setHomeAimGuiUrl(String cmdAimGuiUrl)
	{ 
		localFactorMain.setMyHomeAimGuiUrl(cmdAimGuiUrl);
	}

	void setNewHomeAimGuiUrl(String newHomeAimGuiUrl)
	{ 
		// Uses a separate setter of the local factor data from the one behind setHomeAimGuiUrl.
		localFactorMain.setNewMyHomeAimGuiUrl(newHomeAimGuiUrl);
	}

	public boolean isPrimaryErrorTransfer()
	{
		return isPrimaryErrorTransfer;
	}

	public void setPrimaryErrorTransfer(boolean isPrimaryErrorTransfer)
	{
		this.isPrimaryErrorTransfer = isPrimaryErrorTransfer;
	}

	void setReplicaIdentityLinkInit(boolean replicaIdentityLinkInit)
	{
		this.replicaIdentityLinkInit = replicaIdentityLinkInit;
	}

	boolean isRevokedRf()
	{
		return revokedRf;
	}

	public void setRevokedRf(boolean revokedRf)
	{
		this.revokedRf = revokedRf;
	}

	void setReplicaDelete(boolean isReplicaDelete)
	{
		this.isReplicaDelete = isReplicaDelete;
	}

	public boolean isReplicaRfSync()
	{
		return isReplicaRfSync;
	}

	public void setReplicaRfSync(boolean isReplicaRfSync)
	{
		this.isReplicaRfSync = isReplicaRfSync;
	}

	APTypeName getMethodIndex()
	{
		return methodIndex;
	}

	public char[] getHomeAimSpid()
	{
		return homeAimSpid;
	}

	public void setHomeAimSpid(char[] homeAimSpid)
	{
		this.homeAimSpid = Arrays.clone(homeAimSpid);
	}

	public String getHomeAimUrl()
	{
		return homeAimUrl;
	}

	public void setHomeAimUrl(String homeAimUrl)
	{
		this.homeAimUrl = homeAimUrl;
	}
}
