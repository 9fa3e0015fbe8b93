package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.Ic1RType;
import com.dralenia.iface.Ie1RType;
import com.dralenia.iface.Ii1RType;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.Rc1RType;
import com.dralenia.iface.Ri1RType;
import com.dralenia.iface.Xu1RType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * PeigCoreEngine is low level module of Core for work
 * with DRALENIA architecture.
 */
public class PeigCoreEngine {

    /**
     * The actual secondary identifier record.
     */
    private PeigCoreIdRecord actSecIdRecord = new PeigCoreIdRecord();
    /** 
     * PeigCore DRALENIA request to inform system or user about
     * Core refusing.
     */
    private final ADUCIDrequest r3RefuseRequest = new ADUCIDrequest();
    /** 
     * The status of PeigCore.
     */
    private PeigReturnCode statusPeig;

    /**
     * Define, that the question was asked TU.
     */
    private boolean asked = false;
    /**
     * Old relevant TU status.
     */
    private int oldStatus;
    /**
     * Active PEO index.
     */
    private int index;
    /**
     * Actual PEO method.
     */
    private PeigObjectMethod oMethod = PeigObjectMethod.POM_UNKNOWN;
    /**
     * Actual used mathod code.
     */
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    /**
     * The pointer to PEIG Core
     */
    private final PeigCore peigCore;
    /**
     * The list of reference authentication vectors.
     */
    private final List<PeigCoreAuthVector> referenceAuthVector = new ArrayList<PeigCoreAuthVector>();
    /**
     * Local factors module.
     */
    PeigLocalFactorMain localFactorMain;
    /**
     * Version, which is asked for the upgrade.
     */
    private int aimSwVersion = 0;
    /**
     * The SxSpid
     */
    private char[] spid;
    /**
     * The arry for hwCheck init message.
     */
    static final byte[] HWCHECK_INIT = "hahah".getBytes();
    
    /**
     * Set only by prepareHwCheckReferenceUpgrade; null until an upgrade is prepared.
     */
    private byte[] newEncryptedHwCheckReference = null;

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
        // Once TU has answered, its remembered answer is reused; otherwise status starts at 0.
        // Since only 1 grants, standby mode (where TU is never asked) always ends as a refusal.
        int status = asked ? oldStatus : 0;
        if (!peigCore.getStore().isStandbyMode()) {
            // TU is asked at most once per engine instance. Later calls reuse oldStatus, even when
            // they carry a different aoType.
            if (!asked) {
                switch (aoType) {
                    case AO_INIT:
                    case AO_OPEN:
                    case AO_CHANGE:
                    case AO_DELETE:
                    case AO_RECHANGE:
                        status = getPeigCore().getIO().verifyAction(aoType,
                                PeigObjectMethod.POM_UNKNOWN, spid, index);
                        break;
                    // Only AO_XUSE passes the actual PEO method to TU; every other action passes
                    // POM_UNKNOWN.
                    case AO_XUSE:
                        status = getPeigCore().getIO().verifyAction(aoType,
                                oMethod, spid, index);
                        break;
                    case AO_REINIT:
                        // The warning is displayed before verifyAction, so the user has it when
                        // answering.
                        getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.POSSIBLY_FAKED_SERVICE_PROVIDER);
                        status = getPeigCore().getIO().verifyAction(aoType,
                                PeigObjectMethod.POM_UNKNOWN, spid, index);
                        break;
                    // An unsupported type throws before asked is set, so TU is still unasked on
                    // the next call.
                    default:
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                // The answer is remembered only after verifyAction returned; an exception from it
                // leaves asked false.
                asked = true;
                oldStatus = status;
            }
        }
        // Only status 1 grants the action; any other value, including the default 0, refuses it.
        if (peigCore.getStore().isStandbyMode() || status != 1) {
            // statusPeig is set first because every refuse response below copies it through the R5
            // converter.
            setStatusPeig(PeigReturnCode.PEIG_RC_NAU);
            switch (aoType) {
                case AO_INIT:
                    Ii1RType ii1R = new Ii1RType();

                    ii1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    // The input type is sent only to output version 7 and above; older versions
                    // get the status alone.
                    if (getPeigCore().getOutVersion() >= 7) {
                        ii1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    // Each branch fills one slot of the shared r3RefuseRequest; slots set by
                    // earlier refusals are not cleared here.
                    r3RefuseRequest.setIi1R(ii1R);
                    break;
                case AO_OPEN:
                    Iu1RType iu1R = new Iu1RType();

                    iu1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        iu1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIu1R(iu1R);
                    break;
                case AO_CHANGE:
                    Ic1RType ic1R = new Ic1RType();

                    ic1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        ic1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIc1R(ic1R);
                    break;
                case AO_DELETE:
                    Ie1RType ie1R = new Ie1RType();

                    ie1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        ie1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setIe1R(ie1R);
                    break;
                case AO_RECHANGE:
                    Rc1RType rc1R = new Rc1RType();

                    rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        rc1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setRc1R(rc1R);
                    break;
                case AO_XUSE:
                    Xu1RType xu1R = new Xu1RType();

                    xu1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        xu1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setXu1R(xu1R);
                    break;
                case AO_REINIT:
                    Ri1RType ri1R = new Ri1RType();

                    ri1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                    if (getPeigCore().getOutVersion() >= 7) {
                        ri1R.setPeigInputType(PeigCoreR5Convertor_ref.doR5PeigInputType(getPeigCore().getInputType()));
                    }
                    r3RefuseRequest.setRi1R(ri1R);
                    break;
                default:
                    throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            // true means r3RefuseRequest now holds the response for this aoType.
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
        // Binding vectors need output version 3. The TLS vectors are nested here, so they need
        // both 3 and 10.
        if (getPeigCore().getOutVersion() >= 3) {
            // Both the bind vector and the attack vector depend on the binding key; without it
            // neither is added.
            if (getPeigCore().getBindingKey() != null) {
                // 'bind' vector
                PeigCoreAuthVector peigCoreAuthVector = new PeigCoreAuthVector();

                peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_BINDING);
                peigCoreAuthVector.setAuthValue(getPeigCore().getBindingKey());
                addInputAuthVector(peigCoreAuthVector);
                // 'attack' vector         
                peigCoreAuthVector = new PeigCoreAuthVector();
                peigCoreAuthVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ATTACK_CHECK);
                // The attack value joins binding key, UID En public key and SP En public key in
                // this order.
                peigCoreAuthVector.setAuthValue(PeigCoreMath.concatOf(getPeigCore().getBindingKey(), idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));
                addInputAuthVector(peigCoreAuthVector);
            }

            if (getPeigCore().getOutVersion() >= 10) {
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

                // Each listed certificate becomes its own vector with the same type as the single
                // TLS binding certificate, so several vectors of that type can be sent.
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
        int anticopyLength;

        anticopyLength = idRecord.getSecurityProfile().getAnticopyVectorLength();
        // Anticopy and HW check run when the output version is at least 4 or the secondary output
        // version is at least 5.
        if (getPeigCore().getOutVersion() >= 4 || getPeigCore().getSecondaryOutVersion() >= 5) {

            if (anticopyLength > 0) {
                byte[] key;
                // From version 6, primary or secondary, the profile's hash of the key is stored;
                // older versions store the key itself.
                if (getPeigCore().getOutVersion() >= 6 || getPeigCore().getSecondaryOutVersion() >= 6) {
                    key = Arrays.clone(PeigCoreMath.getHash(spEnPublicKey, idRecord.getSecurityProfile().getHashAlgorithm()));
                } else {
                    key = Arrays.clone(spEnPublicKey);
                }
                // While the buffer holds at most anticopyLength entries, it grows at the front.
                // For example, with length 3 it can reach 4 entries, the newest at index 0.
                if (idRecord.getAnticopyBuffer().size() <= anticopyLength) {
                    PeigCoreAuthVector spEnPublicKeyVector = new PeigCoreAuthVector();
                    spEnPublicKeyVector.setAuthValue(key);
                    spEnPublicKeyVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ANTICOPY);
                    idRecord.getAnticopyBuffer().add(0, spEnPublicKeyVector);
                } else {
                    // Once the buffer is full, entries are shifted down in place and the value at
                    // index anticopyLength drops out. For example, with length 2, [a,b,c] becomes
                    // [new,a,b]. Entries past that index are left untouched.
                    int index;

                    for (index = anticopyLength; index > 0; index--) {
                        idRecord.getAnticopyBuffer().get(index).setAuthValue(idRecord.getAnticopyBuffer().get(index - 1).getAuthValue());
                        idRecord.getAnticopyBuffer().get(index).setType(idRecord.getAnticopyBuffer().get(index - 1).getType());
                    }
                    idRecord.getAnticopyBuffer().get(0).setAuthValue(key);
                    idRecord.getAnticopyBuffer().get(0).setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_ANTICOPY);
                }

                // Index 0, the value just stored, is not sent. Entries from 1 on become input
                // vectors, with their buffer position as secondary index.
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

            // HW check runs even when anticopyLength is 0, and the store is synced only after both
            // buffers were handled.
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
        // The SxSpid is registered both in this engine and in PeigCore.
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

        if (getPeigCore().getOutVersion() >= 4 || getPeigCore().getSecondaryOutVersion() >= 5) {
            readAimSwVersionName();
            // One hardware identification is read per stored HW check reference, using the same
            // index.
            for (int index = 0; index < idRecord.getHwCheckBuffer().size(); index++) {
                byte[] decryptedMessage = null;
                byte[] hwVector = getPeigCore().getIO().getHwIdentification(index);

                if (getPeigCore().getOutVersion() >= 6 || getPeigCore().getSecondaryOutVersion() >= 6) {
                    PeigCoreExtObjectProfile eoProfile;
                    // From version 6, the algorithms come from the PEIG management ext object
                    // profile for POM_INIT. Older versions use the local security profile.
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
                        // A failed decryption does not abort the check. A spare message of key
                        // length / 8 bytes is used instead (a 256-bit key gives 32 bytes), so this
                        // index still yields a vector.
                        decryptedMessage = PeigCoreMath.getSpareLocalDecryptMessage(eoProfile.getOffLineLocalEncryptionKeyLength() / 8);
                    }
                    // The upgrade is prepared before the HW check vector for this index is added,
                    // so its vector comes first.
                    if (isHwCheckReferenceUpgrade(idRecord, decryptedMessage)) {
                        prepareHwCheckReferenceUpgrade(idRecord, hwVector, indx, index);
                    }
                } else {                    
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

                // Every stored reference yields one vector, decrypted or spare, with its buffer
                // index as secondary index.
                PeigCoreAuthVector hwIdentificatorVector = new PeigCoreAuthVector();
                hwIdentificatorVector.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_HW_CHECK);
                hwIdentificatorVector.setSecondaryIndex(index);
                hwIdentificatorVector.setAuthValue(decryptedMessage);
                addInputAuthVector(hwIdentificatorVector);
            }
        }
    }

    /**
     * True whenever the record's software version differs from PEIG_CURRENT_VERSION; plainRef
     * plays no part in the result.
     */
    private boolean isHwCheckReferenceUpgrade(PeigCoreIdRecord idRecord, byte[] plainRef) {
        return (idRecord.getSwVersion() != PeigCoreConstants.PEIG_CURRENT_VERSION);
    }

    /**
     * The record version becomes aimSwVersion when it is positive and below the current version.
     * An aim of 0, or one at or above the current version, gives the current version.
     */
    private void doInitHwReferenceUpgrade(PeigCoreIdRecord idRecord) {
        if (aimSwVersion > 0 && aimSwVersion < PeigCoreConstants.PEIG_CURRENT_VERSION) {
            idRecord.setSwVersion(aimSwVersion);
        } else {
            idRecord.setSwVersion(PeigCoreConstants.PEIG_CURRENT_VERSION);
        }
    }

    /**
     * The new local reference is encrypted with the hardware identification, using the same
     * profile algorithms and HWCHECK_INIT as decryption. The encrypted form is kept in
     * newEncryptedHwCheckReference. The plain form is sent as an upgrade vector carrying the
     * reference's index. Any failure surfaces as UnsupportedOperationException.
     */
    private void prepareHwCheckReferenceUpgrade(PeigCoreIdRecord idRecord, byte[] hwIdentification, int indx, int returnedIDNUmber) throws Exception {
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
        // Below version 4 nothing is added and no argument is checked, so null arguments pass
        // silently.
        if (peigCoreVersion >= 4) {

            if (idRecord == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }

            PeigCoreAuthVector localLinkAntiAttackVector = new PeigCoreAuthVector();
            localLinkAntiAttackVector.setType(authVectorType);
            if (spEnPublicKey == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            // The reference order is spEnPublicKey, UID En key, SP En key.
            // prepareLocalLinkAntiAttack swaps the last two, so both values differ for the same
            // inputs.
            localLinkAntiAttackVector.setAuthValue(PeigCoreMath.concatOf(spEnPublicKey, idRecord.getUidEnPublicKey(), idRecord.getSpEnPublicKey()));

            // This goes to referenceAuthVector, which removeLocalLinkAntiAttackReference filters
            // by type.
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
        if (peigCoreVersion >= 4) {

            if (idRecord == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }

            PeigCoreAuthVector localLinkAntiAttackVector = new PeigCoreAuthVector();
            localLinkAntiAttackVector.setType(authVectorType);
            if (spEnPublicKey == null) {
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
            // The order here is spEnPublicKey, the record's SP En key, then the record's UID En
            // key.
            localLinkAntiAttackVector.setAuthValue(PeigCoreMath.concatOf(spEnPublicKey, idRecord.getSpEnPublicKey(), idRecord.getUidEnPublicKey()));

            addInputAuthVector(localLinkAntiAttackVector);
        }
    }

    /**
     * Prepare local check result to output action record. Function gets
     * local check results from UTerm and adds them to the output action record.
     */
    void prepareLocalCheckResult() throws Exception {

        if (getPeigCore().getOutVersion() >= 6 || getPeigCore().getSecondaryOutVersion() >= 6) {
            List<PeigCoreLocalCheckResult> localCheckResults = getPeigCore().getIO().doLocalCheck();
            // A null list and an empty list both leave the output record unchanged, including its
            // object type.
            if (localCheckResults == null) {
                return;
            }
            if (localCheckResults.isEmpty()) {
                return;
            }

            for (PeigCoreLocalCheckResult localCheckResult : localCheckResults) {
                getActionOutputRecord().addLocalCheckResult(localCheckResult);
            }

            // The object type is set to PEIG management only when none is set yet, so a type set
            // earlier is kept.
            if (!getActionOutputRecord().isActionParameter(PeigObjectParameter.PO_PAR_OBJECT_TYPE)) {
                getActionOutputRecord().setObjectType(EOPTypeName.EOP_TYPE_0_PEIG_MGMT);
            }
        }
    }

    /**
     * Prepare push notification token to output action record.
     */
    void preparePushNotificationToken() throws Exception {

        if (getPeigCore().getOutVersion() >= 6 || getPeigCore().getSecondaryOutVersion() >= 6) {
            String pushNotificationToken = getPeigCore().getIO().getPushToken();
            // Without a token, the output record is not touched.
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
        if (peigCoreVersion >= 4) {
            // Rebuilds referenceAuthVector without vectors of the given type, keeping the order of
            // the rest. Below version 4, nothing is removed.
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
        // A null spEkf returns null before methodIndex is looked at, so it never reaches the
        // exception below.
        if (spEkf == null) {
            return null;
        }

        // A secondary LF exists only for AP_4_UKP, AP_5_UKP2 and AP_6_UKP3; any other method
        // throws.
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
        // The sec variant differs only in passing true here.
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
        // The sec variant differs only in passing true here.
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
        return uniMultiDecryptActionParameters(actionParameters, idRecord, true);
    }

}
