package com.dralenia.peig_core;

import com.dralenia.common.util.StringUtils;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigObjectParameter;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

public class PeigCoreEngine {

    private char[] spid;
    private PeigReturnCode statusPeig;
    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private final ADUCIDrequest r3RefuseRequest = new ADUCIDrequest();
    private boolean asked = false;
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private List<PeigCoreActionRecord> secActionInputRecord = new ArrayList<>();

    private final PeigCoreExObject0 extObject0;
    private final PeigCoreExObject1 extObject1;
    private final PeigCoreExObject2Example extObjectExample;
    private final PeigCoreExObject3 extObject3;
    private final PeigCore peigCore;
    private int index;
    private int oldStatus;

    PeigLocalFactorMain localFactorMain;

    /**
     * Encrypts every parameter of every record separately into a flat list. Returns null when the
     * records, the id record or its security profile are null, and an empty list when no record
     * has parameters.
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

        // The signature coding name is used as a charset name for getBytes. An unknown name makes
        // the call throw UnsupportedEncodingException and stops the whole list.
        String signature = idRecord.getSecurityProfile().getSignatureCodingName();
        if (!actionRecords.isEmpty()) {
            for (int r = 0; r < actionRecords.size(); r++) {
                if (!actionRecords.get(r).getParameters().isEmpty()) {
                    for (int y = 0; y < actionRecords.get(r).getParameters().size(); y++) {
                        ps = new PeigCoreExObjectEncryptedMethodParameter();
                        // with several records the record index is appended to the parameter name
                        if (actionRecords.size() == 1) {
                            ps.setParameterName(encryptMessage(actionRecords.get(r).getParameters().get(y).getParameterName().getValue().getBytes(signature), idRecord, secure));
                        } else {
                            ps.setParameterName(encryptMessage((actionRecords.get(r).getParameters().get(y).getParameterName().getValue() + "@@@" + String.valueOf(r)).getBytes(signature), idRecord, secure));
                        }

                        // Byte values take precedence over char values. A parameter with neither
                        // is sent with a name only.
                        if (actionRecords.get(r).getParameters().get(y).getByteParameterValue() != null) {
                            ps.setParameterValue(encryptMessage((actionRecords.get(r).getParameters().get(y).getByteParameterValue()), idRecord, secure));
                        } else if (actionRecords.get(r).getParameters().get(y).getCharParameterValue() != null) {
                            ps.setParameterValue(encryptMessage(new String(actionRecords.get(r).getParameters().get(y).getCharParameterValue()).getBytes(signature), idRecord, secure));
                        }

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

    /**
     * Rebuilds action records from a flat list of encrypted parameters produced by
     * uniMultiEncryptActionParameters, using the same id record and the same secure flag. An
     * unknown parameter name throws.
     */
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
                    if (splited.length > 1) {
                        ind = Integer.valueOf(splited[1]);
                    }
                    name = PeigObjectParameter.create(splited[0]);
                    if (name == PeigObjectParameter.POMP_UNKNOWN) {
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                    }
                    // A new record is started when a name carries a higher record index than the
                    // records closed so far. With "A@@@0" and "B@@@1", A goes into the first
                    // record. B has index 1, which is greater than the size 0, so the first record
                    // is closed and B opens the second. Names without a suffix keep the last index
                    // seen.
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
                    // The name decides the type of each value. These parameters keep both values
                    // as chars, the next group has a byte value with a char secondary value, the
                    // next keeps both as bytes, and the rest have a char value with a byte
                    // secondary value.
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
                    if (value == null) {
                        act.addActionParameter(name);
                    } else {
                        // ordinals of the parameters whose value stays raw bytes
                        switch (name.ordinal()) {
                            // These are ordinals of PeigObjectParameter, so inserting or
                            // reordering constants in that enum changes which parameters are kept
                            // as raw bytes.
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
            // The last open record is added only after the loop, and only when the input is not
            // empty. An empty input gives an empty list.
            decParameters.add(act);
        }
        return decParameters;
    }

    private byte[] encryptMessage(byte[] message, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        // Only the AP_4, AP_5 and AP_6 methods can encrypt. While methodIndex is still AP_UNKNOWN,
        // every call throws.
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                // The secure flag picks the sec variant. Encryption and decryption of one message
                // must use the same flag.
                return secure ? getAuthMethod4().secEncryptMessage(message, idRecord) : getAuthMethod4().encryptMessage(message, idRecord);
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

    }

    private byte[] decryptMessage(byte[] message, PeigCoreIdRecord idRecord, boolean secure) throws Exception {
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3:
                return secure ? getAuthMethod4().secDecryptMessage(message, idRecord) : getAuthMethod4().decryptMessage(message, idRecord);
            default:
                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");

        }
    }

    void doSynchronizeAllObjects(PeigCoreIdRecord idRecord, PeigCoreExObject0LocalLink link) throws Exception {
        // Local factor sync data is prepared before any object is synchronised.
        localFactorMain.getSynchro().prepareSyncLfData(this, link);
        // A last index below zero means the id record has no extension objects. Otherwise the
        // bound is inclusive.
        if ((idRecord.getLastExtObjectIndex() >= 0)) {
            for (int i = 0; i <= idRecord.getLastExtObjectIndex(); i++) {
                switch (idRecord.getExtObjectProfile(i).getExtObjectType()) {
                    case EOP_TYPE_0_PEIG_MGMT:
                        extObject0.doSynchronize(idRecord, this, i);
                        break;

                    case EOP_TYPE_1_CRYPTO:
                        // Crypto objects are skipped here because extObject1 is synchronised once
                        // after the loop. This happens even when the id record has no crypto
                        // object.
                        break;

                    case EOP_TYPE_2_TEMPLATE:
                        extObjectExample.doSynchronize(idRecord, this, i);
                        break;

                    case EOP_TYPE_3_BROWSER_CONTROL:
                        extObject3.doSynchronize(idRecord, this, i);
                        break;

                    default:
                        // An unknown object type aborts synchronisation of the remaining objects,
                        // and extObject1 is not synchronised.
                        throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        }

        extObject1.doSynchronize(this);
    }

    /**
     * Sorts the pending action records into per-object lists and applies them in this order:
     * management, then crypto and browser control, then template. The updated spid is recorded
     * only when everything succeeded.
     */
    void doUpdateAllObjects(PeigCoreIdRecord idRecord, PeigCoreExObject0LocalLink link, boolean isAnswer, boolean betterContent, boolean redundantHome) throws Exception {

        List<PeigCoreActionRecord> mg = new ArrayList<>();
        List<PeigCoreActionRecord> cr = new ArrayList<>();
        List<PeigCoreActionRecord> tm = new ArrayList<>();
        List<PeigCoreActionRecord> br = new ArrayList<>();

        // Local factor recovery runs in both cases. Only a request, not an answer, copies the
        // input records into secActionInputRecord, appending to what is already there.
        if (isAnswer) {
            extObject0.recoverLocalFactorWithInit2(idRecord, this, true);
        } else {
            extObject0.recoverLocalFactorWithInit2(idRecord, this, false);
            for (int r = 0; r < getAllActionInputRecords().size(); r++) {
                secActionInputRecord.add(getAllActionInputRecords().get(r).duplicate());
            }
        }

        // Without better content only the recovery above takes place.
        if (!betterContent) {
            return;
        }

        if (!getAllActionInputRecords().isEmpty()) {
            for (int i = 0; i < getAllActionInputRecords().size(); i++) {
                int actionOrdinal = getAllActionInputRecords().get(i).getAction().ordinal();
                int typeOrdinal;
                // records are sorted to the objects by the ordinal of their action
                switch (actionOrdinal) {
                    // These case numbers are ordinals of the action enum, and the inner ones are
                    // ordinals of the sync object type. Reordering either enum reroutes records to
                    // other objects without any compile error.
                    case 144:
                        typeOrdinal = getAllActionInputRecords().get(i).getSyncObjectType().ordinal();
                        switch (typeOrdinal) {
                            case 0:
                                // Type ordinal 0 is skipped. Any ordinal past 4 throws and stops
                                // sorting the remaining records.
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
                                // This action only updates the management object, so records for
                                // other objects are dropped.
                                continue;
                            default:
                                throw new com.dralenia.exception.UnsupportedOperationException("PEIG Core - unsupported feature ");
                        }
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

        if (!mg.isEmpty()) {
            extObject0.doUpdate(idRecord, this, mg, link);
        }

        // This compares the field directly, so a status that was never set counts as not OK and
        // ends the update here. A failed management update also stops the crypto, browser and
        // template updates.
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

        // A failure in the crypto, browser or template update prevents recording the updated spid
        // and the redundant home refresh.
        if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
            return;
        }
        getPeigCore().setUpdatedLfSpid(idRecord.getSpid());

        // The redundant home refresh runs only after all updates succeeded.
        if (redundantHome) {
            extObject0.doRedundantHomeAimRefresh(idRecord.getSpid(), this);
        }

    }

    PeigCoreIdRecord findExtObjectRecord(char[] spid, EOPTypeName oType, PeigObjectMethod oMetho, char[] asid) {
        // The lookup is scoped to this engine's index.
        return peigCore.getMemory().findExtObjectRecord(spid, oType, oMetho, asid, index);
    }

    public int getIndex() {
        return index;
    }

    private ADUCIDrequest getRefuseRequest() {
        return r3RefuseRequest;
    }

    private void clearExObjectTemporaryFlags() throws Exception {
        if (actIdRecord == null) {
            return;
        }
        // With at most one extension object nothing is checked. With more, an unknown object type
        // throws.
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
        // Without an spid on this engine, the secondary spid is shown instead.
        char[] temuid = spid;
        if (temuid == null) {
            temuid = null;
        }

        if (temuid == null) {
            temuid = getSecSpid();
        }

        if (statusPeig == PeigReturnCode.PEIG_RC_OK) {
            boolean spidAcceptable;
            // Acceptability is taken from the first of the id buffer (when it has an spid), the
            // active id record, and the secondary id record.
            if (idBuffer.getSpid() != null) {
                spidAcceptable = PeigCoreMath.isUidOrange(idBuffer.getSecurityProfile());
            } else if (actIdRecord != null) {
                spidAcceptable = PeigCoreMath.isUidOrange(actIdRecord.getSecurityProfile());
            } else {
                spidAcceptable = PeigCoreMath.isUidOrange(getActSecIdRecord().getSecurityProfile());
            }

            // The internal browser input gets no finish signal, whatever the status.
            if (getPeigCore().getInputType() != PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER) {
                getPeigCore().getIO().finishAuthnectication(getPeigMessage(), spidAcceptable, temuid, getPeigCore().getGuiControl(), index);
            }
        } else if (getPeigCore().getInputType() != PeigInputType.PEIG_INP_TYPE_INTERNAL_BROWSER) {
            // A failed status is always reported as not acceptable.
            getPeigCore().getIO().finishAuthnectication(getPeigMessage(), false, temuid, getPeigCore().getGuiControl(), index);
        }
    }


    /**
     * oldStatus follows asked as 0 or 1.
     */
    public void resetAsked() {
        this.asked = false;
        this.oldStatus = 0;
    }

    public void setAsked() {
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
        // An unset status is reported as PEIG_RC_UNKNOWN and never as null.
        return this.statusPeig == null ? PeigReturnCode.PEIG_RC_UNKNOWN : this.statusPeig;
    }

    public PeigCoreMessageCode getPeigMessage() {
        PeigCoreMessageCode mes = convertPeigMessage(this.statusPeig);
        // A status without a matching message is shown as KO.
        return mes == null ? PeigCoreMessageCode.KO : mes;
    }

}
