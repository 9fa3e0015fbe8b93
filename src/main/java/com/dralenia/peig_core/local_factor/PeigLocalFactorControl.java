/*
 * Manages the lifecycle of the local factors kept in a PeigLocalFactorMain, which are the personal
 * factor, an optional comfort factor linked to it and a replica factor. It creates them, verifies
 * them, changes them and removes them. Each factor is a base record holding per-provider records,
 * and each provider record stores a reference value encrypted under the factor secret and salted
 * with the record's lfId bytes; verification decrypts that value again. The fields carry state
 * between calls. doUpdateSyncAimLfReference should run before createLocalFactor or
 * verifyLocalFactor so synced references apply, getNewLocalFactor sets the status that
 * createLocalFactor switches on, and addTheComfortFactor(engine, ...) records pending data that
 * finishAddTheComfortFactor later consumes.
 */
package com.dralenia.peig_core.local_factor;

import com.dralenia.env.PeigCryptoServices;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.PeigCore;
import com.dralenia.peig_core.PeigCoreActionParameter;
import com.dralenia.peig_core.PeigCoreActionRecord;
import com.dralenia.peig_core.PeigCoreAimIdRecord;
import com.dralenia.peig_core.PeigCoreAuthVector;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreExtObjectProfile;
import com.dralenia.peig_core.PeigCoreExtObjectRecord;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReplicaSynchronization;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain.LocalFactorIndex;
import com.dralenia.tools.Arrays;
import com.dralenia.peig_core.PeigCoreConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own beyond the fields below. Every record list, temporary record, security
 * profile, utility and synchronizer it touches is reached through lfMain, so two controls built on
 * the same main share and mutate the same records.
 */
public class PeigLocalFactorControl {

    /**
     * Owning factor store. Current base records and the temporary records are read and appended
     * through it, and indexes into getCurrentLfRecord() are the local factor indexes used
     * throughout this class.
     */
    private PeigLocalFactorMain lfMain;
    /**
     * Status of the last getNewLocalFactor run. Each non-throwing path of that method assigns it,
     * and createLocalFactor switches on it right after the call. It starts as UNKNOWN, which that
     * switch rejects through its default branch, so createLocalFactor must not reach the switch
     * without getNewLocalFactor having run.
     */
    private PeigReturnCode newLocalFactorStatus = PeigReturnCode.PEIG_RC_UNKNOWN;
    /**
     * Candidate reference ids for personal-factor provider records. New records take the largest
     * entry through getLastId, and canLocalFactorBeVeryfied accepts a stored id found anywhere in
     * the list. createLocalFactor may swap in the synced list in place of this one.
     */
    private List<Integer> initPersonalFactorReferenceId = new ArrayList<>();
    /**
     * Comfort-factor counterpart of the personal id list. It is read only through getLastId when a
     * comfort provider record is stored, and it is replaced by the synced comfort list when a
     * synced comfort reference is applied.
     */
    private List<Integer> initComfortFactorReferenceId = new ArrayList<>();
    /**
     * Set by doUpdateSyncAimLfReference when a personal-side sync reference arrives. While set,
     * createLocalFactor and verifyLocalFactor encrypt the synced bytes under the factor secret
     * instead of deriving a fresh init secret from the session key.
     */
    private boolean isSyncAimPersonalFactorReference = false;
    private boolean isSyncAimComfortFactorReference = false;
    /**
     * Raw synced reference bytes for the personal side, as a cloned copy of the action parameter.
     * When several parameters arrive, the last one read wins.
     */
    private byte[] syncAimPersonalFactorReference = null;
    private byte[] syncAimComfortReference = null;
    /**
     * Reference ids received with sync parameters. Ids are appended in arrival order and
     * duplicates are kept. getLastId picks the maximum when these ids become the new reference id.
     */
    private List<Integer> syncPersonalFactorReferenceId = new ArrayList<>();
    private List<Integer> syncComfortFactorReferenceId = new ArrayList<>();
    /**
     * Local factor index of a comfort factor whose reference the primary AIM has been asked to
     * create. Integer.MIN_VALUE means no addition has been recorded. It is read only by
     * finishAddTheComfortFactor, together with the two fields below.
     */
    private int addTheComfortFactor = Integer.MIN_VALUE;
    private PeigLocalFactorExchange addTheComfortFactorLf = null;
    private boolean isAddTheComfortFactor = false;
    /**
     * Result of the personal-factor verification performed by addTheComfortFactor(pf, ...). That
     * method returns this field on success, so a call with isTwisted true returns whatever an
     * earlier call left here.
     */
    private PeigReturnCode comfortFactorPrimaryVerification = PeigReturnCode.PEIG_RC_UNKNOWN;


    /**
     * Stores the owning main. No records are read or created here, so the main must be fully
     * loaded before any other method is called.
     */
    public PeigLocalFactorControl(PeigLocalFactorMain lfMain) {
        this.lfMain = lfMain;
    }

    /**
     * Returns an index describing the factor used for this provider. If an existing reference for
     * this spid is already verifiable, it only verifies. Otherwise it obtains or creates the
     * factor through getNewLocalFactor and acts on the resulting status. With OK it stores or
     * refreshes the provider record and synchronizes. With KO or LLF it adds an empty placeholder
     * record. With the other listed codes it changes nothing. Only the verify and OK paths return
     * an index with factor, provider and method filled; the remaining paths carry just the status.
     */
    public PeigLocalFactorIndex createLocalFactor(PeigCoreIdRecord idRecord, PeigCoreEngine engine,
                                                  int extObjectIndex, PeigObjectParameter authVectorLocalFactorName,
                                                  AuthVectorType side, PeigObjectParameter syncLocalFactor) throws Exception {
        // Refreshes the factor records before any lookup below, so the verifiability check and the
        // record indexes reflect the latest state.
        engine.getPeigCore().doUpdateLocalFactor(idRecord);

        // VERIFY MODE

        if (canLocalFactorBeVeryfied(idRecord, side, engine)) {
            // Passes isSyncro true, so verifyLocalFactor does not refresh records a second time
            // and may re-encrypt a synced reference for this provider.
            PeigReturnCode ret = verifyLocalFactor(idRecord, engine, authVectorLocalFactorName, false, true);
            engine.getExtObject0().setAutoVerifyLocalFactorInit(true);
            PeigLocalFactorIndex lfIndex = lfMain.getLocalFactorIndexByMethod(authVectorLocalFactorName, idRecord.getSpid());
            // verifyLocalFactor returns UNKNOWN when it has prepared a reference verification, and
            // that case is reported as OK. Any other code, such as ALF, LLF, KO or a biometric OK,
            // is stored as the status and also emitted as an LF status parameter.
            if (ret != PeigReturnCode.PEIG_RC_UNKNOWN) {
                lfIndex.setStatus(ret);
                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, ret);
            } else
                lfIndex.setStatus(PeigReturnCode.PEIG_RC_OK);
            return lfIndex;
        }

        // Must run before the switch, because it sets newLocalFactorStatus as a side effect and
        // may already have run secondary verification or started a comfort factor addition.
        PeigLocalFactorExchange localFactor = getNewLocalFactor(engine, idRecord, side);

        // CREATE MODE
        int localFactorIndex = 0;
        // Both indexes default to 0 and referenceValue to null. A null referenceValue later means
        // a fresh reference is derived from the primary session key instead of a synced one.
        int providerIndex = 0;
        byte[] referenceValue = null;

        switch (newLocalFactorStatus) {
            // Success path. A brand-new factor becomes the first personal factor with one provider
            // record. An existing factor gets a provider record for this spid, created or
            // refreshed.
            case PEIG_RC_OK: {
                AuthVectorType authVectorType;
                // getIsNew is true only when no personal factor existed and a new one was
                // captured, so this branch always records the personal factor type.
                if (localFactor.getIsNew()) {
                    authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
                    // save localFactor
                    PeigLocalFactorBaseRecord baseRecord = new PeigLocalFactorBaseRecord();
                    // The base record takes identity and technology from the captured factor. The
                    // lfId set here is also the salt for every reference encrypted under this
                    // factor.
                    baseRecord.setLfId(localFactor.getLfId());
                    baseRecord.setLfDisplayName(localFactor.getLfDisplayName());
                    baseRecord.setLocalFactorTechnologyIndex(localFactor.getLocalFactorTechnologyIndex());
                    baseRecord.setLfInternalId(localFactor.getLfInternalId());
                    PeigLocalFactorProviderRecord spRecord = new PeigLocalFactorProviderRecord();
                    spRecord.setPoName(idRecord.getExtObjectRecord(extObjectIndex).getObjectName());
                    spRecord.setExtObjectType(idRecord.getExtObjectProfile(extObjectIndex).getExtObjectType());
                    spRecord.setAuthVectorType(authVectorType);
                    spRecord.setLocalFactorType(localFactor.getLocalFactorTechnologyIndex());
                    PeigCoreExtObjectProfile extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
                    // The stored reference is an init secret derived from the primary session key
                    // with the provider's HMAC algorithm and coding, encrypted under the hashed
                    // factor secret and salted with the lfId bytes. verifyLocalFactor decrypts it
                    // with the same security-profile parameters, so any change to them must be
                    // made on both sides.
                    spRecord.setReferenceAuthValue(PeigCoreMath.getLocalEncryptMessage(
                            PeigCoreMath.doLfInitSecret(engine.getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                    extObjectProfile.getLocalFactorCoding(),
                                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                            localFactor.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                            lfMain.localSecurityProfile.getLocalFactorCoding(),
                            baseRecord.getLfId().getBytes()));
                    // Uses the largest init id. For example, [3, 7, 5] gives 7. An empty list
                    // gives Integer.MIN_VALUE, which verifyLocalFactor rejects later with an
                    // exception.
                    spRecord.setReferenceId(getLastId(initPersonalFactorReferenceId));
                    spRecord.setSpid(engine.getSpidLf());
                    spRecord.setLocalFactorBufferTime(idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                    spRecord.setLocalFactorBufferRefreshEnabled(idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                    // During a revocation the provider record is stamped with the revocation
                    // timestamp held by the main.
                    if (lfMain.isLfRevocation()) {
                        spRecord.setNewReferenceTimeStamp(lfMain.getLfRevocationTimeStamp());
                    }
                    // The new record gets a time lock built from the provider profile. Lock checks
                    // in isLfLocked read it back through the provider record.
                    PeigLocalFactorTimeLock timeLock = new PeigLocalFactorTimeLock();
                    timeLock.createTimeLock(idRecord.getExtObjectProfile(extObjectIndex));
                    spRecord.setTimeLock(timeLock);
                    baseRecord.addSpRecord(spRecord, false);
                    lfMain.getCurrentLfRecord().add(baseRecord);
                    // The base record was just appended, so its index is the last position in the
                    // current list.
                    localFactorIndex = lfMain.getCurrentLfRecord().size() - 1;
                    // Appends a temporary record so that the temporary list also has an entry for
                    // this factor. isLfLocked and getNewLocalFactor read the temporary list with
                    // the same index as the current list.
                    PeigLocalFactorTemporaryBaseRecord tmpBaseRecord = new PeigLocalFactorTemporaryBaseRecord();
                    tmpBaseRecord.setLocalFactorTechnologyIndex(baseRecord.getLocalFactorTechnologyIndex());
                    lfMain.getCurrentTmpLfRecord().add(tmpBaseRecord);
                    // During a revocation, the fresh secret is placed in the temporary personal
                    // record, confirmed and set to multi-use. isLfLocked returns false for a
                    // temporary record with multi-use set.
                    if (lfMain.isLfRevocation()) {
                        lfMain.getTmpPersonalFactorRecord().setLocalFactorSecret(localFactor.getLocalFactorSecret(),
                                        localFactor.getLocalFactorTechnologyIndex(),
                                        LocalFactorIndex.PERSONAL_FACTOR);
                        lfMain.getTmpPersonalFactorRecord().confirmLf();
                        lfMain.getTmpPersonalFactorRecord().setMultiUse(true);
                    }
                } else {
                    // A comfort-side request whose captured factor turned out to be the personal
                    // factor tries to verify through the personal factor instead. When that works,
                    // the personal factor substitutes for the comfort factor and its verify result
                    // is returned at once.
                    if ((side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR ||
                            side == AuthVectorType.AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR ||
                            side == AuthVectorType.AUTH_VECTOR_ITEM_OLD_COMFORT_FACTOR ||
                            side == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_COMFORT_FACTOR ||
                            side == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_SOCKET_COMFORT_FACTOR) &&
                            localFactor.getLfType() == LocalFactorIndex.PERSONAL_FACTOR) {
                        // secondary Verify - verify secondary for add comfort factor
                        if (canLocalFactorBeVeryfied(idRecord, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, engine)) {
                            // Marks the personal factor buffer multi-use before verifying, so the
                            // secret already captured can be reused by the verification that
                            // follows.
                            engine.getLocalFactorMain().setLocalFactorBufferMultiuse(lfMain.getPersonalFactorIndex());
                            PeigReturnCode ret = verifyLocalFactor(idRecord, engine,
                                    PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, false, true);
                            engine.getExtObject0().setAutoVerifyLocalFactorInit(true);
                            lfMain.getUtils().setPersonalFactorSubstitutesComfortFactor(true);
                            PeigLocalFactorIndex lfIndex = lfMain.getLocalFactorIndexByMethod(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, idRecord.getSpid());
                            if (ret != PeigReturnCode.PEIG_RC_UNKNOWN) {
                                lfIndex.setStatus(ret);
                                engine.getActionOutputRecord().addStatusParameter(PeigObjectParameter.PO_PROF_LF_STATUS, ret);
                            } else
                                lfIndex.setStatus(PeigReturnCode.PEIG_RC_OK);
                            return lfIndex;
                        }
                    }

                    // Locates the stored base record by lfId. Its index drives every
                    // provider-record lookup below.
                    localFactorIndex = lfMain.getLfRecordByName(localFactor.getLfId());
                    // Maps the captured factor's type to the vector type for its provider record.
                    // An UNKNOWN type throws.
                    switch (localFactor.getLfType()) {
                        case PERSONAL_FACTOR:
                            authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
                            break;
                        case COMFORT_FACTOR:
                            authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR;
                            break;
                        default:
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }

                    // save spid
                    char[] spid = Arrays.clone(engine.getSpidLf());
                    // Looks for an existing provider record for this spid and type. When none
                    // exists, one is built. When one exists, its lock and reference are refreshed.
                    PeigLocalFactorProviderRecord providerRecord = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(spid, authVectorType);
                    if (providerRecord == null) {
                        PeigLocalFactorProviderRecord spRecord = new PeigLocalFactorProviderRecord();
                        spRecord.setPoName(idRecord.getExtObjectRecord(extObjectIndex).getObjectName());
                        spRecord.setExtObjectType(idRecord.getExtObjectProfile(extObjectIndex).getExtObjectType());
                        spRecord.setAuthVectorType(authVectorType);
                        spRecord.setLocalFactorType(localFactor.getLocalFactorTechnologyIndex());
                        PeigCoreExtObjectProfile extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
                        // do reference Sync
                        if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR && isSyncAimPersonalFactorReference) {
                            // A synced personal reference replaces the derived one. The synced id
                            // list also replaces the init list, so the reference id chosen below
                            // comes from the synced ids.
                            referenceValue = PeigCoreMath.getLocalEncryptMessage(syncAimPersonalFactorReference,
                                    localFactor.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                                    lfMain.localSecurityProfile.getLocalFactorCoding(),
                                    localFactor.getLfId().getBytes());
                            // replace initReferenceId
                            initPersonalFactorReferenceId = syncPersonalFactorReferenceId;
                        }
                        // Comfort records prefer a synced comfort reference. The synced comfort
                        // ids then replace the comfort init list.
                        if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                            if (isSyncAimComfortFactorReference) {
                                referenceValue = PeigCoreMath.getLocalEncryptMessage(syncAimComfortReference,
                                        localFactor.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                                        localFactor.getLfId().getBytes());
                                // replace initReferenceId
                                initComfortFactorReferenceId = syncComfortFactorReferenceId;
                            }
                            // For a factor of personal type, the record is stored as a personal
                            // entry and a non-empty synced personal id list replaces the init
                            // list. A comfort-typed factor that resolves to the personal factor's
                            // own index throws.
                            if (localFactor.getLfType() == LocalFactorIndex.PERSONAL_FACTOR) {
                                // syncro from home aim
                                if (!syncPersonalFactorReferenceId.isEmpty()) {
                                    // replace initReferenceId
                                    initPersonalFactorReferenceId = syncPersonalFactorReferenceId;
                                }
                                authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
                                spRecord.setAuthVectorType(authVectorType);
                            } else if (authVectorType == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR && localFactorIndex == lfMain.getPersonalFactorIndex()) {
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                        }

                        // Falls back to a freshly derived reference when no synced value was
                        // computed. This is the same derivation used for a new factor.
                        spRecord.setReferenceAuthValue(referenceValue != null ? referenceValue : PeigCoreMath.getLocalEncryptMessage(
                                PeigCoreMath.doLfInitSecret(engine.getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                        extObjectProfile.getLocalFactorCoding(),
                                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                                localFactor.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                                lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                                lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                                lfMain.localSecurityProfile.getLocalFactorCoding(),
                                localFactor.getLfId().getBytes()));
                        // The reference id comes from the requested method. For the personal
                        // method it is the personal list maximum. For the comfort method it is the
                        // personal list when this index is the personal factor, meaning
                        // substitution, otherwise the comfort list. With neither method the record
                        // keeps its default id.
                        if (authVectorLocalFactorName == PeigObjectParameter.POMP_USE_PERSONAL_FACTOR) {
                            spRecord.setReferenceId(getLastId(initPersonalFactorReferenceId));
                        }
                        if (authVectorLocalFactorName == PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
                            if (localFactorIndex == lfMain.getPersonalFactorIndex()) {
                                spRecord.setReferenceId(getLastId(initPersonalFactorReferenceId));
                            } else {
                                spRecord.setReferenceId(getLastId(initComfortFactorReferenceId));
                            }
                        }
                        // Stores the cloned spid taken above, not the engine's array itself.
                        spRecord.setSpid(spid);
                        spRecord.setLocalFactorBufferTime(idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                        spRecord.setLocalFactorBufferRefreshEnabled(idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                        // The main builds the time lock from the base record and the id record, so
                        // lock state follows the factor rather than only this provider.
                        spRecord.setTimeLock(lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(localFactorIndex), idRecord));

                        lfMain.getCurrentLfRecord().get(localFactorIndex).addSpRecord(spRecord, false);
                        // The record was appended, so the provider index is the last position in
                        // the list.
                        providerIndex = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size() - 1;
                    } else {
                        // An existing provider record gets a fresh time lock and a newly derived
                        // reference. Synced references are not applied on this path. The reference
                        // id is reassigned by the same method rules as for a new record.
                        PeigLocalFactorTimeLock timeLock = (lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(localFactorIndex), idRecord));
                        lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(engine.getSpidLf(), authVectorType).setTimeLock(timeLock);
                        PeigCoreExtObjectProfile extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
                        byte[] message = PeigCoreMath.getLocalEncryptMessage(
                                PeigCoreMath.doLfInitSecret(engine.getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                        extObjectProfile.getLocalFactorCoding(),
                                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                                localFactor.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                                lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                                lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                                lfMain.localSecurityProfile.getLocalFactorCoding(),
                                localFactor.getLfId().getBytes());
                        lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(spid, authVectorType).setReferenceAuthValue(message);
                        if (authVectorLocalFactorName == PeigObjectParameter.POMP_USE_PERSONAL_FACTOR) {
                            lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(spid, authVectorType).setReferenceId(getLastId(initPersonalFactorReferenceId));
                        }
                        if (authVectorLocalFactorName == PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
                            if (localFactor.getLfType() == LocalFactorIndex.PERSONAL_FACTOR) {
                                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(spid, authVectorType).setReferenceId(getLastId(initPersonalFactorReferenceId));
                            } else {
                                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(spid, authVectorType).setReferenceId(getLastId(initComfortFactorReferenceId));
                            }
                        }
                        // The provider index is looked up by spid and type, since the record sits
                        // at its earlier position.
                        providerIndex = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordIndexBySpid(spid, authVectorType);
                    }
                }
                // prepare local factor index
                PeigLocalFactorIndex lfIndex = new PeigLocalFactorIndex();
                // The returned index names the factor, the provider record and the method. The
                // synchronization step just after it receives this object.
                lfIndex.setAuthVectorItem(authVectorType);
                lfIndex.setLocalFactorIndex(localFactorIndex);
                lfIndex.setLocalFactorMethodAttribute(authVectorLocalFactorName);
                lfIndex.setProviderIndex(providerIndex);
                lfIndex.setStatus(newLocalFactorStatus);
                // lf sync - auth vector
                lfMain.synchro.doSynchronizeNewLf(localFactorIndex, providerIndex, lfIndex, engine, syncLocalFactor);
                // Runs after the new factor has been handed to synchronization. It builds a fresh
                // offline auth reference for this id record from the hashed factor secret.
                engine.newOffLineAuthReference(idRecord, localFactor.getLocalFactorSecret());

                // Reports the factor category. Fingerprint or face gives inherent, picture
                // keyboard gives knowledge, and any other technology gives possession.
                // verifyLocalFactor uses the same mapping.
                if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID ||
                        localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_INHERENT);
                } else if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_KNOWLEDGE);
                } else {
                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_POSSESSION);
                }
                return lfIndex;
            }
            // On failure or lock, ensures this provider has at least an empty record. The
            // placeholder has a null reference, which canLocalFactorBeVeryfied skips, so later
            // calls still treat this provider as not verifiable.
            case PEIG_RC_KO:
            case PEIG_RC_LLF: {
                boolean isNewProvider = true;
                // add an empty reference for this service provider, if it has none yet
                localFactorIndex = lfMain.getLfRecordByName(localFactor.getLfId());
                PeigLocalFactorBaseRecord baseRecord = lfMain.getCurrentLfRecord().get(localFactorIndex);
                // Looks up by the requested side first. For comfort sides, an existing personal
                // record for this spid also counts when the captured factor's type is personal or
                // unknown.
                PeigLocalFactorProviderRecord providerRecord = baseRecord.getSpRecordBySpid(engine.getSpidLf(), side);
                if (providerRecord != null) {
                    isNewProvider = false;
                }
                if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR ||
                        side == AuthVectorType.AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR ||
                        side == AuthVectorType.AUTH_VECTOR_ITEM_OLD_COMFORT_FACTOR ||
                        side == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_COMFORT_FACTOR ||
                        side == AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_SOCKET_COMFORT_FACTOR) {
                    if (localFactor.getLfType() == LocalFactorIndex.PERSONAL_FACTOR) {
                        providerRecord = baseRecord.getSpRecordBySpid(engine.getSpidLf(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
                        if (providerRecord != null)
                            isNewProvider = false;
                    }
                    if (localFactor.getLfType() == LocalFactorIndex.UNKNOWN) {
                        providerRecord = baseRecord.getSpRecordBySpid(engine.getSpidLf(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR);
                        if (providerRecord != null)
                            isNewProvider = false;
                    }
                }
                // The placeholder records the AIM url, a null reference and reference id
                // Integer.MIN_VALUE, with a time lock attached.
                if (isNewProvider) {
                    providerRecord = new PeigLocalFactorProviderRecord();
                    providerRecord.setAimUrl(engine.getPeigCore().getAimUrl());
                    providerRecord.setPoName(idRecord.getExtObjectRecord(extObjectIndex).getObjectName());
                    providerRecord.setExtObjectType(idRecord.getExtObjectProfile(extObjectIndex).getExtObjectType());
                    providerRecord.setAuthVectorType(side);
                    providerRecord.setLocalFactorType(localFactor.getLocalFactorTechnologyIndex());
                    providerRecord.setReferenceAuthValue(null);
                    providerRecord.setReferenceId(Integer.MIN_VALUE);
                    providerRecord.setSpid(engine.getSpidLf());
                    providerRecord.setLocalFactorBufferTime(idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                    providerRecord.setLocalFactorBufferRefreshEnabled(idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                    providerRecord.setTimeLock(lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(localFactorIndex), idRecord));
                    lfMain.getCurrentLfRecord().get(localFactorIndex).addSpRecord(providerRecord, false);
                }
                break;
            }
            // These statuses leave every record untouched. Only the status is returned.
            case PEIG_RC_ULF:
            case PEIG_RC_NAU:
            case PEIG_RC_ULT:
            case PEIG_RC_DLI:
            case PEIG_RC_NLF:
                break;
            // UNKNOWN and any code not listed above throw instead of returning a status.
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");

        }
        // The index returned for the non-OK paths carries only the status. Its factor and provider
        // fields keep their default values.
        PeigLocalFactorIndex lfIndex = new PeigLocalFactorIndex();
        lfIndex.setStatus(newLocalFactorStatus);
        return lfIndex;
    }

    /**
     * Checks a local factor for the id record's spid. It resolves the factor index, checks bounds
     * and locks, and obtains the factor secret. Biometric factors are decided from the device
     * flag, and a new dual-verification comfort factor is handed to addTheComfortFactor. Otherwise
     * it decrypts the stored reference with the secret and hands the result to
     * prepareLfVerification. Returning UNKNOWN means verification was prepared but not decided
     * here. Set isDual to skip the refresh and the lock check, and isSyncro to skip the refresh
     * and allow synced references to be re-encrypted.
     */
    public PeigReturnCode verifyLocalFactor(PeigCoreIdRecord idRecord, PeigCoreEngine engine,
                                            PeigObjectParameter authVectorLocalFactorName, boolean isDual,
                                            boolean isSyncro) throws Exception {

        // Refreshes records only on a plain call. createLocalFactor refreshes before calling in
        // with isSyncro true.
        if (!isDual && !isSyncro) {
            engine.getPeigCore().doUpdateLocalFactor(idRecord);
        }

        PeigLocalFactorIndex lfIndex = lfMain.getLocalFactorIndexByMethod(authVectorLocalFactorName, idRecord.getSpid());
        // Integer.MIN_VALUE means no factor exists for this method and spid, which gives ALF.
        if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE) {
            return PeigReturnCode.PEIG_RC_ALF;
        }
        AuthVectorType authVectorItem = lfIndex.getAuthVectorItem();
        int localFactorIndex;
        // A comfort method whose index is negative falls back to the personal factor. The method
        // is switched to personal and the substitution flag is raised for later steps.
        if (lfIndex.getLocalFactorMethodAttribute() == PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
            localFactorIndex = lfIndex.getLocalFactorIndex();
            if (localFactorIndex < 0) {
                localFactorIndex = lfMain.getPersonalFactorIndex();
                lfIndex.setLocalFactorMethodAttribute(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
                authVectorItem = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
                lfMain.getUtils().setPersonalFactorSubstitutesComfortFactor(true);
            }
        } else {
            localFactorIndex = lfIndex.getLocalFactorIndex();
        }

        // An out-of-range index gives ALF only when both peer version checks are below their
        // thresholds. Otherwise it throws.
        if (localFactorIndex < 0 || localFactorIndex >= lfMain.getCurrentLfRecord().size()) {
            if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_2 && engine.getPeigCore().getSecondaryOutVersion() < 8)
                return PeigReturnCode.PEIG_RC_ALF;
            else
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Dual verification skips the lock check. When the factor is locked, the lock is
        // displayed, an LLF auth vector with the locked reference id is queued, and LLF is
        // returned.
        if (!isDual) {
            if (isLfLocked(idRecord, localFactorIndex, isSyncro)) {
                lfMain.displayLfIsLocked(idRecord.getSpid(), localFactorIndex);
                setLfIsLocked(idRecord, engine, authVectorItem, lfMain.getReferenceId(localFactorIndex, idRecord.getSpid(), true));
                return PeigReturnCode.PEIG_RC_LLF;
            }
        }
        PeigLocalFactorExchange localFactor;
        // A comfort secret comes from the comfort and personal indexes together. A
        // picture-keyboard result means the personal factor substitutes, and isSyncro is turned
        // off so no synced reference is written for it.
        if (lfIndex.getLocalFactorMethodAttribute() == PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
            localFactor = lfMain.getUtils().getComfortFactorSecret(localFactorIndex,
                lfMain.getPersonalFactorIndex(), lfMain.getLocalFactorBufferTime(localFactorIndex, engine.getSpidLf()));
            if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                authVectorItem = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;
                lfMain.getUtils().setPersonalFactorSubstitutesComfortFactor(true);
                isSyncro = false;
            }
        } else {
            localFactor = lfMain.getUtils().getPersonalFactorSecret(localFactorIndex, lfMain.getLocalFactorBufferTime(localFactorIndex, engine.getSpidLf()));
        }

        // Any non-OK code from secret retrieval, such as a cancelled capture, is returned
        // unchanged before any reference is read.
        if (localFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            if (localFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK)
                return localFactor.getReturnCode();
        }
        // biometric factors are verified on the device itself
        if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID ||
                localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
            // Biometric factors are decided by the device's result flag without decrypting a
            // reference. Success clears the failure count of this factor's time lock. Failure
            // gives KO.
            engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_INHERENT);
            if (localFactor.isBioVerificationOk()) {
                lfMain.getTimeLock().get(localFactorIndex).clearSpFailureCount();
                return PeigReturnCode.PEIG_RC_OK;
            }
            return PeigReturnCode.PEIG_RC_KO;
        } else if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
            engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_KNOWLEDGE);
        } else {
            engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_POSSESSION);
        }

        // A Bluetooth or NFC comfort factor with no provider record for this spid is not verified
        // here. It starts the comfort factor addition instead.
        if (isNewComfortFactor(idRecord, localFactorIndex, localFactor))
            return addTheComfortFactor(engine, localFactorIndex, localFactor);

        byte[] localMessage;
        byte[] referenceValue;
        // The three branches below share the same rules. A null stored reference throws, older
        // peers have refId forced to 0, and Integer.MIN_VALUE throws. They differ only in which
        // factor's reference and salt are used.
        int refId = 0;
        byte[] pf = localFactor.getLocalFactorSecret();

        // The picture-keyboard comfort branch uses the personal factor's reference, reference id
        // and lfId salt, because that factor substitutes for the comfort factor.
        if (lfIndex.getLocalFactorMethodAttribute() == PeigObjectParameter.POMP_USE_COMFORT_FACTOR) {
            if (localFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                referenceValue = lfMain.getReferenceValue(lfMain.getPersonalFactorIndex(), idRecord.getSpid());
                if (referenceValue == null) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                refId = lfMain.getReferenceId(lfMain.getPersonalFactorIndex(), idRecord.getSpid(), false);
                // Old peers get refId 0. This applies when the out version is below R4_0 with
                // secondary version 0, or when it is unknown with a secondary version below 6. For
                // example, an unknown version with secondary 5 gives 0 even when the stored id is
                // Integer.MIN_VALUE, so the throw below is not reached for such peers.
                if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 && engine.getPeigCore().getSecondaryOutVersion() == 0 ||
                        engine.getPeigCore().getOutVersion() == PeigCoreConstants.DRALENIA_VERSION_UNKNOWN && engine.getPeigCore().getSecondaryOutVersion() < 6) {
                    refId = 0;
                }
                if (refId == Integer.MIN_VALUE) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                String authVectorHashFunction = null;
                String cryptoMethod = null;
                int keyEncLength = 0;
                String lfCoding = null;
                byte[] salt = null;
                // A decrypt failure does not end verification. A spare message sized to key length
                // divided by 8 is used instead, for example 32 bytes for a 256-bit key, so a wrong
                // secret follows the same path as a right one and the outcome is settled
                // downstream.
                try {

                    authVectorHashFunction = lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm();
                    cryptoMethod = lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm();
                    keyEncLength = lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength();
                    lfCoding = lfMain.localSecurityProfile.getLocalFactorCoding();
                    salt = lfMain.getPersonalFactorRecord().getLfId().getBytes();

                    localMessage = PeigCoreMath.getLocalDecryptMessage(referenceValue, pf, authVectorHashFunction,
                            cryptoMethod, keyEncLength, lfCoding, salt);
                } catch (Exception e) {
                    // no match- prepare some reference
                    localMessage = PeigCoreMath.getSpareLocalDecryptMessage(lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength() / 8);
                }
            } else {
                // The comfort factor's own reference and lfId salt are used for the non-keyboard
                // comfort technologies.
                referenceValue = lfMain.getReferenceValue(localFactorIndex, idRecord.getSpid());
                if (referenceValue == null) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                refId = lfMain.getReferenceId(localFactorIndex, idRecord.getSpid(), false);
                if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 && engine.getPeigCore().getSecondaryOutVersion() == 0 ||
                        engine.getPeigCore().getOutVersion() == PeigCoreConstants.DRALENIA_VERSION_UNKNOWN && engine.getPeigCore().getSecondaryOutVersion() < 6) {
                    refId = 0;
                }
                if (refId == Integer.MIN_VALUE) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                try {
                    localMessage = PeigCoreMath.getLocalDecryptMessage(referenceValue, pf,
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                            lfMain.localSecurityProfile.getLocalFactorCoding(),
                            lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
                } catch (Exception e) {
                    // no match- prepare some reference
                    localMessage = PeigCoreMath.getSpareLocalDecryptMessage(lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength() / 8);
                }
            }
        } else {
            // The personal method decrypts the personal factor's reference for this spid, salted
            // with that record's lfId.
            referenceValue = lfMain.getReferenceValue(localFactorIndex, idRecord.getSpid());
            if (referenceValue == null) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            refId = lfMain.getReferenceId(localFactorIndex, idRecord.getSpid(), false);
            if (engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0 && engine.getPeigCore().getSecondaryOutVersion() == 0 ||
                    engine.getPeigCore().getOutVersion() == PeigCoreConstants.DRALENIA_VERSION_UNKNOWN && engine.getPeigCore().getSecondaryOutVersion() < 6) {
                refId = 0;
            }
            if (refId == Integer.MIN_VALUE) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            try {
                localMessage = PeigCoreMath.getLocalDecryptMessage(referenceValue, pf,
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                        lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
            } catch (Exception e) {
                // no match- prepare some reference
                localMessage = PeigCoreMath.getSpareLocalDecryptMessage(lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength() / 8);
            }
        }

        // Hands the decrypted message and refId to the main, which prepares the verification for
        // the given vector item.
        lfMain.prepareLfVerification(engine, authVectorItem, localMessage, refId);
        engine.getExtObject0().setAutoVerifyLocalFactorInit(true);

        // Only personal-factor verification refreshes the cyclic offline buffer from the factor
        // secret.
        if (authVectorItem == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
            // prepare cyclic offLine buffer
            engine.prepareOffLineAuthReference(idRecord, pf);
        }
        // A pending reference change takes over and returns its own result. The sync re-encryption
        // below is then not reached.
        if (lfMain.getUtils().isLfReferenceChange()) {
            return lfMain.getUtils().doLfReferenceChange(idRecord, engine, localFactorIndex, refId, localFactor, localMessage);
        }
        // With sync enabled, a synced reference for the matching side is encrypted under the
        // current secret and stored on this spid's provider record. That record's new reference id
        // becomes the largest synced id. For example, synced ids [2, 6] give 6.
        if (isSyncro) {
            if (authVectorItem == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR && isSyncAimPersonalFactorReference) {
                referenceValue = PeigCoreMath.getLocalEncryptMessage(syncAimPersonalFactorReference,
                        pf, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                        lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), authVectorItem).setReferenceAuthValue(referenceValue);
                // replace initReferenceId
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), authVectorItem).setNewReferenceId(getLastId(syncPersonalFactorReferenceId));
            }
            if (authVectorItem == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR && isSyncAimComfortFactorReference) {
                referenceValue = PeigCoreMath.getLocalEncryptMessage(syncAimComfortReference,
                        pf, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                        lfMain.getCurrentLfRecord().get(localFactorIndex).getLfId().getBytes());
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), authVectorItem).setReferenceAuthValue(referenceValue);
                // replace initReferenceId
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordBySpid(idRecord.getSpid(), authVectorItem).setNewReferenceId(getLastId(syncComfortFactorReferenceId));
            }
        }
        // UNKNOWN signals that verification was prepared. createLocalFactor turns it into OK.
        return PeigReturnCode.PEIG_RC_UNKNOWN;
    }

    // COMFORT FACTOR MANAGEMENT  *********

    public PeigReturnCode addComfortFactor(PeigCore peigCore) throws Exception {
        // Adds a comfort factor: returns NTD without a personal factor and NAU for any add result
        // other than OK or NTD. Otherwise it runs the final update for the first AIM in the
        // secondary verified list and stores.
        lfMain.cleanLocalFactorBufferMultiuse();
        // The personal factor is the first non-replica base record. The exchange built from it
        // carries identity only, and the secret is captured inside addTheComfortFactor.
        PeigLocalFactorBaseRecord bf = getPersonalFactor();
        if (bf == null) {
            return PeigReturnCode.PEIG_RC_NTD;
        }
        PeigLocalFactorExchange pf = new PeigLocalFactorExchange();
        pf.setIsNew(false);
        pf.setLfId(bf.getLfId());
        pf.setLocalFactorTechnologyIndex(bf.getLocalFactorTechnologyIndex());
        pf.setLfDisplayName(bf.getLfDisplayName());
        // isTwisted false makes the add step capture and verify the personal factor first.
        PeigReturnCode aRes = addTheComfortFactor(pf, false, peigCore);
        if (aRes != PeigReturnCode.PEIG_RC_OK && aRes != PeigReturnCode.PEIG_RC_NTD) {
            return PeigReturnCode.PEIG_RC_NAU;
        }
        PeigReturnCode res;
        // NTD means a comfort factor was already linked, and it is reported as OK. For example, a
        // personal record whose alternative index is 1 produces NTD here and returns OK.
        if (aRes == PeigReturnCode.PEIG_RC_NTD)
            res = PeigReturnCode.PEIG_RC_OK;
        else
            res = aRes;
        // Takes the first entry of the secondary-verified AIM list. A null entry skips the final
        // update but still reaches the store below.
        String aimSpid = lfMain.getUtils().getSecondaryLfVerifiedAimList().get(0);
        if (aimSpid != null) {
            PeigCoreIdRecord aimIdRecord = lfMain.findRecord(aimSpid.toCharArray());
            lfMain.finalLfUpdate(aimIdRecord);
        }
        lfMain.syncStore();
        return res;
    }

    /**
     * Allows adding only when a personal factor exists, it has no linked alternative (any negative
     * value, including Integer.MIN_VALUE), and it uses the picture keyboard.
     */
    public boolean allowAddComfortFactor() {
        PeigLocalFactorBaseRecord bf = getPersonalFactor();
        if (bf == null) {
            return false;
        }
        if (bf.getAlternativeLf() < 0) {
            if (bf.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the personal factor's secret while keeping its lfId. After the change attempt,
     * whatever its result, it runs the final update against the first spid from getSxSpid that has
     * a record, then stores.
     */
    public PeigReturnCode changePersonalFactor() throws Exception {
        PeigReturnCode res = null;
        lfMain.cleanLocalFactorBufferMultiuse();
        PeigLocalFactorBaseRecord bf = getPersonalFactor();
        if (bf == null) {
            return PeigReturnCode.PEIG_RC_NTD;
        }
        PeigLocalFactorExchange pf = new PeigLocalFactorExchange();
        pf.setIsNew(false);
        pf.setLfId(bf.getLfId());
        pf.setLocalFactorTechnologyIndex(bf.getLocalFactorTechnologyIndex());
        pf.setLfDisplayName(bf.getLfDisplayName());
        res = changeTheLocalFactor(pf);
        for (char[] aimSpid : lfMain.getSxSpid()) {
            PeigCoreIdRecord aimIdRecord = lfMain.findRecord(aimSpid);
            if (aimIdRecord != null) {
                lfMain.finalLfUpdate(aimIdRecord);
                break;
            }
        }
        lfMain.syncStore();
        return res;
    }

    /**
     * Removes linked comfort factors. Each record with a non-negative alternative index is checked
     * against its partner. A partner with no provider records is removed only if biometric, and
     * any other technology throws. A partner whose first provider record is of comfort type has
     * its remote references removed, is unlinked and is removed. Returns OK if anything was
     * removed, else KO.
     */
    public PeigReturnCode removeComfortFactor(PeigCore peigCore) throws Exception {
        boolean isResult = false;
        lfMain.cleanLocalFactorBufferMultiuse();
        int size = lfMain.getCurrentLfRecord().size() - 1;
        // Walks from the last record down. For example, with records [P(alt=1), C(alt=0)], index 1
        // looks at P, whose first record is personal, so nothing happens. Index 0 then looks at C,
        // removes its remote references, clears P's link and removes C.
        for (int i = size; i >= 0; i--) {
            int lfIndex = lfMain.getCurrentLfRecord().get(i).getAlternativeLf();
            if (lfIndex >= 0) {
                // delete sp records, if any
                if (lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList().isEmpty()) {
                    if (lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID ||
                            lfMain.getCurrentLfRecord().get(lfIndex).getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
                        lfMain.getCurrentLfRecord().get(i).setAlternativeLf(Integer.MIN_VALUE);
                        lfMain.getCurrentLfRecord().remove(lfIndex);
                        isResult = true;
                    } else {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                } else if (lfMain.getCurrentLfRecord().get(lfIndex).getSpRecord(0).getAuthVectorType() == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                    // delete references
                    removeComfortFactorReferences(lfIndex, peigCore);
                    lfMain.getCurrentLfRecord().get(i).setAlternativeLf(Integer.MIN_VALUE);
                    lfMain.getCurrentLfRecord().remove(lfIndex);
                    isResult = true;
                }
            }
        }
        // The final update for the active id record runs whether or not anything was removed.
        // Storing happens only after a removal.
        if (peigCore.getEngine().getActIdRecord() != null) {
            lfMain.finalLfUpdate(peigCore.getEngine().getActIdRecord());
        }
        if (isResult == true) {
            lfMain.syncStore();
            return PeigReturnCode.PEIG_RC_OK;
        }
        return PeigReturnCode.PEIG_RC_KO;
    }

    /**
     * Delegates recovery to the utilities, passing true and a null second argument.
     */
    public PeigReturnCode recoverPersonalFactor() throws Exception {
        return lfMain.getUtils().doRecoverPersonalFactor(true, null);
    }

    /**
     * Asks the home AIM to initialise the personal factor. It sends one PERSONAL_FACTOR_INIT
     * action through a fresh core, copies the revocation flag in beforehand and the revocation
     * timestamp back afterwards, then lets that core's control store the returned reference ids. A
     * secondary-communication error ends the method quietly without that final step. Other
     * exceptions propagate.
     */
    public void createLocalFactorHome(PeigCoreIdRecord idRecord, PeigCoreEngine engine, AuthVectorType side) throws Exception {
        List<PeigCoreActionRecord> actionRecords = new ArrayList<>();

        PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
        actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        actionRecord.setAction(PeigObjectMethod.POM_EXECUTE_PERSONAL_FACTOR_INIT);
        actionRecords.add(actionRecord);
        PeigCore peigCore = new PeigCore(engine.getIndex(), engine.getPeigCore().getPeigCoreEnv(), engine.getPeigCore().getR5Sender());

        if (engine.getLocalFactorMain().isLfRevocation()) {
            peigCore.getEngine().getLocalFactorMain().setLfRevocation(true);
        }
        try {
            peigCore.secondaryAimCommunication(peigCore.getEngine(), engine.getLocalFactorMain().getMyHomeAimR3Url(),
                    engine.getLocalFactorMain().getMyHomeAimSpid(), actionRecords, 1, true, false, false);
            peigCore.getEngine().getLocalFactorMain().setLfRevocationTimeStamp(engine.getLocalFactorMain().getLfRevocationTimeStamp());
            peigCore.getEngine().getLocalFactorMain().getControl().finishAddThePersonalFactor(peigCore.getEngine().getActSecIdRecord(), peigCore.getEngine());
        } catch (Exception ev) {
            // The message is compared exactly, including the trailing space, so any other wording
            // is rethrown.
            if ("PEIG Core - secondary communication error ".equals(ev.getMessage())) {

            } else {
                throw ev;
            }
        }
    }

    /**
     * False when the main reports no factors, the list is null, no personal index is set, or the
     * list is empty. Otherwise true.
     */
    public boolean isAvailablePersonalFactor() {
        if (lfMain.isEmptyLf()) {
            return false;
        }
        if (lfMain.getCurrentLfRecord() == null) {
            return false;
        }
        if (lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE) {
            return false;
        }
        if (lfMain.getCurrentLfRecord().isEmpty()) {
            return false;
        }
        List<PeigLocalFactorBaseRecord> basePfs = lfMain.getCurrentLfRecord();
        return basePfs != null && !basePfs.isEmpty();
    }

    /**
     * Needs at least two base records and a personal record whose alternative index is not
     * Integer.MIN_VALUE. Any other value, including -1, counts as a linked comfort factor here.
     */
    public boolean isAvailableComfortFactor() {

        if (lfMain.isEmptyLf()) {
            return false;
        }
        if (lfMain.getCurrentLfRecord() == null) {
            return false;
        }
        if (lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE) {
            return false;
        }

        if (lfMain.getCurrentLfRecord().size() <= 1) {
            return false;
        }

        PeigLocalFactorBaseRecord pf = lfMain.getPersonalFactorRecord();
        if (pf.getAlternativeLf() != Integer.MIN_VALUE) {
            return true;
        }
        return false;
    }

    /**
     * Collects synced references and ids from every input action record flagged for AIM reference
     * sync. Reference parameters set the flag and bytes for the personal or comfort side, with the
     * last one winning. Init id parameters are parsed as decimal and appended, so a non-numeric
     * value throws NumberFormatException. Sides other than personal or comfort are ignored.
     */
    public void doUpdateSyncAimLfReference(PeigCoreEngine engine) {

        List<PeigCoreActionRecord> actionRecords = engine.getAllActionInputRecords();
        for (PeigCoreActionRecord record : actionRecords) {
            if (record.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_AIM_REFERENCE)) {
                for (PeigCoreActionParameter parameter : record.getParameters()) {
                    if (parameter.getParameterName() == PeigObjectParameter.POMP_SYNC_LF_AIM_REFERENCE) {
                        byte[] reference = Arrays.clone(parameter.getByteParameterSecondaryValue());
                        AuthVectorType side = AuthVectorType.create(new String(parameter.getCharParameterValue()));
                        if (side == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                            isSyncAimPersonalFactorReference = true;
                            syncAimPersonalFactorReference = reference;
                        }
                        if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                            isSyncAimComfortFactorReference = true;
                            syncAimComfortReference = reference;
                        }
                    }
                    if (parameter.getParameterName() == PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID) {
                        AuthVectorType side = AuthVectorType.create(new String(parameter.getCharParameterValue()));
                        int initReferenceId = Integer.parseInt(new String(parameter.getCharParameterSecondaryValue()));
                        if (side == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                            syncPersonalFactorReferenceId.add(initReferenceId);
                        }
                        if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                            syncComfortFactorReferenceId.add(initReferenceId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the hashed personal secret for callers outside verification. It returns null when no
     * personal factor exists, when it is locked for this spid, or when capture does not return OK.
     */
    public byte[] getPersonalFactorSecret(PeigCoreIdRecord idRecord, PeigCoreEngine engine) throws Exception {
        int lfIndex = lfMain.getPersonalFactorIndex();
        if (lfIndex == Integer.MIN_VALUE) {
            return null;
        }
        if (isLfLocked(idRecord, lfIndex, false)) {
            lfMain.displayLfIsLocked(idRecord.getSpid(), lfIndex);
            return null;
        }
        PeigLocalFactorExchange localFactor = lfMain.getUtils().getPersonalFactorSecret(lfIndex,
                lfMain.getLocalFactorBufferTime(lfIndex, engine.getSpidLf()));
        if (localFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            if (localFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK)
                return null;
        }
        return localFactor.getLocalFactorSecret();
    }

    /**
     * Decides whether createLocalFactor can just verify. For the personal side, a matching
     * provider record with a reference whose id is in the init list gives true. An id not in the
     * list removes the AIM's factors during replica or direct-init flows and otherwise throws. For
     * the comfort side, a mutual personal–comfort link gives true, as does a personal record whose
     * id equals the init maximum. For example, with init [4, 9], stored id 4 passes the personal
     * check but not the comfort fallback.
     */
    public boolean canLocalFactorBeVeryfied(PeigCoreIdRecord idRecord, AuthVectorType side,
                                            PeigCoreEngine engine) throws Exception {

        PeigLocalFactorIndex lfIndex = lfMain.getLocalFactorIndexByAuthVector(side, idRecord.getSpid());
        if (lfIndex.getLocalFactorIndex() == Integer.MIN_VALUE) {
            return false;
        }
        boolean result = false;
        List<PeigLocalFactorProviderRecord> providerRecords = lfMain.getCurrentLfRecord().get(lfIndex.getLocalFactorIndex()).getSpRecordList();
        for (PeigLocalFactorProviderRecord myRecord : providerRecords) {
            if (!Arrays.areEqual(myRecord.getSpid(), idRecord.getSpid())) {
                continue;
            }
            // Records without a reference or with an empty init list are skipped, as are all
            // records when the side is not personal. For non-personal sides, only the comfort
            // block below can produce true.
            if (myRecord.getReferenceAuthValue() == null ||
                    initPersonalFactorReferenceId.isEmpty() ||
                    side != AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                continue;
            }
            if (isIdIncluded(initPersonalFactorReferenceId, myRecord.getReferenceId())) {
                result = true;
                break;
            } else if (engine.getExtObject0().getLocalLink().getAction() == PeigObjectParameter.POMP_PRIMARY_REPLICA ||
                    engine.getExtObject0().getLocalLink().getAction() == PeigObjectParameter.POMP_SECONDARY_REPLICA ||
                    engine.getExtObject0().getLocalLink().getAction() == PeigObjectParameter.POMP_HOME_IMPLICIT_PRIMARY_REPLICA ||
                    engine.getExtObject0().getLocalLink().getAction() == PeigObjectParameter.POMP_HOME_IMPLICIT_SECONDARY_REPLICA ||
                    engine.getPeigCore().wasDirectInit()) {
                // Inside replica flows or a direct init, an unknown reference id removes this
                // AIM's factors and leaves the result false, so a fresh factor is created.
                lfMain.getUtils().removeTheAimLfs(idRecord.getSpid());
                break;
            } else {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
        // A comfort request is verifiable when the personal and comfort records point at each
        // other. Otherwise the personal factor's record for this spid must carry the current
        // maximum init id.
        if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
            int cLfIndex = lfMain.getPersonalFactorRecord().getAlternativeLf();
            if (cLfIndex == lfMain.getComfortFactorIndex() &&
                    lfMain.getCurrentLfRecord().get(cLfIndex).getAlternativeLf() == lfMain.getPersonalFactorIndex()) {
                result = true;
            } else {
                lfIndex = lfMain.getLocalFactorIndexByAuthVector(AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, idRecord.getSpid());
                List<PeigLocalFactorProviderRecord> pfRecords = lfMain.getCurrentLfRecord().get(lfIndex.getLocalFactorIndex()).getSpRecordList();
                for (PeigLocalFactorProviderRecord myRecord : pfRecords) {
                    if (!Arrays.areEqual(myRecord.getSpid(), idRecord.getSpid())) {
                        continue;
                    }
                    if (myRecord.getReferenceAuthValue() == null ||
                            initPersonalFactorReferenceId.isEmpty()) {
                        continue;
                    }
                    if (myRecord.getReferenceId() == getLastId(initPersonalFactorReferenceId)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the largest id, or Integer.MIN_VALUE for an empty list. For example, [2, 5, 5] gives
     * 5. Callers store this value directly as a reference id.
     */
    public int getLastId(List<Integer> idList) {
        int out = Integer.MIN_VALUE;
        for (int myId : idList) {
            if (myId > out) {
                out = myId;
            }
        }
        return out;
    }

    /**
     * Obtains the factor to store for createLocalFactor and sets newLocalFactorStatus. With no
     * personal factor, it captures a new one, hashes it and assigns a fresh UUID as lfId. With an
     * existing one, it checks the lock, takes the secret from the buffer or from a fresh capture,
     * and runs verification or comfort addition, so the status reflects that result.
     */
    private PeigLocalFactorExchange getNewLocalFactor(PeigCoreEngine engine, PeigCoreIdRecord idRecord,
                                                      AuthVectorType side) throws Exception {
        PeigLocalFactorBaseRecord bf = getPersonalFactor();
        PeigLocalFactorExchange localFactor = null;
        // First-time path. The UUID becomes the lfId and therefore the salt for every future
        // reference of this factor.
        if (bf == null) {
            // create
            String uuid = PeigCryptoServices.generateUUID();
            localFactor = lfMain.getNewPersonalFactor();
            if (localFactor != null) {
                localFactor.setIsNew(true);
                localFactor.setLfId(uuid);
            }
        } else {
            // Existing path. The exchange starts with only the lfId, and the fields are copied
            // from the captured factor further down.
            localFactor = new PeigLocalFactorExchange();
            localFactor.setLfId(bf.getLfId());
            localFactor.setIsNew(false);
        }

        // No factor captured, or capture returned NAU, sets NAU and returns early. The first case
        // returns a blank exchange.
        if (localFactor == null) {
            PeigLocalFactorExchange myLocalFactor = new PeigLocalFactorExchange();
            newLocalFactorStatus = PeigReturnCode.PEIG_RC_NAU;
            myLocalFactor.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
            return myLocalFactor;
        } else if (localFactor.getReturnCode() == PeigReturnCode.PEIG_RC_NAU) {
            newLocalFactorStatus = PeigReturnCode.PEIG_RC_NAU;
            localFactor.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
            return localFactor;
        } else {
            // A new raw secret is hashed with the profile's hash method. A null hash makes the
            // status NAU and the raw secret is kept.
            if (localFactor.getIsNew() == true) {
                byte[] pf = PeigCoreMath.getLocalFactorSecret(localFactor.getLocalFactorSecret(),
                        lfMain.localSecurityProfile.getLocalFactorHashMethod());
                if (pf == null) {
                    newLocalFactorStatus = PeigReturnCode.PEIG_RC_NAU;
                    localFactor.setReturnCode(PeigReturnCode.PEIG_RC_NAU);
                } else {
                    localFactor.setLocalFactorSecret(pf);
                    newLocalFactorStatus = PeigReturnCode.PEIG_RC_OK;
                }
            } else {
                // isTest true is passed to the time lock. A locked factor queues an LLF vector for
                // this side and returns with status LLF.
                int localFactorIndex = lfMain.getLfRecordByName(localFactor.getLfId());
                if (isLfLocked(idRecord, localFactorIndex, true)) {
                    lfMain.displayLfIsLocked(engine.getSpidLf(), localFactorIndex);
                    setLfIsLocked(idRecord, engine, side, lfMain.getReferenceId(localFactorIndex, engine.getSpidLf(), true));
                    newLocalFactorStatus = PeigReturnCode.PEIG_RC_LLF;
                    return localFactor;
                }
                PeigLocalFactorExchange zzLocalFactor;
                byte[] pf;
                switch (side) {
                    // Personal sides reuse a buffered secret when one is present. Otherwise they
                    // capture the personal factor, hash it and cache it in the temporary record
                    // found by lfId. A failed capture returns with its code as the status.
                    case AUTH_VECTOR_ITEM_PERSONAL_FACTOR:
                    case AUTH_VECTOR_ITEM_NEW_PERSONAL_FACTOR:
                    case AUTH_VECTOR_ITEM_OLD_PERSONAL_FACTOR:
                    case AUTH_VECTOR_ITEM_REPLICA_PERSONAL_FACTOR:
                    case AUTH_VECTOR_ITEM_REPLICA_SOCKET_PERSONAL_FACTOR:
                        zzLocalFactor = lfMain.getUtils().getLocalFactorSecretFromBuffer(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                lfMain.getLocalFactorBufferTime(localFactorIndex, engine.getSpidLf()));
                        if (zzLocalFactor == null) {
                            zzLocalFactor = lfMain.getPersonalFactor(lfMain.getCurrentLfRecord().get(localFactorIndex),
                                    localFactorIndex);
                            if (zzLocalFactor == null) {
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }
                            zzLocalFactor.setLfType(LocalFactorIndex.PERSONAL_FACTOR);
                            zzLocalFactor.setLfId(lfMain.getPersonalFactorRecord().getLfId());
                            zzLocalFactor.setIsNew(false);
                            if (zzLocalFactor.getReturnCode() == PeigReturnCode.PEIG_RC_OK) {
                                pf = PeigCoreMath.getLocalFactorSecret(zzLocalFactor.getLocalFactorSecret(),
                                        lfMain.localSecurityProfile.getLocalFactorHashMethod());
                                zzLocalFactor.setLocalFactorSecret(pf);
                                lfMain.getCurrentTmpLfRecord().get(lfMain.getLfRecordByName(localFactor.getLfId()))
                                        .setLocalFactorSecret(pf, zzLocalFactor.getLocalFactorTechnologyIndex(),
                                                zzLocalFactor.getLfType());
                            } else {
                                newLocalFactorStatus = zzLocalFactor.getReturnCode();
                                return localFactor;
                            }
                        } else {
                            pf = zzLocalFactor.getLocalFactorSecret();
                        }
                        break;
                    case AUTH_VECTOR_ITEM_COMFORT_FACTOR:
                    case AUTH_VECTOR_ITEM_NEW_COMFORT_FACTOR:
                    case AUTH_VECTOR_ITEM_OLD_COMFORT_FACTOR:
                    case AUTH_VECTOR_ITEM_REPLICA_COMFORT_FACTOR:
                    case AUTH_VECTOR_ITEM_REPLICA_SOCKET_COMFORT_FACTOR:
                        // The buffer key follows the substitution flag, so a personal factor
                        // standing in for the comfort factor is read from the personal buffer.
                        if (lfMain.getUtils().isPersonalFactorSubstitutesComfortFactor()) {
                            zzLocalFactor = lfMain.getUtils().getLocalFactorSecretFromBuffer(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR,
                                    lfMain.getLocalFactorBufferTime(localFactorIndex, engine.getSpidLf()));
                        } else {
                            zzLocalFactor = lfMain.getUtils().getLocalFactorSecretFromBuffer(PeigObjectParameter.POMP_USE_COMFORT_FACTOR,
                                    lfMain.getLocalFactorBufferTime(localFactorIndex, engine.getSpidLf()));
                        }
                        // Without a buffered secret, the comfort factor is captured when a comfort
                        // index exists. Otherwise the record at this index is captured as a
                        // personal factor.
                        if (zzLocalFactor == null) {
                            if (lfMain.getComfortFactorIndex() != Integer.MIN_VALUE) {
                                zzLocalFactor = lfMain.getComfortFactor(lfMain.getComfortFactorRecord(),
                                        lfMain.getPersonalFactorRecord(), lfMain.getComfortFactorIndex(),
                                        lfMain.getPersonalFactorIndex());
                            } else {
                                zzLocalFactor = lfMain.getPersonalFactor(lfMain.getCurrentLfRecord().get(localFactorIndex), localFactorIndex);
                            }

                            if (zzLocalFactor == null) {
                                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                            }

                            // A picture-keyboard result is treated as the personal factor
                            // substituting for comfort. Any other technology is treated as the
                            // comfort factor itself, under the comfort record's lfId.
                            if (zzLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
                                zzLocalFactor.setLfType(LocalFactorIndex.PERSONAL_FACTOR);
                                zzLocalFactor.setLfId(lfMain.getPersonalFactorRecord().getLfId());
                                zzLocalFactor.setIsNew(false);
                                lfMain.getUtils().setPersonalFactorSubstitutesComfortFactor(true);
                            } else {
                                zzLocalFactor.setLfType(LocalFactorIndex.COMFORT_FACTOR);
                                zzLocalFactor.setLfId(lfMain.getComfortFactorRecord().getLfId());
                                zzLocalFactor.setIsNew(false);
                            }

                            if (zzLocalFactor.getReturnCode() == PeigReturnCode.PEIG_RC_OK) {
                                pf = PeigCoreMath.getLocalFactorSecret(zzLocalFactor.getLocalFactorSecret(),
                                        lfMain.localSecurityProfile.getLocalFactorHashMethod());
                                zzLocalFactor.setLocalFactorSecret(pf);
                                int lfIndex = lfMain.getLfRecordByName(zzLocalFactor.getLfId());
                                lfMain.getCurrentTmpLfRecord().get(lfIndex)
                                        .setLocalFactorSecret(pf, zzLocalFactor.getLocalFactorTechnologyIndex(), zzLocalFactor.getLfType());
                                // A successful biometric capture marks the temporary comfort
                                // record with its technology and clears the comfort time lock's
                                // failure count. The inherent category is reported either way.
                                if (zzLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID ||
                                        zzLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
                                    if (lfMain.getTmpComfortFactorIndex() != Integer.MIN_VALUE && zzLocalFactor.isBioVerificationOk()) {
                                        lfMain.getTmpComfortFactorRecord().setBiometricLocalFactor(zzLocalFactor.getLocalFactorTechnologyIndex());
                                        lfMain.getTimeLock().get(lfMain.getComfortFactorIndex()).clearSpFailureCount();
                                    }
                                    engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_LF_CATEGORY_INHERENT);
                                }
                            } else {
                                newLocalFactorStatus = zzLocalFactor.getReturnCode();
                                return localFactor;
                            }
                        } else {
                            pf = zzLocalFactor.getLocalFactorSecret();
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }

                // fill localFactor
                localFactor.setLocalFactorTechnologyIndex(zzLocalFactor.getLocalFactorTechnologyIndex());
                // Copies type, technology, lfId and display name from the captured factor, so
                // createLocalFactor stores the factor that was actually used.
                localFactor.setLfType(zzLocalFactor.getLfType());
                localFactor.setLfId(zzLocalFactor.getLfId());
                localFactor.setLfDisplayName(zzLocalFactor.getLfDisplayName());

                // A biometric comfort factor sets the status from the device flag alone and its
                // secret is not copied. A non-biometric comfort factor starts the comfort
                // addition. A personal type runs secondary verification with the engine passed
                // twice.
                if (zzLocalFactor.getLfType() == LocalFactorIndex.COMFORT_FACTOR) {
                    if (zzLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID ||
                            zzLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
                        if (zzLocalFactor.isBioVerificationOk()) {
                            newLocalFactorStatus = PeigReturnCode.PEIG_RC_OK;
                        } else {
                            newLocalFactorStatus = PeigReturnCode.PEIG_RC_KO;
                        }
                        localFactor.setBioVerificationOk(zzLocalFactor.isBioVerificationOk());
                    } else {
                        newLocalFactorStatus = addTheComfortFactor(engine, localFactorIndex, zzLocalFactor);
                        localFactor.setLocalFactorSecret(pf);
                    }
                } else {
                    newLocalFactorStatus = lfMain.getUtils().secondaryVerifyLocalFactor(pf, localFactorIndex, null, engine,
                            engine);
                    localFactor.setLocalFactorSecret(pf);
                }
            }
        }
        return localFactor;
    }

    /**
     * Not locked when no personal factor exists or when the temporary record at this index is
     * multi-use. Otherwise the first provider record for the spid decides through its time lock.
     * Without such a record, a new time lock from the main is evaluated. isTest is passed through
     * unchanged.
     */
    public boolean isLfLocked(PeigCoreIdRecord idRecord, int localFactorIndex, boolean isTest) {
        if (lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE) {
            return false;
        }
        if (lfMain.getCurrentTmpLfRecord().get(localFactorIndex).isMultiUse())
            return false;

        for (int i = 0; i < lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().size(); i++) {
            if (Arrays.areEqual(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecord(i).getSpid(), idRecord.getSpid()))
                return lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecord(i).getTimeLock().isLocked(lfMain.isReplicaTimeLockFlag,
                        lfMain.getCurrentLfRecord().get(localFactorIndex), lfMain.getEngine().getSpidLf(),
                        lfMain.getMyHomeAimSpid(), isTest);
        }
        PeigLocalFactorTimeLock timeLock = lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(localFactorIndex), idRecord);
        return timeLock.isLocked(lfMain.isReplicaTimeLockFlag,
                lfMain.getCurrentLfRecord().get(localFactorIndex), lfMain.getEngine().getSpidLf(),
                lfMain.getMyHomeAimSpid(), isTest);
    }

    /**
     * Queues an input auth vector for the side whose value is the LLF code's value text, encoded
     * in the id record's signature coding charset. The secondary index is set to the locked
     * reference id.
     */
    public void setLfIsLocked(PeigCoreIdRecord idRecord, PeigCoreEngine engine,
                              AuthVectorType side, int referenceId) throws Exception {
        PeigCoreAuthVector authVector = new PeigCoreAuthVector();
        authVector.setType(side);
        authVector.setAuthValue(PeigReturnCode.PEIG_RC_LLF.getValue().getBytes(idRecord.getSecurityProfile().getSignatureCodingName()));
        authVector.setSecondaryIndex(referenceId);
        engine.addInputAuthVector(authVector);
    }

    // COMFORT FACTOR MANAGEMENT  *********

    private boolean isNewComfortFactor(PeigCoreIdRecord idRecord, int localFactorIndex,
                                       PeigLocalFactorExchange cLocalFactor) {
        // Only Bluetooth or NFC comfort factors can be new here. The first provider record for the
        // spid decides: it is not new if its reference is set, and a null reference throws. With
        // no matching record it is new.
        if (isDualVerificationComfortFactor(cLocalFactor)) {
            for (PeigLocalFactorProviderRecord cSpRecord : lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList()) {
                if (Arrays.areEqual(cSpRecord.getSpid(), idRecord.getSpid())) {
                    if (cSpRecord.getReferenceAuthValue() == null) {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Bluetooth device and NFC tag need dual verification. Fingerprint, face and every other
     * technology do not.
     */
    private boolean isDualVerificationComfortFactor(PeigLocalFactorExchange cLocalFactor) {
        if (cLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID) {
            return false;
        }
        if (cLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_FACE_ID) {
            return false;
        }
        if (cLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) {
            return true;
        }
        if (cLocalFactor.getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_NFC_TAG) {
            return true;
        }
        return false;
    }

    /**
     * Verifies the captured secret through the utilities. If that fails it returns KO. On success
     * it sets the output action to create a comfort reference on the primary AIM and records the
     * index and factor for finishAddTheComfortFactor, then returns OK.
     */
    private PeigReturnCode addTheComfortFactor(PeigCoreEngine engine, int localFactorIndex,
                                               PeigLocalFactorExchange cLocalFactor) throws Exception {
        byte[] pf = cLocalFactor.getLocalFactorSecret();

        PeigReturnCode result = lfMain.getUtils().secondaryVerifyLocalFactor(pf, localFactorIndex, null, engine, null);
        if (result != PeigReturnCode.PEIG_RC_OK) {
            return PeigReturnCode.PEIG_RC_KO;
        }

        // ask the primary AIM to create the reference ID; completed in finishAddTheComfortFactor()
        engine.getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
        engine.getActionOutputRecord().setAction(PeigObjectMethod.POM_CREATE_COMFORT_FACTOR_REFERENCE);
        addTheComfortFactor = localFactorIndex;
        addTheComfortFactorLf = cLocalFactor;
        isAddTheComfortFactor = true;
        return PeigReturnCode.PEIG_RC_OK;
    }

    /**
     * Completes a recorded comfort addition from the AIM's reply. It does nothing unless an
     * addition is pending and the reply carries a comfort-side init id. The personal factor is
     * found through the comfort record's alternative index, and its provider record for this AIM
     * supplies the name and type. The reference is derived from the session key, encrypted under
     * the pending secret and salted with the comfort lfId.
     */
    public void finishAddTheComfortFactor(PeigCoreIdRecord aimSpidRecord, PeigCoreEngine engine) throws Exception {
        if (isAddTheComfortFactor == false) {
            return;
        }
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID)) {
            AuthVectorType side = AuthVectorType.create(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID));
            int initialId = Integer.parseInt(new String(engine.getActionInputRecord().getCharActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID)));
            if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                // save reference value
                int personalFactorIndex = lfMain.getCurrentLfRecord().get(addTheComfortFactor).getAlternativeLf();
                PeigLocalFactorProviderRecord spRecord = new PeigLocalFactorProviderRecord();
                spRecord.setPoName(lfMain.getCurrentLfRecord().get(personalFactorIndex).getSpRecordBySpid(aimSpidRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getPoName());
                spRecord.setExtObjectType(lfMain.getCurrentLfRecord().get(personalFactorIndex).getSpRecordBySpid(aimSpidRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getExtObjectType());
                spRecord.setAuthVectorType(AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR);
                spRecord.setLocalFactorType(addTheComfortFactorLf.getLocalFactorTechnologyIndex());
                int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, aimSpidRecord);
                PeigCoreExtObjectProfile extObjectProfile = aimSpidRecord.getExtObjectProfile(extObjectIndex);
                spRecord.setReferenceAuthValue(PeigCoreMath.getLocalEncryptMessage(
                        PeigCoreMath.doLfInitSecret(engine.getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                extObjectProfile.getLocalFactorCoding(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                        addTheComfortFactorLf.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                        lfMain.getCurrentLfRecord().get(addTheComfortFactor).getLfId().getBytes()));
                spRecord.setReferenceId(initialId);
                spRecord.setSpid(aimSpidRecord.getSpid());
                spRecord.setLocalFactorBufferTime(aimSpidRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                spRecord.setLocalFactorBufferRefreshEnabled(aimSpidRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                spRecord.setTimeLock(lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(addTheComfortFactor), aimSpidRecord));
                lfMain.getCurrentLfRecord().get(addTheComfortFactor).addSpRecord(spRecord, false);
            }
        }
    }

    /**
     * Stores the personal factor's provider record for each reply record that carries a
     * personal-side init id. The secret comes from the temporary personal record and the id is
     * taken from the reply. Each stored record is synchronized and refreshes the offline auth
     * reference. Several matching reply records add one provider record each.
     */
    public void finishAddThePersonalFactor(PeigCoreIdRecord aimSpidRecord, PeigCoreEngine engine) throws Exception {
        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, aimSpidRecord);
        int personalFactorIndex = lfMain.getPersonalFactorIndex();
        PeigLocalFactorTemporaryBaseRecord tmpBaseRecord = lfMain.getTmpPersonalFactorRecord();
        List<PeigCoreActionRecord> actionRecords = engine.getAllActionInputRecords();
        for (PeigCoreActionRecord record : actionRecords) {
            if (record.isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)) {
                AuthVectorType side = AuthVectorType.create(record.getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID));
                int initReferenceId = Integer.parseInt(new String(record.getCharActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_REFERENCE_ID)));
                if (side == AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR) {
                    // save reference value
                    PeigLocalFactorProviderRecord spRecord = new PeigLocalFactorProviderRecord();
                    spRecord.setPoName(aimSpidRecord.getExtObjectRecord(extObjectIndex).getObjectName());
                    spRecord.setExtObjectType(aimSpidRecord.getExtObjectProfile(extObjectIndex).getExtObjectType());
                    spRecord.setAuthVectorType(side);
                    spRecord.setLocalFactorType(tmpBaseRecord.getLocalFactorTechnologyIndex());
                    PeigCoreExtObjectProfile extObjectProfile = aimSpidRecord.getExtObjectProfile(extObjectIndex);
                    spRecord.setReferenceAuthValue(PeigCoreMath.getLocalEncryptMessage(
                            PeigCoreMath.doLfInitSecret(engine.getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                    extObjectProfile.getLocalFactorCoding(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                            tmpBaseRecord.getLocalFactorSecret(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                            lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                            lfMain.localSecurityProfile.getLocalFactorCoding(),
                            lfMain.getCurrentLfRecord().get(personalFactorIndex).getLfId().getBytes()));
                    spRecord.setReferenceId(initReferenceId);
                    spRecord.setSpid(aimSpidRecord.getSpid());
                    spRecord.setLocalFactorBufferTime(aimSpidRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                    spRecord.setLocalFactorBufferRefreshEnabled(aimSpidRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                    spRecord.setTimeLock(lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(personalFactorIndex), aimSpidRecord));
                    spRecord.setNewReferenceTimeStamp(lfMain.getLfRevocationTimeStamp());
                    lfMain.getCurrentLfRecord().get(personalFactorIndex).addSpRecord(spRecord, false);
                    int providerIndex = lfMain.getCurrentLfRecord().get(personalFactorIndex).getSpRecordList().size() - 1;
                    PeigLocalFactorIndex lfIndex = new PeigLocalFactorIndex();
                    lfIndex.setAuthVectorItem(side);
                    lfIndex.setLocalFactorIndex(personalFactorIndex);
                    lfIndex.setLocalFactorMethodAttribute(PeigObjectParameter.POMP_USE_PERSONAL_FACTOR);
                    lfIndex.setProviderIndex(providerIndex);
                    lfIndex.setStatus(newLocalFactorStatus);
                    lfMain.synchro.doSynchronizeNewLf(personalFactorIndex, providerIndex, lfIndex, engine, PeigObjectParameter.POMP_NONE);
                    // prepare cyclic offLine buffer
                    engine.newOffLineAuthReference(aimSpidRecord, tmpBaseRecord.getLocalFactorSecret());
                }
            }
        }
    }

    /**
     * Returns the first base record not using the replica technology, or null when the list is
     * empty or holds only replica records. Comfort records appended later do not affect the result
     * while a personal record precedes them.
     */
    public PeigLocalFactorBaseRecord getPersonalFactor() {
        if (lfMain.getCurrentLfRecord().isEmpty()) {
            return null;
        }
        for (int i = 0; i < lfMain.getCurrentLfRecord().size(); i++) {
            if (lfMain.getCurrentLfRecord().get(i).getLocalFactorTechnologyIndex() == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA) {
                continue;
            }
            return lfMain.getCurrentLfRecord().get(i);
        }
        return null;
    }

    /**
     * Links a new comfort factor to the personal factor. Unless isTwisted is set, it first rejects
     * any lock, captures and verifies the personal secret, and clears temporary records around the
     * capture. An existing link gives NTD. Otherwise a comfort factor is captured and stored, its
     * remote references are created for Bluetooth or NFC, and both records are linked to each
     * other.
     */
    private PeigReturnCode addTheComfortFactor(PeigLocalFactorExchange pf, boolean isTwisted, PeigCore peigCore) throws Exception {
        int lfIndex = lfMain.getLfRecordByName(pf.getLfId());
        if (!isTwisted) {
            if (lfMain.isLfLockedByAnySp()) {
                return PeigReturnCode.PEIG_RC_LLF;
            }
            lfMain.cleanCurrentTmpLfRecord();
            PeigLocalFactorExchange zzLocalFactor = lfMain.getUtils().getPersonalFactorSecret(lfIndex,
                    lfMain.getLocalFactorBufferTime(lfIndex));

            if (zzLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
                comfortFactorPrimaryVerification = zzLocalFactor.getReturnCode();
                return zzLocalFactor.getReturnCode();
            }
            byte[] pfSecret = zzLocalFactor.getLocalFactorSecret();
            lfMain.cleanCurrentTmpLfRecord();
            comfortFactorPrimaryVerification = lfMain.getUtils().secondaryVerifyLocalFactor(pfSecret,
                    lfIndex, null, null, peigCore.getEngine());
            if (comfortFactorPrimaryVerification != PeigReturnCode.PEIG_RC_OK) {
                return PeigReturnCode.PEIG_RC_KO;
            }
        }
        // A link already exists unless the alternative index is Integer.MIN_VALUE or -1.
        if (lfMain.getCurrentLfRecord().get(lfIndex).getAlternativeLf() != Integer.MIN_VALUE &&
                lfMain.getCurrentLfRecord().get(lfIndex).getAlternativeLf() != -1) {
            return PeigReturnCode.PEIG_RC_NTD;
        }
        List<LocalFactorTechnology> technologyList = lfMain.getAvailableComfortFactorTechnology();

        PeigLocalFactorExchange newLocalFactor = lfMain.getNewComfortFactor(technologyList);
        if (newLocalFactor != null) {
            newLocalFactor.setLfType(LocalFactorIndex.COMFORT_FACTOR);
            newLocalFactor.setIsNew(true);
        }
        // A null capture or a non-OK capture gives NAU before any record is added.
        if (newLocalFactor == null || newLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            return PeigReturnCode.PEIG_RC_NAU;
        } else {
            // add comfort factor
            if (isDualVerificationComfortFactor(newLocalFactor)) {
                createComfortFactorReferences(newLocalFactor, lfIndex, peigCore);
            } else {
                PeigLocalFactorBaseRecord baseRecord = new PeigLocalFactorBaseRecord();
                baseRecord.setLfId(PeigCryptoServices.generateUUID());
                baseRecord.setLfDisplayName(newLocalFactor.getLfDisplayName());
                baseRecord.setLocalFactorTechnologyIndex(newLocalFactor.getLocalFactorTechnologyIndex());
                lfMain.getCurrentLfRecord().add(baseRecord);
                PeigLocalFactorTemporaryBaseRecord tmpRecord = new PeigLocalFactorTemporaryBaseRecord();
                tmpRecord.setLocalFactorTechnologyIndex(newLocalFactor.getLocalFactorTechnologyIndex());
                lfMain.getCurrentTmpLfRecord().add(tmpRecord);
            }
            // Both storage paths append the comfort base record last, so it is at size minus one.
            // For example, with records [P], the comfort record lands at 1, P's alternative
            // becomes 1 and the comfort record's becomes 0.
            int cLfIndex = lfMain.getCurrentLfRecord().size() - 1;
            lfMain.getCurrentLfRecord().get(lfIndex).setAlternativeLf(cLfIndex);
            lfMain.getCurrentLfRecord().get(cLfIndex).setAlternativeLf(lfIndex);
        }
        return this.comfortFactorPrimaryVerification;
    }

    /**
     * Creates the Bluetooth or NFC comfort base record with a fresh UUID and the hashed secret.
     * For each personal provider, it asks that provider's AIM to create a comfort reference and
     * stores the reply as a provider record. Providers with no id record are skipped, as are those
     * hit by the secondary-communication error. The base record is appended after the loop even
     * when no provider record was added.
     */
    private void createComfortFactorReferences(PeigLocalFactorExchange newLocalFactor, int lfIndex, PeigCore primaryPeigCore) throws Exception {
        PeigLocalFactorBaseRecord baseRecord = new PeigLocalFactorBaseRecord();
        baseRecord.setLfId(PeigCryptoServices.generateUUID());
        baseRecord.setLfDisplayName(newLocalFactor.getLfDisplayName());
        baseRecord.setLocalFactorTechnologyIndex(newLocalFactor.getLocalFactorTechnologyIndex());
        byte[] pfSecret = PeigCoreMath.getLocalFactorSecret(newLocalFactor.getLocalFactorSecret(),
                lfMain.localSecurityProfile.getLocalFactorHashMethod());
        for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList()) {
            char[] spid = Arrays.clone(spRecord.getSpid());
            PeigCoreIdRecord idRecord = primaryPeigCore.getMemory().findRecord(spid, primaryPeigCore.getIndex());
            String peigUrl;
            if (idRecord == null) {
                peigUrl = null;
            } else {
                peigUrl = idRecord.getAimUrl();
            }
            PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
            actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            actionRecord.setAction(PeigObjectMethod.POM_CREATE_COMFORT_FACTOR_REFERENCE);
            List<PeigCoreActionRecord> actionRecords = new ArrayList<>();
            actionRecords.add(actionRecord);
            PeigCore secondysPeigCore = new PeigCore(primaryPeigCore.getIndex(), primaryPeigCore.getPeigCoreEnv(), primaryPeigCore.getR5Sender());
            try {
                if (peigUrl != null) {
                    secondysPeigCore.secondaryAimCommunication(primaryPeigCore.getEngine(), peigUrl, spid, actionRecords, 0, true, false, false);
                    // The reply must carry a comfort-side init id. A missing parameter or another
                    // side throws.
                    if (secondysPeigCore.getEngine().getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID)) {
                        AuthVectorType side = AuthVectorType.create(secondysPeigCore.getEngine().getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID));
                        int initialId = Integer.parseInt(new String(secondysPeigCore.getEngine().getActionInputRecord().getCharActionSecondaryParameter(PeigObjectParameter.POMP_SYNC_LF_INIT_CF_REFERENCE_ID)));
                        if (side == AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR) {
                            // save reference value
                            PeigLocalFactorProviderRecord newSp = new PeigLocalFactorProviderRecord();
                            newSp.setPoName(lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordBySpid(spid, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getPoName());
                            newSp.setExtObjectType(lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordBySpid(spid, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR).getExtObjectType());
                            newSp.setAuthVectorType(AuthVectorType.AUTH_VECTOR_ITEM_COMFORT_FACTOR);
                            newSp.setLocalFactorType(newLocalFactor.getLocalFactorTechnologyIndex());
                            int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF, idRecord);
                            PeigCoreExtObjectProfile extObjectProfile = idRecord.getExtObjectProfile(extObjectIndex);
                            // The reference uses the secondary engine's session key, not the
                            // primary one, and is salted with the new comfort record's lfId.
                            newSp.setReferenceAuthValue(PeigCoreMath.getLocalEncryptMessage(
                                    PeigCoreMath.doLfInitSecret(secondysPeigCore.getEngine().getPrimarySessionKey(), extObjectProfile.getLocalFactorHmacAlgorithm(),
                                            extObjectProfile.getLocalFactorCoding(), lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()),
                                    pfSecret, lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                                    lfMain.localSecurityProfile.getLocalFactorCoding(),
                                    baseRecord.getLfId().getBytes()));
                            newSp.setReferenceId(initialId);
                            newSp.setSpid(spid);
                            newSp.setLocalFactorBufferTime(idRecord.getExtObjectProfile(extObjectIndex).getLfBufferTime());
                            newSp.setLocalFactorBufferRefreshEnabled(idRecord.getExtObjectProfile(extObjectIndex).isLocalFactorBufferRefreshEnabled());
                            newSp.setTimeLock(lfMain.getNewTimeLock(lfMain.getCurrentLfRecord().get(lfIndex), idRecord));
                            baseRecord.addSpRecord(newSp, false);
                        } else {
                            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
                    } else {
                        throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                }
            } catch (Exception ev) {
                if ("PEIG Core - secondary communication error ".equals(ev.getMessage())) {

                } else {
                    throw ev;
                }
            }
        }
        lfMain.getCurrentLfRecord().add(baseRecord);
    }

    /**
     * Re-keys the personal factor while keeping its lfId, so the salt is unchanged. After checking
     * locks, refreshing from the home AIM and verifying the current secret (WLF on failure), it
     * captures a new factor. Each provider reference is decrypted with the old secret and
     * re-encrypted with the new one, and offline references for all AIM ids are re-encrypted. A
     * decrypt failure returns ERR; records processed before it keep their new reference and the
     * base fields are already updated.
     */
    private PeigReturnCode changeTheLocalFactor(PeigLocalFactorExchange pf) throws Exception {
        int lfIndex = lfMain.getLfRecordByName(pf.getLfId());
        if (lfMain.isLfLockedByAnySp()) {
            return PeigReturnCode.PEIG_RC_LLF;
        }
        lfMain.getUtils().updateLfFromHomeAim();
        lfMain.cleanCurrentTmpLfRecord();
        PeigLocalFactorExchange zzLocalFactor = lfMain.getUtils().getPersonalFactorSecret(lfIndex,
                lfMain.getLocalFactorBufferTime(lfIndex));
        if (zzLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            return zzLocalFactor.getReturnCode();
        }
        byte[] pfSecret = zzLocalFactor.getLocalFactorSecret();
        PeigReturnCode result = lfMain.getUtils().secondaryVerifyLocalFactor(pfSecret, lfIndex, null, null, null);
        if (result != PeigReturnCode.PEIG_RC_OK) {
            return PeigReturnCode.PEIG_RC_WLF;
        }
        String uuid = pf.getLfId();
        PeigLocalFactorExchange newLocalFactor = lfMain.getNewPersonalFactor();
        if (newLocalFactor != null) {
            newLocalFactor.setIsNew(true);
            newLocalFactor.setLfId(uuid);
        }
        if (newLocalFactor == null || newLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            return PeigReturnCode.PEIG_RC_NAU;
        }
        byte[] newLfSecret = PeigCoreMath.getLocalFactorSecret(newLocalFactor.getLocalFactorSecret(),
                lfMain.localSecurityProfile.getLocalFactorHashMethod());
        // The hashed secret is null-checked before any record changes. This is the last early
        // return that leaves the stored factor untouched.
        if (newLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK || newLfSecret == null) {
            return PeigReturnCode.PEIG_RC_NAU;
        }
        // change personal factor
        // set lf main parameters
        lfMain.getCurrentLfRecord().get(lfIndex).setLocalFactorTechnologyIndex(newLocalFactor.getLocalFactorTechnologyIndex());
        lfMain.getCurrentLfRecord().get(lfIndex).setLfDisplayName(newLocalFactor.getLfDisplayName());
        lfMain.getCurrentLfRecord().get(lfIndex).setLfInternalId(newLocalFactor.getLfInternalId());
        // Each provider record is re-encrypted in place, and the new bytes are cloned before they
        // are stored.
        for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(lfIndex).getSpRecordList()) {
            byte[] oldReference = spRecord.getReferenceAuthValue();
            byte[] message;
            try {
                message = PeigCoreMath.getLocalDecryptMessage(oldReference, pfSecret,
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                        lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                        lfMain.localSecurityProfile.getLocalFactorCoding(),
                        lfMain.getCurrentLfRecord().get(lfIndex).getLfId().getBytes());
            } catch (Exception ev) {
                return PeigReturnCode.PEIG_RC_ERR;
            }
            byte[] newReference = PeigCoreMath.getLocalEncryptMessage(message, newLfSecret,
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                    lfMain.localSecurityProfile.getLocalFactorCoding(),
                    lfMain.getCurrentLfRecord().get(lfIndex).getLfId().getBytes());
            spRecord.setReferenceAuthValue(Arrays.clone(newReference));
        }
        lfMain.getTmpPersonalFactorRecord().setLocalFactorSecret(newLfSecret, newLocalFactor.getLocalFactorTechnologyIndex(), LocalFactorIndex.PERSONAL_FACTOR);
        List<PeigCoreAimIdRecord> aimRecords = lfMain.findSpids();
        if (!aimRecords.isEmpty()) {
            for (PeigCoreAimIdRecord aimIdRecord : aimRecords) {
                PeigCoreIdRecord idRecord = lfMain.findRecord(aimIdRecord.getSpid());
                idRecord.recryptOffLineAuthReference(lfMain, pfSecret, newLfSecret);
            }
        }
        // NTD from synchronization is reported as OK.
        PeigReturnCode resp = lfMain.synchro.doSynchronizeChangedLf(lfIndex);
        if (resp == PeigReturnCode.PEIG_RC_NTD) {
            resp = PeigReturnCode.PEIG_RC_OK;
        }
        return resp;
    }

    /**
     * Sends a remove-comfort-reference request to the AIM of each comfort provider record. A
     * provider with no id record, or one whose status is not ON, throws. The
     * secondary-communication error is skipped for that provider.
     */
    private void removeComfortFactorReferences(int cLfIndex, PeigCore primaryPeigCore) throws Exception {
        for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(cLfIndex).getSpRecordList()) {
            char[] spid = Arrays.clone(spRecord.getSpid());
            PeigCoreIdRecord idRecord = primaryPeigCore.getMemory().findRecord(spid, primaryPeigCore.getIndex());
            if (idRecord == null) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            if (idRecord.getIdStatus() != IdRecordStatusType.ID_RECORD_STATUS_ON) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            String peigUrl = idRecord.getAimUrl();
            PeigCoreActionRecord actionRecord = new PeigCoreActionRecord();
            actionRecord.setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            actionRecord.setAction(PeigObjectMethod.POM_REMOVE_COMFORT_FACTOR_REFERENCE);
            List<PeigCoreActionRecord> actionRecords = new ArrayList<>();
            actionRecords.add(actionRecord);
            PeigCore secondysPeigCore = new PeigCore(primaryPeigCore.getIndex(), primaryPeigCore.getPeigCoreEnv(), primaryPeigCore.getR5Sender());
            try {
                secondysPeigCore.secondaryAimCommunication(primaryPeigCore.getEngine(),
                        peigUrl, spid, actionRecords, 0, false, true, false);
            } catch (Exception ev) {
                if ("PEIG Core - secondary communication error ".equals(ev.getMessage())) {

                } else {
                    throw ev;
                }
            }
        }
    }

    /**
     * Stores this device's replica factor reference for an AIM and starts replica synchronization.
     * A missing POM_INIT object gets an empty management object first. If the replica is already
     * this AIM's and this is not a reinit, it returns unless the synced id conflicts, in which
     * case it throws. Otherwise the id from the reply is required, apart from a reinit of an
     * existing own replica, and a provider record is added to the replica base record, which is
     * created if absent.
     */
    public void createReplicaFactor(PeigCoreIdRecord aimIdRecord, PeigCoreEngine engine, boolean isReinit) throws Exception {

        int extObjectIndex = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, aimIdRecord);

        // Integer.MAX_VALUE from findExtObject is treated as not found, so an empty management
        // object and profile are added to the AIM record.
        if (extObjectIndex == Integer.MAX_VALUE) {
            PeigCoreExtObjectRecord extObjectRecord = new PeigCoreExtObjectRecord();
            PeigCoreExtObjectProfile extObjectProfile = new PeigCoreExtObjectProfile();
            extObjectProfile.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            aimIdRecord.addExObjectRecord(extObjectRecord, extObjectProfile);
        }

        int refId = Integer.MIN_VALUE;
        if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_RF_INIT_REFERENCE_ID)) {
            // Parsed with Integer.valueOf, so a non-numeric parameter throws
            // NumberFormatException.
            refId = Integer.valueOf(engine.getActionInputRecord().getStringActionParameter(PeigObjectParameter.POMP_SYNC_RF_INIT_REFERENCE_ID));
        }

        if (isMyReplicaFactor(aimIdRecord) && !isReinit) {
            if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_RF_INIT_REFERENCE_ID) &&
                    isReplicaFactorSyncConflict(aimIdRecord, refId)) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            return;
        }
        if (!engine.getActionInputRecord().isActionParameter(PeigObjectParameter.POMP_SYNC_RF_INIT_REFERENCE_ID)) {
            if (!isReinit)
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // save rf
        PeigLocalFactorProviderRecord spRecord;
        // First replica factor: a new replica base record with one provider record is appended.
        // The id from the reply must be present, otherwise it throws.
        if (!isReplicaFactor(aimIdRecord)) {
            PeigLocalFactorBaseRecord baseRecord = new PeigLocalFactorBaseRecord();
            baseRecord.setLocalFactorTechnologyIndex(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA);
            spRecord = new PeigLocalFactorProviderRecord();
            spRecord.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            spRecord.setAuthVectorType(AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
            spRecord.setLocalFactorType(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA);
            spRecord.setReferenceAuthValue(PeigCoreMath.doReplicaInitSecret(engine.getPrimarySessionKey(), aimIdRecord.getSecurityProfile().getHmacAlgorithmName(),
                    aimIdRecord.getSecurityProfile().getSignatureCodingName(), 128));
            if (refId == Integer.MIN_VALUE) {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            spRecord.setReferenceId(refId);
            spRecord.setSpid(engine.getSpid());
            if (lfMain.isLfRevocation()) {
                spRecord.setNewReferenceTimeStamp(lfMain.getLfRevocationTimeStamp());
            }
            baseRecord.addSpRecord(spRecord, false);
            lfMain.getCurrentLfRecord().add(baseRecord);
        } else {
            spRecord = new PeigLocalFactorProviderRecord();
            spRecord.setExtObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            spRecord.setAuthVectorType(AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
            spRecord.setLocalFactorType(LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_REPLICA);
            spRecord.setReferenceAuthValue(PeigCoreMath.doReplicaInitSecret(engine.getPrimarySessionKey(),
                    aimIdRecord.getSecurityProfile().getHmacAlgorithmName(), aimIdRecord.getSecurityProfile().getSignatureCodingName(),
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength()));
            // An existing replica without a synced id returns only on a reinit of a replica
            // already owned for this AIM. Every other case throws.
            if (refId == Integer.MIN_VALUE) {
                if (!(isReinit && isMyReplicaFactor(aimIdRecord))) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                return;
            }
            spRecord.setReferenceId(refId);
            spRecord.setSpid(engine.getSpid());
            if (lfMain.isLfRevocation()) {
                spRecord.setNewReferenceTimeStamp(lfMain.getLfRevocationTimeStamp());
            }
            int localFactorIndex = lfMain.getReplicaFactorIndex();

            // A reinit adds with the true flag and records the reinit spid on the main's updater.
            if (isReinit) {
                lfMain.getCurrentLfRecord().get(localFactorIndex).addSpRecord(spRecord, true);
                lfMain.update.setReinitSpid(engine.getSpid());
            } else {
                lfMain.getCurrentLfRecord().get(localFactorIndex).addSpRecord(spRecord, false);
            }

            int spRecordIndex = lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordIndexBySpid(aimIdRecord.getSpid(), AuthVectorType.AUTH_VECTOR_ITEM_REPLICA_FACTOR);
            // A pending revoked id for this AIM is moved to the old revoked id and cleared, and
            // the engine is told a revoked replica was seen. isReplicaFactorSyncConflict later
            // accepts either id.
            if (spRecordIndex != Integer.MIN_VALUE && lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spRecordIndex).getRevokedRfId() != Integer.MIN_VALUE) {
                engine.setRevokedRf(true);
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spRecordIndex).setOldRevokedRfId(lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spRecordIndex).getRevokedRfId());
                lfMain.getCurrentLfRecord().get(localFactorIndex).getSpRecordList().get(spRecordIndex).setRevokedRfId(Integer.MIN_VALUE);
            }
        }
        List<PeigCoreActionRecord> actionRecords = new ArrayList<>();
        if (isReinit) {
            actionRecords = lfMain.synchro.doPrepareSynchronizeRf(actionRecords, aimIdRecord.getSpid(), engine,
                    PeigObjectMethod.POM_SYNCHRONIZE_REINIT_RF, false);
        } else {
            actionRecords = lfMain.synchro.doPrepareSynchronizeRf(actionRecords, aimIdRecord.getSpid(), engine,
                    PeigObjectMethod.POM_SYNCHRONIZE_NEW_RF, false);
        }
        // Clears enforced delete and marks a new replica before synchronization. Prepared actions
        // are buffered together with the AIM record, and a KO reply sets RSF status and removes
        // the replica for this AIM.
        engine.setEnforcedDelete(false);
        lfMain.isNewRf = true;

        if (!actionRecords.isEmpty()) {
            lfMain.getUtils().setIdBuffer(aimIdRecord);
            lfMain.getUtils().setNewRfSync(actionRecords);
            lfMain.getUtils().setRfInit(true);
            PeigReturnCode response = lfMain.synchro.doSynchronizeReplica(new ArrayList<>(), 0, engine, PeigReplicaSynchronization.REDUNDANT_BASIC);
            if (response == PeigReturnCode.PEIG_RC_KO) {
                engine.setStatusPeig(PeigReturnCode.PEIG_RC_RSF);
                lfMain.getUtils().removeRF(aimIdRecord.getSpid());
            }
        }
    }

    /**
     * Ignores its argument. It is true whenever the main has a replica factor index, whichever AIM
     * is asked about.
     */
    public boolean isReplicaFactor(PeigCoreIdRecord aimIdRecord) {
        return lfMain.getReplicaFactorIndex() != Integer.MIN_VALUE;
    }

    /**
     * True when the replica base record has a provider record for this AIM with both a reference
     * id and a reference value set.
     */
    private boolean isMyReplicaFactor(PeigCoreIdRecord aimIdRecord) {
        int replicaFactorIndex = lfMain.getReplicaFactorIndex();
        if (replicaFactorIndex == Integer.MIN_VALUE) {
            return false;
        }
        List<PeigLocalFactorBaseRecord> lfRecords = lfMain.getCurrentLfRecord();
        if (lfRecords.get(replicaFactorIndex).getSpRecordList().isEmpty()) {
            return false;
        }
        for (PeigLocalFactorProviderRecord spRecord : lfRecords.get(replicaFactorIndex).getSpRecordList()) {
            if (!Arrays.areEqual(spRecord.getSpid(), aimIdRecord.getSpid())) {
                continue;
            }
            if (spRecord.getReferenceId() == Integer.MIN_VALUE || spRecord.getReferenceAuthValue() == null) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether an incoming replica id clashes with the stored one for this AIM. A revoked
     * record with no current id, or an incoming id equal to the revoked or old revoked id, gives
     * no conflict. A matching record with a valid reference gives a conflict. For example, with
     * revoked 7 and current 3, incoming 7 gives false and incoming 9 gives true.
     */
    private boolean isReplicaFactorSyncConflict(PeigCoreIdRecord aimIdRecord, int referenceId) {
        int replicaFactorIndex = lfMain.getReplicaFactorIndex();
        if (replicaFactorIndex == Integer.MIN_VALUE) {
            return false;
        }
        List<PeigLocalFactorBaseRecord> lfRecords = lfMain.getCurrentLfRecord();
        if (lfRecords.get(replicaFactorIndex).getSpRecordList().isEmpty()) {
            return false;
        }
        for (PeigLocalFactorProviderRecord spRecord : lfRecords.get(replicaFactorIndex).getSpRecordList()) {
            if (!Arrays.areEqual(spRecord.getSpid(), aimIdRecord.getSpid())) {
                continue;
            }
            if (spRecord.getRevokedRfId() != Integer.MIN_VALUE && spRecord.getReferenceId() == Integer.MIN_VALUE) {
                return false;
            }
            if (spRecord.getRevokedRfId() == referenceId) {
                return false;
            }
            if (spRecord.getOldRevokedRfId() == referenceId) {
                return false;
            }
            if (spRecord.getReferenceId() == Integer.MIN_VALUE || spRecord.getReferenceAuthValue() == null) {
                continue;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every replica provider record for the spid, walking from the end so that, if
     * removeRf shortens the list, the indexes still to be visited stay valid.
     */
    public void removeMyReplicaFactor(char[] spid, byte[] rf, boolean timeOut) {
        int replicaFactorIndex = lfMain.getReplicaFactorIndex();
        if (replicaFactorIndex == Integer.MIN_VALUE) {
            return;
        }
        List<PeigLocalFactorBaseRecord> lfRecords = lfMain.getCurrentLfRecord();
        if (lfRecords.get(replicaFactorIndex).getSpRecordList().isEmpty()) {
            return;
        }
        for (int i = lfRecords.get(replicaFactorIndex).getSpRecordList().size() - 1; i >= 0; i--) {
            if (!Arrays.areEqual(lfRecords.get(replicaFactorIndex).getSpRecordList().get(i).getSpid(), spid)) {
                continue;
            }
            lfMain.getCurrentLfRecord().get(replicaFactorIndex).removeRf(i, rf, timeOut);
        }
    }

    /**
     * Calls removeRf on every replica provider record from the last down, with a null rf and
     * timeOut false.
     */
    public void removeAllReplicaFactors() {
        int replicaFactorIndex = lfMain.getReplicaFactorIndex();
        if (replicaFactorIndex == Integer.MIN_VALUE) {
            return;
        }
        List<PeigLocalFactorBaseRecord> lfRecords = lfMain.getCurrentLfRecord();
        if (lfRecords.get(replicaFactorIndex).getSpRecordList().isEmpty()) {
            return;
        }
        for (int i = lfRecords.get(replicaFactorIndex).getSpRecordList().size() - 1; i >= 0; i--) {
            lfMain.getCurrentLfRecord().get(replicaFactorIndex).removeRf(i, null, false);
        }
    }

    /**
     * Periodic personal factor check. It returns LLF when any provider is locked, refreshes from
     * the home AIM, captures and verifies the secret, and returns WLF on failure. Success sets the
     * temporary personal record to multi-use, which makes isLfLocked return false for a temporary
     * record flagged that way.
     */
    public PeigReturnCode sheduledLocalFactorVerification(int lfIndex, PeigCoreEngine engine) throws Exception {
        if (lfMain.isLfLockedByAnySp()) {
            return PeigReturnCode.PEIG_RC_LLF;
        }
        lfMain.getUtils().updateLfFromHomeAim();
        lfMain.cleanCurrentTmpLfRecord();
        PeigLocalFactorExchange zzLocalFactor = lfMain.getUtils().getPersonalFactorSecret(lfIndex,
                lfMain.getLocalFactorBufferTime(lfIndex));
        if (zzLocalFactor.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            return zzLocalFactor.getReturnCode();
        }
        byte[] pfSecret = zzLocalFactor.getLocalFactorSecret();
        PeigReturnCode result = lfMain.getUtils().secondaryVerifyLocalFactor(pfSecret, lfIndex, null, null, engine);
        if (result != PeigReturnCode.PEIG_RC_OK) {
            return PeigReturnCode.PEIG_RC_WLF;
        }
        // enable Multi-Use
        lfMain.getTmpPersonalFactorRecord().setMultiUse(true);
        return result;
    }

    /**
     * Returns the live list, not a copy. Changes made by the caller affect reference id selection
     * here.
     */
    List<Integer> getInitPersonalFactorReferenceId() {
        return initPersonalFactorReferenceId;
    }

    /**
     * Replaces the list by reference. createLocalFactor may later swap it for the synced list.
     */
    public void setInitPersonalFactorReferenceId(List<Integer> initReferenceId) {
        this.initPersonalFactorReferenceId = initReferenceId;
    }

    public void setInitComfortFactorReferenceId(List<Integer> initComfortReferenceId) {
        this.initComfortFactorReferenceId = initComfortReferenceId;

    }

    /**
     * Returns the result of the most recent primary verification run by addTheComfortFactor(pf,
     * ...), or UNKNOWN if none has run.
     */
    public PeigReturnCode getPrimaryBioLfVerification() {
        return comfortFactorPrimaryVerification;
    }

    /**
     * Linear membership test. An empty list gives false, and duplicates do not change the result.
     */
    public boolean isIdIncluded(List<Integer> myIdList, int id) {
        for (int myId : myIdList) {
            if (myId == id) {
                return true;
            }
        }
        return false;
    }

}
