package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.enums.WaitMessage;
import com.dralenia.peig_core.local_factor.PeigLocalFactorIndex;
import com.dralenia.peig_core.local_factor.PeigLocalFactorProviderRecord;
import com.dralenia.util.encoding.Base64;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles management-object actions: local factor recovery after revocation, SMS proofing,
 * scheduled local factor verification and profile synchronisation.
 */
public class PeigCoreExObject0 {
    
    /**
     * Set by doSmsProofing1 and read by doSmsProofing2, so this instance must persist between the
     * two steps.
     */
    private String smsReceiverPhoneNumber = null;

    public void recoverLocalFactorWithInit1(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean clearBufferIfRequested) throws Exception {
        // single SPID
        List<String> spidList = new ArrayList<String>();
        spidList.add(idRecord.getSpid());
        // The revocation flags and timestamp are set before the recovery call below.
        engine.getLocalFactorMain().setLfRevocation(true);
        engine.getLocalFactorMain().setLfRevocationTimeStamp();
        engine.getLocalFactorMain().setPrimaryLfRevocation(true);
        engine.getLocalFactorMain().getUtils().doRecoverPersonalFactor(true, spidList);
        if (clearBufferIfRequested) {
            // The multi-use buffer is cleared only when the caller asks for it.
            engine.getLocalFactorMain().cleanLocalFactorBufferMultiuse();
        }
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
            AuthVectorType initVectorType = AuthVectorType.create(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
            List<Integer> initVectorBundle = engine.getActionInputRecord().getIntListActionSecondaryParameters(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID);
            // The reference ID list is applied only when the parameter names the personal factor
            // vector type.
            if (initVectorType == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                engine.getLocalFactorMain().getControl().setInitPersonalFactorReferenceId(initVectorBundle);
            }
        }
        if (engine.getActionInputRecord() != null) {
            if (!engine.getActionInputRecord().isClearEmpty()) {                
                engine.setAokPosponedExtObject(EOPTypeName.EOP_TYPE_0_PEIG_MGMT,PeigObjectMethod.POM_INIT);
                // Out version 8 and above verifies the new factor at once. Older versions get a
                // waiting record carrying the input's wait command and delay.
                if (engine.getPeigCore().getOutVersion() >= 8) {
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
                // Input with no content goes straight to verification as VERIFY_LF rather than
                // INIT.
                verifyLocalFactor1(idRecord, engine, PeigObjectMethod.POM_VERIFY_LF);
            }
        }
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
    }
    
    /**
     * Secondary sync first pulls action records from the secondary AIM into the primary list.
     * Revoked-factor sync records then drop all current local factors and start verification of
     * the new one.
     */
    public void recoverLocalFactorWithInit2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, boolean primarySecondarySync) throws Exception {        
        if (primarySecondarySync) {
            if (!engine.getAllActionInputRecords().isEmpty()) {
                boolean secondaryPrimarySyncPf = false;
                // The size is re-read on every pass, so records appended below from the secondary
                // engine are visited by this loop too. They are also visited by the second loop.
                for (int i1 = 0; i1 < engine.getAllActionInputRecords().size(); i1++) {
                    if (engine.getAllActionInputRecords().get(i1).getSyncObjectType() == EOPTypeName.EOP_TYPE_0_PEIG_MGMT && engine.getAllActionInputRecords().get(i1).getAction() == PeigObjectMethod.POM_SYNCHRONIZE_PERSONAL_FACTOR_REVOCATION) {
                        // Only the first personal-factor sync for this identity's INIT ext object
                        // triggers the secondary round trip.
                        if (engine.getLocalFactorMain().getUpdate().isFirstPfSync(engine.getAllActionInputRecords().get(i1), engine, idRecord.getExtObjectRecord(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord)))) {
                            // This flag limits the secondary AIM round trip to one per call, even
                            // when several matching sync records are present.
                            if (secondaryPrimarySyncPf == false) {
                                char[] hash = engine.getAllActionInputRecords().get(i1).getCharActionParameter(PeigObjectParameter.POMP_REMOTE_AIM);
                                // find always in primary memory
                                String sAim = engine.getPeigCore().getMemory().findRecord(hash, engine.getIndex()).getAimUrl();
                                PeigCore core = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());
                                core.getEngine().setSecondaryUpdate(false);
                                core.secondaryAimCommunication(engine, sAim, hash, null, 0, true, false, false);
                                if (!core.getEngine().getAllSecActionInputRecords().isEmpty()) {                        
                                    for (int j1 = 0; j1 < core.getEngine().getAllSecActionInputRecords().size(); j1++) {
                                        // Only secondary records with content are merged into the
                                        // primary action input list.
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
                                // A return here leaves the whole method, not just this loop. If
                                // any provider record already has a new reference at or after this
                                // request's timestamp, the revocation is not newer, and nothing is
                                // removed or verified.
                                if (engine.getAllActionInputRecords().get(i1).getPeigTimeStamp() <= spRecord.getNewReferenceTimeStamp()) {
                                    return;
                                }
                            }                            
                            if (engine.getLocalFactorMain().getUpdate().isFirstPfSync(engine.getAllActionInputRecords().get(i1), engine, idRecord.getExtObjectRecord(PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord)))) {
                                // The flag is set inside this block, so the removal and
                                // verification below run at most once per call, even though the
                                // surrounding loops can reach this point again.
                                if (engine.getLocalFactorMain().isLfRevocation() == false) {
                                    engine.getLocalFactorMain().setLfRevocation(true);
                                    // Indices are walked from last to first, so removing one entry
                                    // does not shift the indices still to be visited.
                                    for (int i = (engine.getLocalFactorMain().getCurrentLfRecord().size()-1); i >= 0; i--) {
                                        engine.getLocalFactorMain().getUtils().removeLocalFactorData(i);
                                    }
                                    // The recovery timestamp is taken from the sync request, not
                                    // from the local clock.
                                    engine.getLocalFactorMain().getUpdate().setLfRecoveryTimeStamp(engine.getAllActionInputRecords().get(i1).getPeigTimeStamp());
                                    PeigLocalFactorIndex pfIndex1 = engine.getLocalFactorMain().getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, engine.getActSecIdRecord().getSpid());
                                    // Integer.MIN_VALUE means no personal factor exists for the
                                    // active secondary SPID, so the multi-use buffer is left
                                    // untouched.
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
                                            // Unlike recoverLocalFactorWithInit1, either the
                                            // primary or the secondary out version at 8 or above
                                            // selects immediate verification.
                                            if ((engine.getPeigCore().getOutVersion() >= 8) || (engine.getPeigCore().getSecondaryOutVersion() >= 8)) {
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

    void doSmsProofing1(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
            if ((engine.getActionInputRecord() != null) && (!engine.getActionInputRecord().isClearEmpty())) {
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SMS_RECEIVER_PHONE_NUMBER)) {
                    // The number is kept in the field for doSmsProofing2. Without the parameter,
                    // any value from an earlier call, or null, stays in place.
                    smsReceiverPhoneNumber = engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SMS_RECEIVER_PHONE_NUMBER);
                }
            }
            PeigCoreAuthVector authVector = new PeigCoreAuthVector();
            authVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_SMS_BINDING);
            // The binding value is the auth id, the UID public key and the SP public key
            // concatenated in that order.
            authVector.setAuthValue(PeigCoreMath.concatOf (engine.getPeigCore().getAuthId(), idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));
            engine.addInputAuthVector(authVector);
    }
    
    void doSmsProofing2(PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigCoreAuthVector authVector) throws Exception {
        // The message is the Base64 of the auth id and the Base64 of the auth value, joined by
        // '#'.
        String message = Base64.encode(engine.getPeigCore().getAuthId()) + "#" + Base64.encode(authVector.getAuthValue());
        PeigReturnCode rc1 = engine.getPeigCore().getIO().sendSms(smsReceiverPhoneNumber, message, engine.getPeigCore().getIndex());
        // The engine is put into a waiting state only after a successful send. On failure the
        // return code becomes the PEIG status and no wait is set.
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

    void finishSmsProofing(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
            if ((engine.getActionInputRecord() != null)  && (!engine.getActionInputRecord().isClearEmpty())) {
                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SMS_RECEIVED)) {
                    // Waiting ends only when the input carries POMP_SMS_RECEIVED. Otherwise the
                    // wait record stays active.
                    engine.getWaitingControl().setWaitingRequest(false);
                }
            }
    }

    void setSheduledLfVerification (PeigCoreIdRecord idRecord, PeigCoreEngine engine, PeigObjectMethod scheduledVerificationMethod) throws Exception {
        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
        // Integer.MAX_VALUE from findExtObject means no VERIFY_LF ext object is registered for
        // this identity.
        if (extObjectIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        switch (scheduledVerificationMethod) {
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_DAILY:
                // Every schedule uses picture keyboard, which doSheduledLfVerification maps to the
                // personal factor list rather than the comfort factor list.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // Intervals are in milliseconds, because doSheduledLfVerification adds them to a
                // millisecond timestamp. 82,800,000 ms is 23 hours.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(82800000L);
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_WEEKLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 601,200,000 ms is 167 hours, one hour short of 7 days.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(601200000L);
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_BIWEEKLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 1,202,400,000 ms is 334 hours, two hours short of 14 days.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(1202400000L);
            break;
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_MONTHLY:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // 2,581,200,000 ms is 717 hours, three hours short of 30 days.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(2581200000L);
            break;
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_TEST:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(30000L); // 30 sec.
                break;                
            case POM_SET_SHEDULED_PERSONAL_FACTOR_VERIFICATION_NONE:
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD);
                // NONE still sets a technology, but Long.MAX_VALUE makes doSheduledLfVerification
                // treat the schedule as disabled.
                idRecord.getExtObjectRecord(extObjectIndex).setSheduledPfVerificationTime(Long.MAX_VALUE);
                break;                
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }
    
    /**
     * Returns OK when no verification is due, PEIG_RC_ALF when a scheduled factor is missing, and
     * otherwise the result of the started verification.
     */
    PeigReturnCode doSheduledLfVerification (PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        PeigReturnCode verificationResult = PeigReturnCode.PEIG_RC_UNKNOWN;
        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
        if (extObjectIndex == Integer.MAX_VALUE) {
            throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        long lfVerificationTime = idRecord.getExtObjectRecord(extObjectIndex).getSheduledPfVerificationTime();
        LocalFactorTechnology lfTechnology = idRecord.getExtObjectRecord(extObjectIndex).getSheduledLocalFactorTechnologyIndex();
        // With an unknown technology the schedule is skipped entirely, whatever the stored
        // interval.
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
        // Integer.MIN_VALUE means no factor of the chosen kind exists. That counts as OK only when
        // verification is disabled, and otherwise yields PEIG_RC_ALF.
        if (lfIndex == Integer.MIN_VALUE) {
            if (lfVerificationTime == Long.MAX_VALUE) {
                // ignore disabled verification
                return PeigReturnCode.PEIG_RC_OK;                                
            }
            return PeigReturnCode.PEIG_RC_ALF;
        }
        long lfLastSuccesVerificationTime = engine.localFactorMain.getCurrentLfRecord().get(lfIndex).getSuccessVerificationTime();
        long nowTime = PeigCoreSystemIO.getInstance().getUtcCurrentTimeMillis();
        // Long.MAX_VALUE marks verification as disabled; this check also keeps the addition on the
        // next line from overflowing, since MAX_VALUE plus any positive time would wrap negative.
        if (lfVerificationTime != Long.MAX_VALUE) {
            // The check is strictly greater. For example, with the last success at 1,000,000 ms
            // and the DAILY interval of 82,800,000 ms, verification starts only once now exceeds
            // 83,800,000 ms.
            if (nowTime > (lfLastSuccesVerificationTime + lfVerificationTime)) {
                // start sheduled verification
                verificationResult = engine.getLocalFactorMain().getControl().sheduledLocalFactorVerification(lfIndex, engine);
                // This is cleared only when a verification was actually started, not on the OK
                // paths.
                engine.resetMultiUse = false;
                return verificationResult;
            }
        }
        // verification not requested
        return PeigReturnCode.PEIG_RC_OK;                                
    }

    void doSynchronize (PeigCoreIdRecord idRecord, PeigCoreEngine engine, int extObjectIndex) throws Exception {
        PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
        // IDO_TYPE_XOBJECT_PARAMS
        actionRecord.setObjectType(EOPTypeName.IDO_TYPE_XOBJECT_PARAMS);
        actionRecord.setAction(PeigObjectMethod.EOM_SYNCHRONIZE_XOBJECT);
        actionRecord.setSyncObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        // The signature coding name is sent only when present. The four lock and buffer parameters
        // are always added.
        if (idRecord.getExtObjectProfile(extObjectIndex).getSignatureCodingName() != null) {
            actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_SIGNATURE_CODING_NAME, idRecord.getExtObjectProfile(extObjectIndex).getSignatureCodingName());
        }
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_DELAY, idRecord.getExtObjectProfile(extObjectIndex).getLfLockDelay());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_LOCK_BUNDLE_COUNT, idRecord.getExtObjectProfile(extObjectIndex).getLfLockBundleCount());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_TIME, idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
        actionRecord.addActionParameter(PeigObjectParameter.PO_PROF_LF_BUFFER_REFRESH_ENABLED, idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
        engine.addActionOutputRecord(actionRecord);
        // Link preparation runs after the profile record has been queued as output.
        engine.getLocalFactorMain().getSynchro().prepareSyncLfLink(idRecord, engine, extObjectIndex);            
    }
}
