package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Ic1RType;
import com.dralenia.iface.Ic2RType;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.Iu2RType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.HomeAimMode;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the identity-use (iu1, iu2) and identity-change (ic1, ic2, ic3) exchanges. State such as
 * spid, index, methodIndex, nextSecProf and idBuffer is carried between steps, so steps must be
 * called in order on the same instance.
 */
public class PeigCoreEngine {

    private final PeigCore peigCore;
    /**
     * Set by iu1 and ic1; iu2, ic2 and ic3 look records up with this value rather than recomputing
     * it.
     */
    private int index; // current user index
    private char[] spid;

    private final PeigCoreExObject0 extObject0;

    /**
     * New identity record built during ic2 and either stored or deleted in ic3.
     */
    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();
    private boolean peigCommunication = false; // PEIG Core connects with another PEIG

    /**
     * Chosen in iu1 or ic1 from the stored record; the later steps throw if the record's method no
     * longer matches.
     */
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;

    private boolean firstAttempt = true; // IC1 may be repeated; only the first one sets spid and display

    private PeigReturnCode statusPeig;

    private List<PeigCoreActionRecord> actionOutputRecord = new ArrayList<PeigCoreActionRecord>();
    private List<PeigCoreActionRecord> actionInputRecord = new ArrayList<PeigCoreActionRecord>();

    /**
     * Combined from the requested and local profiles in ic1 and handed to the method's ic2check
     * and ic2.
     */
    private PeigCoreSecurityProfile nextSecProf = new PeigCoreSecurityProfile();

    PeigLocalFactorMain localFactorMain;

    /**
     * First identity-use step: binds spid and index, checks the stored record and builds the
     * request through the authentication method.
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
        // A missing, empty, removed or temporarily removed record answers PEIG_RC_USP before any
        // display is opened.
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
            setStatusPeig(PeigReturnCode.PEIG_RC_UI);
            // From output version 6 on, an invalid UID does not stop the exchange; statusPeig
            // stays PEIG_RC_UI and the method's iu1 still builds the request.
            if (getPeigCore().getOutVersion() < 6) {
                output_iu1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                output.setIu1R(output_iu1);
                return output;
            }
        }
        // (8) create request - output record
        // select authentication method
        methodIndex = actIdRecord.getSecurityProfile().getMethodIndex();

        // Only AP_4_UKP, AP_5_UKP2 and AP_6_UKP3 are handled; every other method throws.
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                ADUCIDrequest output_method = getAuthMethod4().iu1(actIdRecord);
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
     * Second identity-use step: the record is looked up by the input spid and the index from iu1,
     * then checked against the spid iu1 stored.
     */
    ADUCIDrequest iu2(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Iu2RType output_iu2 = new Iu2RType();
        // (1) load parameters - iu2 response
        setActIdRecord(peigCore.getMemory().findRecord(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIu2().getSpId()), index));
        // Unlike iu1, removed records are not rejected here; they fall through to the status check
        // below and get AIM_RC_LI.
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
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        prepareBinding(actIdRecord);
        // The record's method must still match the one chosen in iu1.
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // From version 6 on, local check result, push token and software version name are prepared
        // before the method's iu2 builds the output.
        if (getPeigCore().getOutVersion() >= 6) {
            prepareLocalCheckResult();
            preparePushNotificationToken();
            addPeigSwVersionName();
        }
        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                getAuthMethod4().iu2check(actIdRecord, input, "IU");
                doUpdateAllObjects(actIdRecord, null, true, true, true);
                readAimSwVersionName();
                boolean act = !actionInputRecord.isEmpty();
                if (act == true
                        && getActionInputRecord().getAction() == PeigObjectMethod.POM_REPLICA_IDENTITY_LINK) {
                    extObject0.replicaIdentityLink(actIdRecord, this, false);
                }
                PeigReturnCode tst;
                // A failed scheduled local-factor verification only changes the returned status;
                // the response is still built.
                tst = extObject0.doSheduledLfVerification(actIdRecord, this);
                if (tst != PeigReturnCode.PEIG_RC_OK) {
                    setStatusPeig(tst);
                }

                switch (methodIndex) {
                    case AP_4_UKP:
                    case AP_5_UKP2:
                    case AP_6_UKP3: {
                        ADUCIDrequest output_method = getAuthMethod4().iu2(actIdRecord, input, "IU");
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
     * First identity-change step; it may be repeated, see firstAttempt.
     */
    ADUCIDrequest ic1(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        ADUCIDrequest output = new ADUCIDrequest();
        Ic1RType output_ic1 = new Ic1RType();

        // (1) check and load parameters - ic1 request
        if (PeigCoreMath
                .isR3InterfaceVersionValid(PeigCoreR5Convertor_ref.doPeigVersion(input.getVersion()))) {
            // Only the first ic1 with a valid interface version binds spid and index and opens the
            // display; later attempts reuse them.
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
                // Repeated ic1 calls must carry the same spid as the first one, or the exchange is
                // aborted.
                if (Arrays.areEqual(spid,
                        PeigCoreR5Convertor_ref.doPeigSpId(input.getIc1().getSpId())) == false) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
            }
        } else {
            // Interface version is checked before anything is bound, so an unsupported version
            // leaves spid and index untouched.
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

        // An unknown requested method answers PEIG_RC_UPR before the stored record is even loaded.
        APTypeName authMethod = PeigCoreMath.getAuthMethod(getInpSecProf());

        if (authMethod == APTypeName.AP_UNKNOWN) {
            setStatusPeig(PeigReturnCode.PEIG_RC_UPR);
            output_ic1.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            output.setIc1R(output_ic1);
            return output;
        }

        // (3) load old id record
        setActIdRecord(peigCore.getMemory().findRecord(spid, index));
        if (actIdRecord == null
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_REMOVED
                || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_TMP_REMOVED) {
            // Unlike iu1, the change exchange also shows an emergency warning for an unknown
            // service provider.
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
     * Second identity-change step; same record and spid checks as iu2, then the new record is
     * prepared in idBuffer.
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
        // A fresh record is started here; ic2check and the method's ic2 fill it, and ic3 either
        // stores it or deletes it.
        idBuffer = idBuffer.newIdRecord();

        // (4) Check authentication method
        if (methodIndex != actIdRecord.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Preset to an error so that the status is not left OK if the method check below fails to
        // set it.
        setStatusPeig(PeigReturnCode.PEIG_RC_ERR);

        switch (methodIndex) {
            case AP_4_UKP:
            case AP_5_UKP2:
            case AP_6_UKP3: {
                setStatusPeig(getAuthMethod4().ic2check(actIdRecord, idBuffer, nextSecProf, input,
                        "IC"));
                // Any non-OK result from ic2check aborts the exchange with an exception rather
                // than a status response.
                if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                    throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
                }
                doUpdateAllObjects(actIdRecord, null, true, true, true);
                // The Home AIM map is fetched only from version 6, when the provider reports
                // AIM_RC_HAR, this PEIG is a Home AIM and spid is not its own Home AIM.
                if (getPeigCore().getOutVersion() >= 6) {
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
                                        // Only an exception whose message is exactly this text,
                                        // trailing space included, becomes a PEIG_RC_SCE response;
                                        // any other exception from the Home AIM fetch is rethrown.
                                        if ("PEIG Core - secondary communication error ".equals(e.getMessage())) {
                                            statusPeig = PeigReturnCode.PEIG_RC_SCE;
                                            output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                            output.setIc2R(output_ic2);
                                            return output;
                                        }
                                        throw e;
                                    }
                                    // statusPeig was PEIG_RC_OK after ic2check, so any other value
                                    // here was set by calls made since then (doUpdateAllObjects or
                                    // getHomePeigMap, which receive this engine).
                                    if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                        output_ic2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                        output.setIc2R(output_ic2);
                                        return output;
                                    }
                                    // Fetched action records are appended to the output list; a
                                    // null or empty result adds nothing.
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

                // Binding is prepared after action records are handled, just before the method's
                // ic2 builds the output.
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
     * Final identity-change step: confirms the new record or discards it depending on the
     * provider's status.
     */
    ADUCIDrequest ic3(ADUCIDresponse input) throws Exception {
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);

        // input
        setActIdRecord(peigCore.getMemory().findRecord(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc3().getSpId()), index));
        // The temporary record is deleted before each of these aborts so that it does not outlive
        // a failed exchange.
        if (actIdRecord == null) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        if (PeigCoreMath.isSpidEqual(spid, actIdRecord.getSpid()) == false) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Both the spid bound in ic1 and the spid in this input must match the record.
        if (PeigCoreMath.isSpidEqual(
                PeigCoreR5Convertor_ref.doPeigSpId(input.getIc3().getSpId()),
                actIdRecord.getSpid()) == false) {
            idBuffer.deleteTmpIdRecord(localFactorMain);
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }

        // Unlike iu2, these are prepared regardless of output version.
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
                confirmSwUpgrade(actIdRecord);

                // Local-factor, off-line and hardware check data are set on idBuffer before it may
                // be stored below.
                if (getPeigCore().getOutVersion() >= 6) {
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
                if (getPeigCore().getOutVersion() >= 10) {
                    if (idBuffer.getSecurityProfile()
                            .getHomeAimMode() == HomeAimMode.HOME_AIM_MODE_ACTIVE) {
                        setNewHomeAimGuiUrl(idBuffer.getSecurityProfile().getHomeAimGuiUrl());
                        // Enforcement changes only when the mode becomes active; if the old record
                        // was already active, the enforced flag is left as it was.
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
                        // Passive mode always clears enforcement, even if an earlier exchange set
                        // it.
                        peigCore.setEnforcedHomeAim(false);
                    }
                }

                // store the new id record only when the service provider confirmed the change
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(
                        input.getIc3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    peigCore.getMemory().changeRecord(actIdRecord, idBuffer);
                } else {
                    setStatusPeig(PeigReturnCode.PEIG_RC_CR);
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }

                // Returned even when the service provider rejected the change; output_method was
                // built before the PEIG_RC_CR status was set.
                return output_method;
            }
            default: {
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
            }
        }
    }
}
