package com.dralenia.peig_core;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTemporaryBaseRecord;
import java.util.ArrayList;
import java.util.List;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.tools.Arrays;
import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.iface.LocalParameterType;
import com.dralenia.peig.communication.PeigSender;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigFinalActionType;
import java.util.Iterator;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.peig_core.local_factor.PeigLocalFactorProviderRecord;
import com.dralenia.util.encoding.Base64;
import static com.dralenia.peig_core.enums.PeigObjectParameter.*;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.peig_core.local_factor.PeigLocalFactorSecretArchiveRecord;
import com.dralenia.exception.NetworkOperationException;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;


public class PeigCoreExObject0 {
    static final int LL_COMM_QR = 0;
    static final int LL_COMM_UNKNOWN = -1;
    static final int LL_COMM_USB = 1;
    static final String LL_IDENTIFIER_USB = "USB";

    /**
     * Identity record of the AIM on the other side of an identity link or replica identity link.
     * identityLink and replicaIdentityLink set it, and finishInitLf and identityLinkEnd read it
     * later, so it must be filled before those finishing steps run. It can be null while the
     * linked AIM is not yet stored in memory.
     */
    private PeigCoreIdRecord remoteIdRecord;
    /**
     * Whether the request asks for the personal factor (and, next line, the comfort factor). The
     * first stage of a flow sets these from POMP_USE_PERSONAL_FACTOR and POMP_USE_COMFORT_FACTOR
     * and the later stages read them; identityLink copies both into the secondary core's instance
     * so the remote side verifies the same factors.
     */
    protected boolean isPersonalFactor = false;
    protected boolean isComfortFactor = false;
    /**
     * Written only through setLfSyncIsComfirmed and resetLfSyncIsComfirmed and read through
     * isLfSyncComfirmed; no flow in this class touches it otherwise.
     */
    protected boolean isLfSyncComfirmed = false;
    /**
     * Raised by identityLink when a requested factor is found locked. Once true, identityLink
     * reports PEIG_RC_LLF instead of verifying, and for the secondary core it is read through
     * isLfTimeLockActive. Nothing in this class sets it back to false, so it lasts for the life of
     * the instance.
     */
    private boolean isLfTimeLockActive = false;
    /**
     * When true, finishInitLf goes on into finishVerifyLocalFactor with the remote record; when
     * false it only closes the communication.
     */
    protected boolean isAutoVerifyLocalFactorInit = false;
    /**
     * Set by evalSyncPeigMaps when a peer answers PEIG_RC_REP, or through setCentralReplica. It
     * decides whether verifyLocalFactorWithInit2 may verify an existing replica factor instead of
     * creating a new one.
     */
    private boolean isCentralReplica = false;
    /**
     * True while an identity link has started a local-factor initialization of its own through
     * verifyLocalFactorWithInit1. While it is set, verifyIdentityLinkLocalFactor returns at once,
     * so identityLink clears it before asking that method for the NTD report.
     */
    private boolean isIlinkInitLF = false;
    /**
     * Local-factor status found on the secondary side of an identity link. secondaryLink writes
     * it; identityLink reads it from the secondary core's instance through getSecondaryLfStatus;
     * verifyIdentityLinkLocalFactor confirms the secondary factors only when it is PEIG_RC_OK.
     */
    private PeigReturnCode secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    /**
     * Set by getRemoteAimList whenever the request names remote AIMs, so that identityLink answers
     * an empty resolved list with PEIG_RC_USSP instead of PEIG_RC_NTD.
     */
    private boolean isAimRequest = false;
    /**
     * True once identityLink runs with a personal or comfort factor. It makes
     * finishVerifyLocalFactor repeat each confirmation on the remote identity record, and finish
     * the comfort-factor addition there too.
     */
    private boolean isIlinkLf = false;
    /**
     * Set by identityLink after the user has confirmed the link message, so that
     * verifyLocalFactor1 does not show the same message a second time on this instance.
     */
    private boolean isTransactionConfirmed = false;
    /**
     * Result of the latest personal-factor creation or verification in verifyLocalFactorWithInit2,
     * including the personal-factor fallback used for a missing comfort factor. finishInitLf
     * creates the home copy of the factor only when this is PEIG_RC_OK.
     */
    private PeigReturnCode statusLf = PeigReturnCode.PEIG_RC_UNKNOWN;
    /**
     * Receiver number kept between doSmsProofing1, which reads it from the request, and
     * doSmsProofing2, which sends the SMS to it. If the request carries no number it stays null or
     * keeps a value from an earlier call.
     */
    private String smsReceiverPhoneNumber = null;
    /**
     * Redundant home AIMs gathered by doRedundantHomeAimListUpdate. Entries are only appended, so
     * the list grows over calls on the same instance; both doRedundantHomeAimRefresh overloads
     * read it through getSyncRedundatntHomeAimList.
     */
    List<PeigCoreAimIdRecord> syncRedundatntHomeAimList = new ArrayList<>();
    /**
     * Local-link state handed to every updateLf call in this class. identityLink reads its action
     * to choose between the single-record lock check and the dual check. It is built with this
     * instance when the object is created.
     */
    protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);
    /**
     * First stage of local-factor verification for the given identity record. For peers older than
     * R4_2 with a direct init, and for requests that carry both POMP_USE_PERSONAL_FACTOR and
     * POMP_FINISH_PERSONAL_FACTOR_INIT, it turns into a personal-factor initialization. Otherwise
     * it finds or creates the management object, updates local factors and lets the user confirm
     * an attached message. When a factor is requested it postpones the AOK and installs a waiting
     * control under verifyMethod, so verifyLocalFactor2 can run later.
     */
    void verifyLocalFactor1(PeigCoreIdRecord local, PeigCoreEngine engine,
                            PeigObjectMethod verifyMethod) throws Exception {
        // Older peers take a separate path: the multi-use buffer is always cleared first. A direct
        // init then either becomes a personal-factor initialization or fails. Without a direct
        // init the code falls through to the common path below with the buffer already cleared.
        if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2) {
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
            if (engine.getPeigCore().wasDirectInit()) {
                // The personal-factor flag is recomputed from this request only when the input
                // record exists and is non-empty; otherwise it keeps the value left by an earlier
                // stage on this instance.
                if (engine.getActionInputRecord() != null &&
                        !engine.getActionInputRecord().isClearEmpty()) {
                    isPersonalFactor = false;
                    if (engine.getActionInputRecord().isActionParameter(
                            PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)) {
                        isPersonalFactor = true;
                    }
                }
                // A direct init from an older peer is supported for the personal factor only; a
                // request without POMP_USE_PERSONAL_FACTOR is rejected with an exception.
                if (!isPersonalFactor) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // With an existing personal factor the init runs without clearing the buffer
                // again, since it was cleared above, and the engine method becomes POM_INIT.
                // Without one, PEIG_RC_ALF is reported as PO_PROF_LF_STATUS and nothing is
                // initialized.
                if (engine.getLocalFactorMain().isPersonalFactor()) {
                    verifyLocalFactorWithInit1(local, engine, false);
                    engine.setoMethod(PeigObjectMethod.POM_INIT);
                } else {
                    engine.getActionOutputRecord().addStatusParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS,
                            PeigReturnCode.PEIG_RC_ALF);
                }
                return;
            }
        }
        // bIsMeVerify marks a request that finishes a personal-factor initialization. Together
        // with the personal-factor flag it takes the same init-or-ALF path as the older-peer
        // direct init and ends the method there.
        boolean bIsMeVerify = false;
        if(engine.getActionInputRecord() != null &&
                !engine.getActionInputRecord().isClearEmpty()) {
            isPersonalFactor = false;
            if (engine.getActionInputRecord().isActionParameter(
                    PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)) {
                isPersonalFactor = true;
            }
            if (engine.getActionInputRecord().isActionParameter(
                    PeigObjectParameter.POMP_FINISH_PERSONAL_FACTOR_INIT)) {
                bIsMeVerify = true;
            }
        }
        if (isPersonalFactor && bIsMeVerify) {
            if (engine.getLocalFactorMain().isPersonalFactor()) {
                verifyLocalFactorWithInit1(local, engine, false);
                engine.setoMethod(PeigObjectMethod.POM_INIT);
            } else {
                engine.getActionOutputRecord().addStatusParameter(
                        PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_ALF);
            }
            return;
        }
        // Integer.MAX_VALUE means no management object answers POM_VERIFY_LF. An empty object of
        // type EOP_TYPE_0_PEIG_MGMT is then added and the lookup is repeated, so the index passed
        // to updateLf normally points at a real record.
        int extObjectProfileIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, local);
        if (extObjectProfileIndex == Integer.MAX_VALUE) {
            PeigCoreExtObjectRecord extObjectRecord = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile extObjectProfile = new PeigCoreExtObjectProfile();
            extObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            local.addExObjectRecord(extObjectRecord, extObjectProfile);
            extObjectProfileIndex = PeigCoreMath.findExtObject(null,
                    EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, local);
        }
        // Local factors are updated against this management object using every input action record
        // of the engine, not only the current one.
        engine.getLocalFactorMain().getUpdate().updateLf(local, engine,
                local.getExtObjectRecord(extObjectProfileIndex),
                engine.getAllActionInputRecords(), localLink);
        if (engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {
                // Both flags are cleared and then rebuilt as the OR over all input action records,
                // so a factor named in any one record counts for the whole request.
                isPersonalFactor = false;
                isComfortFactor = false;
                if (engine.getActionInputRecord() != null &&
                        !engine.getActionInputRecord().isClearEmpty()) {
                    List<PeigCoreActionRecord> allActionInputRecords =
                            engine.getAllActionInputRecords();
                    for(PeigCoreActionRecord keyInputActionRecord : allActionInputRecords) {
                        if (keyInputActionRecord.isActionParameter(
                                PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)) {
                            isPersonalFactor = true;
                        }
                        if (keyInputActionRecord.isActionParameter(
                                PeigObjectParameter.POMP_USE_COMFORT_FACTOR)) {
                            isComfortFactor = true;
                        }
                        // An attached transaction message is shown to the user only if
                        // identityLink has not confirmed it already; a message whose value is null
                        // is shown as an empty string.
                        if (keyInputActionRecord.isActionParameter(
                                PeigObjectParameter.POMP_PEIG_MESSAGE) &&
                                !isTransactionConfirmed) {
                            String peigMessage = "";
                            if (keyInputActionRecord.getCharActionParameter(
                                    PeigObjectParameter.POMP_PEIG_MESSAGE) != null) {
                                peigMessage = keyInputActionRecord.getStringActionParameter(
                                        PeigObjectParameter.POMP_PEIG_MESSAGE);
                            }
                            boolean bTransactionConfirmed =
                                    engine.getPeigCore().getIO().
                                            confirmGenericTransaction(engine.getSpid(), peigMessage);
                            // A refusal is not an engine error. It goes out as POMP_R_STATUS =
                            // PEIG_RC_NAU while the engine status is OK, and the flags are cleared
                            // so the second stage verifies nothing.
                            if (!bTransactionConfirmed) {
                                engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_NAU);
                                engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                                isPersonalFactor = false;
                                isComfortFactor = false;
                                return;
                            } else {
                                // An accepted message is reported as PEIG_RC_AU. If no factor has
                                // been named by the records seen so far, the request ends here
                                // with OK; otherwise the loop continues and verification is
                                // scheduled below.
                                engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_AU);
                                if (!(isPersonalFactor || isComfortFactor)) {
                                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                                    return;
                                }
                            }
                        }
                    }
                }
                // Guards the case where even the lookup repeated after adding the management
                // object found nothing.
                if (extObjectProfileIndex == Integer.MAX_VALUE) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // Verification is deferred: the AOK for the management object is postponed under
                // verifyMethod. A waiting control is built from the request's waiting command and
                // PO_PAR_WAITING_DELAY and records which object type and method the wait belongs
                // to.
                if (isPersonalFactor || isComfortFactor) {
                    engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                            verifyMethod);
                    PeigCoreWaitControlRecord pcwcr = new PeigCoreWaitControlRecord();
                    pcwcr.setCommand(engine.getActionInputRecord()
                            .getActionWaitingCommand());
                    pcwcr.setDelay(engine.getActionInputRecord()
                            .getIntegerActionParameter(
                                    PeigObjectParameter.PO_PAR_WAITING_DELAY));
                    pcwcr.setWaitingRequest(true);
                    pcwcr.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    pcwcr.setPersonalObjectMethod(verifyMethod);
                    engine.setWaitingControl(pcwcr);
                }
            } else {
                // A present but empty input record means there is nothing to verify and gives
                // PEIG_RC_NTD. A null input record leaves the engine status untouched.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
            }
        }
    }

    /**
     * Second stage of verification, run after verifyLocalFactor1 has set the factor flags. Unlike
     * the first stage it never creates the management object and throws when it is missing.
     */
    void verifyLocalFactor2(PeigCoreIdRecord local, PeigCoreEngine engine) throws Exception {
        int extObjectProfileIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, local);
        if (extObjectProfileIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
        // Each requested factor is verified and the AOK postponed for POM_VERIFY_LF. When both are
        // requested, the comfort result overwrites the personal one, so a single PO_PROF_LF_STATUS
        // goes out.
        if (isPersonalFactor) {
            status = engine.getLocalFactorMain().getControl().verifyLocalFactor(local, engine,
                    PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
            engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_VERIFY_LF);
        }
        if(isComfortFactor) {
            status = engine.getLocalFactorMain().getControl().verifyLocalFactor(local, engine,
                    PeigObjectParameter.POMP_USE_COMFORT_FACTOR, false, false);
            engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_VERIFY_LF);
        }
        // With neither flag set the status stays PEIG_RC_UNKNOWN and no local-factor status is
        // reported.
        if(status != PeigReturnCode.PEIG_RC_UNKNOWN) {
            engine.getActionOutputRecord().addStatusParameter(
                    PeigObjectParameter.PO_PROF_LF_STATUS, status);
        }
    }

    /**
     * Ends a verification by reading the PO_PROF_LF_STATUS entries of the current input record;
     * only the first such entry is used. On PEIG_RC_OK the requested factor whose auth vector
     * matches that entry is confirmed as successful, also on the remote record during an identity
     * link. On another result, a personal factor outside identity links records an off-line
     * authentication failure. Afterwards the comfort-factor addition is finished, and the
     * communication is closed when a response is given.
     */
    void finishVerifyLocalFactor(PeigCoreIdRecord local, PeigCoreEngine engine,
                                 PeigCoreIdRecord remote, ADUCIDresponse response,
                                 PeigObjectParameter targetMethodName) throws Exception {
        if(engine.getActionInputRecord() != null) {
            if (engine.getActionInputRecord().isActionParameter(
                    PeigObjectParameter.PO_PROF_LF_STATUS)) {
                // The parameters are scanned by position so that status and auth-vector index can
                // be read at position i. Both branches below break, so at most one status entry is
                // processed.
                for (int i = 0; i < engine.getActionInputRecord().getParameters().size(); i++) {
                    if (engine.getActionInputRecord().isActionParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS, i)) { //up to first status parameter
                        PeigReturnCode verificationResult =
                                engine.getActionInputRecord().getLfStatus(i);
                        AuthVectorType localFactorVectorName =
                                engine.getActionInputRecord().getLfIndex(i);
                        if (verificationResult == PeigReturnCode.PEIG_RC_OK) {
                            if (isPersonalFactor) {
                                // A personal-factor confirmation requires the entry's auth vector
                                // to be the personal factor; its index record is then looked up by
                                // that vector under the local SPID.
                                if (localFactorVectorName ==
                                        AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                                    PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().
                                            getLocalFactorIndexByAuthVector(localFactorVectorName,
                                                    local.getSpid());
                                    engine.getLocalFactorMain().getUtils().
                                            confirmPersonalFactorSuccess(local, engine,
                                                    localFactorIndexRecord, targetMethodName);
                                    engine.confirmOffLineAuthReference(local);
                                    // In an identity link the same vector is looked up under the
                                    // remote SPID. Integer.MIN_VALUE means the remote record has
                                    // no such factor, and then only the local confirmation stands.
                                    if (isIlinkLf) {
                                        localFactorIndexRecord =
                                                engine.getLocalFactorMain().
                                                        getLocalFactorIndexByAuthVector(
                                                                engine.getActionInputRecord().
                                                                        getLfIndex(i),
                                                                remote.getSpid());
                                        if (localFactorIndexRecord.getLocalFactorIndex() !=
                                                Integer.MIN_VALUE) {
                                            engine.getLocalFactorMain().getUtils().
                                                    confirmPersonalFactorSuccess(
                                                            remote, engine,
                                                            localFactorIndexRecord, targetMethodName);
                                            engine.confirmOffLineAuthReference(remote);
                                        }
                                    }
                                }
                            }
                            if (isComfortFactor) {
                                if(localFactorVectorName ==
                                        AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                                    engine.getLocalFactorMain().getUtils().
                                            confirmComfortFactorSuccess(local, engine,
                                                    targetMethodName);
                                    if(isIlinkLf) {
                                        PeigLocalFactorIndex localFactorIndexRecord =
                                                engine.getLocalFactorMain().
                                                        getLocalFactorIndexByAuthVector(
                                                                engine.getActionInputRecord().
                                                                        getLfIndex(i),
                                                        remote.getSpid());
                                        if (localFactorIndexRecord.getLocalFactorIndex() !=
                                                Integer.MIN_VALUE) {
                                                engine.getLocalFactorMain().getUtils().
                                                        confirmComfortFactorSuccess(remote, engine,
                                                                targetMethodName);
                                        }
                                    }
                                }
                            }
                            break; //use first PEIG_RC_OK parameter
                        } else {
                            // A failed personal factor counts against the off-line authentication
                            // reference only outside identity links.
                            if (isPersonalFactor) {
                                if (!isIlinkLf) {
                                    engine.confirmOffLineAuthReferenceFailure(local);
                                }
                            }
                            if(isComfortFactor) {
                                if(isIlinkLf) {
                                    PeigLocalFactorIndex localFactorIndexRecord =
                                            engine.getLocalFactorMain().
                                                    getLocalFactorIndexByAuthVector(
                                                            engine.getActionInputRecord().
                                                                    getLfIndex(i),
                                                    remote.getSpid());
                                    if (localFactorIndexRecord.getLocalFactorIndex() !=
                                            Integer.MIN_VALUE
                                            && verificationResult == PeigReturnCode.PEIG_RC_NTD
                                            && localFactorIndexRecord.getLocalFactorMethodAttribute() ==
                                                    PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
                                        PeigLocalFactorTemporaryBaseRecord tmp =
                                                engine.getLocalFactorMain().getTmpComfortFactorRecord();
                                        if(tmp.isConfirmed() && tmp.getLocalFactorTechnologyIndex() !=
                                                LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
                                            tmp.getLocalFactorTechnologyIndex();
                                            LocalFactorTechnology technology =
                                                    LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID;
                                        }
                                    }
                                }
                            }
                            break; //use first status parameter
                        }
                    }
                }
            }
        }
        // Runs whether or not a status entry was found, so a pending comfort-factor addition is
        // always closed for the local record, and also for the remote record in an identity link.
        engine.getLocalFactorMain().getControl().finishAddTheComfortFactor(local, engine);
        if(isIlinkLf) {
            engine.getLocalFactorMain().getControl().finishAddTheComfortFactor(remote, engine);
        }
        // Callers that are not the final step of the exchange pass a null response, which leaves
        // the waiting state open.
        if (response != null) {
            finishCommunication(engine, response);
        }
    }

    /**
     * Initializes the management object and then starts verification of the new factor. A
     * non-empty request postpones the AOK under POM_INIT. If the main out version is below R4_2
     * and the secondary out version is below 8, it only installs a waiting control; otherwise it
     * runs verifyLocalFactor1 for POM_INIT at once. An empty request is handled as a plain
     * POM_VERIFY_LF. A null input record skips verification. The output record is marked as a
     * management object in every case.
     */
    void verifyLocalFactorWithInit1(PeigCoreIdRecord local,  PeigCoreEngine engine,
                                    boolean bCleanLocalFactorBufferForMultiuse) throws Exception {
        if(bCleanLocalFactorBufferForMultiuse) {
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        }
        // initMgmtObject also raises the factor flags and applies the profile settings, so both
        // are in place before verifyLocalFactor1 reads them.
        initMgmtObject(local, engine);
        if(engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {
                engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                        PeigObjectMethod.POM_INIT);
                if(engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2 &&
                        engine.getPeigCore().getSecondaryOutVersion() < 8) {
                    PeigCoreWaitControlRecord pcwcr = new PeigCoreWaitControlRecord();
                    pcwcr.setCommand(engine.getActionInputRecord().getActionWaitingCommand());
                    pcwcr.setDelay(engine.getActionInputRecord().getIntegerActionParameter(
                            PeigObjectParameter.PO_PAR_WAITING_DELAY));
                    pcwcr.setWaitingRequest(true);
                    pcwcr.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    pcwcr.setPersonalObjectMethod(PeigObjectMethod.POM_INIT);
                    engine.setWaitingControl(pcwcr);
                } else {
                    verifyLocalFactor1(local, engine, PeigObjectMethod.POM_INIT);
                }
            } else {
                verifyLocalFactor1(local, engine, PeigObjectMethod.POM_VERIFY_LF);
            }
        }
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }

    /**
     * Second stage of an initialization. When the peer was marked as the central replica and the
     * local-factor main already holds a replica factor for this record, the existing factor is
     * verified rather than created. Otherwise the requested factors are created in the management
     * object, personal first. statusLf keeps the personal-factor outcome for finishInitLf.
     */
    void verifyLocalFactorWithInit2(PeigCoreIdRecord local, PeigCoreEngine engine)
            throws Exception {
        int extObjectProfileIndex = PeigCoreMath.findExtObject(null,
                EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, local);
        if (isCentralReplica) {
            if (engine.getLocalFactorMain().getReplica().isReplicaLocalFactor(local)) {
                // In the replica-verification branch the personal factor takes precedence: when it
                // is requested, the method returns before the comfort branch.
                if(isPersonalFactor) {
                    PeigReturnCode status = engine.getLocalFactorMain().getControl().verifyLocalFactor(local, engine,
                            PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, false);
                    statusLf = status;
                    engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                            PeigObjectMethod.POM_INIT);
                    if(status != PeigReturnCode.PEIG_RC_UNKNOWN) {
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.PO_PROF_LF_STATUS, status);
                    }
                    return;
                }
                if(isComfortFactor) {
                    PeigReturnCode status = engine.getLocalFactorMain().getControl().verifyLocalFactor(local, engine,
                            PeigObjectParameter.POMP_USE_COMFORT_FACTOR, false, false);
                    // If no comfort factor exists (PEIG_RC_ALF), the personal factor is verified
                    // instead and marked as substituting the comfort factor. secondaryLink later
                    // reads this substitute flag, and identityLink copies it into the primary
                    // core.
                    if(status == PeigReturnCode.PEIG_RC_ALF) {
                        status = engine.getLocalFactorMain().getControl().verifyLocalFactor(local, engine,
                                PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                false, false);
                        engine.getLocalFactorMain().getUtils().setPersonalFactorSubstitutesComfortFactor(true);
                        statusLf = status;
                    }
                    engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                            PeigObjectMethod.POM_INIT);
                    if(status != PeigReturnCode.PEIG_RC_UNKNOWN) {
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.PO_PROF_LF_STATUS, status);
                    }
                    return;
                }
            } else {
                // Creation path for a central replica that holds no replica factor yet; it behaves
                // like the non-replica branch further down.
                if(isPersonalFactor) {
                    PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().getControl().
                            createLocalFactor(local, engine, extObjectProfileIndex,
                                    PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                    AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
                                    PeigObjectParameter.POMP_NONE);
                    statusLf = localFactorIndexRecord.getStatus();
                    // A failed creation is reported and ends the method at once, so a failed
                    // personal factor also prevents the comfort factor from being created.
                    if(localFactorIndexRecord.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.PO_PROF_LF_STATUS,
                                localFactorIndexRecord.getStatus());
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        return;
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndexRecord.getStatus());
                }
                // The comfort factor's creation status is reported but, unlike the personal one,
                // not stored in statusLf.
                if(isComfortFactor) {
                    PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().getControl().
                            createLocalFactor(local, engine, extObjectProfileIndex,
                            PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                            AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR,
                            PeigObjectParameter.POMP_NONE);
                    if(localFactorIndexRecord.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                        engine.getActionOutputRecord().addStatusParameter(
                                PeigObjectParameter.PO_PROF_LF_STATUS,
                                localFactorIndexRecord.getStatus());
                        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                        return;
                    }
                    engine.getActionOutputRecord().addStatusParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndexRecord.getStatus());
                }
            }
        } else {
            // Non-replica path: each requested factor is created in turn, personal first, and the
            // first failure is reported and stops the method.
            if(isPersonalFactor) {
                PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().getControl().
                        createLocalFactor(local, engine, extObjectProfileIndex,
                                PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
                                PeigObjectParameter.POMP_NONE);
                statusLf = localFactorIndexRecord.getStatus();
                if(localFactorIndexRecord.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                    engine.getActionOutputRecord().addStatusParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndexRecord.getStatus());
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    return;
                }
                engine.getActionOutputRecord().addStatusParameter(
                        PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndexRecord.getStatus());
            }
            if(isComfortFactor) {
                PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().getControl().
                        createLocalFactor(local, engine, extObjectProfileIndex,
                                PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                                AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR,
                                PeigObjectParameter.POMP_NONE);
                if(localFactorIndexRecord.getStatus() != PeigReturnCode.PEIG_RC_OK) {
                    engine.getActionOutputRecord().addStatusParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS,
                            localFactorIndexRecord.getStatus());
                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    return;
                }
                engine.getActionOutputRecord().addStatusParameter(
                        PeigObjectParameter.PO_PROF_LF_STATUS, localFactorIndexRecord.getStatus());
            }
        }
        // Reached only when every requested creation succeeded, or when no factor was requested.
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }




    /**
     * Completes an initialization. During a primary local-factor revocation, and only if the
     * personal factor from verifyLocalFactorWithInit2 succeeded, the home copy of the personal
     * factor is created when a replica AIM SPID is known. The flow then either verifies
     * automatically (isAutoVerifyLocalFactorInit, using the remote record kept from an earlier
     * link) or simply closes the communication.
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
            finishVerifyLocalFactor(actIdRecord, engine, remoteIdRecord, response, PeigObjectParameter.POMP_NONE);
        }
        else
        {
            finishCommunication(engine, response);
        }
    }
    
    /**
     * Converts the service-provider status carried in the response into a return code. Only
     * PEIG_RC_OK ends the waiting state and sets the engine status to OK; any other value leaves
     * both as they are.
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
     * Links the active identity to another AIM. The remote AIM is chosen from the request, with
     * user confirmation when a message is attached. Factor locks are checked, local factors
     * updated and, for WITH_INIT methods, initialized when missing. A secondary PeigCore then
     * performs the plain link method on the remote AIM, its PEIG map parameters are copied to the
     * output, and both sides' verification is reported. remoteIdRecord and the link flags stay set
     * for identityLinkEnd.
     */
    void identityLink(PeigCoreIdRecord actIdRecord, PeigCoreEngine engine)
    throws Exception 
    {
        // getRemoteAimList also sets isAimRequest. After a communication error with the home AIM
        // it returns null, which the check below treats like an empty list.
        List<PeigCoreAimIdRecord> aimList = getRemoteAimList(actIdRecord, engine);
        String oneTimeMessageStr = "";
        char [] oneTimeMessageData = null;
        
        // The multi-use buffer is cleared before the link so that factors verified in an earlier
        // step are not reused here.
        engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        
        /* check local factor usage */
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR))
        {
            // The flags are only switched on here, never off, so values left by an earlier stage
            // on this instance remain in effect.
            isPersonalFactor = true;
        }
		
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR))
        {
            isComfortFactor = true;
        }
        
        // Nothing to link: PEIG_RC_USSP when the request named remote AIMs that could not be
        // resolved, PEIG_RC_NTD when it named none.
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
            // The message text and the optional binary message data are kept for the request sent
            // to the remote AIM further down.
            if (engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE) != null)
            {
                oneTimeMessageStr = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE); 
            }
            
            if (engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE_DATA) != null)
            {
                oneTimeMessageData = engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PEIG_MESSAGE_DATA);
            }            
            
            // With a single candidate the user only confirms the message, and a refusal ends the
            // link with PEIG_RC_NAU as the engine status.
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
                
				// Recorded so that verifyLocalFactor1 does not show the same message again later
				// in this flow.
				isTransactionConfirmed = true;
            }
            else
            {
                // The selection dialog returns the SPID of the AIM the user picked, or null when
                // the user declined. The URL is then copied from the list entry with that SPID; if
                // SPIDs repeat, the last matching entry wins.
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
                // Without a message there is no dialog to let the user choose, so more than one
                // candidate ends the link with PEIG_RC_NTD.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
                return;
            }
        }
        
        // Null when the chosen AIM is not stored locally. The link then uses the URL from the
        // list, and the record is looked up again after the secondary communication.
        remoteIdRecord = engine.getPeigCore().getMemory().findRecord(linkedAimIdRecord.getSpid(), engine.getIndex());
        
        /* get actual action object index */
        int actionIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, engine.getActIdRecord());
        if (actionIndex == Integer.MAX_VALUE) 
        {
            /* no index was found, add PEIG management object to ID */
            PeigCoreExtObjectRecord eobj = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile hdr = new PeigCoreExtObjectProfile();
            
            hdr.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            actIdRecord.addExObjectRecord(eobj, hdr);
            
            actionIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActIdRecord());
        }
        
        // Marks the link as carrying local factors, which makes finishVerifyLocalFactor act on the
        // remote record as well.
        if (isPersonalFactor || isComfortFactor)
        {
            isIlinkLf = true;
        }
        
        // A stored remote record must be active (ID_RECORD_STATUS_ON); an unknown remote AIM is
        // allowed here and resolved later.
        if (remoteIdRecord != null && remoteIdRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON)
        {
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_USSP);
            return;
        }
        
        
        PeigLocalFactorIndex lfIndex = null;
		
		
        if (isPersonalFactor)
        {
            // The personal factor is looked up under the active SPID first and, when missing there
            // (Integer.MIN_VALUE), under the remote SPID if the remote record is known.
            lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, actIdRecord.getSpid());
            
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
                
                // For primary or secondary verification actions of the local link, only the active
                // record's lock is checked. For other actions the lock is checked for the pair of
                // SPIDs, with null standing in for an unknown remote.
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
                
                // A locked factor is shown to the user, marked as locked under its reference id,
                // and raises isLfTimeLockActive, which stops the verification below.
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
                    
                    engine.getLocalFactorMain().getControl().setLfIsLocked(actIdRecord, engine, avi, engine.getLocalFactorMain().getReferenceId(localFactorIndex, actIdRecord.getSpid(), true));
                    
                    isLfTimeLockActive = true;
                }
            }
        }
        
        
        // The comfort factor goes through the same lookup and lock check. lfIndex is overwritten
        // here, so when both factors are requested the later init check sees the comfort factor's
        // index.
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
                    engine.getLocalFactorMain().displayLfIsLocked(actIdRecord.getSpid(), localFactorIndex);
                    
                    engine.getLocalFactorMain().getControl().setLfIsLocked(actIdRecord, engine, avi, engine.getLocalFactorMain().getReferenceId(localFactorIndex, actIdRecord.getSpid(), true));
                    
                    isLfTimeLockActive = true;
                }
            }
        }

        
        /* no verification if local factor (personal factor) is time locked */
        if (isLfTimeLockActive)
        {
            // A time lock ends the link before any remote communication. PEIG_RC_LLF is reported
            // both as the local and as the secondary local-factor status.
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, PeigReturnCode.PEIG_RC_LLF);
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_SECONDARY_LF_STATUS, PeigReturnCode.PEIG_RC_LLF);
            
            return;
        }
        
        /* update local factor */
        engine.getPeigCore().doUpdateLocalFactor(actIdRecord);
        // The engine-level update runs before the management object's own updateLf, which uses the
        // index found or created above.
        engine.getLocalFactorMain().getUpdate().updateLf(actIdRecord, engine, actIdRecord.getExtObjectRecord(actionIndex), engine.getAllActionInputRecords(), localLink);
        
        // When a factor is requested by a WITH_INIT method, an initialization runs if lfIndex has
        // no factor or the factor record has no personal-factor provider entry for the active
        // SPID. isIlinkInitLF then tells the later steps that the factor was created inside this
        // link.
        if (engine.getActionInputRecord() != null && !engine.getActionInputRecord().isClearEmpty())
        {
			if (((engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR) 
				|| engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR)))
				&& ((engine.getActionInputRecord().getAction() == PeigObjectMethod.POM_IDENTITY_LINK_WITH_INIT)
                || engine.getActionInputRecord().getAction() == PeigObjectMethod.POM_ONE_TIME_LINK_WITH_INIT))
			{
				if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE 
					|| engine.getLocalFactorMain().getCurrentLfRecord().get(lfIndex.getLocalFactorIndex())
					.getSpRecordBySpid(actIdRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) == null)
				{
					verifyLocalFactorWithInit1(actIdRecord, engine, true);
		
					setIlinkInitLF(true);
				}
	        }
		}

        
        // A separate PeigCore with the same index, environment and sender performs the link on the
        // remote AIM. Its engine and management object are read after the communication to obtain
        // the remote results.
        PeigCore secondaryPeigCore = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
        PeigCoreActionRecord secondaryActionRecord = new PeigCoreActionRecord();
        
        secondaryActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        
        // The WITH_INIT variants map to their plain link method, both in the action record here
        // and in the secondary engine's method below. Any other engine method is rejected.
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
        
        // The remote side receives the active SPID as target, and the message either as text or,
        // when binary data was supplied, as data only.
        secondaryActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, actIdRecord.getSpid());
        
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
        
        // The factor flags are copied so that the secondary core's management object works on the
        // same factors as this one.
        secondaryPeigCore.getEngine().getExtObject0().isPersonalFactor = isPersonalFactor;
        secondaryPeigCore.getEngine().getExtObject0().isComfortFactor = isComfortFactor;
        
        /* secondary communication */
        for (char[] aimSpid : engine.getSxSpid()) 
        {
            /* already verified Sx SPIDs */
            secondaryPeigCore.getEngine().addSxSpid(aimSpid);
        }
        
        // Mode 2 with the list URL is used when the remote AIM is not stored locally; mode 0 with
        // the stored record's URL is used otherwise.
        try 
        {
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
            // Only the secondary-communication message becomes PEIG_RC_SCE; every other exception
            // propagates to the caller.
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


        
        // The remote SPID joins the engine's Sx list even when the remote status turns out to be
        // an error.
        engine.addSxSpid(secondaryPeigCore.getEngine().getSecSpid());
        
        // A failed remote link passes its status on unchanged and ends the method.
        if (secondaryPeigCore.getEngine().getStatusPeig() != PeigReturnCode.PEIG_RC_OK)
        {
            engine.setStatusPeig(secondaryPeigCore.getEngine().getStatusPeig());
            return;
        }
        
        /* get output from secondary action */
        for (PeigCoreActionRecord secondaryAction : secondaryPeigCore.getEngine().getAllActionInputRecords())
        {
            // Five PEIG map parameters from every POM_SYNCHRONIZE_UPDATE_PEIG_MAP answer are
            // copied field by field into the output record, whose action is switched to that
            // method.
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
        
        // After a mode-2 link the remote record can now exist locally, so it is looked up again.
        // If it is still missing, the link cannot continue and an exception is thrown.
        if (remoteIdRecord == null) 
        {
            /* update reference to remote PEIG ID */
            remoteIdRecord = engine.getPeigCore().getMemory().findRecord(linkedAimIdRecord.getSpid(), engine.getIndex());
        }
        
        if (remoteIdRecord == null) 
        {
            /* remote PEIG ID is required */
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        

        // The remote SPID and URL are returned to the caller as POMP_REMOTE_AIM.
        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_REMOTE_AIM, remoteIdRecord.getSpid(), remoteIdRecord.getAimUrl().toCharArray());
		
		// Local-factor reporting. When a lock is active, the secondary core's status is passed on
		// if it has one, and PEIG_RC_LLF otherwise. Without a lock, the remote verification is
		// finished first, and its status decides how the local factor is handled.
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
            	// The remote side's verification is finished on the secondary engine with its
            	// secondary record. The active record is passed as the remote one and no response
            	// is given, so the waiting state stays open.
            	finishVerifyLocalFactor(secondaryPeigCore.getEngine().getActSecIdRecord(), secondaryPeigCore.getEngine(), actIdRecord, null, PeigObjectParameter.POMP_NONE);
                        
            	// If the secondary core's management object holds no status (PEIG_RC_UNKNOWN), the
            	// PO_PROF_LF_STATUS returned by the remote AIM is used instead when present.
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
                    // PEIG_RC_OK or PEIG_RC_ALF from the remote side leads to a real verification
                    // of the local factor.
                    if (isPersonalFactor || isComfortFactor)
                    {
                        verifyIdentityLinkLocalFactor(engine, false);
                    }
                } 
                else 
                {
                    // When the factor was created inside this link, the postponed POM_INIT AOK and
                    // the waiting state are withdrawn, and verifyIdentityLinkLocalFactor reports
                    // PEIG_RC_NTD. The flag is cleared first because that method returns at once
                    // while it is set.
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
                        // A remote PEIG_RC_KO still leads to a local verification; every other
                        // remote status is answered with PEIG_RC_NTD.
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

        	// Together with the substitute flag copied just before, the time locks of the
        	// secondary local-factor main are merged into the primary one, limited to the factors
        	// it actually used. This runs whether or not a lock was active.
        	engine.getLocalFactorMain().mergeTimeLock(secondaryPeigCore.getEngine().getLocalFactorMain().getTimeLock(), null,
            	secondaryPeigCore.getEngine().getLocalFactorMain().getReallyUsedLF());
        }
    }


    /*
     * Executes PEIG management object methods.
     *
     */

    /**
     * Replica identity link with action from input record
     * @param pCI - identity of active AIM
     * @param engine - PEIG core engine
     * @param initTime - clean input auth vector and output action record first
     * @throws Exception
     */
    boolean replicaIdentityLink(PeigCoreIdRecord pCI, PeigCoreEngine engine, boolean initTime)
            throws Exception {

        // Do not replica identity link if secondary AIM is replica identity link
        if ((engine.getPeigCore() != null) &&
                (engine.getPeigCore().isSecondaryAimCommunication())) {
            return false;
        }
        if ((engine.getSecondaryPeigCore() != null) &&
                (engine.getSecondaryPeigCore().isSecondaryAimCommunication())) {
            return false;
        }

        if (initTime) { // initTime test

            engine.cleanInputAuthVector();
            engine.cleanOutputActionRecord();

        } // initTime test

        // Each entry of rIdList is a target AIM. A known one carries only its SPID and is reached
        // through the stored record. An unknown one also carries the URL from the secondary value
        // of a POMP_REPLICA_REMOTE_AIM parameter with the same SPID.
        List<PeigCoreAimIdRecord> rIdList = new ArrayList<>();

        // Create list of remote AIM
        if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty()) &&
                engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM)) {

            // Get list of REMOTE AIM
            List<PeigCoreActionParameter> parameters = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM);
            // Loop over input parameter list
            for (PeigCoreActionParameter actionParameter : parameters) {
                // Make new target Aim
                PeigCoreAimIdRecord targetAim = new PeigCoreAimIdRecord();

                targetAim.setSpid(actionParameter.getCharParameterValue());
                // Does AIM exists on this server?
                if (engine.getPeigCore().getMemory().findRecord(targetAim.getSpid(), engine.getIndex()) !=null) {
                    rIdList.add(targetAim);
                    continue;
                }

                // Does request contains targetAimUrl
                for (PeigCoreActionParameter aP : parameters) {
                    PeigCoreAimIdRecord targetId = new PeigCoreAimIdRecord();
                    targetId.setSpid(aP.getCharParameterValue());
                    targetId.setAimUrl(new String(aP.getCharParameterSecondaryValue()));
                    if (Arrays.areEqual(targetAim.getSpid(), targetId.getSpid())) {
                        // Every parameter with a matching SPID adds an entry, so repeated
                        // parameters yield repeated targets.
                        rIdList.add(targetId);
                    }
                }
            }
        }

        // if AIM localization is missing throw unsupported exception
        if (rIdList.isEmpty()) {
            // Neither a stored AIM nor a URL for an unknown one was supplied, so there is no
            // target to link.
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Initialize PEIG core for secondary AIM process
        PeigCore peigCorePom = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(),
                                            engine.getPeigCore().getR5Sender());
        // Create common parameters for target AIM
        PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
        // One action record, carrying the active SPID as target, is shared by all targets. PEIG
        // map records fetched for unknown targets are appended to the same list, so later targets
        // receive them too.
        actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        actionRecord.setAction(PeigObjectMethod.POM_REPLICA_IDENTITY_LINK);
        actionRecord.addActionParameter(
                PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID,
                pCI.getSpid());

        List<PeigCoreActionRecord> arIn = new ArrayList<>();
        arIn.add(actionRecord);

        // Prepare secondary AIM process
        peigCorePom.getEngine().setoType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        peigCorePom.getEngine().setoMethod( PeigObjectMethod.POM_REPLICA_IDENTITY_LINK);

        // Open secondary AIMs
        for (PeigCoreAimIdRecord idRecord : rIdList) {

            // The field remoteIdRecord is overwritten for each target and ends up holding the last
            // one looked up.
            remoteIdRecord = engine.getPeigCore().getMemory().findRecord(idRecord.getSpid(),engine.getIndex());

            // Set transitive AIM SPIDs
            for (char[] sxSpid: engine.getSxSpid()) {
                peigCorePom.getEngine().addSxSpid(sxSpid);
            }

            try {
                // For an AIM not stored locally, the home PEIG map is fetched first, with
                // redundant home AIMs refreshed, and the records are sent along in mode 2.
                // getHomePeigMap can change the engine status, and any status other than OK ends
                // the replica link with false.
                if (remoteIdRecord == null) {

                    // Init remote AIM by peigMap - for universal remote AIM

                    List<PeigCoreActionRecord> peigARList;

                    // Init remote AIM by peigMap
                    try {
                        peigARList = getHomePeigMap(idRecord.getSpid(), idRecord.getAimUrl(), pCI, engine, true);
                        if (engine.getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                            engine.setStatusPeig(peigCorePom.getEngine().getStatusPeig());
                            return false;
                        }
                    } catch (Exception e) {
                        if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                            engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
                            return false;
                        } else {
                            throw e;
                        }
                    }

                    // Append peigMap records to secondary AIM common parameters
                    if (peigARList != null) {
                        for (PeigCoreActionRecord ar: peigARList) {
                            arIn.add(ar);
                        }
                    }

                    // setup PEIG secondary core to replica identity link init state
                    peigCorePom.getEngine().setReplicaIdentityLinkInit(true);

                    // Open and AIM session for remote AIM
                    peigCorePom.secondaryAimCommunication(peigCorePom.getEngine(), idRecord.getAimUrl(),idRecord.getSpid(),
                            arIn, 2, true, false, false);

                } else {

                    // Open and AIM session for local AIM
                    peigCorePom.secondaryAimCommunication(peigCorePom.getEngine(), remoteIdRecord.getAimUrl(),remoteIdRecord.getSpid(),
                            arIn, 0, true, false, false);
                }

            } catch (Exception e) {
                // A network failure with any target ends the whole replica link with PEIG_RC_SCE;
                // targets after it are not contacted.
                if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
                    return false;
                } else {
                    throw e;
                }
            }

            // Store secondary SPID to list - only for output to AIM
            engine.addSxSpid(peigCorePom.getEngine().getSecSpid());

            // Test return code
            if (peigCorePom.getEngine().getStatusPeig() != PeigReturnCode.PEIG_RC_OK) {
                // A non-OK answer from any target is passed on and ends the method with false.
                // Output records already added for earlier targets stay in the output.
                engine.setStatusPeig(peigCorePom.getEngine().getStatusPeig());
                return false;
            }

            // get useful action record

            PeigCoreActionRecord tmpRecord = new PeigCoreActionRecord();

            // From the answers, four PEIG map parameters are gathered into one new output record
            // per target; the one-time id that identityLink also copies is not among them.
            for (PeigCoreActionRecord action : peigCorePom.getEngine().getAllActionInputRecords()) {
                // store record with synchronized peigMap to output action record
                if (action.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP) {
                    tmpRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP);
                    List<PeigCoreActionParameter> pList =  action.getParameters();
                    for (int i = 0; i < pList.size() ; i++) {
                        if (pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REFERENCE_AIM_SPID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_IL_PID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_USER_REFERENCE_ID ||
                                pList.get(i).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE ) {
                            PeigCoreActionParameter tmpPar = new PeigCoreActionParameter();
                            tmpPar.setParameterName(pList.get(i).getParameterName());
                            tmpPar.setByteParameterValue(pList.get(i).getByteParameterValue());
                            tmpPar.setByteParameterSecondaryValue(pList.get(i).getByteParameterSecondaryValue());
                            tmpPar.setCharParameterValue(pList.get(i).getCharParameterValue());
                            tmpPar.setCharParameterSecondaryValue(pList.get(i).getCharParameterSecondaryValue());
                            tmpRecord.addParameter(tmpPar);
                        }
                    }
                }
            }

            // set synchronized peigMap to output action record
            engine.addActionOutputRecord(tmpRecord);
        }

        // set peigCore for secondary AIM access to engine
        engine.setSecondaryPeigCore(peigCorePom);
        // True only when every target answered PEIG_RC_OK. The single secondary core used for all
        // targets stays attached to the engine for the following steps.
        return true;
    }

    /**
     * Update local factor on secondary remote AIM and optionally verify it.
     *
     * @param engine - PEIG core engine
     * @param isLoginSequence - verify local factor by secondary remote AIM
     **/
    void secondaryLink(PeigCoreEngine engine,
                       boolean isLoginSequence
    ) throws Exception {

        // pom is the index of the management object on the secondary identity record. It is
        // created when missing, so updateLf normally receives a real record.
        int pom;

        // search static index for secondary remote AIM
        pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActSecIdRecord());

        // test if secondary remote AIM has IL-link static object
        if (pom == Integer.MAX_VALUE) {
            // make new index for IL-link remote AIM
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set external object type to IL-link static object
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            engine.getActSecIdRecord().addExObjectRecord(oR, oP);

            // search static index for secondary remote AIM IL-link object
            pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, engine.getActSecIdRecord());
        }

        // update LF on secondary remote AIM
        engine.getLocalFactorMain().getUpdate().updateLf(engine.getActSecIdRecord(), engine, engine.getActSecIdRecord().getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);
        // In a login sequence the buffer is cleared and the secondary status reset, then each
        // requested factor is verified against the secondary record. Its index is marked for
        // multi-use so the following local verification can reuse it, and the factor is named in
        // the output as verified. A comfort result overwrites a personal one in secondaryLfStatus.
        if (isLoginSequence) {
            // verify LF by secondary remote AIM
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
            secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
            if (isPersonalFactor) {
                secondaryLfStatus = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActSecIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, true,false);
                PeigLocalFactorIndex lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                        engine.getActSecIdRecord().getSpid());
                if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().setLocalFactorBufferMultiuse(lfIndex.getLocalFactorIndex());
                }
                // append to list of verified PEIG
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
            }
            if (isComfortFactor) {
                secondaryLfStatus = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActSecIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_COMFORT_FACTOR, true, false);
                PeigLocalFactorIndex lfIndex = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                        engine.getActSecIdRecord().getSpid());
                if (lfIndex.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    // When the personal factor stands in for the comfort factor, the personal
                    // factor's index is the one marked for multi-use.
                    if (engine.getLocalFactorMain().getUtils().isPersonalFactorSubstitutesComfortFactor()) {
                        engine.getLocalFactorMain().setLocalFactorBufferMultiuse(engine.getLocalFactorMain().getPersonalFactorIndex());
                    } else {
                        engine.getLocalFactorMain().setLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
                    }
                }
                // append to list of verified PEIG
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_USE_COMFORT_FACTOR);
            }
        }
    }

    /**
     * Finish identity link process
     * @param pCI - PEIG core id record
     * @param engine - PEIG core engine
     * @param idRsp - DRALENIA response
     * @throws Exception
     */
    void identityLinkEnd(PeigCoreIdRecord pCI, PeigCoreEngine engine, ADUCIDresponse idRsp) throws Exception {

        // continue to finish PEIG verification
        PeigObjectParameter verification = PeigObjectParameter.POMP_NONE;

        // call finish verify LF sequences
        finishVerifyLocalFactor(pCI, engine, remoteIdRecord, null, verification);

        // test if identity link is OK - request to stop waiting - no process on error
        if (idRsp.getAok() != null) {

            // Waiting stops and the status becomes OK only when the response carries an AOK.
            // Without one, the status is left as finishVerifyLocalFactor and earlier steps set it.
            if (engine.getWaitingControl() != null) {
                engine.getWaitingControl().setWaitingRequest(false);
            }

            engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        }
    }

    /**
     * Verify local factor for identity link
     *
     * @param engine - PEIG core engine
     * @param forVerification - if set, only NTD status is reported instead of verifying LF
     * @throws Exception
     */
    private void verifyIdentityLinkLocalFactor(PeigCoreEngine engine, boolean forVerification) throws Exception {

        // if local factor are initiated escape this method
        if (isIlinkInitLF()) {
            // A factor created inside the link is not verified again here; identityLink clears
            // this flag first when it wants the NTD report.
            return;
        }

        // Is object method PEIG_IDENTITY_LINK class POM_VERIFY_LF?
        if (PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF,
                engine.getActIdRecord()) == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // verify LF and prepare end of identity link sequence
        if (!forVerification) {

            // When both factors are requested the comfort result overwrites the personal one.
            // PEIG_RC_UNKNOWN at the end means nothing was verified and nothing is reported.
            PeigReturnCode returnCode = PeigReturnCode.PEIG_RC_UNKNOWN;

            // verify LF preference by POMP parameters
            if (isPersonalFactor) {
                returnCode = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, true, false);
            }

            if (isComfortFactor) {
                returnCode = engine.getLocalFactorMain().getControl().verifyLocalFactor(engine.getActIdRecord(), engine,
                        PeigObjectParameter.POMP_USE_COMFORT_FACTOR, true, false);
            }

            if (returnCode != PeigReturnCode.PEIG_RC_UNKNOWN) {
                // report LF verification status
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, returnCode);
            }

            // set object type and method for positive end of sequence
            engine.setoType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            // The engine is steered to POM_PEIG_IDENTITY_LINK_END, and the AOK is postponed for
            // that method, so identityLinkEnd finishes the link in a later step.
            engine.setoMethod(PeigObjectMethod.POM_PEIG_IDENTITY_LINK_END);

            // set future flow for positive end
            engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_PEIG_IDENTITY_LINK_END);

            // Only a successful secondary verification confirms the factors on the secondary
            // engine, using that engine's secondary identity record.
            if (secondaryLfStatus == PeigReturnCode.PEIG_RC_OK) {
                if (isPersonalFactor) {
                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain().getUtils()
                            .confirmPersonalFactorSuccess(
                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord(),
                                    engine.getSecondaryPeigCore().getEngine(),
                                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain()
                                            .getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid()),
                                    PeigObjectParameter.POMP_NONE);
                }
                if (isComfortFactor) {
                    engine.getSecondaryPeigCore().getEngine().getLocalFactorMain().getUtils()
                            .confirmComfortFactorSuccess(
                                    engine.getSecondaryPeigCore().getEngine().getActSecIdRecord(),
                                    engine.getSecondaryPeigCore().getEngine(),
                                    PeigObjectParameter.POMP_NONE);
                }
            }
        } else {
            // set NTD as LF status
            engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS,
                    PeigReturnCode.PEIG_RC_NTD);
        }

        // reset LF multiuse buffer flags
        PeigLocalFactorIndex pI;
        // The multi-use marks set during the link are removed again: for the factor found under
        // the active SPID, or otherwise under the secondary core's SPID. For the comfort factor
        // the comfort-factor index is cleared as well.
        if (isPersonalFactor) {
            pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                    engine.getActIdRecord().getSpid());
            if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
            } else {
                // delete remote LF for secondary remote AIM
                pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                        engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid());
                if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                }
            }
        }
        if (isComfortFactor) {
            pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                    engine.getActIdRecord().getSpid());
            if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
            } else {
                // delete remote LF for secondary remote AIM
                pI = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                        engine.getSecondaryPeigCore().getEngine().getActSecIdRecord().getSpid());
                if (pI.getLocalFactorIndex() != Integer.MIN_VALUE) {
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(pI.getLocalFactorIndex());
                    engine.getLocalFactorMain().resetLocalFactorBufferMultiuse(engine.getLocalFactorMain().getComfortFactorIndex());
                }
            }
        }
    }

    /**
     * PEIG Core read method
     *
     * @param activeIdentityRecord - active AIM identity record
     * @param engine - PEIG Core engine
     * @throws Exception
     */
    void read(PeigCoreIdRecord activeIdentityRecord, PeigCoreEngine engine) throws Exception {

        // get index of object method READ
        int pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_READ, activeIdentityRecord);
        // test if AIM has object method READ
        if (pom == Integer.MAX_VALUE) {

            // make dynamic index for object
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set object type
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            activeIdentityRecord.addExObjectRecord(oR, oP);

            // get index of object method ENTER_MEETING_ROOM_BY_STORY
            pom = PeigCoreMath.findExtObject(
                    null,
                    EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_ENTER_MEETING_ROOM_BY_STORY,
                    activeIdentityRecord);
        }

        // update LF
        engine.getLocalFactorMain().getUpdate().updateLf(activeIdentityRecord, engine,
                activeIdentityRecord.getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);

        if (pom != Integer.MAX_VALUE) {

            // set object name for object in record
            if ((activeIdentityRecord.getExtObjectRecord(pom)).getObjectName() != null) {
                // The object name is copied into the output only when the record has one.
                engine.getActionOutputRecord().setObjectName(
                        (activeIdentityRecord.getExtObjectRecord(pom)).getObjectName());
            }
            // set object type for object in record
            engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

            // Get access rights on object
            if (activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(0) != null) {
                // Execute rights are listed from position 0 until the first position whose SPID is
                // null. The guard above makes sure position 0 exists before the do-while reads it.
                int oPom = 0;
                do {
                    engine.getActionOutputRecord().addObjectAccessRight(
                            activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(oPom),
                            activeIdentityRecord.getExtObjectProfile(pom).getMethodOfObjectExecuteRight(oPom));
                    oPom = oPom + 1;
                } while (activeIdentityRecord.getExtObjectProfile(pom).getSpidOfObjectExecuteRight(oPom) != null);
            }
        } else { // Else set non target domain error code
            // Without a usable object index, the read ends with PEIG_RC_NTD as the engine status.
            engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
        }
    }

    /**
     * PEIG Core list object for active AIM
     *
     * @param activeIdentityRecord - active AIM identity record
     * @param engine - PEIG Core engine
     * @throws Exception
     */
    void list(PeigCoreIdRecord activeIdentityRecord, PeigCoreEngine engine) throws Exception {

        // get index of object method LIST
        int pom = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_LIST, activeIdentityRecord);
        // create dynamic record if LIST not found
        if (pom == Integer.MAX_VALUE) {

            // make dynamic index for object method
            PeigCoreExtObjectRecord oR = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile oP = new PeigCoreExtObjectProfile();

            // set object type
            oP.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            activeIdentityRecord.addExObjectRecord(oR, oP);

            // get index of object
            pom = PeigCoreMath.findExtObject(
                    null,
                    EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                    PeigObjectMethod.POM_INIT,
                    activeIdentityRecord);
        }

        // update LF
        engine.getLocalFactorMain().getUpdate().updateLf(activeIdentityRecord, engine,
                activeIdentityRecord.getExtObjectRecord(pom), engine.getAllActionInputRecords(), localLink);

        // list object in active identity record
        for (int i = 0; i <= engine.getActIdRecord().getLastExtObjectIndex(); i++) {
            // get object type
            EOPTypeName object = engine.getActIdRecord().getExtObjectProfile(i).getExtObjectType();
            // The objects listed are those of the engine's active identity record, up to
            // getLastExtObjectIndex inclusive. Static object types are listed by their type value,
            // and other objects by the name stored in their record.
            if (PeigCoreMath.isStaticType(object)) { // test static type EXT_OBJECT

                // add object name to output action record
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.PO_PAR_OBJECT_NAME, object.getValue().toCharArray());
            } else {
                // add object name to output action record
                engine.getActionOutputRecord().addActionParameter(
                        PeigObjectParameter.PO_PAR_OBJECT_NAME,
                        engine.getActIdRecord().getExtObjectRecord(i).getObjectName());
            }
        }
    }


    /*
     * PEIG management external object: local input enabling, the fix-code flow,
     * off-line login output generation and remote AIM removal.
     */

	/*
	 * Enable local access to certain external objects
	 * @param actIdRecord				identity record
	 * @param e							peig core engine object
	 * @throws 	Exception				thrown in case of an exception
	 */
	void enableLocalInput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e) throws Exception {
		// Registers a local execute right on the management object. The request must name an
		// internal method (POMP_LOCAL_INPUT_METOD_INTERNAL_NAME) and a local index, and may
		// replace the signature coding name. The pair is stored in the object profile and added to
		// the local server's index map.
		final EOPTypeName cMgmt = EOPTypeName.EOP_TYPE_0_PEIG_MGMT;
		final PeigObjectMethod cActionMgmt = PeigObjectMethod.POM_ENABLE_LOCAL_INPUT;
		char[] cActionParamLocalIndex = null;
		int lExObjectIndex = PeigCoreMath.findExtObject(null, cMgmt, cActionMgmt, actIdRecord);
		if (lExObjectIndex == Integer.MAX_VALUE) {
			/* create new ExternalObjectRecord - enableLocalInput */
			PeigCoreExtObjectRecord lExObject = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile lExT = new PeigCoreExtObjectProfile();
			lExT.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			actIdRecord.addExObjectRecord(lExObject, lExT);
			lExObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_ENABLE_LOCAL_INPUT, actIdRecord);
		}
		/* check local factors - enableLocalInput */
		e.getLocalFactorMain().getUpdate().updateLf(actIdRecord, e, actIdRecord
				.getExtObjectRecord(lExObjectIndex),
				e.getAllActionInputRecords(), this.localLink);
		// POM_UNKNOWN stays when the input record is null or lacks the method name; that case is
		// rejected below.
		PeigObjectMethod lActionParam_InternalName = PeigObjectMethod.POM_UNKNOWN;
		if (e.getActionInputRecord()!=null){
			// An empty input record is rejected at once, before any parameter is read.
			if (e.getActionInputRecord().isClearEmpty()){
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}else{
				/* check action parameters */
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME)) { //parameter 1
					/* internal signature name*/
					actIdRecord.getExtObjectProfile(lExObjectIndex)
							.setSignatureCodingName(e.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME));
				}/*end of if new signature name for remote object profile update*/
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_METOD_INTERNAL_NAME)) { //parameter 2
					// The method name is converted by PeigCoreR5Convertor_ref; a result of
					// POM_UNKNOWN is rejected below in the same way as a missing name.
					lActionParam_InternalName = PeigCoreR5Convertor_ref
							.doPeigExMethod(e.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_METOD_INTERNAL_NAME));
				}/*end of if method internal name */
				if (e.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_INDEX_NAME)) {//parameter 3
					cActionParamLocalIndex = e.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_LOCAL_INPUT_INDEX_NAME);
				}/*end of local index */
			}/*end of if clear empty*/
		}/*end of if action record is not null*/
		if (lActionParam_InternalName == PeigObjectMethod.POM_UNKNOWN){
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");			
		}else if (cActionParamLocalIndex ==null) {
			throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");						
		}else{
			actIdRecord.getExtObjectProfile(lExObjectIndex)
			.setObjectLocalExecuteRight(cActionParamLocalIndex, lActionParam_InternalName);
			// The map entry also records the engine's external object index alongside the local
			// index and method.
			PeigCoreLocalServer.addMapIndex(cActionParamLocalIndex,lActionParam_InternalName,e.getExObjectIndex(),actIdRecord);
		}
		e.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
	}

	/*
	 * Use external QR save result 
	 * 	 
	 * param	input				PEI G core input object
	 * param	index				index of identity
	 * param 	envSecTemp			environment record
	 * param	sender				PEI G sender
	 * @throws Exception			thrown in case of an exception
	 */
	PeigCoreResult fixCodeQr( final PeigCoreInput input, final int index, final PeigCoreEnv envSecTemp, final PeigSender sender) throws Exception {
		// Uses the AIM URL from the input object as the target of the fix-code exchange.
		return fixCode(input.getAimUrl(),index,envSecTemp,sender,input);
	}
	
	/*
	 * Use external QR save result 
	 * 	 
	 * param	cAimId				AIM URL
	 * param	index				index of identity
	 * param 	envSecTemp			environment record
	 * param	sender				PEI G sender
	 * param	input				PEI G core input object
	 * @throws Exception			thrown in case of an exception
	 */
	PeigCoreResult fixCode( final String cAimId, final int index, final PeigCoreEnv envSecTemp, final PeigSender sender, final PeigCoreInput input) throws Exception {
		// Runs a fix-code exchange on a separate PeigCore. POM_PEIG_FIX_CODE is sent to the AIM at
		// cAimId, and the local link object of the answering identity is updated. The request's
		// local parameters then go out in a second record, and the answer becomes a
		// PeigCoreResult. Returns null when the first exchange fails.
		final PeigCore pCoreTemp = new PeigCore(index, envSecTemp, sender);
		final PeigObjectMethod lMethod = PeigObjectMethod.POM_PEIG_FIX_CODE;
		final PeigObjectMethod lExlMethod = PeigObjectMethod.POM_PEIG_LOCAL_LINK;
		final List<PeigCoreActionRecord> lActionList = new ArrayList<PeigCoreActionRecord>();
		PeigCoreActionRecord lActionOutRec = new PeigCoreActionRecord();lActionOutRec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		lActionOutRec.setAction(lMethod);
		lActionList.add(lActionOutRec);
		try{
			// Mode 0 with an empty SPID; the answering identity's SPID is read from getSecSpid
			// afterwards and added to the Sx list.
			pCoreTemp.secondaryAimCommunication(pCoreTemp.getEngine(), cAimId, "".toCharArray(), lActionList, 0, true, false, true);
			pCoreTemp.getEngine().addSxSpid(pCoreTemp.getEngine().getSecSpid());
		}catch (Exception e){
			// A network failure becomes PEIG_RC_NTE on the temporary engine and is then handled
			// like any other failed status below.
			if ("PEIG Core - secondary communication error ".equals(e.getMessage()))  {
				pCoreTemp.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_NTE);
			}else{
				throw e;
			}
		}	
		// On failure the temporary engine takes the secondary SPID and shows its status as the
		// final GUI signal, and the caller receives null.
		if (pCoreTemp.getEngine().getStatusPeig()!=PeigReturnCode.PEIG_RC_OK) {
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setFinalGuiSignals(pCoreTemp.getEngine().getStatusPeig());
			return null;
		}else {
			// On success the display for the answering identity is shown before the local-factor
			// work starts.
			envSecTemp.getIO().showDisplay(pCoreTemp.getEngine().getSecSpid(), 
					pCoreTemp.getGuiControl(),pCoreTemp.getEngine().getIndex());
		}
		// The local link object is found on, or added to, the secondary identity record of the
		// temporary engine.
		int lLocalIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, lExlMethod, pCoreTemp.getEngine().getActSecIdRecord());
		if (lLocalIndex == Integer.MAX_VALUE) {
			/* create new ExternalObjectRecord - fixcode local reference */
			PeigCoreExtObjectRecord lExObject = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile lExT = new PeigCoreExtObjectProfile();
			lExT.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			pCoreTemp.getEngine().getActSecIdRecord().addExObjectRecord(lExObject, lExT);
			lLocalIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_PEIG_LOCAL_LINK, pCoreTemp.getEngine().getActSecIdRecord());
		}
		/* check local factors - fixcode local reference */
		pCoreTemp.getEngine().getLocalFactorMain().getUpdate()
				.updateLf(pCoreTemp.getEngine().getActSecIdRecord(), pCoreTemp.getEngine(), pCoreTemp.getEngine().getActSecIdRecord()
				.getExtObjectRecord(lLocalIndex),
				pCoreTemp.getEngine().getAllActionInputRecords(), localLink);
		/* save local factor */
		lActionOutRec = new PeigCoreActionRecord();
		lActionOutRec.setAction(lMethod);
		lActionOutRec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		/*-----------------------------------------------------------------*/
		final LocalParameterType[] lLocalParameters = input.getLocalParameters();
		if (lLocalParameters!=null && input.getLocalParameters().length>0) {
			for (int r=0; r<input.getLocalParameters().length; r++) {
				lActionOutRec.addActionParameter(PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,
						PeigCoreR5Convertor_ref.doPeigLocalParameterName(input.getLocalParameters()[r]),
						PeigCoreR5Convertor_ref.doPeigLocalParameterValue(input.getLocalParameters()[r]));
			}			
		}
		/*-------------------------------------------------------------------*/
		pCoreTemp.getEngine().setActionOutputRecord(lActionOutRec);
		// The second record is set as the engine's output before secondaryAimWaitServiceCall at
		// the same AIM URL. The answer read below is the engine's input record after that call.
		pCoreTemp.secondaryAimWaitServiceCall(cAimId);
		// check if is action parameter return code
		PeigReturnCode lReturnCode = PeigReturnCode.PEIG_RC_UNKNOWN;
		// A missing input record, an empty one or a missing POMP_R_STATUS leaves the code at
		// PEIG_RC_UNKNOWN.
		if (pCoreTemp.getEngine().getActionInputRecord() != null) {
			if (!pCoreTemp.getEngine().getActionInputRecord().isClearEmpty())		{
				if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
					lReturnCode = pCoreTemp.getEngine().getActionInputRecord().getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				}
			}
		}//end of return code test
		PeigCoreResult peigCoreResultObject = new PeigCoreResult();
		// Only OK together with a POMP_R_RETURN_URI yields OPEN_URL. The result then carries the
		// returned local parameters, the URI, the interface version and the temporary core's
		// authentication id and key. Every other case yields NOTHING_TO_DO.
		if (PeigReturnCode.PEIG_RC_OK ==lReturnCode) { // return code is OK
			// check if action parameter return URI
			if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_R_RETURN_URI)) { // return URI
				// add Local parameters to output object
				if (pCoreTemp.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_LOCAL_PARAMETER)){
					// Returned local parameters are read by position from 0 until the first
					// missing name; each value is the secondary value at the same position.
					int j=0;
					char[] lLocalParameterName;
					char[] lLocalParameterValue;
					lLocalParameterName = pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(
							PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
					while (lLocalParameterName!=null) {
						lLocalParameterValue = pCoreTemp.getEngine().getActionInputRecord().getCharSecondaryActionParameter(
								PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
						peigCoreResultObject.addLocalParameters(PeigCoreR5Convertor_ref.doR5LocalParameter(lLocalParameterName, lLocalParameterValue)	);
						j++;
						lLocalParameterName = pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(
								PeigObjectParameter.PO_PAR_LOCAL_PARAMETER,j);
					}
				}
				peigCoreResultObject.setPeigReturnName(new String(
						pCoreTemp.getEngine().getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_R_RETURN_URI)));
				peigCoreResultObject.setVersion(PeigCoreR5Convertor_ref
						.doR5LocalIntefaceVersion()	);
				peigCoreResultObject.setAuthId(pCoreTemp.getAuthId2());
				peigCoreResultObject.setAuthKey(pCoreTemp.getSecAuthKey());
				peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.OPEN_URL);
			}else{
				// return code is OK, but return URI is missing!
				peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
			}
		}else{			
			peigCoreResultObject.setPeigFinalAction(PeigFinalActionType.NOTHING_TO_DO);
		}
		// Final GUI signal: OK and NTD are both shown as success and set the status to OK. Any
		// other code, including UNKNOWN, is shown as PEIG_RC_ERR.
		if (PeigReturnCode.PEIG_RC_OK != lReturnCode
				&& PeigReturnCode.PEIG_RC_NTD != lReturnCode ) {
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_ERR);
		}else{
			pCoreTemp.getEngine().setSpid(Arrays.clone(pCoreTemp.getEngine().getSecSpid()));
			pCoreTemp.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);
			pCoreTemp.getEngine().setFinalGuiSignals(PeigReturnCode.PEIG_RC_OK);
		}
		return peigCoreResultObject;
	}
	
	/*
	 * Get GUI output of PEI G Core offline login
	 * @param	actIdRecord		identity object
	 * @param 	e				PEI G core engine object
	 * @param 	inputObject		PEI G core input object
	 * @throws 	Exception		thrown in case of an exception
	 */
	PeigCoreOffLineLoginData offLineLoginGuiOutput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e, final PeigCoreInput inputObject) throws Exception{
		// Builds the off-line login data for the identity: login name and number plus a one-time
		// password. The OTP is derived from the identity's off-line authentication value, which is
		// passed with the personal-factor secret to getLocalDecryptMessage. A non-empty off-line
		// parameter must first be confirmed by the user and is then mixed into the binding key.
		// With a binding key the OTP is derived from that key, otherwise from a time counter.
		// Returns null for a null identity, a refused transaction or a missing off-line value.
		byte[] cBindingKey = null;
		PeigCoreOffLineLoginData lOfLOTPObject = new PeigCoreOffLineLoginData();
		if (actIdRecord != null){
			// All off-line settings are read from the profile of the management object found for
			// POM_VERIFY_LF.
			final int cExOffLine = 
					PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
							PeigObjectMethod.POM_VERIFY_LF,
							actIdRecord);
			final PeigCoreExtObjectProfile cExOffLineProfile = actIdRecord.getExtObjectProfile(cExOffLine);
			lOfLOTPObject.setSpid(actIdRecord.getSpid());
			lOfLOTPObject.setUserName(actIdRecord.getOffLineLoginName());
			lOfLOTPObject.setUserNumber(actIdRecord.getOffLineLoginNumber());
			/* binding key obtain */
			if (inputObject!=null  && inputObject.getBindingKey()!=null) {
				cBindingKey = Arrays.clone(inputObject.getBindingKey());
			}
			if (inputObject!=null && inputObject.getOffLineParameter()!=null && 
					!("".equals(inputObject.getOffLineParameter()))
					) {
				/* off-line transaction confirm */
				final boolean confirmTransaction = e.getPeigCore().getIO()
						.confirmGenericOffLineTransaction
						(e.getSpid(),inputObject.getOffLineParameter(),cExOffLineProfile.getOffLineTransactionTemplate());
				// After confirmation the binding key becomes the off-line parameter bytes, then
				// the transaction template bytes, then the previous binding key, which may be
				// null. Both strings are encoded with the profile's reference coding name, so an
				// unknown name makes getBytes throw. For example, parameter "12" and template "T"
				// in a single-byte coding contribute three bytes ahead of the old key.
				if ( confirmTransaction ){
					/* combine off-line parameter, transaction template and binding key */
					cBindingKey = Arrays.clone(PeigCoreMath.concatOf(
							inputObject.getOffLineParameter()
							.getBytes(cExOffLineProfile.getOffLineReferenceCodingName()),
								cExOffLineProfile.getOffLineTransactionTemplate()
									.getBytes(cExOffLineProfile.getOffLineReferenceCodingName()),cBindingKey
								));
				}else{
					/* transaction was not confirmed */
					e.getActionOutputRecord().addStatusParameter(PeigObjectParameter.POMP_R_STATUS, PeigReturnCode.PEIG_RC_NAU);
					// A refusal is reported as POMP_R_STATUS = PEIG_RC_NAU with an OK engine
					// status, and no login data is returned.
					e.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
					return null;
				}
			}//end of off-line parameter, transaction template and binding key	
			/* test a personal factor */
			final byte[] cLocalPersonalFactor = e.getLocalFactorMain().getControl().getPersonalFactorSecret(actIdRecord, e);
			/* search object offLine auth Value*/
			byte[] lOfLAuth = null;
			// Only the first off-line buffer entry of type AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH is
			// used; later entries of that type are ignored.
			final Iterator<PeigCoreAuthVector> lOfLIterator = actIdRecord.getOffLineBuffer().iterator();
			while (lOfLIterator.hasNext()) {
				final PeigCoreAuthVector tempOfLAuthVector = lOfLIterator.next();
				if (tempOfLAuthVector.getType() == AuthVectorType.AUTH_VECTOR_ITEM_CORE_OFF_LINE_AUTH){
					lOfLAuth = Arrays.clone(tempOfLAuthVector.getAuthValue());
					break;
				}
			}//end of search object offLine auth Value				
			// Without that entry no OTP can be made. The warning tells apart a personal factor
			// that exists as a reference, where only the off-line reference is missing, from a
			// personal factor that is missing altogether.
			if (lOfLAuth == null){
				/* search personal security factor */
				PeigLocalFactorIndex lLocalFactorIndexObject;
				// Search for Personal Factor
				lLocalFactorIndexObject = e.getLocalFactorMain().getLocalFactorIndexByAuthVector(AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, actIdRecord.getSpid());
				/* personal factor exists and is a reference - the off-line reference is missing */
				if ((lLocalFactorIndexObject.getLocalFactorIndex() != Integer.MIN_VALUE)&&
						(e.getLocalFactorMain().isLfReference(lLocalFactorIndexObject))
						){
					e.getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.MISSING_OFF_LINE_REFERENCE);
				}else{
					e.getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.MISSING_PERSONAL_FACTOR);
				}
				return null;
			}
			byte[] localDecryptMessage;
			// A failed decryption does not stop the login. A spare message is used instead,
			// created with the key length divided by 8 (a key length of 256 passes 32), so an OTP
			// is still produced.
			try{
				localDecryptMessage = PeigCoreMath.getLocalDecryptMessage(lOfLAuth,cLocalPersonalFactor,
						cExOffLineProfile.getOffLineReferenceHmacAlgorithmName(),
						cExOffLineProfile.getOffLineLocalEncryptionAlgorithm(),
						cExOffLineProfile.getOffLineLocalEncryptionKeyLength(),
						cExOffLineProfile.getOffLineReferenceCodingName(),
						PeigCoreEngine.OFFLINE_INIT);
			}catch (Exception exc){
				/* in case of an exception a spare message is used */
				localDecryptMessage = PeigCoreMath.getSpareLocalDecryptMessage(cExOffLineProfile.getOffLineLocalEncryptionKeyLength()/8);
			}
			PeigCoreOffLineLoginData lCoreOTP;
			// Standard OTP counter: the remaining validity divided by the time step, using integer
			// division. For example, 95000 ms left with a 30000 step gives 3, and the counter
			// drops by one each step as the validity end approaches.
			if (cBindingKey == null){
				/* standard OTP */
				lCoreOTP = 
						PeigCoreMath.generateOTP(localDecryptMessage,
						(actIdRecord.getSecurityProfile().getValidityTime() - 
								PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis())/cExOffLineProfile.getOffLineOTPtimeStepLength(),
						cExOffLineProfile.getOffLineOTPdigitsNumber(),
						cExOffLineProfile.isOffLineOTPaddChecksum(),
						cExOffLineProfile.getOffLineOTPtruncationOffset(),
						cExOffLineProfile.getOffLineOTPcharNumber());
			}else{
				/* binding key OTP */
				lCoreOTP = PeigCoreMath.generateOTP(localDecryptMessage,
						cBindingKey,
							cExOffLineProfile.getOffLineOTPdigitsNumber(),
							cExOffLineProfile.isOffLineOTPaddChecksum(),
							cExOffLineProfile.getOffLineOTPtruncationOffset(),
							cExOffLineProfile.getOffLineOTPcharNumber()
						);
			}
			/* save output */
			lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber());
			lOfLOTPObject.setPassword(lCoreOTP.getPassword());
			// The login word is the off-line login name followed directly by the password.
			lOfLOTPObject.setLoginWord(actIdRecord.getOffLineLoginName()+lCoreOTP.getPassword());
			/* HW factor OTP generation */
			if (cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber()>0
					||cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber()>0){
				// The hardware check part is added only when the profile asks for hardware OTP
				// characters or digits. Each hardware buffer entry is decrypted with the hardware
				// identification at the same position and turned into an OTP with the hardware
				// settings and the same counter or binding key.
				for (int i = 0; i < actIdRecord.getHwCheckBuffer().size(); i++) {
					
					final byte[] localHwIdentification = e.getPeigCore().getIO().getHwIdentification(i);
					/* generate OTP code */
					byte[] localDecryptMessageHwCheck;
					try{
						localDecryptMessageHwCheck = PeigCoreMath.getLocalDecryptMessage(
								actIdRecord.getHwCheckBuffer().get(i).getAuthValue(),localHwIdentification,
								cExOffLineProfile.getOffLineReferenceHmacAlgorithmName(),
								cExOffLineProfile.getOffLineLocalEncryptionAlgorithm(),
								cExOffLineProfile.getOffLineLocalEncryptionKeyLength(),
								cExOffLineProfile.getOffLineReferenceCodingName(),
								PeigCoreEngine.HWCHECK_INIT
								);
					} catch (Exception exc) {
						/* in case of an exception a spare message is used */
						localDecryptMessageHwCheck = PeigCoreMath.getSpareLocalDecryptMessage(cExOffLineProfile.getOffLineLocalEncryptionKeyLength()/8);
					}
					PeigCoreOffLineLoginData lCoreOffLineTOTP;
					if (cBindingKey == null){
						lCoreOffLineTOTP = 
								PeigCoreMath.generateOTP(localDecryptMessageHwCheck,
									(actIdRecord.getSecurityProfile().getValidityTime() - 
									PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis())/cExOffLineProfile.getOffLineOTPtimeStepLength(),
									cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber(),
									cExOffLineProfile.isOffLineHardwareCheckOTPaddChecksum(),
									cExOffLineProfile.getOffLineHardwareCheckOTPtruncationOffset(),
									cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber());
					}else{
						lCoreOffLineTOTP = PeigCoreMath.generateOTP(localDecryptMessageHwCheck,
								cBindingKey,
								cExOffLineProfile.getOffLineHardwareCheckOTPdigitsNumber(),
								cExOffLineProfile.isOffLineHardwareCheckOTPaddChecksum(),
								cExOffLineProfile.getOffLineHardwareCheckOTPtruncationOffset(),
								cExOffLineProfile.getOffLineHardwareCheckOTPcharNumber()
								);	
					}
					// Each pass rebuilds the pass number, password and login word from the base
					// OTP and this entry's OTP, so after the loop they reflect the base OTP and
					// the last hardware entry. With an empty hardware buffer the base values set
					// above remain.
					lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber()+lCoreOffLineTOTP.getPassNumber());
					lOfLOTPObject.setPassword(lCoreOTP.getPassword()+lCoreOffLineTOTP.getPassword());
					lOfLOTPObject.setLoginWord(actIdRecord.getOffLineLoginName()+
							lCoreOTP.getPassword()+lCoreOffLineTOTP.getPassword());
				} //end of for
			}//end of if use HW check OTP
		}else{
			lOfLOTPObject = null;
		}
		return lOfLOTPObject;
	}

	
	
	/*
	 * Get GUI output of PEI G Core LegacyOTPOnly
	 * @param	actIdRecord		identity object
	 * @param 	e				PEI G core engine object
	 * @param 	input			PEI G core result object
	 * @throws 	Exception		thrown in case of an exception
	 */
	PeigCoreOffLineLoginData legacyOtpLoginGuiOutput(final PeigCoreIdRecord actIdRecord, final PeigCoreEngine e, final PeigCoreResult input) throws Exception{
		// Builds login data whose OTP is converted from the authentication key of the given
		// result, using the off-line settings of the management object. The profile and the
		// login-word name come from the engine's active identity record, while SPID, name and
		// number come from actIdRecord. Returns null for a null identity.
		PeigCoreOffLineLoginData lOfLOTPObject = new PeigCoreOffLineLoginData();
		e.getActIdRecord();
		if (actIdRecord != null){
			final int cExOffLine = 
					PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
							PeigObjectMethod.POM_VERIFY_LF,
							actIdRecord);
			final PeigCoreExtObjectProfile cExOffLineProfile = e.getActIdRecord().getExtObjectProfile(cExOffLine);
			lOfLOTPObject.setSpid(actIdRecord.getSpid());
			lOfLOTPObject.setUserName(actIdRecord.getOffLineLoginName());
			lOfLOTPObject.setUserNumber(actIdRecord.getOffLineLoginNumber());
			/* derive OTP from the authentication key */
			final PeigCoreOffLineLoginData lCoreOTP = PeigCoreMath.convertToOTP(input.getAuthKey(), cExOffLineProfile);
			/* save output */
			lOfLOTPObject.setPassNumber(lCoreOTP.getPassNumber());
			lOfLOTPObject.setPassword(lCoreOTP.getPassword());
			lOfLOTPObject.setLoginWord(e.getActIdRecord().getOffLineLoginName()+lOfLOTPObject.getPassword());
		}else{
			lOfLOTPObject = null;
		}
		return lOfLOTPObject;
	}
	
	/**
	 * one aim remove object update. Check if remove was already processed
	 * @param e							PEI G engine object
	 * @param peigScriptIdRecord		identity record of the removed AIM
	 * @param removeTime				updated modification time stamp of deleted object
	 * @param removeAimId				removed object
	 * @param isReplicaDeleteObtained	true if a replica remove is requested
	 * @throws Exception 				thrown in case of some exception
	 */
	public void doOneAimRemove(
			final PeigCoreEngine e,
			final PeigCoreIdRecord peigScriptIdRecord,
			final long removeTime,
			final char[] removeAimId,
			final boolean isReplicaDeleteObtained
			) throws Exception{
		// Makes the removal idempotent: an AIM-delete event with the same removed id, time stamp
		// and SPID means the removal was already done, and nothing else happens.
		PeigCoreEventRecord eventR = e.getPeigCore().getMemory().findEvent
				(removeAimId,
						e.getIndex(),
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_AIM_DELETE);
		// check if event exist already!
		if (eventR != null 
				&& eventR.getTimeStamp()==removeTime
				&& Arrays.areEqual(peigScriptIdRecord.getSpid(),eventR.getSpid())){
			// event for this SPID and time stamp was already processed
		}else{ // if here - event does not exists...we have to create new
			// The event is stored before the remote call, so a repeat with the same values is
			// skipped even if this call fails later.
			eventR = 
					new PeigCoreEventRecord(
							removeAimId,
							removeTime, 
							PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_AIM_DELETE,e.getIndex());
			eventR.setSpid(peigScriptIdRecord.getSpid()  );
			e.getPeigCore().getMemory().addEvent(eventR);
			final PeigCoreActionRecord actionDel = 
					new PeigCoreActionRecord();
			actionDel.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			// A replica removal sends POM_EXECUTE_AIM_REPLICA_REMOVE and marks the temporary
			// engine, otherwise POM_EXECUTE_AIM_REMOVE is sent. The removed AIM's SPID and URL
			// travel as POMP_SYNC_REMOVED_AIM_ID.
			if (isReplicaDeleteObtained) {
				actionDel.setAction(PeigObjectMethod.POM_EXECUTE_AIM_REPLICA_REMOVE);					
			}else {
				actionDel.setAction(PeigObjectMethod.POM_EXECUTE_AIM_REMOVE);	
			}

			actionDel.addActionParameter(
					PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID, 
					peigScriptIdRecord.getSpid(),
					(peigScriptIdRecord.getAimUrl()).toCharArray());
			/*start engine and communicate with remote aim*/
			PeigCore pCoreTemp = new PeigCore(e.getIndex(),e.getPeigCore().getPeigCoreEnv(),e.getPeigCore().getR5Sender());
			if (isReplicaDeleteObtained) {
				pCoreTemp.getEngine().setReplicaDelete(isReplicaDeleteObtained);
			}
			// The temporary core is tied to the primary core and takes over the asked state of the
			// calling engine.
			pCoreTemp.getEngine().setPrimaryPeigCore(e.getPeigCore());
			if (e.isAsked()) {
				pCoreTemp.getEngine().setAsked();
			}
			final List<PeigCoreActionRecord> lActionList = new ArrayList<PeigCoreActionRecord>();
			lActionList.add(actionDel);
			// The calling engine is flagged for its own revocation before the remote call, which
			// runs in mode 0 with no engine passed.
			e.setMyRevocation(true );
			pCoreTemp.secondaryAimCommunication(null, 
					peigScriptIdRecord.getAimUrl(),
					peigScriptIdRecord.getSpid(), lActionList, 0, false, true, false);
			// The local factors stored for the removed AIM are deleted only after the remote call
			// returns; an exception from that call skips this step.
			e.getLocalFactorMain().getUtils().removeTheAimLfs(peigScriptIdRecord.getSpid());
		}//end of if event does not exist
	}



    /**
     * Starts a personal-factor recovery for a single SPID. Revocation is switched on, time-stamped
     * and marked as primary, and the personal factor is recovered for this record's SPID. An
     * initial personal-factor reference id is taken from POMP_SYNC_LF_INIT_REFERENCE_ID when that
     * parameter names the personal factor. Verification then starts much as in
     * verifyLocalFactorWithInit1.
     */
    public void recoverLocalFactorWithInit1(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean clearBufferIfRequested) throws Exception {
        // single SPID
        List<char[]> spidList = new ArrayList<char[]>();
        spidList.add(idRecord.getSpid());
        engine.getLocalFactorMain().setLfRevocation(true);
        engine.getLocalFactorMain().setLfRevocationTimeStamp();
        engine.getLocalFactorMain().setPrimaryLfRevocation(true);
        engine.getLocalFactorMain().getUtils().doRecoverPersonalFactor(true, spidList);
        if (clearBufferIfRequested) {
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        }
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
            AuthVectorType initVectorType = AuthVectorType.create(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
            List<Integer> initVectorBundle = engine.getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
            if (initVectorType == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                engine.getLocalFactorMain().getControl().setInitPersonalFactorReferenceId(initVectorBundle);
            }
        }
        if (engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {                
                engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,PeigObjectMethod.POM_INIT);
                // Only the main out version decides here: R4_2 or newer verifies at once, and
                // older peers get a waiting control. The secondary out version is not consulted.
                if (engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_2) {
                    verifyLocalFactor1(idRecord, engine, PeigObjectMethod.POM_INIT);
                } else {
                    PeigCoreWaitControlRecord waitControlRecord = new PeigCoreWaitControlRecord(); 
                    waitControlRecord.setCommand(engine.getActionInputRecord().getActionWaitingCommand());
                    waitControlRecord.setDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
                    waitControlRecord.setWaitingRequest(true);
                    waitControlRecord.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                    waitControlRecord.setPersonalObjectMethod(PeigObjectMethod.POM_INIT);
                    engine.setWaitingControl(waitControlRecord);
                }
            } else {
                verifyLocalFactor1(idRecord, engine, PeigObjectMethod.POM_VERIFY_LF);
            }
        }
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }
    
    /**
     * Continues a personal-factor recovery from synchronization input. With primarySecondarySync,
     * the first personal-factor revocation sync record that passes isFirstPfSync triggers one
     * exchange with the AIM it names, and the non-empty answers are appended to the engine's input
     * records. A revoked-LF sync record can then wipe all local factor data, set the recovery time
     * stamp, mark the personal factor for multi-use and start verification of the new factor.
     */
    public void recoverLocalFactorWithInit2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean primarySecondarySync) throws Exception {        
        if (primarySecondarySync) {
            if (!engine.getAllActionInputRecords().isEmpty()) {
                boolean secondaryPrimarySyncPf = false;
                for (int i1 = 0; i1 < engine.getAllActionInputRecords().size(); i1++) {
                    if (engine.getAllActionInputRecords().get(i1).getSyncObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT && engine.getAllActionInputRecords().get(i1).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION) {
                        if (engine.getLocalFactorMain().getUpdate().isFirstPfSync(engine.getAllActionInputRecords().get(i1), engine, idRecord.getExtObjectRecord(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord)))) {
                            // secondaryPrimarySyncPf allows only one such exchange per call,
                            // however many matching records there are.
                            if (secondaryPrimarySyncPf == false) {
                                // The SPID in POMP_REMOTE_AIM names the AIM to exchange with; its
                                // URL is always taken from the primary memory.
                                char[] hash = engine.getAllActionInputRecords().get(i1).getCharActionParameter(PeigObjectParameter.POMP_REMOTE_AIM);
                                // find always in primary memory
                                String sAim = engine.getPeigCore().getMemory().findRecord(hash, engine.getIndex()).getAimUrl();
                                PeigCore core = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
                                core.getEngine().setSecondaryUpdate(false);
                                // The exchange passes the calling engine and no action records,
                                // with secondary updates switched off on the new core.
                                core.secondaryAimCommunication(engine, sAim, hash, null, 0, true, false, false);
                                if (!core.getEngine().getAllSecActionInputRecords().isEmpty()) {                        
                                    for (int j1 = 0; j1 < core.getEngine().getAllSecActionInputRecords().size(); j1++) {
                                        if (!core.getEngine().getAllSecActionInputRecords().get(j1).isClearEmpty()) {
                                            engine.getAllActionInputRecords().add(core.getEngine().getAllSecActionInputRecords().get(j1));
                                        }
                                    }
                                }
                                secondaryPrimarySyncPf = true;                                
                            }
                        }
                    }
                }
            }
        }        
        
        int extObjectIndex2 = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
        if (!engine.getAllActionInputRecords().isEmpty()) {
            for (int i1 = 0; i1 < engine.getAllActionInputRecords().size(); i1++) {
                if (engine.getAllActionInputRecords().get(i1).getObjectType() == EOPTypeName.IDO_TYPE_LOCAL_FACTOR_SYNCHRO && engine.getAllActionInputRecords().get(i1).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REVOKED_LF) {
                    if (engine.getLocalFactorMain().getUpdate().isFirstPfSync(engine.getAllActionInputRecords().get(i1), engine, idRecord.getExtObjectRecord(extObjectIndex2))) {
                        for (int i2 = 0; i2 < engine.getLocalFactorMain().getCurrentLfRecord().size(); i2++) {
                            for (PeigLocalFactorProviderRecord spRecord : engine.getLocalFactorMain().getCurrentLfRecord().get(i2).getSpRecordList()) {
                                // If a provider record of the local factor being visited already
                                // has a new-reference time stamp at or after the sync record's
                                // time stamp, the recovery counts as done and the method returns.
                                if (engine.getAllActionInputRecords().get(i1).getPeigTimeStamp() <= spRecord.getNewReferenceTimeStamp()) {
                                    return;
                                }
                            }                            
                            if (engine.getLocalFactorMain().getUpdate().isFirstPfSync(engine.getAllActionInputRecords().get(i1), engine, idRecord.getExtObjectRecord(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord)))) {
                                // isLfRevocation guards the wipe; once it is set, later passes
                                // through these loops do not repeat it.
                                if (engine.getLocalFactorMain().isLfRevocation() == false) {
                                    engine.getLocalFactorMain().setLfRevocation(true);
                                    for (int i = (engine.getLocalFactorMain().getCurrentLfRecord().size()-1); i >= 0; i--) {
                                        engine.getLocalFactorMain().getUtils().removeLocalFactorData(i);
                                    }
                                    engine.getLocalFactorMain().getUpdate().setLfRecoveryTimeStamp(engine.getAllActionInputRecords().get(i1).getPeigTimeStamp());
                                    PeigLocalFactorIndex pfIndex1 = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, engine.getActSecIdRecord().getSpid());
                                    if (pfIndex1.getLocalFactorIndex() != Integer.MIN_VALUE) {
                                        engine.getLocalFactorMain().setLocalFactorBufferMultiuse(pfIndex1.getLocalFactorIndex());
                                    }
                                    // Init Reference Id
                                    if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
                                        AuthVectorType initVectorType = AuthVectorType.create(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
                                        List<Integer> initVectorBundle = engine.getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
                                        if (initVectorType == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                                            engine.getLocalFactorMain().getControl().setInitPersonalFactorReferenceId(initVectorBundle);
                                        }
                                    }
                                    // verify new lf
                                    if (engine.getActionInputRecord() != null) {
                                        if (!engine.getActionInputRecord().isClearEmpty()) {
                                            engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT);
                                            // Here either a main out version from R4_2 on or a
                                            // secondary out version from 8 on leads to immediate
                                            // verification; otherwise a waiting control is
                                            // installed.
                                            if ((engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_2) || (engine.getPeigCore().getSecondaryOutVersion() >= 8)) {
                                                verifyLocalFactor1(idRecord, engine, PeigObjectMethod.POM_INIT);                                            
                                            } else {
                                                PeigCoreWaitControlRecord waitControlRecord = new PeigCoreWaitControlRecord(); 
                                                waitControlRecord.setCommand(engine.getActionInputRecord().getActionWaitingCommand());
                                                waitControlRecord.setDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
                                                waitControlRecord.setWaitingRequest(true);
                                                waitControlRecord.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
                                                waitControlRecord.setPersonalObjectMethod(PeigObjectMethod.POM_INIT);
                                                engine.setWaitingControl(waitControlRecord);
                                            }
                                        } else {
                                            verifyLocalFactor1(idRecord, engine, PeigObjectMethod.POM_VERIFY_LF);
                                        }
                                    }
                                    engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT); 
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * First step of SMS proofing. It keeps the receiver number from the request and adds an
     * AUTH_VECTOR_ITEM_SMS_BINDING input auth vector. Its value is the core's auth id followed by
     * the record's UID and SP public keys, in that order.
     */
    void doSmsProofing1(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
            if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty())) {
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SMS_RECEIVER_PHONE_NUMBER)) {
                    smsReceiverPhoneNumber = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SMS_RECEIVER_PHONE_NUMBER);
                }
            }
            PeigCoreAuthVector authVector = new PeigCoreAuthVector();
            authVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_SMS_BINDING);
            authVector.setAuthValue(PeigCoreMath.concatOf (engine.getPeigCore().getAuthId(), idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));
            engine.addInputAuthVector(authVector);
    }
    
    /**
     * Second step, given the binding auth vector. The SMS text is the Base64 auth id, a '#', and
     * the Base64 auth value, sent to the number kept by doSmsProofing1. For example, auth id bytes
     * 0x01 0x02 encode as "AQI=", so the text starts "AQI=#".
     */
    void doSmsProofing2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigCoreAuthVector authVector) throws Exception {
        String message = Base64.encode(engine.getPeigCore().getAuthId()) + "#" + Base64.encode(authVector.getAuthValue());
        PeigReturnCode rc1 = engine.getPeigCore().getIO().sendSms(smsReceiverPhoneNumber, message, engine.getPeigCore().getIndex());
        // On success the engine waits with WAIT_MESSAGE_XW for POM_SMS_PROOFING, using the
        // request's PO_PAR_WAITING_DELAY. A failed send becomes the engine status and no wait is
        // set.
        if (rc1 == PeigReturnCode.PEIG_RC_OK) {
            PeigCoreWaitControlRecord waitControlRecord = new PeigCoreWaitControlRecord(); 
            waitControlRecord.setCommand(WaitMessage.WAIT_MESSAGE_XW);
            waitControlRecord.setDelay(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PAR_WAITING_DELAY));
            waitControlRecord.setWaitingRequest(true);
            waitControlRecord.setPersonalObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            waitControlRecord.setPersonalObjectMethod(PeigObjectMethod.POM_SMS_PROOFING);
            engine.setWaitingControl(waitControlRecord);
        } else {
            engine.setStatusPeig(rc1);
        }
    }

    /**
     * Final step: the waiting started by doSmsProofing2 ends only when the answer carries
     * POMP_SMS_RECEIVED; otherwise the engine keeps waiting.
     */
    void finishSmsProofing(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
            if ((engine.getActionInputRecord() != null)  && (!engine.getActionInputRecord().isClearEmpty())) {
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SMS_RECEIVED)) {
                    engine.getWaitingControl().setWaitingRequest(false);
                }
            }
    }

    /**
     * Stores the scheduled personal-factor verification interval, in milliseconds, on the
     * management object for POM_VERIFY_LF; every choice uses the picture-keyboard technology. NONE
     * stores Long.MAX_VALUE, which doSheduledLfVerification treats as disabled. Unknown methods
     * and a missing object are rejected with an exception.
     */
    void setSheduledLfVerification (PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigObjectMethod scheduledVerificationMethod) throws Exception {
        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
        if (extObjectIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        switch (scheduledVerificationMethod) {
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_DAILY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 82,800,000 ms is 23 hours.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(82800000L);
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_WEEKLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 601,200,000 ms is 167 hours, that is 6 days and 23 hours.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(601200000L);
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_BIWEEKLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 1,202,400,000 ms is 334 hours, that is 13 days and 22 hours.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(1202400000L);
            break;
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_MONTHLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 2,581,200,000 ms is 717 hours, that is 29 days and 21 hours.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(2581200000L);
            break;
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_TEST:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(30000L); // 30 sec.
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_NONE:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(Long.MAX_VALUE);
                break;                
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
    /**
     * Decides whether a scheduled verification is due and runs it. The stored technology picks the
     * factor: picture keyboard means the personal factor, anything else the comfort factor. For
     * example, with the daily interval of 82,800,000 ms and a last success at time T, verification
     * runs once the current time exceeds T + 82,800,000. Before that, or when disabled, PEIG_RC_OK
     * is returned.
     */
    PeigReturnCode doSheduledLfVerification (PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        PeigReturnCode verificationResult = PeigReturnCode.PEIG_RC_UNKNOWN;
        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
        if (extObjectIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        long lfVerificationTime = idRecord.getExtObjectRecord(extObjectIndex).getSheduledPfVerificationTime();
        LocalFactorTechnology lfTechnology = idRecord.getExtObjectRecord(extObjectIndex).getSheduledLocalFactorTechnologyIndex();
        // UNKNOWN means no schedule was ever stored, so the record is not checked.
        if (lfTechnology == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN) {
            // scheduled verification ignored
            return PeigReturnCode.PEIG_RC_OK;
        }
        int lfIndex;
        if (lfTechnology == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
            // personal factor list
            lfIndex = engine.localFactorMain.getPersonalFactorIndex();
        } else {
            // comfort factor list
            lfIndex = engine.localFactorMain.getComfortFactorIndex();
        }
        // With no factor of that kind: fine when verification is disabled, PEIG_RC_ALF otherwise.
        if (lfIndex == Integer.MIN_VALUE) {
            if (lfVerificationTime == Long.MAX_VALUE) {
                // ignore disabled verification
                return PeigReturnCode.PEIG_RC_OK;                                
            }
            return PeigReturnCode.PEIG_RC_ALF;
        }
        long lfLastSuccesVerificationTime = engine.localFactorMain.getCurrentLfRecord().get(lfIndex).getSuccessVerificationTime();
        long nowTime = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
        // The Long.MAX_VALUE check runs before the addition, so the disabled interval is never
        // added to the last success time and the sum cannot overflow.
        if (lfVerificationTime != Long.MAX_VALUE) {
            if (nowTime > (lfLastSuccesVerificationTime + lfVerificationTime)) {
                // start sheduled verification
                verificationResult = engine.getLocalFactorMain().getControl().sheduledLocalFactorVerification(lfIndex, engine);
                engine.resetMultiUse = false;
                return verificationResult;
            }
        }
        // verification not requested
        return PeigReturnCode.PEIG_RC_OK;                                
    }

    /**
     * Queues an XOBJECT_PARAMS synchronization record with the management object's profile values:
     * the signature coding name only when set, then lock delay, lock bundle count, buffer time and
     * buffer refresh flag. It then prepares the local-factor link synchronization for the same
     * object. doUpdate applies such records on the receiving side.
     */
    void doSynchronize (PeigCoreIdRecord idRecord, PeigCoreEngine engine, int extObjectIndex) throws Exception {
        PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
        // IDO_TYPE_XOBJECT_PARAMS
        actionRecord.setObjectType(EOPTypeName.IDO_TYPE_XOBJECT_PARAMS);
        actionRecord.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
        actionRecord.setSyncObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        if (idRecord.getExtObjectProfile(extObjectIndex).getSignatureCodingName() != null) {
            actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME, idRecord.getExtObjectProfile(extObjectIndex).getSignatureCodingName());
        }
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY, idRecord.getExtObjectProfile(extObjectIndex).getLfLockDelay());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT, idRecord.getExtObjectProfile(extObjectIndex).getLfLockBundleCount());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME, idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED, idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
        engine.addActionOutputRecord(actionRecord);
        engine.getLocalFactorMain().getSynchro().prepareSyncLfLink(idRecord, engine, extObjectIndex);            
    }




	/**
	 * Sends one action record to each AIM in the list through one temporary core tied to the
	 * primary core. Modes 0 and 2 differ only in the seventh argument passed to
	 * secondaryAimCommunication, and other modes are rejected. A network failure for one AIM is
	 * skipped so the remaining AIMs are still tried; any other exception ends the loop.
	 */
	public void doSynchronizePeigAction(PeigLocalFactorMain localFactorMain,
			PeigCoreActionRecord sorR5, List<PeigCoreAimIdRecord> aimList, int communicationMethod) throws Exception{
		if (aimList.isEmpty())
			return;
		PeigCore baseP = new PeigCore(localFactorMain.getEngine().getIndex(), localFactorMain.getEngine().getPeigCore().getPeigCoreEnv(),
				localFactorMain.getEngine().getPeigCore().getR5Sender());
		baseP.getEngine().setPrimaryPeigCore(localFactorMain.getEngine().getPeigCore());
		if (localFactorMain.getEngine().isAsked()) {
			baseP.getEngine().setAsked();
		}
		for (PeigCoreAimIdRecord aimRecord : aimList) {
			List<PeigCoreActionRecord> compressActions = new ArrayList<>();
			compressActions.add(sorR5);
			try {
				if (communicationMethod == 0) {
					baseP.secondaryAimCommunication(null, aimRecord.getAimUrl(), aimRecord.getSpid(), compressActions, communicationMethod,
							false, true, false);
				}
				else if (communicationMethod == 2) {
					baseP.secondaryAimCommunication(null, aimRecord.getAimUrl(), aimRecord.getSpid(), compressActions, communicationMethod,
							false, false, false);
				}
				else
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				// For POM_SYNCHRONIZE_MY_REVOCATION, an AIM_RC_UU answer removes that AIM's
				// display and identity record locally, unless the record holds a replica factor.
				if (sorR5.getAction() == PeigObjectMethod.POM_SYNCHRONIZE_MY_REVOCATION) {
					if (baseP.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
						PeigCoreIdRecord peigCoreIdRecord = localFactorMain.findRecord(aimRecord.getSpid());
						if (!localFactorMain.getControl().isReplicaFactor(peigCoreIdRecord)) {
							localFactorMain.getEngine().getPeigCore().getIO().deleteDisplaySP(
									aimRecord.getSpid(), localFactorMain.getEngine().getPeigCore().getIndex());
							peigCoreIdRecord.deleteIdRecord(localFactorMain);
						}
					}
				}
			}
			catch (Exception e) {
				if (!"PEIG Core - secondary communication error ".equals(e.getMessage()))
					throw e;
			}
		}
	}

	/**
	 * Applies synchronization input to the management object of the target record, creating the
	 * object first when missing. Replica secret refresh records go to doPeigSecretUpdate. For the
	 * first XOBJECT_PARAMS record, the profile settings present in the engine's current input
	 * record are copied onto the object and the scan stops. Unless a delete is being enforced,
	 * local factors are then updated from the given records and the target SPID is recorded as
	 * updated.
	 */
	void doUpdate(PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine, List<PeigCoreActionRecord> actionsRecords, PeigCoreExObject0LocalLink localLink) throws Exception{
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		// The object is created even when there are no records to apply.
		if (actionsRecords.isEmpty())
			return;
		engine.getLocalFactorMain().getUpdate().verifyPeigVersion(actionsRecords);

		for (int i = 0; i < actionsRecords.size(); i++) {
			if ((actionsRecords.get(i).getObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT)
					&& (actionsRecords.get(i).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH)) {
				doPeigSecretUpdate(targetPeigCoreIdRecord, engine, actionsRecords.get(i));
			}
			if (actionsRecords.get(i).getObjectType() == EOPTypeName.IDO_TYPE_XOBJECT_PARAMS) {
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_SIGNATURE_CODING_NAME)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setSignatureCodingName(engine.getActionInputRecord().getStringActionParameter(PO_PROF_SIGNATURE_CODING_NAME));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_DELAY)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_DELAY));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_TIME)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_BUFFER_TIME));
				}
				if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
				}
				if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
					targetPeigCoreIdRecord.getExtObjectProfile(index).
					setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
				}
				// The break also ends the search for secret refresh records after the first
				// XOBJECT_PARAMS record.
				break;
			}
		}

		// no updates for enforced delete
		if (!engine.isEnforcedDelete()) {
			engine.getLocalFactorMain().getUpdate().updateLf(targetPeigCoreIdRecord, engine, 
					targetPeigCoreIdRecord.getExtObjectRecord(index), actionsRecords, localLink);
			engine.getPeigCore().setUpdatedLfSpid(targetPeigCoreIdRecord.getSpid());
		}
	}

	/**
	 * Rotates the shared secret on a replica secret refresh. An event not yet seen with this id
	 * and AIM time stamp must carry a newer id than the current secret, and is then recorded. If a
	 * current secret exists, the new one is hash(current, received, PEIG_SECRET_REFRESH_CONSTANT)
	 * with the named hash, and the old one is archived with its id. A confirmation for the event
	 * is queued in every case that does not throw, repeats included.
	 */
	public void doPeigSecretUpdate(PeigCoreIdRecord idRecord1, PeigCoreEngine engine, PeigCoreActionRecord receivedInputActionRecord) throws Exception {
		// get Event ID
		char[] eventId = receivedInputActionRecord.
				getCharActionParameter(POMP_SYNC_EVENT_ID);

		// time stamp of the event
		long newPeigSecretId = receivedInputActionRecord.getAimTimeStamp();

		// get new secret
		byte[] newPeigSecret = receivedInputActionRecord.
				getByteActionParameter(PO_PAR_PEIG_SECRET_REFRESH_VALUE);
		// The secondary value must be a decimal number; otherwise Long.parseLong throws
		// NumberFormatException before anything changes.
		long newPeigSecretTimeStamp = Long.parseLong(
				receivedInputActionRecord.getStringSecondaryActionParameter(PO_PAR_PEIG_SECRET_REFRESH_VALUE));
		String hashAsString = receivedInputActionRecord.
				getStringActionParameter(PO_PAR_PEIG_SECRET_REFRESH_HASH_NAME);

		// check whether the same event was not processed previously
		{
			PeigCoreEventRecord event =
					engine.getPeigCore().getMemory().findEvent(
							eventId, engine.getIndex(),
							PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_PEIG_REFRESH_SYNC);
			// newEventInMemory is true for a repeat of an event already processed, which skips the
			// rotation but still sends the confirmation.
			boolean newEventInMemory = ((event != null) && (event.getTimeStamp() == newPeigSecretId));
			if (!newEventInMemory) {
				// check whether the peigSecret is newer
				if (newPeigSecretId <= engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {
					// unexpected error
					throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
				}
	
				// add Event in memory
				event = new PeigCoreEventRecord(eventId, newPeigSecretId,
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_PEIG_REFRESH_SYNC, engine.getIndex());
				// The event is stored before the secret changes, so a repeat is skipped even if a
				// later step fails.
				engine.getPeigCore().getMemory().addEvent(event);

				// check whether current peigShareSecret was not destroyed
				if (!engine.getLocalFactorMain().isCurrentPeigSharedSecretEmpty()) {
					// calculate new shared peigSecret
					byte[] result = engine.getLocalFactorMain().getCurrentPeigSharedSecret();
					result = com.dralenia.tools.Arrays.concatenateByteArrays(result, newPeigSecret);
					result = com.dralenia.tools.Arrays.concatenateByteArrays(result, 
							PeigCoreConstants.PEIG_SECRET_REFRESH_CONSTANT);
					// The order of concatenation matters: for current secret S, received secret N
					// and constant C, the single array S followed by N followed by C is hashed.
					result = PeigCoreMath.getHash(result, hashAsString);

					// replacing new PeigSecret
					PeigLocalFactorSecretArchiveRecord localFactorSecretArchiveRecord = 
							new PeigLocalFactorSecretArchiveRecord();
					localFactorSecretArchiveRecord. setSecret(
							engine.getLocalFactorMain().getCurrentPeigSharedSecret());
					localFactorSecretArchiveRecord.setSecretId(
							engine.getLocalFactorMain().getCurrentPeigSharedSecretId());

					// insert to archive
					engine.getLocalFactorMain().addCurrentPeigSharedSecretArchive(
							localFactorSecretArchiveRecord);

					// insert new PeigShareSecret
					engine.getLocalFactorMain().setCurrentPeigSharedSecret(result);
					// The stored id is the time stamp parsed from the secondary value of the
					// refresh parameter; later refreshes must carry an AIM time stamp greater than
					// it.
					engine.getLocalFactorMain().setCurrentPeigSharedSecretId(newPeigSecretTimeStamp);
				}
			}
		}

		// replying secret update signal
		final PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
		actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actionRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_REPLICA_SECRET_REFRESH);
		actionRecord.addSyncConfirmation(eventId, newPeigSecretId);
		engine.addActionOutputRecord(actionRecord);
		return;
	}

	/**
	 * Prepares the management object of the target record for a local-factor initialization. It
	 * creates the object when missing, updates local factors from all input records, and raises
	 * the factor flags named in the current input record. When any flag is set, it applies the
	 * profile settings through setLfSupport. Flags are only raised here, never cleared.
	 */
	void initMgmtObject (PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine) throws Exception {
		/* ************************************************************************************ */
		// create Target EO
		/* ************************************************************************************ */
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);

		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		/* ************************************************************************************ */
		// Init Reference ID update
		/* ************************************************************************************ */
		engine.getLocalFactorMain().getUpdate().updateLf(targetPeigCoreIdRecord, engine, 
				targetPeigCoreIdRecord.getExtObjectRecord(index), engine.getAllActionInputRecords(), localLink);

		/* ************************************************************************************ */
		// read which local factors are requested
		/* ************************************************************************************ */
		if ((engine.getActionInputRecord() != null)
				&& (!engine.getActionInputRecord().isClearEmpty())) {
			if (engine.getActionInputRecord().isActionParameter(POMP_USE_PERSONAL_FACTOR)) {
				isPersonalFactor = true;
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_USE_COMFORT_FACTOR)) {
				isComfortFactor = true;
			}
		}

		/* ************************************************************************************ */
		// Saving new ExtObject setting
		/* ************************************************************************************ */
		if (isPersonalFactor || isComfortFactor) {
			setLfSupport(targetPeigCoreIdRecord, engine);
		}
	}

	/**
	 * Copies local-factor settings from the current input record onto the management object,
	 * created when missing. These are signature coding, lock delay and bundle count, buffer time
	 * and refresh, HMAC algorithm, coding, and encryption algorithm and key length. Initial
	 * personal and comfort factor reference ids go to the local-factor control instead of the
	 * profile. Settings absent from the request keep their values.
	 */
	void setLfSupport(PeigCoreIdRecord targetPeigCoreIdRecord, PeigCoreEngine engine) throws Exception{
		int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
				PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		if (index == Integer.MAX_VALUE) {
			PeigCoreExtObjectRecord extObjectRecord0 = new PeigCoreExtObjectRecord();
			PeigCoreExtObjectProfile PeigCoreExtObjectProfile0 = new PeigCoreExtObjectProfile();
			PeigCoreExtObjectProfile0.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			targetPeigCoreIdRecord.addExObjectRecord(extObjectRecord0, 
					PeigCoreExtObjectProfile0);
			index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, 
					PeigObjectMethod.POM_INIT, targetPeigCoreIdRecord);
		}

		if ((engine.getActionInputRecord() != null)
				&& (!engine.getActionInputRecord().isClearEmpty())) {
			PeigCoreExtObjectProfile extObjectProfile = 
					new PeigCoreExtObjectProfile();
			extObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

			if (engine.getActionInputRecord().isActionParameter(PO_PROF_SIGNATURE_CODING_NAME)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setSignatureCodingName(engine.getActionInputRecord().getStringActionParameter(PO_PROF_SIGNATURE_CODING_NAME));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_DELAY)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfLockDelay(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_DELAY));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfLockBundleCount(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_LOCK_BUNDLE_COUNT));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_TIME)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLfBufferTime(engine.getActionInputRecord().getIntegerActionParameter(PO_PROF_LF_BUFFER_TIME));
			}
			if (engine.getActionInputRecord().isActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorBufferRefreshEnabled(engine.getActionInputRecord().getBooleanActionParameter(PO_PROF_LF_BUFFER_REFRESH_ENABLED));
			}

			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_INIT_REFERENCE_ID)) {
				List<Integer> initPersonalFactorReferenceId = engine.getActionInputRecord().
						getIntListActionSecondaryParameters(POMP_SYNC_LF_INIT_REFERENCE_ID);
				engine.getLocalFactorMain().getControl().setInitPersonalFactorReferenceId(initPersonalFactorReferenceId);
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_INIT_CF_REFERENCE_ID)) {
				List<Integer> initComfortFactorReferenceId = engine.getActionInputRecord().
						getIntListActionSecondaryParameters(POMP_SYNC_LF_INIT_CF_REFERENCE_ID);
				engine.getLocalFactorMain().getControl().setInitComfortFactorReferenceId(initComfortFactorReferenceId);
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorHmacAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_HMAC_ALGORITHM));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorCoding(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_LOCAL_FACTOR_CODING));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorEncryptionAlgorithm(engine.getActionInputRecord().getStringActionParameter(POMP_SYNC_LF_ENCRYPTION_ALGORITHM));
			}
			if (engine.getActionInputRecord().isActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH)) {
				targetPeigCoreIdRecord.getExtObjectProfile(index).
				setLocalFactorEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(POMP_SYNC_LF_ENCRYPTION_KEY_LENGTH));
			}
		}
	}

   
    
    /**
     * Copies the off-line login and OTP settings present in the current input record onto the
     * management object, created when missing, and copies the login name and number onto the
     * identity record. Peers older than R4_0 are skipped. offLineLoginGuiOutput and
     * legacyOtpLoginGuiOutput read these values back.
     */
    void setOffLineSupport(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine) throws Exception {
                     
        int profileIndex =0;
        if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) return;   // communication with version less than 6                    
        profileIndex = PeigCoreMath.findExtObject( null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
        if (profileIndex == Integer.MAX_VALUE) {
             PeigCoreExtObjectRecord objectRecord = new PeigCoreExtObjectRecord();
             PeigCoreExtObjectProfile objectProfile = new PeigCoreExtObjectProfile();                      
             objectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);  
             idRecord.addExObjectRecord(objectRecord, objectProfile);  
             profileIndex = PeigCoreMath.findExtObject( null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);    
        }
        
       
        // Security -----
              
        
        // PO_PROF_OTP_DIGIT_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_DIGIT_NUMBER)) {             
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPdigitsNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_DIGIT_NUMBER));

        } 
        
        // PO_PROF_OTP_TRUNCATION_OFFSET        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_TRUNCATION_OFFSET)) {             
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPtruncationOffset(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_TRUNCATION_OFFSET));

        } 
        
        // PO_PROF_OTP_TIME_STEP_LENGTH         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_TIME_STEP_LENGTH)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPtimeStepLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_TIME_STEP_LENGTH));

        } 
        
        // PO_PROF_OTP_ADD_CHECKSUM        
       
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_ADD_CHECKSUM)) {     
                idRecord.getExtObjectProfile(profileIndex).setOffLineOTPaddChecksum(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_ADD_CHECKSUM));

        } 
        
        // PO_PROF_OTP_CHALLENGE_ENABLED
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_CHALLENGE_ENABLED)) {     
                idRecord.getExtObjectProfile(profileIndex).setOffLineChallengeOtpEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_CHALLENGE_ENABLED));

        } 
        
         // PO_PROF_OTP_GUI_ENABLED
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_GUI_ENABLED)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineGuiOtpEnabled(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_OTP_GUI_ENABLED));

        }                    

        // PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineReferenceHmacAlgorithmName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_HMAC_ALGORITHM_NAME));
        }
        

        // PO_PROF_OTP_REFERENCE_CODING_NAME
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_CODING_NAME)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineReferenceCodingName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OTP_REFERENCE_CODING_NAME));
        }

        // PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME        
        if ( engine.getActionInputRecord().isActionParameter( PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineLocalEncryptionAlgorithm( engine.getActionInputRecord().getStringActionParameter( PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_NAME ));                
        }

        // PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH 
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH)) {    
                idRecord.getExtObjectProfile(profileIndex).setOffLineLocalEncryptionKeyLength(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_ENCRYPTION_ALGORITHM_KEY_LENGTH ));                                
        }        
        
        // PO_PAR_OFFLINE_LOGIN_NAME         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NAME)) {
            idRecord.setOffLineLoginName(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NAME));                        
        }                                 

        // PO_PAR_OFFLINE_LOGIN_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NUMBER)) {
            idRecord.setOffLineLoginNumber(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PAR_OFFLINE_LOGIN_NUMBER));                        
        }  
        
        // PO_PROF_OTP_CHAR_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OTP_CHAR_NUMBER)) {
            idRecord.getExtObjectProfile(profileIndex).setOffLineOTPcharNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_OTP_CHAR_NUMBER ));
        }
        

        // PO_PROF_HC_OTP_DIGIT_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_DIGIT_NUMBER)) {             
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPdigitsNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_DIGIT_NUMBER ));

        } 
        
        // PO_PROF_HC_OTP_TRUNCATION_OFFSET        
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_TRUNCATION_OFFSET)) {             
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPtruncationOffset(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_TRUNCATION_OFFSET ));

        } 
        
        // PO_PROF_HC_OTP_ADD_CHECKSUM        
       
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_ADD_CHECKSUM)) {     
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPaddChecksum(engine.getActionInputRecord().getBooleanActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_ADD_CHECKSUM ));

        } 
        
        // PO_PROF_HC_OTP_CHAR_NUMBER
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_CHAR_NUMBER)) {
            idRecord.getExtObjectProfile(profileIndex).setOffLineHardwareCheckOTPcharNumber(engine.getActionInputRecord().getIntegerActionParameter(PeigObjectParameter.PO_PROF_HC_OTP_CHAR_NUMBER ));
        }                                           
                  

        // PO_PROF_OFFLINE_TRANSACTION_TEMPLATE         
        if ( engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_TRANSACTION_TEMPLATE)) {
                idRecord.getExtObjectProfile(profileIndex).setOffLineTransactionTemplate(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.PO_PROF_OFFLINE_TRANSACTION_TEMPLATE ));                 
        }                         
    }



   /**
    * True when any input action record carries POMP_SYNC_REMOVED_AIM_ID; an empty list gives
    * false.
    */
   public boolean isAimRemove(final PeigCoreEngine engine) throws Exception { 
       final List<PeigCoreActionRecord> inputActionRecords = engine.getAllActionInputRecords();
       for (final PeigCoreActionRecord inputActionRecord: inputActionRecords) {
           if (inputActionRecord.isActionParameter(PeigObjectParameter.POMP_SYNC_REMOVED_AIM_ID)) {
               return true;
           }
       }
       return false;
   }
   
      
   /**
    * Lists the methods the management object accepts; every other method returns false.
    */
   static boolean isMethodSupported(final PeigObjectMethod method) {
       switch(method) {
            case POM_DELETE_IDENTITY_LINK :
            case POM_IDENTITY_LINK : 
            case POM_IDENTITY_LINK_WITH_INIT : 
            case POM_ONE_TIME_LINK :
            case POM_ONE_TIME_LINK_WITH_INIT : 
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_DAILY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_WEEKLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_BIWEEKLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_MONTHLY :
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_TEST : 
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_NONE :                
            case POM_INIT :
            case POM_CHANGE :
            case POM_READ :
            case POM_DELETE :
            case POM_LIST : 
            case POM_CREATE_MEETING_ROOM_BY_STORY : 
            case POM_ENTER_MEETING_ROOM_BY_STORY :                
            case POM_VERIFY_LF :
            case POM_ENABLE_LOCAL_INPUT :
            case POM_DISABLE_LOCAL_INPUT : 
            case POM_LOCAL_DUAL_USE :    
            case POM_PEIG_LOCAL_LINK :
            case POM_VERIFY_MESSAGE :
            case POM_REPLICA_IDENTITY_LINK :
            case POM_RECOVER_PERSONAL_FACTOR :   
            case POM_SMS_PROOFING :
                return(true);
            default : 
                return(false);
       } 
       
   }
    
    
   public boolean isLfSyncComfirmed(){
       return(isLfSyncComfirmed);
   }
   
   public void setLfSyncIsComfirmed(){
       this.isLfSyncComfirmed = true;
   }
    
    
   public void resetLfSyncIsComfirmed(){
       this.isLfSyncComfirmed = false;       
   }
    
   /**
    * Private, but identityLink calls it on the secondary core's instance, which Java allows within
    * the same class.
    */
   private boolean isLfTimeLockActive(){
       return(isLfTimeLockActive);
   }
   
   public void setAutoVerifyLocalFactorInit(final boolean autoVeriifyLocalFactorInit){
       this.isAutoVerifyLocalFactorInit = autoVeriifyLocalFactorInit;
   }
   
   public boolean isAutoVerifyLocalFactorInit(){
       return this.isAutoVerifyLocalFactorInit;
   }
   
   
   /**
    * Records this identity as the home AIM. From version R5_0 on, or secondary version 10 on, the
    * local-factor main decides. With older peers the home AIM is set only when the request names
    * this record's SPID in POMP_SYNC_PEIG_MAP_HOME_AIM_SPID and no home AIM exists yet, so an
    * existing one is not replaced.
    */
   void setHomeAim(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine) throws Exception {
       if ((engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) || (engine.getPeigCore().getSecondaryOutVersion()>=10) ) {
           engine.getLocalFactorMain().setMyHomeAim(idRecord, engine);           
       } else {
           if (engine.getActionInputRecord() == null) return;
           // PEIG Map
           boolean createNewHome = false;               
           if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID)) {
                final char[] homeAimSpid = engine.getActionInputRecord().getCharActionParameter( PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID);
                if (Arrays.areEqual(homeAimSpid, idRecord.getSpid())){
                    createNewHome = true;
                }                                        
           } 
           if (!createNewHome){
               return;
           }
           // look for other home aim
           final boolean isHomeAim = engine.getLocalFactorMain().isHomeAim();
           // do not overwrite other Home aim
           if (isHomeAim) {
               return;
           }
           // home aim
           engine.getLocalFactorMain().setMyHomeAim(idRecord.getSpid(), idRecord.getAimUrl());           
       }        
   }
   
      
   // set reaplica Home aim
   void setReplicaHomeAim(final PeigCoreIdRecord idRecord, final PeigCoreEngine engine ) throws Exception {
       // For newer peers the replica home AIM is set only after a successful exchange. For older
       // peers this record becomes the home AIM when the local-factor main reports a home AIM
       // replica.
       if ((engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R5_0) || (engine.getPeigCore().getSecondaryOutVersion()>=10) ) {
           if (engine.getStatusPeig() == PeigReturnCode.PEIG_RC_OK) {
               engine.getLocalFactorMain().setReplicaHomeAim(idRecord, engine);
           }
       } else {        
           if (engine.getLocalFactorMain().isHomeAimReplica()) {
               engine.getLocalFactorMain().setMyHomeAim(idRecord.getSpid(), idRecord.getAimUrl());
           }       
       }
   }
   
  


    // rhba: also refresh the redundant home aim
    List<PeigCoreActionRecord> getHomePeigMap(final char[] spidHomeAim, final String aimUrlHomeAim,  final PeigCoreIdRecord idRecord, final PeigCoreEngine engine, boolean rhba) throws Exception {
        // look for other home aim
        final List<PeigCoreActionRecord> exOutputRecords = new ArrayList<>();
        // Asks the replicas of the home AIM for the PEIG map of spidHomeAim. Returns null when no
        // home AIM is known, when spidHomeAim is the home AIM itself, when there are no replicas,
        // when a replica answers PEIG_RC_UI or AIM_RC_LI, or when the last attempt was refused
        // with AIM_RC_UU and nothing was collected. Otherwise it returns one record per answering
        // replica, or a single status record after a non-OK status or a failed PSA check.
        final boolean isHomeAim = engine.getLocalFactorMain().isHomeAim();
        if (!isHomeAim) {
            return(null);
        }
        // if is home aim
        final boolean isMyHomeAim = engine.getLocalFactorMain().isMyHomeAim(spidHomeAim);
        
        if (isMyHomeAim) {
            return (null);
        }
        final PeigCore peigPrimary = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
        // create peig map record
        final PeigCoreActionRecord actionOutputRecord = new PeigCoreActionRecord();
        actionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        actionOutputRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_GET_PEIG_MAP);
        // The request names the target SPID, with its URL as the secondary value.
        actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, spidHomeAim, aimUrlHomeAim.toCharArray());                
        // PSA
        byte[] psaSuccessorK = null;
        byte[] psaValueK = null;
        String psaHashAlgorithm = null;
        // PSA: the secret id is forwarded, and the successor of K, computed with the named hash,
        // is sent; the hash name is required. K itself is kept on the secondary engine and is
        // needed for the integrity check below.
        if ((engine.getActionInputRecord() !=null) && (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID))) {
            actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID, engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID));
            psaValueK = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_K); 
            psaHashAlgorithm = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PSA_HASH_ALGORITHM);                        

            if (psaHashAlgorithm == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            psaSuccessorK = PeigCoreMath.getValueK(psaValueK, psaHashAlgorithm);
            actionOutputRecord.addActionParameter(PeigObjectParameter.POMP_PSA_SUCCESSOR_K, psaSuccessorK);
            peigPrimary.getEngine().setValueK(psaValueK);
        }
        final List<PeigCoreActionRecord> actionOutputRecordsPeigMap = new ArrayList<>();
        actionOutputRecordsPeigMap.add(actionOutputRecord);      
        // copy successor ids to the alternative PEIG Core engine
        for (char[] sxSpid : engine.getSxSpid()) {
            peigPrimary.getEngine().addSxSpid(sxSpid);
        }

        // loop over replica managed        
        final List<char[]> replicaIdsList = engine.getLocalFactorMain().getUtils().getReplicaSyncSpList( engine, PeigReplicaSynchronization.HOME_PEIG_MAP);    
        // Without replicas to ask there is no map to fetch.
        if (replicaIdsList.isEmpty()) return(null);
        char[] successSpidReplicaIds = null;
        boolean accesVio = false;
       
        for (char[] replicaIds: replicaIdsList) {
            boolean finish;
            //secondary communication                    
            try {
                // A replica missing from memory, a network exception or a PEIG_RC_ERR status
                // counts as finished for this replica, and the loop moves on to the next one.
                final PeigCoreIdRecord replicaIdRecord = engine.getLocalFactorMain().findRecord(replicaIds);
                if (replicaIdRecord == null) {
                    finish = true;
                } else {
                    final String aimUrlReplicaAim = replicaIdRecord.getAimUrl();
                    //communication
                    final PeigCoreEngine peigSecondaryEngine = peigPrimary.getEngine();    
                    final char[] replicaSpid = replicaIds;
                    
                    // Replica exchanges use mode 1. Each exchange sets the engine's home AIM SPID
                    // and URL to this replica and adds its SPID to the Sx list, before its status
                    // is examined.
                    peigPrimary.secondaryAimCommunication(peigSecondaryEngine, aimUrlReplicaAim, replicaSpid, actionOutputRecordsPeigMap, 1  , true, false, false);        
                    successSpidReplicaIds = Arrays.clone(replicaSpid);
                    engine.setHomeAimSpid(replicaSpid);
                    engine.setHomeAimUrl(aimUrlReplicaAim);
                    // service provider SID
                    engine.addSxSpid(peigPrimary.getEngine().getSecSpid());
                    finish = peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_ERR;
                }
            } catch(NetworkOperationException networkOperationException) {
                    finish = true;
            }
            if (!finish) {
                // accesVio records whether the latest replica refused with AIM_RC_UU; such a
                // replica contributes nothing to the result.
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
                    accesVio = true;
                } else {
                    accesVio = false;
                }
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_UI ) {
                    engine.setStatusPeig(peigPrimary.getEngine().getStatusPeig());
                    return(null);
                }
                if (peigPrimary.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_LI ) {
                    engine.setStatusPeig(peigPrimary.getEngine().getStatusPeig());
                    return(null);
                }
                if (!accesVio) {                            
                    final PeigCoreActionRecord replicaAimActionOutputRecord = new PeigCoreActionRecord();
                    final List<PeigCoreActionRecord> secondaryCommResponse = peigPrimary.getEngine().getAllActionInputRecords();
                  
                    boolean isRet = false;
                    byte[] valuePk = null;
                    for (PeigCoreActionRecord response: secondaryCommResponse) {
                        // Three PEIG map parameters are copied from every answer that holds a PEIG
                        // id.
                        if (response.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID)){
                            List<PeigCoreActionParameter> parameters = response.getParameters();
                            for (int jx=0; jx < parameters.size(); jx++) {
                                if ((parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID) || 
                                    (parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_PID) ||
                                    (parameters.get(jx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE) ) {
                                    PeigCoreActionParameter parExOutput = new PeigCoreActionParameter();                     
                                    parExOutput.setParameterName(parameters.get(jx).getParameterName());
                                    parExOutput.setByteParameterValue(parameters.get(jx).getByteParameterValue());
                                    parExOutput.setByteParameterSecondaryValue(parameters.get(jx).getByteParameterSecondaryValue());
                                    parExOutput.setCharParameterValue(parameters.get(jx).getCharParameterValue());
                                    parExOutput.setCharParameterSecondaryValue(parameters.get(jx).getCharParameterSecondaryValue());   
                                    replicaAimActionOutputRecord.addParameter(parExOutput);
                                    isRet = true;
                                }
                            } 
                        } 
                        // PK
                        if (response.isActionParameter(PeigObjectParameter.POMP_PSA_VALUE_PK)){ 
                            valuePk = response.getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_PK);                    
                        }

                        // A non-OK POMP_R_STATUS ends the whole method with a one-record list that
                        // carries that status.
                        if (response.isActionParameter(PeigObjectParameter.POMP_R_STATUS)){
                            final PeigReturnCode statusR = response.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
                            if (statusR != PeigReturnCode.PEIG_RC_OK) {
                               replicaAimActionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);                               
                               replicaAimActionOutputRecord.addStatusParameter(PeigObjectParameter.POMP_R_STATUS,  statusR);
                               exOutputRecords.add(replicaAimActionOutputRecord);
                               return(exOutputRecords);
                            }                    
                        }
                    }                    
                    
                    // An answer without PEIG map data throws outside the per-replica try block, so
                    // the exception leaves this method instead of moving to the next replica.
                    if (!isRet)throw new NetworkOperationException("PEIG Core - secondary communication error "); 
                    // The replica that answered is returned as POMP_SYNC_PEIG_MAP_HOME_AIM_SPID.
                    replicaAimActionOutputRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID, successSpidReplicaIds );
                    // check integrity of encrypted data                                                                                                                                 
                    if (valuePk != null) {
                            // Integrity check: hashing the returned PK once must give the K sent
                            // in the request. For example, if K = H(P), the replica must return P.
                            // A mismatch ends the method with PEIG_RC_ICF.
                            final byte[] computedPsaPk = PeigCoreMath.getValueK(valuePk, psaHashAlgorithm );
                            if (!PeigCoreMath.areEqual(psaValueK, computedPsaPk )) {
                                replicaAimActionOutputRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);                        
                                replicaAimActionOutputRecord.addStatusParameter(PeigObjectParameter.POMP_R_STATUS,  PeigReturnCode.PEIG_RC_ICF);
                                exOutputRecords.add(replicaAimActionOutputRecord);
                                return(exOutputRecords);
                            }                    
                    } 
                    // PK is stored on the engine even when the replica returned none.
                    engine.setValuePK(valuePk);                                           
                    if (rhba) {
                       doRedundantHomeAimRefresh( spidHomeAim, peigPrimary);               
                    }  
                    // The secondary core used here is attached to the engine. The loop continues
                    // with the remaining replicas, and each successful one adds its own record.
                    engine.setSecondaryPeigCore(peigPrimary);                        
                    exOutputRecords.add(replicaAimActionOutputRecord);                                                     
                }
            } else {
                accesVio = false;
            }
        }                    
        // A last refusal with nothing gathered is reported as null rather than as an empty list.
        if (accesVio && exOutputRecords.isEmpty()) {
            return(null);
        }  
        return(exOutputRecords); 
    }


	/**
	 * Sends a PEIG map cleanup request for the given SPID to the home AIM instance.
	 * 
	 * @param cleanupSpid The SPID selected for cleanup
	 * @param rSource Sent as the secondary value of the target AIM parameter
	 * @param idRecord
	 * @param engine
	 * @return The PEIG return code.
	 * @throws Exception
	 */
	public PeigReturnCode cleanupHomePeigMap(char[] cleanupSpid, String rSource, PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
		
		// Only a client with a home AIM can clean up, and never the home AIM's own entry; both
		// cases return PEIG_RC_NTD without any communication.
		if(!engine.getLocalFactorMain().isHomeAim()) {
			return PeigReturnCode.PEIG_RC_NTD;
		}
		if(engine.getLocalFactorMain().isMyHomeAim(cleanupSpid)) {
			return PeigReturnCode.PEIG_RC_NTD;
		}
		
		PeigCore peigF = new PeigCore(engine.getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
		
		PeigCoreActionRecord actionRecordSec = new PeigCoreActionRecord();
		
		actionRecordSec.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actionRecordSec.setAction(PeigObjectMethod.POM_SYNCHRONIZE_CLEANUP_PEIG_MAP);
		// We add what was cleaned to the outgoing request
		actionRecordSec.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
				cleanupSpid, 
				rSource.toCharArray());
		
		// PSA data is handled as in getHomePeigMap: the secret id is forwarded, the successor of K
		// is sent and K is kept on the secondary engine. A missing hash name is rejected.
		if(engine.getActionInputRecord() != null && engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID)) {
			
			actionRecordSec.addActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID, engine.getActionInputRecord().getCharActionParameter(PeigObjectParameter.POMP_PSA_SECRET_ID));
			
			//perform change to next successor
			byte[] byteK = engine.getActionInputRecord().getByteActionParameter(PeigObjectParameter.POMP_PSA_VALUE_K);
			String strHash = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_PSA_HASH_ALGORITHM);
			if(strHash == null) {
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
			byte[] bSuccessor = PeigCoreMath.getValueK(byteK, strHash);
		
			actionRecordSec.addActionParameter(PeigObjectParameter.POMP_PSA_SUCCESSOR_K, bSuccessor);
			peigF.getEngine().setValueK(byteK);
		}
		
		List<PeigCoreActionRecord> listPeigRecord = new ArrayList<PeigCoreActionRecord>();
		listPeigRecord.add(actionRecordSec);
		
		for (char[] secSpid : engine.getSxSpid()) {
			peigF.getEngine().addSxSpid(secSpid);
		}
		
		// The cleanup request goes in mode 1 to the home AIM itself, not to its replicas.
		peigF.secondaryAimCommunication(peigF.getEngine(), 
				engine.getLocalFactorMain().getMyHomeAimR3Url(), 
				engine.getLocalFactorMain().getMyHomeAimSpid(), 
				listPeigRecord, 
				1, 
				true, 
				false, 
				false);
		
		engine.addSxSpid(peigF.getEngine().getSecSpid());
		
		// AIM_RC_UU is returned without touching the engine status, PEIG_RC_UI is also stored on
		// the engine, and every other outcome is reported as PEIG_RC_OK.
		if(peigF.getEngine().getStatusPeig() == PeigReturnCode.AIM_RC_UU) {
			return peigF.getEngine().getStatusPeig();
		}
		if(peigF.getEngine().getStatusPeig() == PeigReturnCode.PEIG_RC_UI) {
			engine.setStatusPeig(peigF.getEngine().getStatusPeig());
			return peigF.getEngine().getStatusPeig();
		}
		
		return PeigReturnCode.PEIG_RC_OK;
	}

	void writeAimMap(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		// Queues a POM_SYNCHRONIZE_AIM_LIST record naming every stored AIM except this identity
		// and entries lacking a SPID or URL. When none remain, nothing is queued.
		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());

		PeigCoreActionRecord synchActionAIM = new PeigCoreActionRecord();

		if(aimSpidList == null) {
			// nothing to store
			return;
		}
		if(aimSpidList.isEmpty()) {
			// nothing to store
			return;
		}

		for (PeigCoreAimIdRecord aimIdRecord : aimSpidList) {
			if(Arrays.areEqual(aimIdRecord.getSpid(), idRecord.getSpid())) {
				continue;
			}
			if(aimIdRecord.getSpid() == null) {
				continue;
			}
			if(aimIdRecord.getAimUrl() == null) {
				continue;
			}

			synchActionAIM.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
					aimIdRecord.getSpid(), 
					aimIdRecord.getAimUrl().toCharArray());

		}

		if(synchActionAIM.isClearEmpty()) {
			// nothing to store
			return;
		}	

		synchActionAIM.setAction(PeigObjectMethod.POM_SYNCHRONIZE_AIM_LIST);
		synchActionAIM.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);

		engine.addActionOutputRecord(synchActionAIM);
	}

	/**
	 * Builds the AIM list that prepareRedundatHomeAimSynchronization sends later: this identity
	 * first, then each stored AIM once, in memory order. The record is kept on the local-factor
	 * utilities instead of being queued. For example, with this identity C and memory [A, B, A2]
	 * where A2 has A's SPID, the list becomes C, A, B.
	 */
	void prepareSyncAimMap(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {

		List<PeigCoreAimIdRecord> mapOrderSpid = new ArrayList<PeigCoreAimIdRecord>();
		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());
		PeigCoreAimIdRecord anyAimSpid = new PeigCoreAimIdRecord();

		anyAimSpid.setSpid(idRecord.getSpid());
		anyAimSpid.setAimUrl(idRecord.getAimUrl());
		mapOrderSpid.add(anyAimSpid);
		if(aimSpidList != null) {
			for (PeigCoreAimIdRecord aimIdRecord : aimSpidList) {
				boolean isAdded = true;
				// Compares only with entries before this one, since the loop stops at the entry
				// itself, so the first of several records with the same SPID is kept.
				for (PeigCoreAimIdRecord localAimSpid : aimSpidList) {
					if(localAimSpid == aimIdRecord) {
						break;
					}
					if(Arrays.areEqual(aimIdRecord.getSpid(), localAimSpid.getSpid())) {
						isAdded = false;
					}
				}
				// Entries already in the map, including this identity, are not added a second
				// time.
				for (PeigCoreAimIdRecord localAimSpid : mapOrderSpid) {
					if(Arrays.areEqual(aimIdRecord.getSpid(), localAimSpid.getSpid())) {
						isAdded = false;
					}
				}
				if(isAdded) {
					PeigCoreAimIdRecord synchAimSpid = new PeigCoreAimIdRecord();
					synchAimSpid.setSpid(Arrays.clone(aimIdRecord.getSpid()));
					synchAimSpid.setAimUrl(aimIdRecord.getAimUrl());
					mapOrderSpid.add(synchAimSpid);
				}	
			}
		}
		if(mapOrderSpid.isEmpty()) {
			// nothing to store
			return;
		}

		PeigCoreActionRecord synchActionAIM = new PeigCoreActionRecord();

		for (PeigCoreAimIdRecord aimIdRecord : mapOrderSpid) {

			// Entries without a SPID or URL are left out of the record, this identity included.
			if(aimIdRecord.getSpid() == null) {
				continue;
			}
			if(aimIdRecord.getAimUrl() == null) {
				continue;
			}

			synchActionAIM.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, 
					aimIdRecord.getSpid(), 
					aimIdRecord.getAimUrl().toCharArray());;
		}

		if(synchActionAIM.isClearEmpty()) {
			// nothing to store
			return;
		}	

		synchActionAIM.setAction(PeigObjectMethod.POM_SYNCHRONIZE_AIM_LIST);
		synchActionAIM.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		engine.getLocalFactorMain().getUtils().setAimList(synchActionAIM);
	}

	/**
	 * When a secondary core is given, its input records are applied to the same identity record
	 * first and its AIM local-factor references are synchronized. The management object is then
	 * initialized from the engine's own input and its references synchronized, so the engine's
	 * values are applied last.
	 */
	void asyncInitMgmtObject(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigCore peigCore) throws Exception {

		if(peigCore != null) {
			
			doUpdate(idRecord, peigCore.getEngine(), peigCore.getEngine().getAllActionInputRecords(), localLink);
			
			engine.getLocalFactorMain().getControl().doUpdateSyncAimLfReference(peigCore.getEngine());
		}
		initMgmtObject(idRecord, engine);
		
		engine.getLocalFactorMain().getControl().doUpdateSyncAimLfReference(engine);
	}

	/**
	 * For every POM_SYNCHRONIZE_UPDATE_PEIG_MAP input record with a target AIM, sends that target
	 * the PEIG map parameters gathered by readPeigMap, over mode 0 through a new core per target.
	 * The URL comes from the stored record, or from the target parameter's secondary value when
	 * the AIM is not stored. Communication errors are ignored, so the other targets are still
	 * served.
	 */
	void syncPeigMaps(PeigCoreEngine engine) throws Exception {
		for (PeigCoreActionRecord actionRecord : engine.getAllActionInputRecords()) {
			if(actionRecord.getAction() != PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP) {
				continue;
			}
			if(!actionRecord.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID)) {
				continue;
			}
			char[] targetSpid = Arrays.clone(actionRecord.getCharActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID));
			PeigCoreIdRecord remoteAim = engine.getPeigCore().getMemory().findRecord(targetSpid, engine.getIndex());

			String r3ServerUrl = remoteAim == null ? 
					actionRecord.getStringSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) : remoteAim.getAimUrl();

			List<PeigCoreActionRecord> syncActionList = new ArrayList<PeigCoreActionRecord>();

			// readPeigMap is called once to test for content and again for the record to send; it
			// reads only the engine's input records, so both calls see the same data. A
			// clear-empty result skips the target.
			if(readPeigMap(engine, targetSpid).isClearEmpty()) {
				// nothing to synchronize for this target
				continue;
			}

			syncActionList.add(readPeigMap(engine, targetSpid));

			PeigCore secCore = new PeigCore(engine.getIndex(), 
					engine.getPeigCore().getPeigCoreEnv(), 
					engine.getPeigCore().getR5Sender());
			try {
			secCore.secondaryAimCommunication(engine, r3ServerUrl, targetSpid, syncActionList, 
					0, false, true , false);
			} catch(Exception ex) {
				if("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
					// communication errors with the remote AIM instance are ignored
				} else {
					// we have other exceptions than network errors, which we re-throw
					throw ex;
				}
			}
		}

	}

	/**
	 * Scans the input records for POMP_R_STATUS, and the last record carrying one wins.
	 * PEIG_RC_REP marks the peer as the central replica, which verifyLocalFactorWithInit2 relies
	 * on; this method never clears the mark.
	 */
	void evalSyncPeigMaps(PeigCoreEngine engine) throws Exception {
		if(engine.getAllActionInputRecords() == null) {
			return;
		}
		if(engine.getAllActionInputRecords().isEmpty()) {
			return;
		}

		PeigReturnCode retStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
		for (PeigCoreActionRecord pAction: engine.getAllActionInputRecords()) {
			if(pAction.isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				if(pAction.isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
					retStatus = pAction.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
				
				}
			}
		}
		
		// in case the peer is identified as the central replica, we keep note of it for the current peer
		if(retStatus == PeigReturnCode.PEIG_RC_REP) {
			isCentralReplica = true;
 		}
	}

	/**
	 * Collects, from every input record whose target is targetAim, the PEIG id, replica pid, home
	 * AIM SPID and signature parameters into one POM_SYNCHRONIZE_UPDATE_PEIG_MAP record. The
	 * target id is appended once per matching record. Without a matching record no parameters are
	 * added.
	 */
	public PeigCoreActionRecord readPeigMap(PeigCoreEngine engine, char[] targetAim) throws Exception {

		PeigCoreActionRecord peigActionRecord = new PeigCoreActionRecord();
		// loop through all input action records

		for (PeigCoreActionRecord peigAction : engine.getAllActionInputRecords()) {
			// Type and action are set inside the loop, so with an empty input list the returned
			// record has neither.
			peigActionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
			peigActionRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_UPDATE_PEIG_MAP);

			if(peigAction.isActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID) && 
					Arrays.areEqual(peigAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID), 
							targetAim)) {

				List<PeigCoreActionParameter> actionParamList = peigAction.getParameters();

				// copy identified valid parameters to the new request object
				for(int idx=0; idx < actionParamList.size(); idx++) {

					// four parameter types are copied
					if(actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_PEIG_ID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_REPLICA_PID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_HOME_AIM_SPID || 
					 actionParamList.get(idx).getParameterName() == PeigObjectParameter.POMP_SYNC_PEIG_MAP_SIGNATURE) {
					
						PeigCoreActionParameter syncPeigParameter = new PeigCoreActionParameter();
						syncPeigParameter.setParameterName(actionParamList.get(idx).getParameterName());
						syncPeigParameter.setByteParameterValue(actionParamList.get(idx).getByteParameterValue());
						syncPeigParameter.setByteParameterSecondaryValue(actionParamList.get(idx).getByteParameterSecondaryValue());
						syncPeigParameter.setCharParameterValue(actionParamList.get(idx).getCharParameterValue());
						syncPeigParameter.setCharParameterSecondaryValue(actionParamList.get(idx).getCharParameterSecondaryValue());
						peigActionRecord.addParameter(syncPeigParameter);

					}	
				}

				peigActionRecord.addActionParameter(PeigObjectParameter.POMP_SYNC_PEIG_MAP_TARGET_AIM_ID, targetAim);
			}
		}
		return peigActionRecord;
	}  		
	
	/**
	 * Resolves the POMP_REMOTE_AIM entries of the request into AIM records. A locally stored AIM
	 * is returned with its SPID only. An unknown one is looked up in the replica list and returned
	 * with its URL, once per matching replica entry; that list comes from the request when the
	 * target is this client's home AIM, and from the home AIM otherwise. Unmatched AIMs are
	 * dropped. Without POMP_REMOTE_AIM the list is empty.
	 */
	private List<PeigCoreAimIdRecord> getRemoteAimList(PeigCoreIdRecord targetAim, PeigCoreEngine engine) {
		
		List<PeigCoreAimIdRecord> aimIdList = new ArrayList<PeigCoreAimIdRecord>();
		
			if(engine.getActionInputRecord() != null && 
				!engine.getActionInputRecord().isClearEmpty() &&
				engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_REMOTE_AIM) ) {
				
				isAimRequest = true;
				
				List<PeigCoreActionParameter> actParams = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REMOTE_AIM);
				List<PeigCoreActionParameter> actParamsReplica = null;
				
				if(engine.getLocalFactorMain().isMyHomeAim(targetAim.getSpid())) {
					// I am the home AIM server and I already have all the information required to respond to the question about the aim instance
					actParamsReplica = engine.getActionInputRecord().getParameters(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM);			
				} else {
					// otherwise the remote aim list is requested from the home AIM
					try {
						actParamsReplica = readReplicaRemoteAimList(targetAim.getSpid(), engine, actParams);
					} catch(Exception ex) {
						// A network failure sets PEIG_RC_SCE and returns null; any other exception
						// is wrapped in UnsupportedOperationException.
						if("PEIG Core - secondary communication error ".equals(ex.getMessage())) {
							engine.setStatusPeig(PeigReturnCode.PEIG_RC_SCE);
							return null;
						} else {
							// any other error is re-thrown as an unsupported operation
							throw new com.dralenia.exception.UnsupportedOperationException(ex);
						}		
					}
				}
			
				for(PeigCoreActionParameter localActParam : actParams) {
					// for each AIM we check if we already know it and we add it either to our internal AIM list
					PeigCoreAimIdRecord remoteAimLocal = new PeigCoreAimIdRecord();
					remoteAimLocal.setSpid(localActParam.getCharParameterValue());
			
					if(engine.getPeigCore().getMemory().findRecord(remoteAimLocal.getSpid(), engine.getIndex()) != null) {
						// we already know  the remote AIM
						aimIdList.add(remoteAimLocal);
					} else {
						// we don't know the remote AIM, we check if we learned about the server in the central list of replica
						if(actParamsReplica == null) {
							// nothing inside
						} else {
							for(PeigCoreActionParameter replActParam : actParamsReplica) {
								PeigCoreAimIdRecord remoteAimReplica = new PeigCoreAimIdRecord();
								remoteAimReplica.setSpid(replActParam.getCharParameterValue());
								remoteAimReplica.setAimUrl(new String(replActParam.getCharParameterSecondaryValue()));
								
								if(Arrays.areEqual(remoteAimLocal.getSpid(), remoteAimReplica.getSpid())) {
									aimIdList.add(remoteAimReplica);
								} else {
									// not the same aim instance 
								}
							}
						}
					}
				}
		}
		
		return aimIdList;
	}

	private List<PeigCoreActionParameter> readReplicaRemoteAimList(char[] targetAEID, PeigCoreEngine engine, 
			List<PeigCoreActionParameter> actParams ) throws NetworkOperationException {

		// Without a home AIM there is no one to ask, and null is returned.
		if(!engine.getLocalFactorMain().isHomeAim()) {
			return null;
		}
		// We ask the home AIM for a fresh list of the given remote aim instances.
		
		PeigCore internalPeig = new PeigCore(engine.getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
			
		PeigCoreActionRecord actRecordSyncAims = new PeigCoreActionRecord();
		
		actRecordSyncAims.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
		actRecordSyncAims.setAction(PeigObjectMethod.POM_SYNCHRONIZE_REMOTE_AIM_LIST);
		for(PeigCoreActionParameter remoteAim : actParams) {
			actRecordSyncAims.addActionParameter(PeigObjectParameter.POMP_REMOTE_AIM, remoteAim.getCharParameterValue());
		}
		
		List<PeigCoreActionRecord> actionList = new ArrayList<PeigCoreActionRecord>();
		actionList.add(actRecordSyncAims);

		for (char[] secSpid : engine.getSxSpid()) {
			internalPeig.getEngine().addSxSpid(secSpid);
		}
		
		// The home AIM is asked in mode 1 about the listed remote AIMs, and its SPID joins the
		// engine's Sx list.
		internalPeig.secondaryAimCommunication(internalPeig.getEngine(), 
				engine.getLocalFactorMain().getMyHomeAimR3Url(), 
				engine.getLocalFactorMain().getMyHomeAimSpid(), 
				actionList, 
				1, 
				true, 
				false, 
				false);

		engine.addSxSpid(internalPeig.getEngine().getSecSpid()); //The SPID returned from remote PEIG is set, enter in PeigCoreEngine parameter secSpid

		// we now verify the response(s)
		List<PeigCoreActionParameter> remoteAimParameterList = new ArrayList<PeigCoreActionParameter>();
		PeigReturnCode statusCode = PeigReturnCode.PEIG_RC_UNKNOWN;
		// loop through all secondary input action records
		
		for (PeigCoreActionRecord sndActionRecords : internalPeig.getEngine().getAllActionInputRecords()) {
			// Every POMP_REPLICA_REMOTE_AIM parameter of every answer is collected. The last
			// POMP_R_STATUS seen decides: only PEIG_RC_OK returns the list, anything else returns
			// null.
			if(sndActionRecords.isActionParameter(PeigObjectParameter.POMP_REPLICA_REMOTE_AIM)) {
				List<PeigCoreActionParameter> tmpParameterList = sndActionRecords.getParameters();
				for(int idx=0; idx < tmpParameterList.size(); idx++) {
					if(tmpParameterList.get(idx).getParameterName() == PeigObjectParameter.POMP_REPLICA_REMOTE_AIM ) {
						remoteAimParameterList.add(tmpParameterList.get(idx));
					}
				}
			}
			if(sndActionRecords.isActionParameter(PeigObjectParameter.POMP_R_STATUS)) {
				statusCode = sndActionRecords.getExObjectStatus(PeigObjectParameter.POMP_R_STATUS);
			}
		}
		if(statusCode == PeigReturnCode.PEIG_RC_OK) {
			return remoteAimParameterList;
		}
		 
		return null;
	}
	
	/**
	 * Receives a list of redundant home AIMs; confirmations are ignored. The SPID/URL pairs are
	 * appended to syncRedundatntHomeAimList before the event check, whether or not the event is
	 * new. A new event must carry a time stamp newer than the current shared secret id; it is then
	 * stored and answered with POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM_ACK. A repeat with the same
	 * id and time stamp is accepted without an answer.
	 */
	public void doRedundantHomeAimListUpdate(PeigCoreIdRecord targetAim, PeigCoreEngine engine, PeigCoreActionRecord synchAction) throws Exception {
		
		if(synchAction.isActionParameter(PeigObjectParameter.POMP_SYNC_COMFIRMATION)) {
			// This is a confirmation, so no other processing is done in this case
			return;
		}
		
		char[] syncEventId = synchAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_EVENT_ID);
		long timeStampCurr = synchAction.getAimTimeStamp();
		
		if(synchAction.isActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID)) {
			
			// Pairs are read by position until the first missing SPID; each URL is the secondary
			// value at the same position.
			for(int idx = 0; idx >= 0; idx++) {
				// we cycle through each provided parameter
				
				char[] aimSpid = synchAction.getCharActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID, idx);
				if(aimSpid == null) {
					 // no more parameters available
					break;
				}
				String aimUrl = new String(synchAction.getCharSecondaryActionParameter(PeigObjectParameter.POMP_SYNC_REDUNDANT_HOMEAIM_SPID, idx));
			
				PeigCoreAimIdRecord redundantRecord = new PeigCoreAimIdRecord();
				redundantRecord.setSpid(Arrays.clone(aimSpid));
				redundantRecord.setAimUrl(aimUrl);;
				
				syncRedundatntHomeAimList.add(redundantRecord);
			}
		}
		
		PeigCoreEventRecord syncEventRecord = engine.getPeigCore().getMemory().findEvent(syncEventId, 
				engine.getIndex(),
				PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_REDUNDANT_HOMEAIM_SYNC);
		
		boolean isSecondaryEventHappened = false;

		if(syncEventRecord != null) {

			long timeStampRec = syncEventRecord.getTimeStamp();

			if(timeStampRec == timeStampCurr) {
				// secondary visit - no event required
				isSecondaryEventHappened = true;
			} else {
				// different timestamp - event required
			}
		} else {
			// first visit - found no event
		}

		if(!isSecondaryEventHappened) {

			// A time stamp not newer than the current shared secret id is rejected with an
			// exception, and no acknowledgement is queued.
			if(timeStampCurr > engine.getLocalFactorMain().getCurrentPeigSharedSecretId()) {
			
				// For first time visit for a new timestamp, we create an event record. 

				PeigCoreEventRecord eventRecord = new PeigCoreEventRecord(syncEventId,
						timeStampCurr,
						PeigCoreEventRecord.PeigCoreEventType.PEIG_EVENT_TYPE_REDUNDANT_HOMEAIM_SYNC, 
						engine.getIndex());

				engine.getPeigCore().getMemory().addEvent(eventRecord);

				// we create a response with a confirmation
				PeigCoreActionRecord confirmRecord = new PeigCoreActionRecord();
				
				confirmRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
				confirmRecord.setAction(PeigObjectMethod.POM_SYNCHRONIZE_NEW_REDUNDANT_HOME_AIM_ACK);
				confirmRecord.addSyncConfirmation(syncEventId, timeStampCurr);
				engine.addActionOutputRecord(confirmRecord);
			} else {
				throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
			}
		}
	}

	public void doRedundantHomeAimRefresh(char[] homeAimSpid, PeigCoreEngine engine) throws Exception {

		// Sends the pending synchronization records to each redundant home AIM that is not stored
		// locally, is not removed, revoked or about to be removed, is not listed twice, and is not
		// the home AIM itself. One new core is updated from the engine's Sx SPIDs through
		// updateSxSpid and makes a mode-2 exchange with each target. After each exchange the
		// engine is updated back from the core.
		if(engine.getExtObject0().getSyncRedundatntHomeAimList() == null) {
			return;
		}
		if(engine.getExtObject0().getSyncRedundatntHomeAimList().isEmpty()) {
			return;
		}

		List<PeigCoreAimIdRecord> refreshAimList = new ArrayList<PeigCoreAimIdRecord>();
		List<PeigCoreAimIdRecord> aimSpidList = engine.getPeigCore().getMemory().findSpids(engine.getIndex());

		for (PeigCoreAimIdRecord redundantAim : engine.getExtObject0().getSyncRedundatntHomeAimList()) {
			boolean isAdded = true;
			for (PeigCoreAimIdRecord localAimSpid : aimSpidList) {
				if(Arrays.areEqual(redundantAim.getSpid(), localAimSpid.getSpid())) {
					isAdded = false;
				}
			}
			for (PeigCoreAimIdRecord refreshAim : refreshAimList) {
				if(Arrays.areEqual(redundantAim.getSpid(), refreshAim.getSpid())) {
					isAdded = false;
				}
			}
			// removed or revoked SPIDs are skipped
			for (PeigCoreIdRecord idRecord : engine.getPeigCore().getMemory().findAllSpids(engine.getIndex())) {
				if(Arrays.areEqual(redundantAim.getSpid(), idRecord.getSpid()) && 
						(idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED || 
						idRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TOBE_REMOVED)) {
					isAdded = false;
				}
			}
			if(isAdded && !Arrays.areEqual(homeAimSpid, redundantAim.getSpid())) {
				PeigCoreAimIdRecord refreshAim = new PeigCoreAimIdRecord();
				refreshAim.setSpid(Arrays.clone(redundantAim.getSpid()));
				refreshAim.setAimUrl(redundantAim.getAimUrl());
				refreshAimList.add(refreshAim);
			}
		}

		if(refreshAimList.isEmpty()) {
			// nothing to refresh
			return;
		}

		// The same record list, built once, goes to every target.
		List<PeigCoreActionRecord> syncActionList = prepareRedundatHomeAimSynchronization(engine, homeAimSpid);

		PeigCore secCore = new PeigCore(engine.getPeigCore().getIndex(), 
				engine.getPeigCore().getPeigCoreEnv(), 
				engine.getPeigCore().getR5Sender());
		secCore.getEngine().updateSxSpid(engine);

		for (PeigCoreAimIdRecord refreshAim : refreshAimList) {
			secCore.secondaryAimCommunication(engine, refreshAim.getAimUrl(), refreshAim.getSpid(), syncActionList, 
					2, true, false, false);
			engine.updateSxSpid(secCore.getEngine());
		}
	}

	
	/**
	 * Variant used from getHomePeigMap with the secondary core: the list is read from that core's
	 * management object and sent through that core's own engine. A record is sent only when
	 * skipRecord stays true, that is when its SPID matches no stored AIM, no entry already
	 * gathered and no stored record that is removed, revoked, temporarily removed or to be
	 * removed. It must also differ from newHomeAimChainSpid.
	 */
	public void doRedundantHomeAimRefresh(final char[] newHomeAimChainSpid, final PeigCore peigCore) throws Exception {
		List<PeigCoreAimIdRecord> extraSyncRedundatntHomeAimList = new ArrayList<PeigCoreAimIdRecord>();
		//find record that do not exist locally
		List<PeigCoreAimIdRecord> localAimList = peigCore.getMemory().findSpids(peigCore.getEngine().getIndex());
		for(PeigCoreAimIdRecord foreignAim:peigCore.getEngine().getExtObject0().getSyncRedundatntHomeAimList()) {
			boolean skipRecord = true;
			for(PeigCoreAimIdRecord localAim:localAimList) {
				if(Arrays.areEqual(foreignAim.getSpid(),localAim.getSpid())) {
					skipRecord = false;
				}
			}
			for(PeigCoreAimIdRecord extraLocalAim:extraSyncRedundatntHomeAimList) {
				if(Arrays.areEqual(foreignAim.getSpid(),extraLocalAim.getSpid())) {
					skipRecord = false;
				}
			}
			for(PeigCoreIdRecord localAim:peigCore.getMemory().findAllSpids(peigCore.getEngine().getIndex())) {
				if(Arrays.areEqual(foreignAim.getSpid(),localAim.getSpid())) {
					if( localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED || 
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REVOKED ||
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED ||
						localAim.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TOBE_REMOVED) {
						skipRecord = false;
					}
				}
			}
			if(skipRecord) {
				if(!Arrays.areEqual(newHomeAimChainSpid,foreignAim.getSpid())) { //we do not want to repeate sending newHomeAimChainSpid
					PeigCoreAimIdRecord extraLocalAim = new PeigCoreAimIdRecord();
					extraLocalAim.setSpid(Arrays.clone(foreignAim.getSpid()));
					extraLocalAim.setAimUrl(foreignAim.getAimUrl());
					extraSyncRedundatntHomeAimList.add(extraLocalAim);
				}
			}
		}
		if(extraSyncRedundatntHomeAimList.isEmpty()) {
			return;
		}
		List<PeigCoreActionRecord> actionList = prepareRedundatHomeAimSynchronization(peigCore.getEngine(),newHomeAimChainSpid);
		for(PeigCoreAimIdRecord extAnkHomeSpid:extraSyncRedundatntHomeAimList) {
				peigCore.secondaryAimCommunication(peigCore.getEngine(), extAnkHomeSpid.getAimUrl(), extAnkHomeSpid.getSpid(), actionList,2,true,false,false);
		}
	}

	/**
	 * Orders the records for redundant home AIM synchronization: first the new RF sync records,
	 * only while RF init is active, then the AIM list kept by prepareSyncAimMap, then the
	 * local-factor sync records.
	 */
	private List<PeigCoreActionRecord> prepareRedundatHomeAimSynchronization(final PeigCoreEngine peigCoreEngine, char[] newHomeAimChainSpid) throws Exception {
		List<PeigCoreActionRecord> actionList = new ArrayList<PeigCoreActionRecord>();

		if(peigCoreEngine.localFactorMain.getUtils().isRfInit() && !peigCoreEngine.localFactorMain.getUtils().getNewRfSync().isEmpty()) {
			for(PeigCoreActionRecord currentAction:peigCoreEngine.localFactorMain.getUtils().getNewRfSync()) {
				actionList.add(currentAction);
			}
		}

		if(peigCoreEngine.localFactorMain.getUtils().getAimList()!=null) {
			actionList.add(peigCoreEngine.localFactorMain.getUtils().getAimList());
		}

		if(!peigCoreEngine.localFactorMain.getSynchro().getLfSync().isEmpty()) {
			for(PeigCoreActionRecord currentAction:peigCoreEngine.localFactorMain.getSynchro().getLfSync()) {
				actionList.add(currentAction);
			}
		}

		return actionList;

	}
	
	/**
	 * Lets callers set or clear the central-replica mark that evalSyncPeigMaps otherwise only
	 * sets.
	 */
	void setCentralReplica(boolean isCentralReplica) {
		this.isCentralReplica = isCentralReplica;
	}

	private boolean isIlinkInitLF() {
		return isIlinkInitLF;
	}

	private void setIlinkInitLF(boolean isIlinkInitLF) {
		this.isIlinkInitLF = isIlinkInitLF;
	}

	/**
	 * Read by identityLink on the secondary core's instance after secondaryLink has filled it.
	 */
	private PeigReturnCode getSecondaryLfStatus() {
		return secondaryLfStatus;
	}

	/**
	 * Accepts every profile; the result does not depend on its content.
	 */
	static boolean verifySecurityProfile(PeigCoreExtObjectProfile profile) {
		//more specific verification can follow here
		return true;
	}

	/**
	 * Verification of home aim change is done here.
	 */
	boolean isHomeAimChangeEnabled(char[] newHomeAimChainSpid) {
		//more specific verification can follow here
		return true;
	}
	
	public PeigCoreExObject0LocalLink getLocalLink() {
		return localLink;
	}

	/**
	 * Returns the list held in the field itself, so callers see entries added later and changes
	 * they make affect this instance.
	 */
	List<PeigCoreAimIdRecord> getSyncRedundatntHomeAimList() {
		return syncRedundatntHomeAimList;
	}
}
