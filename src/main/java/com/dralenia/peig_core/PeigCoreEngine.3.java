package com.dralenia.peig_core;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.exception.UnsupportedOperationException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Ii1Type;
import com.dralenia.iface.Ii2Type;
import com.dralenia.iface.Ii3Type;
import com.dralenia.iface.Rc1RType;
import com.dralenia.iface.Ri1RType;
import com.dralenia.iface.Ri2RType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.IdRecordStatusType;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorMain;
import com.dralenia.tools.Arrays;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the reinit steps ri1, ri2 and ri3 and the rechange step rc1. State carried between calls
 * lives in fields: spid, index, methodIndex, nextSecProf, idBuffer, actIdRecord and firstAttempt.
 */
public class PeigCoreEngine {

    private final PeigCore peigCore;
    PeigLocalFactorMain localFactorMain;
    private char[] spid;
    private PeigCoreSecurityProfile nextSecProf = new PeigCoreSecurityProfile();
    private PeigCore secondaryPeigCore;
    private final PeigCoreExObject0 extObject0;
    private int index;
    private PeigReturnCode statusPeig;
    private boolean firstAttempt = true;
    private boolean peigCommunication = false;
    private PeigCore primaryPeigCore = null;
    private APTypeName methodIndex = APTypeName.AP_UNKNOWN;
    private List<PeigCoreActionRecord> actionOutputRecord = new ArrayList<>();
    private PeigCoreIdRecord idBuffer = new PeigCoreIdRecord();
    private PeigCoreIdRecord actIdRecord = new PeigCoreIdRecord();

    /*
     * tvorba DRALENIA Request pre RI1
     *
     */
    ADUCIDrequest ri1(ADUCIDresponse DuresponseData) throws Exception {
        // statusPeig is a field shared by all steps and by helpers given this engine, so each step
        // resets it to OK first.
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
        // Only the first call of an exchange parses spid and resolves index. Later calls must
        // carry the same spid or they throw. The early MI and FAD returns below leave firstAttempt
        // true, so the lookup is repeated on the next call.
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
        // methodIndex is stored on the engine. ri2 and ri3 dispatch on it without re-reading the
        // parameters.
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

        // Each ri1 that gets this far starts from a fresh idBuffer. ri2 and ri3 then fill and
        // commit that same buffer.
        idBuffer = idBuffer.newIdRecord();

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
                // An Ii1 exchange without an Ii1R part cannot be mapped to Ri1R, so it is thrown
                // as unsupported.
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
                // From output version 7 the response also carries the input type and the UID of
                // the record being reinitialised.
                if (getPeigCore().getOutVersion() >= 7) {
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
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi2().getSpId()))) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        ADUCIDrequest duResponse = new ADUCIDrequest();
        Ri2RType ri2R = new Ri2RType();
        // From output version 6 the replica for spid is removed from the local factor before home
        // AIM handling. It is created again in ri3 by createReplicaFactor.
        if (getPeigCore().getOutVersion() >= 6) {
            // prvotne odstranim replicu z lokalneho faktora
            getLocalFactorMain().getControl().removeMyReplicaFactor(spid, null, false);
            if (localFactorMain.isHomeAim()) {
                // ak sme na HomeAIM a toto HomeAIM je iny ako spusteny primarny Core
                if (!localFactorMain.isMyHomeAim(spid)) {
                    List<PeigCoreActionRecord> list = new ArrayList<>();
                    // With local communication no home map is fetched and list stays empty, so no
                    // action records are added below.
                    if (peigCommunication) {
                        // pri lokalnej komunikacii sa primarny Core nastavi ako sekundarny
                        setSecondaryPeigCore(primaryPeigCore);
                    } else {
                        try {
                            list = extObject0.getHomePeigMap(spid, peigCore.getAimUrl(), idBuffer, this, true);
                            // getHomePeigMap receives this engine and may change statusPeig, so
                            // the status is read again after the call. Any non-OK value ends ri2
                            // with that status.
                            if (statusPeig != PeigReturnCode.PEIG_RC_OK) {
                                ri2R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
                                duResponse.setRi2R(ri2R);
                                return duResponse;
                            }
                        } catch (Exception e) {
                            // Only an exception whose message equals this exact text, trailing
                            // space included, becomes PEIG_RC_SCE. Every other exception is
                            // rethrown unchanged.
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
                    // A null or empty list from getHomePeigMap adds nothing to actionOutputRecord.
                    if ((list != null && !list.isEmpty())) {
                        for (PeigCoreActionRecord rec : list) {
                            actionOutputRecord.add(rec);
                        }
                    }
                } else {
                    // When this AIM is the user's home AIM, that home AIM state is reset instead
                    // of fetching a home map.
                    localFactorMain.resetMyHomeAim();
                }
            }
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
                // ii2check takes the same arguments as ii2 and runs first. Its return value is not
                // used.
                getAuthMethod4().ii2check(nextSecProf, idBuffer, draleniaResponse, "RI");
                ADUCIDrequest draleniaRequest = getAuthMethod4().ii2(nextSecProf, idBuffer, draleniaResponse, "RI");
                // actIdRecord is pointed at idBuffer here. ri3 later reinitialises actIdRecord
                // from idBuffer.
                setActIdRecord(idBuffer);
                ri2R.setStatusPeig(draleniaRequest.getIi2R().getStatusPeig());
                ri2R.setUidPeig(draleniaRequest.getIi2R().getUidPeig());
                ri2R.setUipk(draleniaRequest.getIi2R().getUipk());
                ri2R.setMgmtPeig(draleniaRequest.getIi2R().getMgmtPeig());
                ri2R.setPeigInputType(draleniaRequest.getIi2R().getPeigInputType());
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
        setStatusPeig(PeigReturnCode.PEIG_RC_OK);
        if (!PeigCoreMath.isSpidEqual(spid, PeigCoreR5Convertor_ref.doPeigSpId(DuresponseData.getRi3().getSpId()))) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        // ri3 requires the method chosen in ri1 to still match the profile held in idBuffer. A
        // mismatch throws rather than producing a status.
        if (methodIndex != idBuffer.getSecurityProfile().getMethodIndex()) {
            throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
        ADUCIDresponse draleniaResponse = new ADUCIDresponse();
        Ii3Type ii3 = new Ii3Type();
        // returnStatus is forwarded only for output version 6 and above.
        if (getPeigCore().getOutVersion() >= 6) {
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
                getAuthMethod4().aok(idBuffer, peigCore, DuresponseData);
                // nacitaj name & softversion AIM
                readAimSwVersionName();
                confirmSwUpgrade(idBuffer);
                // async. inicializacia mgmt objektu
                extObject0.asyncInitMgmtObject(idBuffer, this, secondaryPeigCore);
                if (getPeigCore().getOutVersion() >= 6) {
                    // nastavenie HW referencie, LF, offLine ...
                    peigCore.getMemory().reinitRecord(actIdRecord, idBuffer);
                    extObject0.prepareSyncAimMap(idBuffer, this);
                    getLocalFactorMain().getControl().createReplicaFactor(idBuffer, this, true);
                    // After the replica factor is created, the local replica is reset when
                    // isLastHomeAim reports spid.
                    if (localFactorMain.getUtils().isLastHomeAim(spid)) {
                        // reset lokalnej repliky
                        localFactorMain.getUtils().resetLocalReplica();
                    }
                    extObject0.setHomeAim(idBuffer, this);
                    // Partial sync maps are written to the home PEIG only when this core is the
                    // home core for spid.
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
                // On OK from the service provider, the old record's provider is removed from the
                // replica before the record is reinitialised from idBuffer. On any other status
                // the temporary record is deleted instead.
                if (PeigCoreR5Convertor_ref.doPeigStatusSP(DuresponseData.getRi3().getStatusSp()) == PeigReturnCode.PEIG_RC_OK) {
                    localFactorMain.getReplica().removeServiceProvider(actIdRecord);
                    peigCore.getMemory().reinitRecord(actIdRecord, idBuffer);
                    setActIdRecord(idBuffer);
                } else {
                    // ak registracia zlyhala, nastavim kod neuspesnej registracie a vymazem docasny zaznam
                    setStatusPeig(PeigReturnCode.PEIG_RC_CR);
                    idBuffer.deleteTmpIdRecord(localFactorMain);
                }
                // spid is taken back from idBuffer so that it follows the committed record.
                setSpid(idBuffer.getSpid());
                // Success returns null, so no further request is sent. A request from ii3r is
                // built only for a non-OK status, such as PEIG_RC_CR set above or a status set
                // through this engine by the preceding calls.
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
            // A refusal returns before firstAttempt is cleared, so the next rc1 parses spid and
            // resolves index again instead of comparing against the old spid.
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
        // A missing record and a record in ID_RECORD_STATUS_EMPTY_CYID are both treated as an
        // unknown provider. The user is warned before PEIG_RC_USP is returned.
        if (actIdRecord == null || actIdRecord.getIdStatus() == IdRecordStatusType.ID_RECORD_STATUS_EMPTY_CYID) { // neznamy service provider
            getPeigCore().getIO().displayEmergencyWarning(PeigCoreMessageCode.UNKNOWN_SERVICE_PROVIDER);
            setStatusPeig(PeigReturnCode.PEIG_RC_USP);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        // A UID still inside the validity range of its security profile is not changed, and the
        // request is answered with PEIG_RC_VI.
        if (PeigCoreMath.isUidInValidityRange(actIdRecord.getSecurityProfile())) { // UID v rozahu platnosti bezpecnostnej politky
            setStatusPeig(PeigReturnCode.PEIG_RC_VI);
            rc1R.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(getStatusPeig()));
            duResponse.setRc1R(rc1R);
            return duResponse;
        }
        setOutputSecProf(PeigCoreMath.getSecurityParametersLocalControl(localFactorMain.getLocalSecurityProfile(), authMethod));
        nextSecProf = PeigCoreMath.getFinalSecurityParameters(authMethod, getInpSecProf(), getOutputSecProf());
        // The switch runs on the method stored in the existing record, not on authMethod from the
        // incoming parameters. authMethod only shapes outputSecProf and nextSecProf, so a request
        // for another method is still served by the stored one.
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
                if (getPeigCore().getOutVersion() >= 7) {
                    rc1R.setPeigInputType(draleniaRequest.getIc1R().getPeigInputType());
                }
                draleniaResponse.setRc1R(rc1R);
                return draleniaResponse;
            }
            default:
                throw new UnsupportedOperationException("PEIG Core - unsupported feature ");
        }
    }

}
