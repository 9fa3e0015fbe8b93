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

public class PeigCoreExObject0 {
    /**
     * These are link kinds, with -1 marking a link that has not been determined.
     */
    static final int LL_COMM_QR = 0;
    static final int LL_COMM_UNKNOWN = -1;
    static final int LL_COMM_USB = 1;
    static final String LL_IDENTIFIER_USB = "USB";

    private PeigCoreIdRecord remoteIdRecord;
    protected boolean isPersonalFactor = false;
    protected boolean isComfortFactor = false;
    protected boolean isLfSyncComfirmed = false;
    private boolean isLfTimeLockActive = false;
    protected boolean isAutoVerifyLocalFactorInit = false;
    private boolean isCentralReplica = false;
    private boolean isIlinkInitLF = false;
    private PeigReturnCode secondaryLfStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    private boolean isAimRequest = false;
    private boolean isIlinkLf = false;
    private boolean isTransactionConfirmed = false;
    private PeigReturnCode statusLf = PeigReturnCode.PEIG_RC_UNKNOWN;
    private String smsReceiverPhoneNumber = null;
    List<PeigCoreAimIdRecord> syncRedundatntHomeAimList = new ArrayList<>();
    /**
     * The local link holds a reference to this object and is passed to the factor update.
     */
    protected PeigCoreExObject0LocalLink localLink = new PeigCoreExObject0LocalLink(this);
    void verifyLocalFactor1(PeigCoreIdRecord local, PeigCoreEngine engine,
                            PeigObjectMethod verifyMethod) throws Exception {
        // The multiuse buffer is cleared only when the output version is below 8.
        if (engine.getPeigCore().getOutVersion() < 8) {
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
            if (engine.getPeigCore().wasDirectInit()) {
                if (engine.getActionInputRecord() != null &&
                        !engine.getActionInputRecord().isClearEmpty()) {
                    // The flag is reset only when a non-empty input record is present. With a null
                    // or clear-empty record, the value left by an earlier call decides the check
                    // below.
                    isPersonalFactor = false;
                    if (engine.getActionInputRecord().isActionParameter(
                            PeigObjectParameter.POMP_USE_PERSONAL_FACTOR)) {
                        isPersonalFactor = true;
                    }
                }
                // On the direct-init path for output version below 8, only the personal factor
                // flow is supported. Any other request throws.
                if (!isPersonalFactor) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // With a personal factor in place, this runs the init flow and switches the engine
                // method to POM_INIT. Without one, only the ALF status is reported.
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
        // Both the personal factor request and the finish parameter are needed to take the init
        // path below. Either one alone falls through to the normal verification.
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
        // findExtObject returns Integer.MAX_VALUE when no matching profile exists. An empty
        // management record is then added and the search is repeated.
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
        // The update receives all input records and this object's local link, and it runs before
        // the factor flags are recomputed.
        engine.getLocalFactorMain().getUpdate().updateLf(local, engine,
                local.getExtObjectRecord(extObjectProfileIndex),
                engine.getAllActionInputRecords(), localLink);
        if (engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {
                // The flags are cleared and then OR'd across every input record, so a factor is
                // requested if any record asks for it. They are recomputed here after updateLf,
                // and the values from the first check above are discarded.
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
                        // The confirmation prompt is skipped once isTransactionConfirmed is set.
                        // Each record carrying a message otherwise triggers its own prompt.
                        if (keyInputActionRecord.isActionParameter(
                                PeigObjectParameter.POMP_PEIG_MESSAGE) &&
                                !isTransactionConfirmed) {
                            // The empty default is used when the parameter has no value, so the
                            // prompt still runs with an empty message.
                            String peigMessage = "";
                            if (keyInputActionRecord.getCharActionParameter(
                                    PeigObjectParameter.POMP_PEIG_MESSAGE) != null) {
                                peigMessage = keyInputActionRecord.getStringActionParameter(
                                        PeigObjectParameter.POMP_PEIG_MESSAGE);
                            }
                            boolean bTransactionConfirmed =
                                    engine.getPeigCore().getIO().
                                            confirmGenericTransaction(engine.getSpid(), peigMessage);
                            // On refusal, the engine status is still set to OK, and the refusal
                            // travels only in POMP_R_STATUS as NAU. Both flags are cleared so that
                            // the later phases verify and confirm nothing for this exchange.
                            if (!bTransactionConfirmed) {
                                engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_NAU);
                                engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                                isPersonalFactor = false;
                                isComfortFactor = false;
                                return;
                            } else {
                                engine.getActionOutputRecord().addStatusParameter(
                                        PeigObjectParameter.POMP_R_STATUS,
                                        PeigReturnCode.PEIG_RC_AU);
                                // Only the records before this message record have been scanned at
                                // this point. A factor request in a later record does not stop
                                // this early return.
                                if (!(isPersonalFactor || isComfortFactor)) {
                                    engine.setStatusPeig(PeigReturnCode.PEIG_RC_OK);
                                    return;
                                }
                            }
                        }
                    }
                }
                if (extObjectProfileIndex == Integer.MAX_VALUE) {
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // This postpones AOK and schedules a wait. Its command and delay are taken from
                // the first input record, and verifyMethod is carried as the method to resume.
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
                // A clear-empty input record yields NTD. A null record leaves the status
                // untouched.
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_NTD);
            }
        }
    }

    /**
     * This is the second phase and relies on the flags set in verifyLocalFactor1. If both flags
     * are set, the comfort status overwrites the personal one, and only the last status is
     * reported.
     */
    void verifyLocalFactor2(PeigCoreIdRecord local, PeigCoreEngine engine) throws Exception {
        int extObjectProfileIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                PeigObjectMethod.POM_VERIFY_LF, local);
        if (extObjectProfileIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;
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
        // UNKNOWN remains only when neither flag was set. No status parameter is added then.
        if(status != PeigReturnCode.PEIG_RC_UNKNOWN) {
            engine.getActionOutputRecord().addStatusParameter(
                    PeigObjectParameter.PO_PROF_LF_STATUS, status);
        }
    }

    /**
     * This confirms or records failure of the verified factor for the local record and, when
     * isIlinkLf is set, also for the remote record.
     */
    void finishVerifyLocalFactor(PeigCoreIdRecord local, PeigCoreEngine engine,
                                 PeigCoreIdRecord remote, ADUCIDresponse response,
                                 PeigObjectParameter targetMethodName) throws Exception {
        if(engine.getActionInputRecord() != null) {
            if (engine.getActionInputRecord().isActionParameter(
                    PeigObjectParameter.PO_PROF_LF_STATUS)) {
                // Only the first PO_PROF_LF_STATUS parameter is handled. Both the OK and the
                // non-OK branch end with break, so later status parameters are ignored even if one
                // of them is OK.
                for (int i = 0; i < engine.getActionInputRecord().getParameters().size(); i++) {
                    if (engine.getActionInputRecord().isActionParameter(
                            PeigObjectParameter.PO_PROF_LF_STATUS, i)) { //up to first status parameter
                        PeigReturnCode verificationResult =
                                engine.getActionInputRecord().getLfStatus(i);
                        AuthVectorType localFactorVectorName =
                                engine.getActionInputRecord().getLfIndex(i);
                        if (verificationResult == PeigReturnCode.PEIG_RC_OK) {
                            if (isPersonalFactor) {
                                // An OK status is accepted only for the vector matching the
                                // requested factor. An OK for another vector still ends the loop
                                // and confirms nothing.
                                if (localFactorVectorName ==
                                        AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                                    PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().
                                            getLocalFactorIndexByAuthVector(localFactorVectorName,
                                                    local.getSpid());
                                    engine.getLocalFactorMain().getUtils().
                                            confirmPersonalFactorSuccess(local, engine,
                                                    localFactorIndexRecord, targetMethodName);
                                    engine.confirmOffLineAuthReference(local);
                                    if (isIlinkLf) {
                                        localFactorIndexRecord =
                                                engine.getLocalFactorMain().
                                                        getLocalFactorIndexByAuthVector(
                                                                engine.getActionInputRecord().
                                                                        getLfIndex(i),
                                                                remote.getSpid());
                                        // Integer.MIN_VALUE means no local factor index exists for
                                        // the remote SPID. In that case only the local record is
                                        // confirmed.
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
                            // A failed personal factor records the offline reference failure only
                            // on a non-ilink exchange.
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
                                    // All three checks must hold: the remote index exists, the
                                    // status is NTD, and the index belongs to the comfort factor.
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
        // This runs whatever the status outcome, including when the input record is null.
        engine.getLocalFactorMain().getControl().finishAddTheComfortFactor(local, engine);
        if(isIlinkLf) {
            engine.getLocalFactorMain().getControl().finishAddTheComfortFactor(local, engine);
        }
        // The response is optional. Communication is finished only when one is passed.
        if (response != null) {
            finishCommunication(engine, response);
        }
    }

    /**
     * The multiuse buffer is cleared only on request. The call from verifyLocalFactor1 passes
     * false because that path has already cleared it.
     */
    void verifyLocalFactorWithInit1(PeigCoreIdRecord local,  PeigCoreEngine engine,
                                    boolean bCleanLocalFactorBufferForMultiuse) throws Exception {
        if(bCleanLocalFactorBufferForMultiuse) {
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        }
        initMgmtObject(local, engine);
        if(engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {
                engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,
                        PeigObjectMethod.POM_INIT);
                // When both output versions are below 8, the engine is set to wait and resume
                // POM_INIT. Otherwise verification starts at once with POM_INIT.
                if(engine.getPeigCore().getOutVersion() < 8 &&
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
                // A clear-empty input record verifies under POM_VERIFY_LF. A null record skips
                // verification, and only the object type is set.
                verifyLocalFactor1(local, engine, PeigObjectMethod.POM_VERIFY_LF);
            }
        }
        // The object type is set on every path, even when no verification ran.
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }

    /**
     * With a central replica that already holds a local factor, the factor is verified rather than
     * created. In every other case it is created.
     */
    void verifyLocalFactorWithInit2(PeigCoreIdRecord local, PeigCoreEngine engine)
            throws Exception {
        int extObjectProfileIndex = PeigCoreMath.findExtObject(null,
                EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, local);
        if (isCentralReplica) {
            if (engine.getLocalFactorMain().getReplica().isReplicaLocalFactor(local)) {
                // A personal factor takes precedence. When it is requested, the comfort factor is
                // not handled in this call.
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
                    // If the comfort factor reports ALF, the personal factor is verified in its
                    // place and flagged as substituting the comfort factor. statusLf is updated
                    // only in that case.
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
                // A failed personal factor creation returns before the comfort factor is
                // attempted. statusLf tracks the personal factor creation status only.
                if(isPersonalFactor) {
                    PeigLocalFactorIndex localFactorIndexRecord = engine.getLocalFactorMain().getControl().
                            createLocalFactor(local, engine, extObjectProfileIndex,
                                    PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                    AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
                                    PeigObjectParameter.POMP_NONE);
                    statusLf = localFactorIndexRecord.getStatus();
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
            // Without a central replica, factors are always created, personal first, and each one
            // adds its status parameter whether it succeeds or fails.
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
        // This line is reached when no creation failed or when a replica exists with neither flag
        // set.
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }

}
