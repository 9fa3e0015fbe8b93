package com.dralenia.peig_core;

import com.dralenia.common.util.StringUtils;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCryptoServices;
import com.dralenia.exception.PeigSecondarySecurityException;
import com.dralenia.iface.ADUCIDrequest;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.AokType;
import com.dralenia.iface.AuthenticationVectorType;
import com.dralenia.iface.ExtObjectType;
import com.dralenia.iface.Ic1RType;
import com.dralenia.iface.Ic2RType;
import com.dralenia.iface.Ic2Type;
import com.dralenia.iface.Ic3RType;
import com.dralenia.iface.Ic3Type;
import com.dralenia.iface.Ie1RType;
import com.dralenia.iface.Ie2RType;
import com.dralenia.iface.Ie2Type;
import com.dralenia.iface.Ii1RType;
import com.dralenia.iface.Ii1Type;
import com.dralenia.iface.Ii2RType;
import com.dralenia.iface.Ii2Type;
import com.dralenia.iface.Ii3RType;
import com.dralenia.iface.Ii3Type;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.Iu2RType;
import com.dralenia.iface.Iu2Type;
import com.dralenia.iface.MgmtPeigType;
import com.dralenia.iface.PubKeyType;
import com.dralenia.iface.Sx2RType;
import com.dralenia.iface.Sx2Type;
import com.dralenia.iface.Sx3RType;
import com.dralenia.iface.Sx3Type;
import com.dralenia.iface.SxwType;
import com.dralenia.iface.SxwrType;
import com.dralenia.iface.Xu2RType;
import com.dralenia.iface.Xu2Type;
import com.dralenia.iface.XuwType;
import com.dralenia.iface.XuwrType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.AuthVectorType;
import com.dralenia.peig_core.enums.CryptoCodes;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.PeigInputType;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.tools.Arrays;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;

/**
 * Authentication methods AP_4_UKP ("UCP"), AP_5_UKP2 ("UCP2") and AP_6_UKP3 ("UCP3"): builds the
 * PEIG's replies of the server-driven flows and checks every server message before the engine
 * goes on. The AIM side follows the choices written here.
 * <ul>
 * <li>Session key. The PEIG's first reply of a flow (ii1r, iu1r, ic1r, ie1r, and sx2 towards a
 * second AIM; xu1 reuses iu1) carries rs2 (randomStringLength random bytes) and, when the profile
 * names a key agreement ("ECDH/&lt;secret algorithm&gt;", e.g. "ECDH/TlsPremasterSecret"), dhpuk1 =
 * the PEIG's ephemeral X.509 EC public key on the profile's curve. The server's next message
 * (ii2, iu2, ic2, ie2, xu2, sx2r) carries dhpuk2 = its ephemeral public key, and the session key
 * K is the agreed secret. Without a key agreement (AP_4/AP_5 only) the server sends eX = a random
 * secret encrypted with the identity public key uipk (cipherTransformation), and K is its
 * decryption. ii1's dhpuk1 and ii1r's dhpuk2, euipk, ic2's esppukn and signItem are not used.</li>
 * <li>Y and Z: the signed byte strings are built with PeigCoreUkpY, fields appended without
 * separators in the order listed at each method, texts in the profile's signatureCodingName
 * (UTF-8 when none is negotiated), PubKeyType as its key bytes, extObject as the encrypted
 * name/value/secondary value of each parameter, authentication vectors as PeigCoreUkpY writes
 * them. Absent fields add nothing. Every Z of the PEIG is: its tag, peigInputType, mgmtPeig (in
 * the replies that carry it), extObject, authenticationVector, the reply's own identifiers (listed at each method), rs2 and
 * the sY of the server's message that set the session key. Statuses of the PEIG are not part of
 * Z (the engine may still change them after the reply is built).</li>
 * <li>The server's message that answers the PEIG's first reply is signed with the service's
 * identity key, which the PEIG learns at init (ii1.sppuk) or at a change (ic2.sppukn): AP_4/AP_5
 * sY = signatureAlgorithm signature of Y (asymetricKeyAlgorithm keys); AP_6 a Schnorr signature
 * on the profile's curve (ECGenParameterSpec, secp256r1 when none): schnorrE = e, sY = s, with R =
 * s*G + e*P (signed big-endian integers, as BigInteger.toByteArray), accepted when e equals
 * hashAlgorithm(Y || R uncompressed). Every later server message (ii3, ic3, aok, xuwr, sx3r,
 * sxwr) carries sY = HMAC of Y keyed by HMAC(K, "signature") (PeigCryptoServices
 * doUkpSessionSignature, hmacAlgorithmName). A message whose sY is missing or does not verify is
 * refused with PeigSecondarySecurityException("CRYPTO_ERR").</li>
 * <li>The PEIG's second reply (ii2r, iu2r, ic2r, ie2r, xu2r, sx3) carries sZ = the identity
 * signature of Z with the uid private key (AP_4/AP_5), or the session HMAC of Z (AP_6); ic2r's
 * newSZ is the signature with the new identity key. iu1r carries for AP_6 the commit peigCommit =
 * r*G and iu2r the proof userProof = (e = H(Z), s = r - w*e mod n) of the identity key w, encoded
 * as 2 bytes length of e, e, s. Later replies (ii3r, ic3r, xuw, sxw) carry sZ = session HMAC.</li>
 * <li>Parameters of ext objects are encrypted one by one (encryptMessage) as nonce || C || T: a
 * random 16 byte nonce, C = PeigCryptoServices.doLocalEncrypt of the value with K (key HMAC(K,
 * "local"), IV HMAC(nonce, "local0"), sessionCipherTransformationName, symetricKeyLength), T =
 * doUkpSessionSignature(nonce || C, K). decryptMessage refuses a value whose T does not match.
 * The sec variants do the same with the key of the exchange with a second AIM (sx flows).</li>
 * <li>After aok (or ii3 at init) the auth key handed to the caller is PeigCoreMath.doUkpAuthKey(K);
 * the anticopy value stored at each second reply is PeigCoreMath.doUkpAnticopyKey(K).
 * Authentication vectors that a server message carries are compared with the engine's reference
 * vectors of the same type: equal value means success, otherwise failure.</li>
 * <li>Keys on the wire: AP_4/AP_5 identity keys are X.509 (public) of asymetricKeyAlgorithm; AP_6
 * keys (uipk, sppuk) are EC points on the curve. Init needs ii1.sppuk (ii2.sppuk, when sent,
 * must be the same); ii1.uidSp is the service's half of the uid (drawn by the PEIG when absent).
 * The reinit flow runs through the ii methods with the tag "RI". mgmtPeig carries the PEIG's
 * name, type (coding as above) and colour (RGB, 4 bytes) each encrypted like a parameter.
 * getAuthVectorResult (e.g. the SMS binding the PEIG sends) is HMAC(K, type value); the AOTP is
 * the uri followed by hex(HMAC(K, "aotp" + uri)) cut to authKeyLength.</li>
 * </ul>
 */
public class PeigCoreAuthMethod4 {

    /** Curve used when the profile names none. */
    static final String DEFAULT_CURVE = CryptoCodes.CC_ECC_P_256.getValue();

    private static final int NONCE_LENGTH = 16;

    private final PeigCoreEngine engine;

    /** The exchange with the AIM of the current flow. */
    private final Session primary = new Session();

    /** The exchange with a second AIM (sx flows). */
    private final Session secondary = new Session();

    /**
     * State of one exchange: what the PEIG sent in its first reply and the agreed key.
     */
    private static final class Session {
        byte[] rs2;
        byte[] dhPublicKey;
        KeyAgreement agreement;
        PeigCoreSchnorrPeigCommit commit;
        byte[] serverSignature;
        byte[] key;
    }

    PeigCoreAuthMethod4(PeigCoreEngine engine) {
        this.engine = engine;
    }

    // ------------------------------------------------------------------
    // security profile
    // ------------------------------------------------------------------

    /**
     * True when the profile names algorithms that this method can run with.
     */
    static boolean verifySecurityProfile(PeigCoreSecurityProfile sp) {
        if (sp == null) {
            return false;
        }
        APTypeName method = sp.getVerificationMethod();
        if (method != APTypeName.AP_4_UKP && method != APTypeName.AP_5_UKP2 && method != APTypeName.AP_6_UKP3) {
            return false;
        }
        try {
            if (sp.getIdentificatorLength() < 2 || sp.getRandomStringLength() < 0 || sp.getAuthKeyLength() < 0) {
                return false;
            }
            if (sp.getSignatureCodingName() != null && !Charset.isSupported(sp.getSignatureCodingName())) {
                return false;
            }
            if (isEmpty(sp.getHashAlgorithm()) || !PeigCryptoServices.isHashSupported(sp.getHashAlgorithm())) {
                return false;
            }
            if (isEmpty(sp.getHmacAlgorithmName()) || !PeigCryptoServices.isHmacSupported(sp.getHmacAlgorithmName())) {
                return false;
            }
            // the session cipher encrypts the ext object parameters
            String session = sp.getSessionCipherTransformationName();
            if (isEmpty(session) || sp.getSymetricKeyLength() <= 0) {
                return false;
            }
            String sessionAlgorithm = StringUtils.split(session, "/")[0];
            PeigCryptoServices.getSymetricKeyLenght(sessionAlgorithm, sp.getSymetricKeyLength());
            if (!PeigCryptoServices.isUKPCryptSupported(session)) {
                return false;
            }
            String curve = isEmpty(sp.getECGenParameterSpec()) ? DEFAULT_CURVE : sp.getECGenParameterSpec();
            boolean agreement = PeigCoreMath.isKeyAgreement(sp);
            if (agreement) {
                String[] parts = StringUtils.split(sp.getInitKeyAgreementAlgorithmName(), "/");
                if (parts.length != 2 || !CryptoCodes.CC_KA_ECDH.getValue().equalsIgnoreCase(parts[0])
                        || !PeigCryptoServices.isKeyAgreementSupported(parts[0])) {
                    return false;
                }
                if (!isCurve(curve)) {
                    return false;
                }
            }
            switch (method) {
                case AP_4_UKP:
                case AP_5_UKP2:
                    if (isEmpty(sp.getAsymetricKeyAlgorithm()) || isEmpty(sp.getSignatureAlgorithm())
                            || !PeigCryptoServices.isSignatureSupported(sp.getSignatureAlgorithm())) {
                        return false;
                    }
                    if (!agreement && (isEmpty(sp.getCipherTransformation())
                            || !CryptoCodes.CC_AC_RSA.getValue().equalsIgnoreCase(sp.getAsymetricKeyAlgorithm()))) {
                        return false;
                    }
                    if (CryptoCodes.CC_AC_RSA.getValue().equalsIgnoreCase(sp.getAsymetricKeyAlgorithm())) {
                        return sp.getAsymetricKeySize() >= 1024;
                    }
                    return isCurve(curve);
                case AP_6_UKP3:
                    return agreement && isCurve(curve);
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Completes the final profile that PeigCoreMath.getFinalSecurityParameters started: the
     * algorithms come from the service's profile, lengths take the larger of the service's and the
     * local value, and a missing coding or curve gets its default.
     */
    static PeigCoreSecurityProfile securityParametersLocalControl(PeigCoreSecurityProfile outPeig,
            PeigCoreSecurityProfile peigMethod, PeigCoreSecurityProfile oldPeigMethod) {
        outPeig.setSecurityProfileName(peigMethod.getSecurityProfileName());
        outPeig.setHashAlgorithm(peigMethod.getHashAlgorithm());
        outPeig.setAsymetricKeyAlgorithm(peigMethod.getAsymetricKeyAlgorithm());
        outPeig.setSignatureAlgorithm(peigMethod.getSignatureAlgorithm());
        outPeig.setCipherTransformation(peigMethod.getCipherTransformation());
        outPeig.setInitKeyAgreementAlgorithmName(peigMethod.getInitKeyAgreementAlgorithmName());
        outPeig.setSessionCipherTransformationName(peigMethod.getSessionCipherTransformationName());
        outPeig.setHmacAlgorithmName(peigMethod.getHmacAlgorithmName());
        outPeig.setSecretInfoLength(peigMethod.getSecretInfoLength());
        outPeig.setHomeAimMode(peigMethod.getHomeAimMode());
        outPeig.setHomeAimSpid(peigMethod.getHomeAimSpid());
        outPeig.setHomeAimR3Url(peigMethod.getHomeAimR3Url());
        outPeig.setHomeAimGuiUrl(peigMethod.getHomeAimGuiUrl());
        outPeig.setHomeAimName(peigMethod.getHomeAimName());

        int asymetricKeySize = peigMethod.getAsymetricKeySize();
        int randomLength = peigMethod.getRandomStringLength();
        int symetricKeyLength = peigMethod.getSymetricKeyLength();
        if (oldPeigMethod != null) {
            asymetricKeySize = Math.max(asymetricKeySize, oldPeigMethod.getAsymetricKeySize());
            randomLength = Math.max(randomLength, oldPeigMethod.getRandomStringLength());
            symetricKeyLength = Math.max(symetricKeyLength, oldPeigMethod.getSymetricKeyLength());
        }
        outPeig.setAsymetricKeySize(asymetricKeySize);
        outPeig.setRandomStringLength(randomLength);
        outPeig.setSymetricKeyLength(symetricKeyLength);

        outPeig.setSignatureCodingName(isEmpty(peigMethod.getSignatureCodingName())
                ? PeigCoreConstants.PEIG_IMPLICIT_CODING : peigMethod.getSignatureCodingName());
        outPeig.setECGenParameterSpec(isEmpty(peigMethod.getECGenParameterSpec())
                ? DEFAULT_CURVE : peigMethod.getECGenParameterSpec());
        return outPeig;
    }

    // ------------------------------------------------------------------
    // identity init: ii1r, ii2 check, ii2r, ii3 check, ii3r
    // ------------------------------------------------------------------

    /**
     * Creates the new identity in the engine's id buffer and answers ii1r{statusPeig, sPar, uidPeig,
     * uipk, rs2, dhpuk1, peigInputType}. ii1 must carry sppuk; uidSp, when given, is the service's
     * half of the uid (otherwise the PEIG draws it).
     */
    ADUCIDrequest ii1(PeigCoreSecurityProfile outSecProf, PeigCoreSecurityProfile nextSecProf, ADUCIDresponse response) throws Exception {
        Ii1Type ii1 = response.getIi1();
        PeigCore core = engine.getPeigCore();
        byte[] sppuk = PeigCoreR5Convertor_ref.doPeigPubKey(ii1.getSppuk());
        if (sppuk == null) {
            throw refused();
        }
        int half = nextSecProf.getIdentificatorLength() / 2;
        byte[] uidSp = PeigCoreR5Convertor_ref.doPeigUidSP(ii1.getUidSp());
        if (uidSp == null) {
            uidSp = PeigCryptoServices.generateRandom(half);
        } else if (uidSp.length < half) {
            throw refused();
        }
        PeigCoreIdRecord idBuffer = engine.getIdBuffer();
        idBuffer.initLACIdRecord(nextSecProf, uidSp, PeigCoreR5Convertor_ref.doPeigSpId(ii1.getSpId()), sppuk,
                engine.getIndex(), core.getAimUrl(), core.getMemory());

        start(primary, nextSecProf);

        Ii1RType ii1r = new Ii1RType();
        ii1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ii1r.setSPar(PeigCoreR5Convertor_ref.doR5SecurityParam(nextSecProf, core.getOutVersion()));
        ii1r.setUidPeig(PeigCoreR5Convertor_ref.doR5Uid(idBuffer.getUidp()));
        ii1r.setUipk(PeigCoreR5Convertor_ref.doR5PubKey(idBuffer.getUidEnPublicKey()));
        ii1r.setRs2(PeigCoreR5Convertor_ref.doR5Rs(primary.rs2));
        ii1r.setDhpuk1(PeigCoreR5Convertor_ref.doR5PubKey(primary.dhPublicKey));
        ii1r.setPeigInputType(inputType(core));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIi1R(ii1r);
        return request;
    }

    /**
     * Checks ii2: Y = tag "2", statusSp, spId, uidSp, sppuk, eX, dhpuk2, extObject, rs2, dhpuk1,
     * uipk. sppuk, when given, must be the key of ii1.
     */
    void ii2check(PeigCoreSecurityProfile nextSecProf, PeigCoreIdRecord idBuffer, ADUCIDresponse response, String tag) throws Exception {
        Ii2Type ii2 = response.getIi2();
        byte[] sppuk = PeigCoreR5Convertor_ref.doPeigPubKey(ii2.getSppuk());
        if (sppuk != null && !Arrays.areEqual(sppuk, idBuffer.getSpEnPublicKey())) {
            throw refused();
        }
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(ii2.getExtObject(), false);
        PeigCoreSecurityProfile p = idBuffer.getSecurityProfile();
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, tag + "2", p);
        text(y, ii2.getStatusSp(), p);
        text(y, ii2.getSpId(), p);
        y.update(ii2.getUidSp());
        y.update(sppuk);
        y.update(ii2.getEX());
        y.update(key(ii2.getDhpuk2()));
        y.update(params);
        y.update(primary.rs2);
        y.update(primary.dhPublicKey);
        y.update(idBuffer.getUidEnPublicKey());
        checkServer(idBuffer, y.getY(), ii2.getSY(), ii2.getSchnorrE());
        establish(primary, idBuffer, ii2.getDhpuk2(), ii2.getEX());
        primary.serverSignature = Arrays.clone(ii2.getSY());
        applyParameters(params, idBuffer, false);
    }

    /**
     * Answers ii2r{statusPeig, uid, uidPeig, uipk, mgmtPeig, peigInputType, extObject,
     * authenticationVector, sZ}; Z tag: tag + "2R", own identifiers uid, uidPeig, uipk.
     */
    ADUCIDrequest ii2(PeigCoreSecurityProfile nextSecProf, PeigCoreIdRecord idBuffer, ADUCIDresponse response, String tag) throws Exception {
        requireSession(primary);
        engine.prepareAnticopy(idBuffer, PeigCoreMath.doUkpAnticopyKey(primary.key, idBuffer.getSecurityProfile()));
        Reply reply = reply(idBuffer, false, tag + "2R", true);
        Ii2RType ii2r = new Ii2RType();
        ii2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ii2r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idBuffer.getUid()));
        ii2r.setUidPeig(PeigCoreR5Convertor_ref.doR5Uid(idBuffer.getUidp()));
        ii2r.setUipk(PeigCoreR5Convertor_ref.doR5PubKey(idBuffer.getUidEnPublicKey()));
        ii2r.setMgmtPeig(reply.mgmt);
        ii2r.setPeigInputType(reply.inputType);
        ii2r.setExtObject(reply.extObject);
        ii2r.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(idBuffer.getUid());
        reply.z.update(idBuffer.getUidp());
        reply.z.update(idBuffer.getUidEnPublicKey());
        ii2r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(primary, idBuffer, reply.finish(primary))));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIi2R(ii2r);
        return request;
    }

    /**
     * Checks ii3: Y = "II3", returnStatus, statusSp, spId, extObject, peigReturnName (session HMAC),
     * then hands over the return name and the auth key.
     */
    void ii3(PeigCoreSecurityProfile nextSecProf, PeigCoreIdRecord idBuffer, PeigCore peigCore, ADUCIDresponse response) throws Exception {
        Ii3Type ii3 = response.getIi3();
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(ii3.getExtObject(), false);
        PeigCoreSecurityProfile p = idBuffer.getSecurityProfile();
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, "II3", p);
        text(y, ii3.getReturnStatus(), p);
        text(y, ii3.getStatusSp(), p);
        text(y, ii3.getSpId(), p);
        y.update(params);
        text(y, ii3.getPeigReturnName(), p);
        checkSession(primary, p, y.getY(), ii3.getSY());
        applyParameters(params, idBuffer, false);
        if (ii3.getPeigReturnName() != null) {
            peigCore.setPeigReturnName(PeigCoreR5Convertor_ref.doPeigReturnName(ii3.getPeigReturnName()));
        }
        peigCore.setAuthKey(PeigCoreMath.doUkpAuthKey(primary.key, p));
    }

    /**
     * Answers ii3r{statusPeig, extObject, authenticationVector, sZ}; Z tag: tag + "3R" (session
     * HMAC).
     */
    ADUCIDrequest ii3r(PeigCoreIdRecord idBuffer, ADUCIDresponse response, String tag) throws Exception {
        requireSession(primary);
        Reply reply = reply(idBuffer, false, tag + "3R", false);
        Ii3RType ii3r = new Ii3RType();
        ii3r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ii3r.setExtObject(reply.extObject);
        ii3r.getAuthenticationVector().addAll(reply.vectors);
        ii3r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSession(primary, idBuffer, reply.finish(primary))));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIi3R(ii3r);
        return request;
    }

    // ------------------------------------------------------------------
    // use (login): iu1r, iu2 check, iu2r; xu2 check, xu2r; ext. use wait
    // ------------------------------------------------------------------

    /**
     * Answers iu1r{statusPeig, uid, rs2, dhpuk1, peigInputType, peigCommit (AP_6)}.
     */
    ADUCIDrequest iu1(PeigCoreIdRecord idRecord) throws Exception {
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        start(primary, p);
        if (p.getMethodIndex() == APTypeName.AP_6_UKP3) {
            primary.commit = PeigCoreMath.genPeigCommit(p);
        }
        Iu1RType iu1r = new Iu1RType();
        iu1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        iu1r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        iu1r.setRs2(PeigCoreR5Convertor_ref.doR5Rs(primary.rs2));
        iu1r.setDhpuk1(PeigCoreR5Convertor_ref.doR5PubKey(primary.dhPublicKey));
        iu1r.setPeigInputType(inputType(engine.getPeigCore()));
        if (primary.commit != null) {
            iu1r.setPeigCommit(primary.commit.getT().getEncoded(false));
        }
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIu1R(iu1r);
        return request;
    }

    /**
     * Checks iu2: Y = tag "2", spId, extObject, eX, dhpuk2, uid, rs2, dhpuk1, peigCommit.
     */
    void iu2check(PeigCoreIdRecord idRecord, ADUCIDresponse response, String tag) throws Exception {
        Iu2Type iu2 = response.getIu2();
        checkSecond(primary, idRecord, tag, iu2.getSpId(), iu2.getExtObject(), iu2.getEX(), iu2.getDhpuk2(),
                iu2.getSY(), iu2.getSchnorrE(), false);
    }

    /**
     * Answers iu2r{statusPeig, uid, mgmtPeig, peigInputType, extObject, authenticationVector, sZ,
     * userProof (AP_6)}; Z tag: tag + "2R", own identifier uid.
     */
    ADUCIDrequest iu2(PeigCoreIdRecord idRecord, ADUCIDresponse response, String tag) throws Exception {
        requireSession(primary);
        prepareAnticopy(idRecord, primary);
        Reply reply = reply(idRecord, false, tag + "2R", true);
        Iu2RType iu2r = new Iu2RType();
        iu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        iu2r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        iu2r.setMgmtPeig(reply.mgmt);
        iu2r.setPeigInputType(reply.inputType);
        iu2r.setExtObject(reply.extObject);
        iu2r.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(idRecord.getUid());
        byte[] z = reply.finish(primary);
        iu2r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(primary, idRecord, z)));
        if (primary.commit != null) {
            iu2r.setUserProof(encodeProof(idRecord.doSchnorrPeigProof(z, primary.commit.getR())));
        }
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIu2R(iu2r);
        return request;
    }

    /**
     * Checks xu2 like iu2 (Y starts with "XU2"); the xu flow starts with iu1.
     */
    void xu2check(PeigCoreIdRecord idRecord, ADUCIDresponse response, boolean bind) throws Exception {
        Xu2Type xu2 = response.getXu2();
        checkSecond(primary, idRecord, "XU", xu2.getSpId(), xu2.getExtObject(), xu2.getEX(), xu2.getDhpuk2(),
                xu2.getSY(), xu2.getSchnorrE(), false);
    }

    /**
     * Answers xu2r{statusPeig, uid, mgmtPeig, peigInputType, extObject, authenticationVector, sZ};
     * Z tag: "XU2R", own identifier uid.
     */
    Xu2RType xu2(PeigCoreIdRecord idRecord, ADUCIDresponse response, PeigObjectMethod method) throws Exception {
        requireSession(primary);
        prepareAnticopy(idRecord, primary);
        Reply reply = reply(idRecord, false, "XU2R", true);
        Xu2RType xu2r = new Xu2RType();
        xu2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        xu2r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        xu2r.setMgmtPeig(reply.mgmt);
        xu2r.setPeigInputType(reply.inputType);
        xu2r.setExtObject(reply.extObject);
        xu2r.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(idRecord.getUid());
        xu2r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(primary, idRecord, reply.finish(primary))));
        return xu2r;
    }

    /**
     * Builds xuw{extObject, authenticationVector, sZ}; Z tag: "XUW" (session HMAC). The engine sets
     * the status.
     */
    XuwType xuw(PeigCoreIdRecord idRecord, ADUCIDresponse response) throws Exception {
        requireSession(primary);
        Reply reply = reply(idRecord, false, "XUW", false);
        XuwType xuw = new XuwType();
        xuw.setExtObject(reply.extObject);
        xuw.getAuthenticationVector().addAll(reply.vectors);
        xuw.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSession(primary, idRecord, reply.finish(primary))));
        return xuw;
    }

    /**
     * Checks xuwr: Y = "XUWR", statusSp, extObject, authenticationVector (session HMAC).
     */
    void xuwrCheck(PeigCoreIdRecord idRecord, ADUCIDresponse response) throws Exception {
        XuwrType xuwr = response.getXuwr();
        checkLater(primary, idRecord, "XUWR", xuwr.getStatusSp(), xuwr.getExtObject(),
                xuwr.getAuthenticationVector(), xuwr.getSY(), false);
    }

    // ------------------------------------------------------------------
    // change: ic1r, ic2 check, ic2r, ic3 check + ic3r
    // ------------------------------------------------------------------

    /**
     * Answers ic1r{statusPeig, sParn, uid, rs2, dhpuk1, peigInputType}.
     */
    ADUCIDrequest ic1(PeigCoreIdRecord idRecord, PeigCoreSecurityProfile outSecProf, PeigCoreSecurityProfile nextSecProf) throws Exception {
        start(primary, idRecord.getSecurityProfile());
        Ic1RType ic1r = new Ic1RType();
        ic1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ic1r.setSParn(PeigCoreR5Convertor_ref.doR5SecurityParam(nextSecProf, engine.getPeigCore().getOutVersion()));
        ic1r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        ic1r.setRs2(PeigCoreR5Convertor_ref.doR5Rs(primary.rs2));
        ic1r.setDhpuk1(PeigCoreR5Convertor_ref.doR5PubKey(primary.dhPublicKey));
        ic1r.setPeigInputType(inputType(engine.getPeigCore()));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIc1R(ic1r);
        return request;
    }

    /**
     * Checks ic2 with the current identity: Y = tag "2", spId, extObject, eX, dhpuk2, uid, rs2,
     * dhpuk1, then uidSpn, sppukn; creates the new identity in idBuffer (new service key sppukn or
     * the old one, new service half uidSpn or the old one). A new service key must also sign Y
     * (newSY, newSchnorrE).
     */
    PeigReturnCode ic2check(PeigCoreIdRecord idRecord, PeigCoreIdRecord idBuffer, PeigCoreSecurityProfile nextSecProf, ADUCIDresponse response, String tag) throws Exception {
        Ic2Type ic2 = response.getIc2();
        byte[] sppukn = PeigCoreR5Convertor_ref.doPeigPubKey(ic2.getSppukn());
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(ic2.getExtObject(), false);
        PeigCoreUkpY y = secondY(primary, idRecord, tag, ic2.getSpId(), params, ic2.getEX(), ic2.getDhpuk2());
        y.update(ic2.getUidSpn());
        y.update(sppukn);
        byte[] signed = y.getY();
        checkServer(idRecord, signed, ic2.getSY(), ic2.getSchnorrE());
        establish(primary, idRecord, ic2.getDhpuk2(), ic2.getEX());
        primary.serverSignature = Arrays.clone(ic2.getSY());

        int half = nextSecProf.getIdentificatorLength() / 2;
        byte[] uidSp = PeigCoreR5Convertor_ref.doPeigUidSP(ic2.getUidSpn());
        if (uidSp == null) {
            // the old service half, which getFullUid put after the PEIG's half of the old uid
            byte[] old = idRecord.getUid();
            uidSp = Arrays.copyOfRange(old, old.length / 2, old.length / 2 * 2);
        }
        if (uidSp.length < half) {
            throw refused();
        }
        idBuffer.initLACIdRecord(nextSecProf, uidSp, idRecord.getSpid(),
                sppukn != null ? sppukn : idRecord.getSpEnPublicKey(), engine.getIndex(),
                engine.getPeigCore().getAimUrl(), engine.getPeigCore().getMemory());
        if (sppukn != null) {
            checkServer(idBuffer, signed, ic2.getNewSY(), ic2.getNewSchnorrE());
        }
        applyParameters(params, idRecord, false);
        return PeigReturnCode.PEIG_RC_OK;
    }

    /**
     * Answers ic2r{statusPeig, uid, uidPeign, uipkn, extObject, authenticationVector, sZ, newSZ};
     * Z tag: tag + "2R", own identifiers uid, uidPeign, uipkn; sZ with the current identity, newSZ
     * with the new one (AP_4/AP_5).
     */
    ADUCIDrequest ic2(PeigCoreIdRecord idRecord, PeigCoreIdRecord idBuffer, PeigCoreSecurityProfile nextSecProf, ADUCIDresponse response, String tag) throws Exception {
        requireSession(primary);
        prepareAnticopy(idRecord, primary);
        Reply reply = reply(idRecord, false, tag + "2R", false);
        Ic2RType ic2r = new Ic2RType();
        ic2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ic2r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        ic2r.setUidPeign(PeigCoreR5Convertor_ref.doR5Uid(idBuffer.getUidp()));
        ic2r.setUipkn(PeigCoreR5Convertor_ref.doR5PubKey(idBuffer.getUidEnPublicKey()));
        ic2r.setExtObject(reply.extObject);
        ic2r.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(idRecord.getUid());
        reply.z.update(idBuffer.getUidp());
        reply.z.update(idBuffer.getUidEnPublicKey());
        byte[] z = reply.finish(primary);
        ic2r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(primary, idRecord, z)));
        if (idBuffer.getSecurityProfile().getMethodIndex() != APTypeName.AP_6_UKP3) {
            ic2r.setNewSZ(PeigCoreR5Convertor_ref.doR5SignedZ(idBuffer.doUkpSign(z)));
        }
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIc2R(ic2r);
        return request;
    }

    /**
     * Checks ic3: Y = "IC3", statusSp, spId, extObject (session HMAC), and answers ic3r{statusPeig,
     * uid (new), mgmtPeig, peigInputType, extObject, authenticationVector, sZ}; Z tag: "IC3R", own
     * identifier the new uid (session HMAC).
     */
    ADUCIDrequest ic3(PeigCoreIdRecord idRecord, PeigReturnCode statusPeig, ADUCIDresponse response) throws Exception {
        Ic3Type ic3 = response.getIc3();
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(ic3.getExtObject(), false);
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, "IC3", p);
        text(y, ic3.getStatusSp(), p);
        text(y, ic3.getSpId(), p);
        y.update(params);
        checkSession(primary, p, y.getY(), ic3.getSY());
        applyParameters(params, idRecord, false);

        PeigCoreIdRecord newRecord = engine.getIdBuffer();
        Reply reply = reply(idRecord, false, "IC3R", true);
        Ic3RType ic3r = new Ic3RType();
        ic3r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(statusPeig));
        ic3r.setUid(PeigCoreR5Convertor_ref.doR5Uid(newRecord.getUid()));
        ic3r.setMgmtPeig(reply.mgmt);
        ic3r.setPeigInputType(reply.inputType);
        ic3r.setExtObject(reply.extObject);
        ic3r.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(newRecord.getUid());
        ic3r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSession(primary, idRecord, reply.finish(primary))));
        engine.getPeigCore().setAuthKey(PeigCoreMath.doUkpAuthKey(primary.key, p));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIc3R(ic3r);
        return request;
    }

    // ------------------------------------------------------------------
    // delete: ie1r, ie2 check, ie2r
    // ------------------------------------------------------------------

    /**
     * Answers ie1r{statusPeig, uid, rs2, dhpuk1, peigInputType}.
     */
    ADUCIDrequest ie1(PeigCoreIdRecord idRecord) throws Exception {
        start(primary, idRecord.getSecurityProfile());
        Ie1RType ie1r = new Ie1RType();
        ie1r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ie1r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        ie1r.setRs2(PeigCoreR5Convertor_ref.doR5Rs(primary.rs2));
        ie1r.setDhpuk1(PeigCoreR5Convertor_ref.doR5PubKey(primary.dhPublicKey));
        ie1r.setPeigInputType(inputType(engine.getPeigCore()));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIe1R(ie1r);
        return request;
    }

    /**
     * Checks ie2 like iu2 (Y starts with "IE2").
     */
    void ie2check(PeigCoreIdRecord idRecord, ADUCIDresponse response) throws Exception {
        Ie2Type ie2 = response.getIe2();
        checkSecond(primary, idRecord, "IE", ie2.getSpId(), ie2.getExtObject(), ie2.getEX(), ie2.getDhpuk2(),
                ie2.getSY(), ie2.getSchnorrE(), false);
    }

    /**
     * Answers ie2r{statusPeig, uid, mgmtPeig, peigInputType, authenticationVector, sZ}; Z tag
     * "IE2R" (no extObject), own identifier uid.
     */
    ADUCIDrequest ie2(PeigCoreIdRecord idRecord, ADUCIDresponse response) throws Exception {
        requireSession(primary);
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        PeigCoreUkpY z = new PeigCoreUkpY();
        text(z, "IE2R", p);
        String inputType = inputType(engine.getPeigCore());
        text(z, inputType, p);
        int version = engine.getPeigCore().getOutVersion();
        PeigCoreEncryptedPeigManagementRecord mgmt = mgmt(idRecord, false);
        MgmtPeigType r5Mgmt = PeigCoreR5Convertor_ref.doR5MgmtPeig(mgmt, version);
        if (r5Mgmt != null) {
            z.update(mgmt);
        }
        List<PeigCoreAuthVector> vectors = inputVectors();
        List<AuthenticationVectorType> r5Vectors = r5Vectors(vectors, version);
        if (!r5Vectors.isEmpty()) {
            z.update(vectors, p);
        }
        z.update(idRecord.getUid());
        z.update(primary.rs2);
        z.update(primary.serverSignature);
        Ie2RType ie2r = new Ie2RType();
        ie2r.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        ie2r.setUid(PeigCoreR5Convertor_ref.doR5Uid(idRecord.getUid()));
        ie2r.setMgmtPeig(r5Mgmt);
        ie2r.setPeigInputType(inputType);
        ie2r.getAuthenticationVector().addAll(r5Vectors);
        ie2r.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(primary, idRecord, z.getY())));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setIe2R(ie2r);
        return request;
    }

    // ------------------------------------------------------------------
    // second AIM: sx2 (answer to sx1r), sx2r check, sx3 (answer to sx2r), sx3r check, sxw, sxwr
    // ------------------------------------------------------------------

    /**
     * Answers the second AIM's sx1r with sx2{statusPeig, uid, rs2, dhpuk1}.
     */
    ADUCIDrequest sx1r(PeigCoreIdRecord secIdRecord) throws Exception {
        start(secondary, secIdRecord.getSecurityProfile());
        Sx2Type sx2 = new Sx2Type();
        sx2.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        sx2.setUid(PeigCoreR5Convertor_ref.doR5Uid(secIdRecord.getUid()));
        sx2.setRs2(PeigCoreR5Convertor_ref.doR5Rs(secondary.rs2));
        sx2.setDhpuk1(PeigCoreR5Convertor_ref.doR5PubKey(secondary.dhPublicKey));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setSx2(sx2);
        return request;
    }

    /**
     * Checks sx2r like iu2 (Y starts with tag "2", without a commit), then statusSp, with the
     * second AIM's key.
     */
    void sx2rCheck(PeigCoreIdRecord secIdRecord, ADUCIDresponse response, String tag) throws Exception {
        Sx2RType sx2r = response.getSx2R();
        PeigCoreSecurityProfile p = secIdRecord.getSecurityProfile();
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(sx2r.getExtObject(), true);
        PeigCoreUkpY y = secondY(secondary, secIdRecord, tag, sx2r.getSpId(), params, sx2r.getEX(), sx2r.getDhpuk2());
        // the second AIM's status is signed too
        text(y, sx2r.getStatusSp(), p);
        checkServer(secIdRecord, y.getY(), sx2r.getSY(), sx2r.getSchnorrE());
        establish(secondary, secIdRecord, sx2r.getDhpuk2(), sx2r.getEX());
        secondary.serverSignature = Arrays.clone(sx2r.getSY());
        applyParameters(params, secIdRecord, true);
    }

    /**
     * Answers sx2r with sx3{statusPeig, uid, extObject, authenticationVector, sZ}; Z tag: tag + "3",
     * own identifier uid. The anticopy value is stored on the first request only.
     */
    ADUCIDrequest sx2r(PeigCoreIdRecord secIdRecord, ADUCIDresponse response, String tag, boolean isFirstRequest) throws Exception {
        requireSession(secondary);
        if (isFirstRequest) {
            prepareAnticopy(secIdRecord, secondary);
        }
        Reply reply = reply(secIdRecord, true, tag + "3", false);
        Sx3Type sx3 = new Sx3Type();
        sx3.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        sx3.setUid(PeigCoreR5Convertor_ref.doR5Uid(secIdRecord.getUid()));
        sx3.setExtObject(reply.extObject);
        sx3.getAuthenticationVector().addAll(reply.vectors);
        reply.z.update(secIdRecord.getUid());
        sx3.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSecond(secondary, secIdRecord, reply.finish(secondary))));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setSx3(sx3);
        return request;
    }

    /**
     * Checks sx3r: Y = "SX3R", statusSp, extObject, authenticationVector (second session HMAC), and
     * hands over the second auth key.
     */
    void sx3r(PeigCoreIdRecord secIdRecord, PeigCore peigCore, ADUCIDresponse response) throws Exception {
        Sx3RType sx3r = response.getSx3R();
        checkLater(secondary, secIdRecord, "SX3R", sx3r.getStatusSp(), sx3r.getExtObject(),
                sx3r.getAuthenticationVector(), sx3r.getSY(), true);
        peigCore.setSecAuthKey(PeigCoreMath.doUkpAuthKey(secondary.key, secIdRecord.getSecurityProfile()));
    }

    /**
     * Builds sxw{statusPeig, extObject, authenticationVector, sZ}; Z tag: "SXW" (second session
     * HMAC).
     */
    ADUCIDrequest sxw(PeigCoreIdRecord secIdRecord, ADUCIDresponse response) throws Exception {
        requireSession(secondary);
        Reply reply = reply(secIdRecord, true, "SXW", false);
        SxwType sxw = new SxwType();
        sxw.setStatusPeig(PeigCoreR5Convertor_ref.doR5StatusPEIG(engine.getStatusPeig()));
        sxw.setExtObject(reply.extObject);
        sxw.getAuthenticationVector().addAll(reply.vectors);
        sxw.setSZ(PeigCoreR5Convertor_ref.doR5SignedZ(signSession(secondary, secIdRecord, reply.finish(secondary))));
        ADUCIDrequest request = new ADUCIDrequest();
        request.setSxw(sxw);
        return request;
    }

    /**
     * Checks sxwr: Y = "SXWR", statusSp, extObject, authenticationVector (second session HMAC).
     */
    void sxwrCheck(PeigCoreIdRecord secIdRecord, ADUCIDresponse response) throws Exception {
        SxwrType sxwr = response.getSxwr();
        checkLater(secondary, secIdRecord, "SXWR", sxwr.getStatusSp(), sxwr.getExtObject(),
                sxwr.getAuthenticationVector(), sxwr.getSY(), true);
    }

    // ------------------------------------------------------------------
    // aok
    // ------------------------------------------------------------------

    /**
     * Checks aok: Y = "AOK", returnStatus, extObject, peigReturnName (session HMAC), then hands over
     * the return name and the auth key. Returns 1 when a checked aok was used (the validity count
     * grows), 0 when the response holds no aok.
     */
    int aok(PeigCoreIdRecord idRecord, PeigCore peigCore, ADUCIDresponse response) throws Exception {
        AokType aok = response.getAok();
        if (aok == null) {
            return 0;
        }
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(aok.getExtObject(), false);
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, "AOK", p);
        text(y, aok.getReturnStatus(), p);
        y.update(params);
        text(y, aok.getPeigReturnName(), p);
        checkSession(primary, p, y.getY(), aok.getSY());
        applyParameters(params, idRecord, false);
        if (aok.getPeigReturnName() != null) {
            peigCore.setPeigReturnName(PeigCoreR5Convertor_ref.doPeigReturnName(aok.getPeigReturnName()));
        }
        peigCore.setAuthKey(PeigCoreMath.doUkpAuthKey(primary.key, p));
        return 1;
    }

    // ------------------------------------------------------------------
    // parameter encryption
    // ------------------------------------------------------------------

    byte[] encryptMessage(byte[] message, PeigCoreIdRecord idRecord) throws Exception {
        return seal(message, primary, idRecord.getSecurityProfile());
    }

    byte[] decryptMessage(byte[] message, PeigCoreIdRecord idRecord) throws Exception {
        return open(message, primary, idRecord.getSecurityProfile());
    }

    byte[] secEncryptMessage(byte[] message, PeigCoreIdRecord idRecord) throws Exception {
        return seal(message, secondary, idRecord.getSecurityProfile());
    }

    byte[] secDecryptMessage(byte[] message, PeigCoreIdRecord idRecord) throws Exception {
        return open(message, secondary, idRecord.getSecurityProfile());
    }

    private static byte[] seal(byte[] message, Session session, PeigCoreSecurityProfile p) throws Exception {
        if (message == null) {
            return null;
        }
        requireSession(session);
        byte[] nonce = PeigCryptoServices.generateRandom(NONCE_LENGTH);
        byte[] c = PeigCryptoServices.doLocalEncrypt(message, session.key, p.getHmacAlgorithmName(),
                p.getSessionCipherTransformationName(), p.getSymetricKeyLength(), coding(p), nonce);
        byte[] nc = Arrays.concatenateByteArrays(nonce, c);
        return Arrays.concatenateByteArrays(nc, PeigCryptoServices.doUkpSessionSignature(nc, session.key,
                p.getHmacAlgorithmName(), coding(p)));
    }

    private static byte[] open(byte[] message, Session session, PeigCoreSecurityProfile p) throws Exception {
        if (message == null) {
            return null;
        }
        requireSession(session);
        int tagLength = PeigCryptoServices.doUkpSessionSignature(new byte[0], session.key,
                p.getHmacAlgorithmName(), coding(p)).length;
        if (message.length <= NONCE_LENGTH + tagLength) {
            throw refused();
        }
        byte[] nc = Arrays.copyOfRange(message, 0, message.length - tagLength);
        byte[] tag = Arrays.copyOfRange(message, message.length - tagLength, message.length);
        byte[] expected = PeigCryptoServices.doUkpSessionSignature(nc, session.key, p.getHmacAlgorithmName(), coding(p));
        if (!MessageDigest.isEqual(expected, tag)) {
            throw refused();
        }
        return PeigCryptoServices.doLocalDecrypt(Arrays.copyOfRange(nc, NONCE_LENGTH, nc.length), session.key,
                p.getHmacAlgorithmName(), p.getSessionCipherTransformationName(), p.getSymetricKeyLength(),
                coding(p), Arrays.copyOfRange(nc, 0, NONCE_LENGTH));
    }

    // ------------------------------------------------------------------
    // keys and references
    // ------------------------------------------------------------------

    /**
     * AOTP: the uri followed by the hex form of HMAC(K, "aotp" + uri), cut to the auth key length
     * (16 bytes when none), keyed by the current session key.
     */
    String generateAotp(PeigCoreIdRecord idRecord, String uri) throws Exception {
        if (primary.key == null || uri == null) {
            return null;
        }
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        byte[] value = PeigCryptoServices.hmacSecondaryKey(primary.key, "aotp" + uri, p.getHmacAlgorithmName(), coding(p));
        int length = p.getAuthKeyLength() > 0 ? Math.min(p.getAuthKeyLength(), value.length) : Math.min(16, value.length);
        return uri + org.bouncycastle.util.encoders.Hex.toHexString(Arrays.copyOf(value, length));
    }

    /**
     * The vector of the given type that the PEIG proves the session with out of band (e.g. the SMS
     * binding): value HMAC(K, type value).
     */
    PeigCoreAuthVector getAuthVectorResult(AuthVectorType type) throws Exception {
        requireSession(primary);
        PeigCoreSecurityProfile p = engine.getActIdRecord().getSecurityProfile();
        PeigCoreAuthVector vector = new PeigCoreAuthVector();
        vector.setType(type);
        vector.setSecondaryIndex(-1);
        vector.setAuthValue(PeigCryptoServices.hmacSecondaryKey(primary.key, type.getValue(), p.getHmacAlgorithmName(), coding(p)));
        return vector;
    }

    /**
     * A new random hardware check reference, of the auth key length (16 bytes when none).
     */
    byte[] getNewHwLocalReference(PeigCoreIdRecord idRecord) throws Exception {
        int length = idRecord.getSecurityProfile().getAuthKeyLength();
        return PeigCryptoServices.generateRandom(length > 0 ? length : 16);
    }

    /**
     * Gives a record without a hardware check reference its first one: a new reference encrypted
     * with the hardware identification as engine.prepareHwCheck reads it; the plain value goes out
     * as an upgrade vector.
     */
    void newHwCheckReference(PeigCoreIdRecord idRecord) throws Exception {
        if (!idRecord.getHwCheckBuffer().isEmpty()) {
            return;
        }
        byte[] hwIdentification = engine.getPeigCore().getIO().getHwIdentification(0);
        if (hwIdentification == null) {
            return;
        }
        byte[] reference = getNewHwLocalReference(idRecord);
        byte[] encrypted;
        int index = PeigCoreMath.findExtObject(null, EOPTypeName.EOP_TYPE_0_PEIG_MGMT, PeigObjectMethod.POM_INIT, idRecord);
        PeigCoreExtObjectProfile eo = index < 0 ? null : idRecord.getExtObjectProfile(index);
        if ((engine.getPeigCore().getOutVersion() >= PeigCoreConstants.DRALENIA_VERSION_R4_0 || engine.getPeigCore().getSecondaryOutVersion() >= 6) && eo != null) {
            encrypted = PeigCoreMath.getLocalEncryptMessage(reference, hwIdentification,
                    eo.getOffLineReferenceHmacAlgorithmName(), eo.getOffLineLocalEncryptionAlgorithm(),
                    eo.getOffLineLocalEncryptionKeyLength(), eo.getOffLineReferenceCodingName(), PeigCoreEngine.HWCHECK_INIT);
        } else {
            com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile local = engine.getLocalFactorMain().getLocalSecurityProfile();
            encrypted = PeigCoreMath.getLocalEncryptMessage(reference, hwIdentification,
                    local.getAuthVectorLocalEncryptionHmacAlgorithm(), local.getAuthVectorLocalHwEncryptionAlgorithm(),
                    local.getAuthVectorLocalEncryptionKeyLength(), local.getLocalFactorCoding(), PeigCoreEngine.HWCHECK_INIT);
        }
        PeigCoreAuthVector stored = new PeigCoreAuthVector();
        stored.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_HW_CHECK);
        stored.setAuthValue(encrypted);
        idRecord.getHwCheckBuffer().add(stored);

        PeigCoreAuthVector upgrade = new PeigCoreAuthVector();
        upgrade.setType(AuthVectorType.AUTH_VECTOR_ITEM_CORE_HW_CHECK_UPGRADE);
        upgrade.setSecondaryIndex(0);
        upgrade.setAuthValue(reference);
        engine.addInputAuthVector(upgrade);
    }

    /**
     * The secondary local factor made from the plain SP Ekf: HMAC(spEkf, "secondaryLF").
     */
    byte[] getSecondaryLF(byte[] spEkf, PeigCoreSecurityProfile profile) throws Exception {
        return PeigCryptoServices.hmacSecondaryKey(spEkf, "secondaryLF", profile.getHmacAlgorithmName(), coding(profile));
    }

    // ------------------------------------------------------------------
    // helpers
    // ------------------------------------------------------------------

    /** The parts of a PEIG reply that several messages share, and its Z so far. */
    private static final class Reply {
        PeigCoreUkpY z;
        String inputType;
        MgmtPeigType mgmt;
        ExtObjectType extObject;
        List<AuthenticationVectorType> vectors;

        byte[] finish(Session session) throws Exception {
            z.update(session.rs2);
            z.update(session.serverSignature);
            return z.getY();
        }
    }

    /**
     * Z = tag, peigInputType, mgmtPeig, extObject (the engine's output records encrypted), input
     * authentication vectors; the caller adds its own identifiers, finish adds rs2 and the sY.
     */
    private Reply reply(PeigCoreIdRecord idRecord, boolean sec, String tag, boolean carriesMgmt) throws Exception {
        PeigCore core = engine.getPeigCore();
        int version = sec ? core.getSecondaryOutVersion() : core.getOutVersion();
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        Reply reply = new Reply();
        reply.z = new PeigCoreUkpY();
        text(reply.z, tag, p);
        reply.inputType = inputType(core);
        text(reply.z, reply.inputType, p);
        PeigCoreEncryptedPeigManagementRecord mgmt = carriesMgmt ? mgmt(idRecord, sec) : null;
        reply.mgmt = PeigCoreR5Convertor_ref.doR5MgmtPeig(mgmt, version);
        if (reply.mgmt != null) {
            reply.z.update(mgmt);
        }

        List<PeigCoreExObjectEncryptedMethodParameter> out = sec
                ? engine.secMultiEncryptActionParameters(engine.getAllActionOutputRecords(), idRecord)
                : engine.multiEncryptActionParameters(engine.getAllActionOutputRecords(), idRecord);
        if (out != null && !out.isEmpty()) {
            engine.setOutputEncryptedParameters(out);
            reply.extObject = PeigCoreR5Convertor_ref.doR5EncryptedAction(out, version);
            if (reply.extObject != null) {
                reply.z.update(out);
            }
        }
        List<PeigCoreAuthVector> vectors = inputVectors();
        reply.vectors = r5Vectors(vectors, version);
        if (!reply.vectors.isEmpty()) {
            reply.z.update(vectors, p);
        }
        return reply;
    }

    private List<PeigCoreAuthVector> inputVectors() {
        List<PeigCoreAuthVector> vectors = new ArrayList<>(engine.getInputAuthVector());
        if (engine.getValueK() != null) {
            vectors.add(vector(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_K, engine.getValueK()));
        }
        if (engine.getValuePK() != null) {
            vectors.add(vector(AuthVectorType.AUTH_VECTOR_ITEM_LOCAL_LINK_PK, engine.getValuePK()));
        }
        return vectors;
    }

    private static PeigCoreAuthVector vector(AuthVectorType type, byte[] value) {
        PeigCoreAuthVector v = new PeigCoreAuthVector();
        v.setType(type);
        v.setSecondaryIndex(-1);
        v.setAuthValue(value);
        return v;
    }

    private static List<AuthenticationVectorType> r5Vectors(List<PeigCoreAuthVector> vectors, int version) {
        List<AuthenticationVectorType> r5 = new ArrayList<>();
        for (PeigCoreAuthVector v : vectors) {
            AuthenticationVectorType item = PeigCoreR5Convertor_ref.doR5AuthVectorItem(v, version);
            if (item != null) {
                r5.add(item);
            }
        }
        return r5;
    }

    /**
     * The PEIG's name, type and colour of the record, each encrypted like a parameter; null when
     * the record has no name.
     */
    private PeigCoreEncryptedPeigManagementRecord mgmt(PeigCoreIdRecord idRecord, boolean sec) throws Exception {
        PeigCorePeigManagementRecord info = idRecord.getPeigMgmt();
        PeigCorePeigId id = engine.getPeigCore().getIO().getPeigId();
        if (info != null && PeigCoreMath.isPeigIdChanged(id, idRecord)) {
            info.doPeigIdUpdate(id);
        }
        if (info == null || info.getPeigName() == null) {
            return null;
        }
        String coding = coding(idRecord.getSecurityProfile());
        PeigCoreEncryptedPeigManagementRecord record = new PeigCoreEncryptedPeigManagementRecord();
        record.setPeigName(sec ? secEncryptMessage(info.getPeigName().getBytes(coding), idRecord)
                : encryptMessage(info.getPeigName().getBytes(coding), idRecord));
        if (info.getPeigType() != null) {
            record.setPeigType(sec ? secEncryptMessage(info.getPeigType().getBytes(coding), idRecord)
                    : encryptMessage(info.getPeigType().getBytes(coding), idRecord));
        }
        if (info.getPeigColor() != null) {
            byte[] rgb = java.nio.ByteBuffer.allocate(4).putInt(info.getPeigColor().getRGB()).array();
            record.setPeigColor(sec ? secEncryptMessage(rgb, idRecord) : encryptMessage(rgb, idRecord));
        }
        return record;
    }

    /** rs2 and, with a key agreement, the PEIG's ephemeral key pair of a new exchange. */
    private static void start(Session session, PeigCoreSecurityProfile p) throws Exception {
        session.rs2 = PeigCoreMath.getNewRs(p);
        session.dhPublicKey = null;
        session.agreement = null;
        session.commit = null;
        session.serverSignature = null;
        session.key = null;
        if (PeigCoreMath.isKeyAgreement(p)) {
            PeigCoreDHStep1Out step1 = PeigCoreMath.keyAgreementProtocolStep1(p);
            session.agreement = step1.getKeyAgree();
            session.dhPublicKey = step1.getPubKey();
        }
    }

    /** Sets the session key from dhpuk2 or eX. */
    private void establish(Session session, PeigCoreIdRecord idRecord, PubKeyType dhpuk2, byte[] eX) throws Exception {
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        byte[] secret;
        try {
            if (PeigCoreMath.isKeyAgreement(p)) {
                if (session.agreement == null || key(dhpuk2) == null) {
                    throw refused();
                }
                secret = PeigCoreMath.keyAgreementProtocolStep3(key(dhpuk2), session.agreement, p);
                session.agreement = null;
            } else {
                if (eX == null) {
                    throw refused();
                }
                secret = idRecord.doUkpDecryptMessage(PeigCoreR5Convertor_ref.doPeigEnX(eX));
            }
        } catch (PeigSecondarySecurityException e) {
            throw e;
        } catch (Exception e) {
            throw refused();
        }
        if (secret == null || secret.length == 0) {
            throw refused();
        }
        session.key = secret;
        // An engine that runs only a second AIM's exchange (secondaryAimCommunication) makes that
        // AIM's references from its key, as the primary flow does from its own.
        if (session == primary || primary.key == null) {
            engine.setPrimarySessionKey(secret);
        }
    }

    /**
     * Y of a server's second message: tag "2", spId, extObject, eX, dhpuk2, uid, rs2, dhpuk1,
     * peigCommit.
     */
    private static PeigCoreUkpY secondY(Session session, PeigCoreIdRecord idRecord, String tag, String spId,
            List<PeigCoreExObjectEncryptedMethodParameter> params, byte[] eX, PubKeyType dhpuk2) throws Exception {
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, tag + "2", p);
        text(y, spId, p);
        y.update(params);
        y.update(eX);
        y.update(key(dhpuk2));
        y.update(idRecord.getUid());
        y.update(session.rs2);
        y.update(session.dhPublicKey);
        if (session.commit != null) {
            y.update(session.commit.getT().getEncoded(false));
        }
        return y;
    }

    /** Checks a server's second message, sets the session key and applies its parameters. */
    private void checkSecond(Session session, PeigCoreIdRecord idRecord, String tag, String spId, ExtObjectType extObject,
            byte[] eX, PubKeyType dhpuk2, byte[] sY, byte[] schnorrE, boolean sec) throws Exception {
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(extObject, sec);
        byte[] y = secondY(session, idRecord, tag, spId, params, eX, dhpuk2).getY();
        checkServer(idRecord, y, sY, schnorrE);
        establish(session, idRecord, dhpuk2, eX);
        session.serverSignature = Arrays.clone(sY);
        applyParameters(params, idRecord, sec);
    }

    /** Checks a later server message (session HMAC) and applies its parameters and vectors. */
    private void checkLater(Session session, PeigCoreIdRecord idRecord, String tag, String status, ExtObjectType extObject,
            List<AuthenticationVectorType> vectors, byte[] sY, boolean sec) throws Exception {
        PeigCoreSecurityProfile p = idRecord.getSecurityProfile();
        int version = sec ? engine.getPeigCore().getSecondaryOutVersion() : engine.getPeigCore().getOutVersion();
        List<PeigCoreExObjectEncryptedMethodParameter> params = inputParameters(extObject, sec);
        List<PeigCoreAuthVector> received = new ArrayList<>();
        if (vectors != null) {
            for (AuthenticationVectorType item : vectors) {
                PeigCoreAuthVector v = PeigCoreR5Convertor_ref.doPeigAuthVectorItem(item, version);
                if (v != null) {
                    received.add(v);
                }
            }
        }
        PeigCoreUkpY y = new PeigCoreUkpY();
        text(y, tag, p);
        text(y, status, p);
        y.update(params);
        y.update(received, p);
        checkSession(session, p, y.getY(), sY);
        applyParameters(params, idRecord, sec);
        if (!received.isEmpty()) {
            engine.setAuthVectorResult(results(received));
        }
    }

    /** Each received vector against the reference vector of its type. */
    private List<PeigCoreAuthVectorResult> results(List<PeigCoreAuthVector> received) {
        List<PeigCoreAuthVectorResult> results = new ArrayList<>();
        for (PeigCoreAuthVector v : received) {
            PeigCoreAuthVectorResult result = new PeigCoreAuthVectorResult();
            result.setIndex(v.getType());
            result.setFailure();
            for (PeigCoreAuthVector reference : engine.getReferenceAuthVector()) {
                if (reference.getType() == v.getType() && reference.getAuthValue() != null
                        && MessageDigest.isEqual(reference.getAuthValue(), v.getAuthValue() == null ? new byte[0] : v.getAuthValue())) {
                    result.setSuccess();
                    break;
                }
            }
            results.add(result);
        }
        return results;
    }

    private List<PeigCoreExObjectEncryptedMethodParameter> inputParameters(ExtObjectType extObject, boolean sec) throws Exception {
        if (extObject == null) {
            return null;
        }
        PeigCore core = engine.getPeigCore();
        return PeigCoreR5Convertor_ref.doPeigEncryptedAction(extObject, sec ? core.getSecondaryOutVersion() : core.getOutVersion());
    }

    /** Decrypts the checked message's parameters into the engine's input action records. */
    private void applyParameters(List<PeigCoreExObjectEncryptedMethodParameter> params, PeigCoreIdRecord idRecord, boolean sec) throws Exception {
        if (params == null) {
            return;
        }
        engine.setInputEncryptedParameters(params);
        engine.setAllActionInputRecords(sec ? engine.secMultiDecryptActionParameters(params, idRecord)
                : engine.multiDecryptActionParameters(params, idRecord));
    }

    /** Stores the new anticopy value of the session and sends the earlier ones. */
    private void prepareAnticopy(PeigCoreIdRecord idRecord, Session session) throws Exception {
        engine.prepareAnticopy(idRecord, PeigCoreMath.doUkpAnticopyKey(session.key, idRecord.getSecurityProfile()));
        engine.anticopyIsPrepared(idRecord.getSpid());
    }

    /** Verifies the identity signature of a server message; refuses a missing or wrong one. */
    private static void checkServer(PeigCoreIdRecord idRecord, byte[] y, byte[] sY, byte[] schnorrE) throws Exception {
        boolean valid;
        try {
            if (sY == null) {
                valid = false;
            } else if (idRecord.getSecurityProfile().getMethodIndex() == APTypeName.AP_6_UKP3) {
                if (schnorrE == null) {
                    valid = false;
                } else {
                    PeigCoreSchnorr_KDF kdf = idRecord.doUkpVerifyKDF(schnorrE, sY, BigInteger.ONE);
                    valid = idRecord.doUkpVerifyFINAL(y, schnorrE, kdf);
                }
            } else {
                valid = idRecord.doUkpVerify(y, sY);
            }
        } catch (Exception e) {
            valid = false;
        }
        if (!valid) {
            throw refused();
        }
    }

    /** Verifies the session HMAC of a server message; refuses a missing or wrong one. */
    private static void checkSession(Session session, PeigCoreSecurityProfile p, byte[] y, byte[] sY) throws Exception {
        requireSession(session);
        if (sY == null || !PeigCoreMath.doSessionUkpVerify(y, sY, session.key, p)) {
            throw refused();
        }
    }

    /** sZ of a PEIG's second reply. */
    private static byte[] signSecond(Session session, PeigCoreIdRecord idRecord, byte[] z) throws Exception {
        if (idRecord.getSecurityProfile().getMethodIndex() == APTypeName.AP_6_UKP3) {
            return signSession(session, idRecord, z);
        }
        return idRecord.doUkpSign(z);
    }

    private static byte[] signSession(Session session, PeigCoreIdRecord idRecord, byte[] z) throws Exception {
        return PeigCoreMath.doSessionUkpSign(z, session.key, idRecord.getSecurityProfile());
    }

    private static byte[] encodeProof(PeigCoreSchnorrPeigProof proof) {
        byte[] e = proof.getE().toByteArray();
        byte[] s = proof.getS().toByteArray();
        byte[] length = new byte[] {(byte) (e.length >> 8), (byte) e.length};
        return Arrays.concatenateByteArrays(Arrays.concatenateByteArrays(length, e), s);
    }

    private static void requireSession(Session session) throws PeigSecondarySecurityException {
        if (session.key == null) {
            throw refused();
        }
    }

    private static PeigSecondarySecurityException refused() {
        return new PeigSecondarySecurityException("CRYPTO_ERR");
    }

    private static byte[] key(PubKeyType key) throws Exception {
        return PeigCoreR5Convertor_ref.doPeigPubKey(key);
    }

    private static void text(PeigCoreUkpY y, String value, PeigCoreSecurityProfile p) throws Exception {
        if (value != null) {
            y.update(value, coding(p));
        }
    }

    private static String inputType(PeigCore core) {
        PeigInputType type = core.getInputType();
        return type == null ? null : PeigCoreR5Convertor_ref.doR5PeigInputType(type);
    }

    private static String coding(PeigCoreSecurityProfile p) {
        return isEmpty(p.getSignatureCodingName()) ? PeigCoreConstants.PEIG_IMPLICIT_CODING : p.getSignatureCodingName();
    }

    private static boolean isCurve(String name) {
        return org.bouncycastle.jce.ECNamedCurveTable.getParameterSpec(name) != null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
