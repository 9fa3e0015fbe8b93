package com.dralenia.peig_core.local_factor;

import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.peig_core.PeigCoreEngine;
import com.dralenia.peig_core.PeigCoreIdRecord;
import com.dralenia.peig_core.PeigCoreMath;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorStatus;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;
import com.dralenia.peig_core.PeigCoreConstants;

import java.util.List;

/**
 * Class to create, verify and manage replica "local factors"
 */
public class PeigLocalFactorReplica {

    // -------------------------------------
    // VARIABLES
    // -------------------------------------

    private boolean isSecondaryLfInit = false;
    /**
     * All state this class reads or changes lives in this shared main object: the current local
     * factor records, the flags and the current index. Only the secondary-init flag is kept here.
     */
    private PeigLocalFactorMain lfMain;

    // -------------------------------------
    // FUNCTIONS
    // -------------------------------------

    /**
     * Class constructor
     *
     * @param lfMain Local factor main
     */
    public PeigLocalFactorReplica(PeigLocalFactorMain lfMain) {
        this.lfMain = lfMain;
    }

    /**
     * Checks if it's a replica local factor<br>
     * <li>true: it's replica local factor
     * <li>false: it isn't replica local factor
     *
     * @param spidRecord Service provider ID record
     * @throws Exception Exception
     */
    public boolean isReplicaLocalFactor(PeigCoreIdRecord spidRecord) throws Exception {
        // Stays false when there are no records, or when every match sits at the replica factor
        // index.
        boolean isLocalFactor = false;

        for (int i = 0; i < lfMain.getCurrentLfRecord().size(); i++) {
            // The replica factor record is never matched; only the other records count.
            if (i != lfMain.getReplicaFactorIndex()) {

                for (int j = 0; j < lfMain.getCurrentLfRecord().get(i).getSpRecordList().size(); j++) {
                    // it's other AIM
                    if ((Arrays.areEqual(spidRecord.getSpid(),
                            lfMain.getCurrentLfRecord().get(i).getSpRecordList().get(j).getSpid())) &&
                            (lfMain.getCurrentLfRecord().get(i).getSpRecordList().get(j).getReferenceId() ==
                            lfMain.getControl().getLastId(
                            lfMain.getControl().getInitPersonalFactorReferenceId()))) {
                        // There is no early exit. One matching record is enough, and later records
                        // cannot reset the result.
                        isLocalFactor = true;
                    }
                }

            }
        }

        return isLocalFactor;
    }

    /**
     * Removes service provider by service provider ID
     *
     * @param spidRecord Service provider ID record
     * @throws Exception Exception
     */
    public PeigReturnCode removeServiceProvider(PeigCoreIdRecord spidRecord) throws
            Exception {
        // no local factor created
        if (lfMain.isEmptyLf()) {
            return PeigReturnCode.PEIG_RC_NTD;
        }

        // here -> local factor is created
        char[] spid = spidRecord.getSpid();

        // Also NTD for an empty record list, so the backward loop below always starts at a valid
        // index.
        if (lfMain.getCurrentLfRecord().isEmpty()) {
            return PeigReturnCode.PEIG_RC_NTD;
        }
        // from the last local factor
        boolean isEmpty;
        // Walks from the end, so removing record i shifts only records that were already visited.
        for (int i = lfMain.getCurrentLfRecord().size() - 1; i >= 0; i--) {
            if (i != lfMain.getReplicaFactorIndex()) {
                // Reset for each record and set only when removing a provider leaves the list
                // empty. A record whose provider list is empty before the loop stays in place,
                // because the check runs inside the loop.
                isEmpty = false;
                // search all service providers
                for (int j = lfMain.getCurrentLfRecord().get(i).getSpRecordList().size() - 1; j >= 0; j--) {
                    if (Arrays.areEqual(lfMain.getCurrentLfRecord().get(i).getSpRecord(j).getSpid(), spid)) {
                        // service provider found, removed
                        lfMain.getCurrentLfRecord().get(i).removeSpRecord(j);
                    }
                    // no service provider in local factor
                    if (lfMain.getCurrentLfRecord().get(i).getSpRecordList().isEmpty()) {
                        isEmpty = true;
                        break;
                    }
                }

                // The alternative must lie above i and inside the list. Removing it first keeps i
                // pointing at this record. For example, with i=1 and alternative 3, record 3 is
                // removed, then record 1.
                if (isEmpty) {
                    // no service provider in local factor -> remove also local
                    // factor
                    // check if alternative local factor exists
                    if (lfMain.getCurrentLfRecord().get(i).getAlternativeLf() > i
                            && lfMain.getCurrentLfRecord().get(i).getAlternativeLf() < lfMain.getCurrentLfRecord().size()) {
                        // remove alternative local factor
                        lfMain.getCurrentLfRecord().remove(lfMain.getCurrentLfRecord().get(i).getAlternativeLf());

                    }
                    // remove this local factor
                    lfMain.getCurrentLfRecord().remove(i);
                    // Set for every removed record; nothing here resets it.
                    lfMain.isLfRemoved = true;
                }
            }

        }
        // OK is returned even if no provider matched the given ID.
        return PeigReturnCode.PEIG_RC_OK;
    }

    /**
     * Verify replica local factor - step 1
     *
     * @param spidRecord Service provider ID
     * @param engine PEIG core engine
     * @param isRlInProfile Is replica lock in security profile
     * @param parameterType Parameter type
     * @throws Exception Exception
     */
    public PeigReturnCode verifyReplicaLocalFactor1(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine, boolean isRlInProfile, PeigObjectParameter parameterType) throws Exception {
        // states:
        // NONE - no local factor
        // ON_THE_AIM - local factor exists for this service provider
        // ON_OTHER_AIM - local factor exists for other service provider only
        LocalFactorStatus localFactorStatus = getLocalFactorStatus(spidRecord, engine);

        // Computed once and passed to whichever verify or init path is taken.
        int personalFactorIndex = lfMain.getPersonalFactorIndex(); // index of
        // personal
        // factor

        if (isRlInProfile) { // isRlInProfile
            // With replica lock in the profile, no local factor means waiting (ULF). A lock held
            // by any provider yields LLF before verification or initialization.
            switch (localFactorStatus) {
                case LOCAL_FACTOR_STATUS_NONE:
                    // we wait for local factor init/update
                    return PeigReturnCode.PEIG_RC_ULF;
                case LOCAL_FACTOR_STATUS_ON_THE_AIM:
                    // local factor verification is in progress
                    if (lfMain.isLfLockedByAnySp()) { // is locked
                        return PeigReturnCode.PEIG_RC_LLF;
                    } else { // is not locked
                        return verifyLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex);
                    }
                case LOCAL_FACTOR_STATUS_ON_OTHER_AIM:
                    // local factor initialization
                    lfMain.isReplicaTimeLockFlag = true;
                    if (lfMain.isLfLockedByAnySp()) { // is locked
                        return PeigReturnCode.PEIG_RC_LLF;
                    } else { // is not locked
                        return primInitLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex, parameterType);
                    }
                default:
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        } else { // !isRlInProfile
            switch (localFactorStatus) {
                case LOCAL_FACTOR_STATUS_NONE:
                    // no local factor
                    if (lfMain.isMyHomeAim(spidRecord.getSpid()) && (lfMain.checkLfReplicaUpdateResult ==
                            PeigReturnCode.PEIG_RC_BLS)) {
                        // Both version values must be below 10. For example, 9/0 qualifies but
                        // 10/0 or 3/12 do not. Otherwise only a forced replica local factor leads
                        // to secondary init.
                        if ((engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R5_0) && (engine.getPeigCore().getSecondaryOutVersion()
                                < 10)) {
                            // secondary local factor initialization
                            return secInitLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex,
                                    parameterType);
                        } else if (lfMain.isForcedReplicaLf()) {
                            // secondary local factor forced replica local factor
                            // initialization
                            return secInitLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex,
                                    parameterType);
                        }
                        // Home AIM with BLS but neither condition met: nothing is initialized and
                        // OK is returned.
                        return PeigReturnCode.PEIG_RC_OK;
                    } else if (lfMain.checkLfReplicaUpdateResult == PeigReturnCode.PEIG_RC_DSV) {
                        // data security violation
                        return PeigReturnCode.PEIG_RC_DSV;
                    } else {
                        // replica update completed
                        return PeigReturnCode.PEIG_RC_OK;
                    }
                case LOCAL_FACTOR_STATUS_ON_THE_AIM:
                    // local factor
                    if (lfMain.isLfLockedByAnySp()) { // is locked
                        return PeigReturnCode.PEIG_RC_LLF;
                    } else { // is not locked
                        return verifyLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex);
                    }
                // The lock is checked before the BLS result, so a locked factor always yields LLF.
                case LOCAL_FACTOR_STATUS_ON_OTHER_AIM:
                    // other local factor
                    if (lfMain.isLfLockedByAnySp()) { // is locked
                        return PeigReturnCode.PEIG_RC_LLF;
                    } else if (lfMain.checkLfReplicaUpdateResult == PeigReturnCode.PEIG_RC_BLS) {
                        // secondary local factor initialization
                        return secInitLocalFactorOnMyAim(spidRecord, engine, personalFactorIndex, parameterType);
                    } else {
                        return PeigReturnCode.PEIG_RC_OK;
                    }
                default:
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }

    }

    /**
     * Verify replica local factor - step 2
     *
     * @param spidRecord Service provider ID record
     * @param engine PEIG core engine
     * @param parameterType Parameter type
     * @throws Exception Exception
     */
    public PeigReturnCode verifyReplicaLocalFactor2(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine, PeigObjectParameter parameterType) throws Exception {
        // get auth vector type
        int localFactorIndex = Integer.MIN_VALUE;

        // If no record with a supported technology holds this provider, the index stays MIN_VALUE
        // and the type UNKNOWN. Both are passed unchanged to confirmSuccess.
        AuthVectorType authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_UNKNOWN;

        for (int i = 0; i < lfMain.getCurrentLfRecord().size(); i++) {

            if (isLfTechnologySupported(lfMain.getCurrentLfRecord().get(i).getLocalFactorTechnologyIndex())) {
                // technology supported
                for (PeigLocalFactorProviderRecord spRecord : lfMain.getCurrentLfRecord().get(i).getSpRecordList()) {
                    // if this AIM
                    if (Arrays.areEqual(spidRecord.getSpid(), spRecord.getSpid())) {
                        authVectorType = spRecord.getAuthVectorType();
                        // There is no break, so when several records match, the last one wins.
                        localFactorIndex = i;
                    }
                }
            }

        }

        // get local factor status from action input record
        PeigReturnCode status = PeigReturnCode.PEIG_RC_UNKNOWN;

        // UNKNOWN is returned when there is no action input or it carries no LF status parameter.
        if ((engine.getActionInputRecord() != null) &&
                engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS)) {
            for (int i = 0; i < engine.getActionInputRecord().getParameters().size(); i++) {

                if (engine.getActionInputRecord().isActionParameter(PeigObjectParameter.PO_PROF_LF_STATUS, i)) {
                    // Each OK status parameter triggers its own confirmSuccess call. The status of
                    // the last LF status parameter is returned.
                    status = engine.getActionInputRecord().getLfStatus(i);
                    if (status == PeigReturnCode.PEIG_RC_OK) {
                        lfMain.utils.confirmSuccess(spidRecord, engine,
                                localFactorIndex, authVectorType, parameterType);
                    }
                }

            }
        }

        return status;
    }

    /**
     * Confirm successful local factor verification
     *
     * @throws Exception Exception
     */
    public void confirmLfVerificationSuccess() throws Exception {
        // Only a user local factor has a temporary personal factor record to confirm; otherwise
        // nothing happens.
        if (lfMain.isUserLf()) {
            lfMain.getTmpPersonalFactorRecord().confirmLf();
        }
    }

    // PRIVATE FUNCTIONS

    /**
     * Get local factor status
     *
     * @param spidRecord Service provider ID record
     * @param engine PEIG core engine
     */
    private LocalFactorStatus getLocalFactorStatus(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine) {
        boolean isLocalFactor = false;
        // Both flags change together, and only when this provider's reference is accepted.
        boolean isOtherLocalFactor = true;
        // no local factor created
        if (lfMain.isEmptyLf()) {
            return LocalFactorStatus.LOCAL_FACTOR_STATUS_NONE;
        }

        // here -> user local factor is created
        // check personal factor index
        if (lfMain.getPersonalFactorIndex() == Integer.MIN_VALUE) {
            // MIN_VALUE marks that no personal factor exists.
            return LocalFactorStatus.LOCAL_FACTOR_STATUS_NONE;
        }

        // here -> personal factor created
        // check if user local factor is used
        if (!lfMain.isUserLf()) {
            return LocalFactorStatus.LOCAL_FACTOR_STATUS_NONE;
        }

        // check index
        int personalFactorIndex = lfMain.getPersonalFactorIndex();

        // get local factor index by service provider ID
        PeigLocalFactorIndex authVectorItemIndex = lfMain.getLocalFactorIndexByAuthVector(
                AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, spidRecord.getSpid());

        // if local factor was found calculate IS LOCAL FACTOR and check if
        // local factor reference exist further if some other local factor
        // exist
        if (authVectorItemIndex.getLocalFactorIndex() != Integer.MIN_VALUE) { // if local factor exist

            // The reference is accepted when it exists and the engine reports its reference status
            // as OK.
            if (lfMain.isLfReference(authVectorItemIndex) && (engine.getLfReferenceStatus() ==
                    PeigReturnCode.PEIG_RC_OK)) {
                isLocalFactor = true;
                isOtherLocalFactor = false;
            } else {

                // This fallback accepts the reference without the engine's status. It is skipped
                // only when one version is 0 and the other is at least 6. So 6/0 and 0/6 skip it,
                // while 5/0, 0/5, 0/0 and 7/3 still use it.
                if (((engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) || (engine.getPeigCore().getSecondaryOutVersion() != 0)) &&
                        ((engine.getPeigCore().getOutVersion() != PeigCoreConstants.DRALENIA_VERSION_UNKNOWN) || (engine.getPeigCore().getSecondaryOutVersion() < 6))
                        && lfMain.isLfReference(authVectorItemIndex)) {
                    isLocalFactor = true;
                    isOtherLocalFactor = false;
                }

            }
        }

        if (isLocalFactor) {
            return LocalFactorStatus.LOCAL_FACTOR_STATUS_ON_THE_AIM;
        } else {

            if (!isOtherLocalFactor) {
                return LocalFactorStatus.LOCAL_FACTOR_STATUS_NONE;
            }

            // read all service providers of personal factor
            for (PeigLocalFactorProviderRecord localFactorRecord :
                    lfMain.getCurrentLfRecord().get(personalFactorIndex).getSpRecordList()) {

                // find record
                PeigCoreIdRecord found = lfMain.findRecord(localFactorRecord.getSpid());

                // Providers of the personal factor with no found record are skipped.
                if (found != null) {

                    // get local factor index by service provider ID
                    authVectorItemIndex = lfMain.getLocalFactorIndexByAuthVector(
                            AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR, found.getSpid());

                    if (authVectorItemIndex.getLocalFactorIndex() != Integer.MIN_VALUE) { // if local factor exist

                        // The returned pair addresses the record and the provider position within
                        // it directly.
                        PeigLocalFactorProviderRecord provider =
                                lfMain.getCurrentLfRecord().get(authVectorItemIndex.getLocalFactorIndex()).
                                getSpRecordList().get(authVectorItemIndex.getProviderIndex());

                        if (provider.getReferenceAuthValue() != null) { // if reference auth value exist
                            // The first provider holding a reference auth value decides the
                            // status. If none does, NONE is returned below.
                            return LocalFactorStatus.LOCAL_FACTOR_STATUS_ON_OTHER_AIM;
                        }

                    }

                }

            }

        }

        return LocalFactorStatus.LOCAL_FACTOR_STATUS_NONE;
    }

    /**
     * Verify local factor on my aim
     *
     * @param spidRecord Service provider ID record
     * @param engine PEIG core engine
     * @param currentLocalFactor Index of currently local factor
     * @throws Exception Exception
     */
    private PeigReturnCode verifyLocalFactorOnMyAim(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine, int currentLocalFactor) throws Exception {
        AuthVectorType authVectorType = AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR;

        // Cleared before the export, so the temporary record is empty even when the export fails.
        lfMain.cleanCurrentTmpLfRecord();

        // export secret from repository
        PeigLocalFactorExchange lfResponse = lfMain.utils.getPersonalFactorSecret(currentLocalFactor, lfMain.
                getLocalFactorBufferTime(currentLocalFactor, spidRecord.getSpid()));

        if (lfResponse.getReturnCode() != PeigReturnCode.PEIG_RC_OK) {
            // An export failure code is passed on unchanged, and no verification is prepared.
            return lfResponse.getReturnCode();
        }

        byte[] secret = lfResponse.getLocalFactorSecret();

        // get reference authentication value (encrypted)
        byte[] xcv = lfMain.getReferenceValue(currentLocalFactor, spidRecord.getSpid());

        int referenceId = lfMain.getReferenceId(currentLocalFactor, spidRecord.getSpid(), false);

        // older versions use no reference ID
        if (((engine.getPeigCore().getOutVersion() < PeigCoreConstants.DRALENIA_VERSION_R4_0) && (engine.getPeigCore().getSecondaryOutVersion()
                == 0)) || ((engine.getPeigCore().getOutVersion() == PeigCoreConstants.DRALENIA_VERSION_UNKNOWN) && (engine.getPeigCore().getSecondaryOutVersion() < 6))) {
            // Reference ID is 0 for old version pairs: out below 6 with secondary 0 (e.g. 5/0), or
            // out 0 with secondary below 6 (e.g. 0/3). Pairs such as 6/0 or 5/2 keep the stored
            // ID.
            referenceId = 0;
        }

        byte[] output;

        // Any decryption exception is absorbed. A spare message of key length / 8 bytes is used
        // instead (e.g. 256 gives 32 bytes), and the method still goes on to return DLV.
        try {

            output = PeigCoreMath.getLocalDecryptMessage(xcv, secret,
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionHmacAlgorithm(),
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionAlgorithm(),
                    lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength(),
                    lfMain.localSecurityProfile.getLocalFactorCoding(), lfMain.getCurrentLfRecord().
                    get(currentLocalFactor).getLfId().getBytes());

        } catch (Exception ex) {
            // decryption failed -> use spare message
            output = PeigCoreMath.
                    getSpareLocalDecryptMessage(lfMain.localSecurityProfile.getAuthVectorLocalEncryptionKeyLength() / 8);
        }

        // prepare local factor verification
        lfMain.prepareLfVerification(engine, authVectorType, output, referenceId);

        // set type of authentication vector item for verification
        engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM,
                authVectorType.getValue());

        // index of current local factor
        lfMain.currentLocalFactor = currentLocalFactor;
        // DLV is returned only after the verification item and the current index have been set.
        return PeigReturnCode.PEIG_RC_DLV;
    }

    /**
     * Primary initialization of local factor on my aim
     * 
     * @param spidRecord Service provider ID record
     * @param engine PEIG core engine
     * @param currentLocalFactor Index of currently local factor
     * @param parameterType Parameter type
     * @throws Exception Exception
     */
    private PeigReturnCode primInitLocalFactorOnMyAim(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine, int currentLocalFactor, PeigObjectParameter parameterType) throws Exception {

        // recording of reference authentication value - initialization of
        // local factor
        int id = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF,
                spidRecord);

        // MAX_VALUE from findExtObject means no matching management object. This is thrown, not
        // returned as a code.
        if (id == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // standard creating of local factor by AIM device
        PeigLocalFactorIndex lfIndex = lfMain.control.createLocalFactor(spidRecord, engine, id,
                PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
                parameterType);

        if (lfIndex.getStatus() == PeigReturnCode.PEIG_RC_OK) {

            // Set on primary initialization too, not only on the secondary path.
            isSecondaryLfInit = true;

            if (engine.getExtObject0().isAutoVerifyLocalFactorInit()) {
                // TRIGGERING OF PEIG VERIFY LOCAL FACTOR PROCESS
                // send local factor for verification
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM,
                        AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR.getValue());
                // index of current local factor
                lfMain.currentLocalFactor = currentLocalFactor;
                // The current index is stored only on the auto-verify path.
                return PeigReturnCode.PEIG_RC_DLV;
            } else {
                // peig auto verify local factor init/update is not allowed -> LF
                // synchronized
                engine.getExtObject0().setLfSyncIsComfirmed();
                // Without auto verify, sync is confirmed at once and RLI is returned; the
                // secondary path does neither.
                return PeigReturnCode.PEIG_RC_RLI;
            }

        } else {
            // A creation failure status is passed on unchanged, and the flag is left as it was.
            return lfIndex.getStatus();
        }

    }

    /**
     * Secondary initialization of local factor on my aim
     *
     * @param spidRecord Service provider ID record
     * @param engine PEIG core engine
     * @param currentLocalFactor Index of currently local factor
     * @param parameterType Parameter type
     * @throws Exception Exception
     */
    private PeigReturnCode secInitLocalFactorOnMyAim(PeigCoreIdRecord spidRecord,
            PeigCoreEngine engine, int currentLocalFactor, PeigObjectParameter parameterType) throws Exception {

        // recording of reference authentication value - initialization of
        // local factor
        int id = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_VERIFY_LF,
                spidRecord);

        if (id == Integer.MAX_VALUE) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // standard creating of local factor by AIM device
        PeigLocalFactorIndex lfIndex = lfMain.control.createLocalFactor(spidRecord, engine, id,
                PeigObjectParameter.POMP_USE_PERSONAL_FACTOR, AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR,
                parameterType);

        if (lfIndex.getStatus() == PeigReturnCode.PEIG_RC_OK) {
            isSecondaryLfInit = true;

            // Unlike primary init, the non-auto path does not mark LF sync as confirmed.
            // Confirmation arrives later through the LF status parameter handled in step 2.
            if (engine.getExtObject0().isAutoVerifyLocalFactorInit()) {
                // TRIGGERING OF PEIG VERIFY LOCAL FACTOR PROCESS
                // SECONDARY LOCAL FACTOR VERIFICATION
                // send secondary local factor for verification
                engine.getActionOutputRecord().addActionParameter(PeigObjectParameter.POMP_VERIFY_LF_AUTH_VECTOR_ITEM,
                        AuthVectorType.AUTH_VECTOR_ITEM_PERSONAL_FACTOR.getValue());
                // index of current local factor
                lfMain.currentLocalFactor = currentLocalFactor;
                return PeigReturnCode.PEIG_RC_DLV;
            } else {
                // peig auto verify local factor init/update not allowed -> secondary LF
                // waits for verification confirmation: PO_PROF_LF_STATUS
                // secondary local factor initialized
                return PeigReturnCode.PEIG_RC_OK;
            }

        } else {
            // A creation failure status is passed on unchanged, and the flag is left as it was.
            return lfIndex.getStatus();
        }

    }

    /**
     * Checks if local factor technology is supported
     * <li>true: technology supported
     * <li>false: technology not supported
     *
     * @param localFactorTechnology Local factor technology
     */
    private boolean isLfTechnologySupported(LocalFactorTechnology localFactorTechnology) {
        // Checked before the list, so picture keyboard counts as supported even when no comfort
        // technology is available.
        if (localFactorTechnology ==
                LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD) {
            // picture keyboard is always supported
            return true;
        }

        // available technologies
        List<LocalFactorTechnology> technologyList = lfMain.getAvailableComfortFactorTechnology();
        if (technologyList.isEmpty()) {
            return false; // not supported
        }

        for (LocalFactorTechnology tech : technologyList) {
            if (tech == localFactorTechnology) {
                // supported
                if (localFactorTechnology == LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) {
                    // BT technology needs a BT device local factor and a visible BT device
                    for (int i = 0; i < lfMain.getCurrentLfRecord().size(); i++) {
                        // BT counts only if some current record uses BT and the device is visible.
                        // Otherwise the loop goes on and ends in false.
                        if ((lfMain.getCurrentLfRecord().get(i).getLocalFactorTechnologyIndex() ==
                                LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE) &&
                                (lfMain.isBtDeviceVisible())) {
                            return true;
                        }
                    }

                } else {
                    return true;
                }
            }
        }
        return false; // not supported
    }

    /**
     * Is secondary local factor initialized?
     */
    public boolean isSecondaryLfInit() {
        // Never reset in this class. Once either init succeeds, it stays true for the life of the
        // object.
        return isSecondaryLfInit;
    }

}
