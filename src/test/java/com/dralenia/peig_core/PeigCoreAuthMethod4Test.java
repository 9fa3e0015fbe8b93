package com.dralenia.peig_core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.dralenia.env.PeigCoreEnv;
import com.dralenia.env.PeigCoreIOEnv;
import com.dralenia.env.PeigCoreR5ConvertorCN1;
import com.dralenia.env.PeigCoreR5Convertor_ref;
import com.dralenia.env.PeigCoreStoreEnv;
import com.dralenia.env.PeigCoreSystemIO;
import com.dralenia.env.PeigSystemIO;
import com.dralenia.exception.PeigSecondarySecurityException;
import com.dralenia.iface.ADUCIDresponse;
import com.dralenia.iface.Iu1RType;
import com.dralenia.iface.Iu2Type;
import com.dralenia.iface.PubKeyType;
import com.dralenia.peig_core.enums.AOType;
import com.dralenia.peig_core.enums.APTypeName;
import com.dralenia.peig_core.enums.EOPTypeName;
import com.dralenia.peig_core.enums.LocalFactorTechnology;
import com.dralenia.peig_core.enums.PeigCoreMessageCode;
import com.dralenia.peig_core.enums.PeigObjectMethod;
import com.dralenia.peig_core.enums.PeigReturnCode;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBackupData;
import com.dralenia.peig_core.local_factor.PeigLocalFactorBaseRecord;
import com.dralenia.peig_core.local_factor.PeigLocalFactorExchange;
import com.dralenia.peig_core.local_factor.PeigLocalFactorTimeLock;
import com.dralenia.peig_core.local_factor.PeigLocalSecurityProfile;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * The login exchange of PeigCoreAuthMethod4 against a server played by the test: iu1r, iu2 signed
 * with the service's RSA key, then the session encryption of ext object parameters.
 */
public class PeigCoreAuthMethod4Test {

    private static final String SPID = "sp.example";

    private PeigCore core;
    private PeigCoreAuthMethod4 method;
    private PeigCoreIdRecord record;
    private KeyPair serviceKeys;

    @Before
    public void setUp() throws Exception {
        PeigCoreSystemIO.setInstance(new PeigSystemIO());
        PeigCoreR5Convertor_ref.instance = new PeigCoreR5ConvertorCN1();
        core = new PeigCore(0, new PeigCoreEnv(new MemoryStore(), new SilentIO()), null);
        method = core.getEngine().getAuthMethod4();
        core.getEngine().setStatusPeig(PeigReturnCode.PEIG_RC_OK);

        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        serviceKeys = rsa.generateKeyPair();
        record = new PeigCoreIdRecord();
        record.initLACIdRecord(profile(), new byte[8], SPID.toCharArray(), serviceKeys.getPublic().getEncoded(), 0, null, core.getMemory());
    }

    /** The profile of an AP_4 identity with an ECDH session key. */
    private static PeigCoreSecurityProfile profile() {
        PeigCoreSecurityProfile p = new PeigCoreSecurityProfile();
        p.setMethodIndex(APTypeName.AP_4_UKP);
        p.setVerificationMethod(APTypeName.AP_4_UKP);
        p.setIdentificatorLength(16);
        p.setValidityTime(Long.MAX_VALUE);
        p.setOrangeTime(Long.MAX_VALUE);
        p.setValidityCount(Integer.MAX_VALUE);
        p.setOrangeCount(Integer.MAX_VALUE);
        p.setHashAlgorithm("SHA-256");
        p.setAsymetricKeyAlgorithm("RSA");
        p.setAsymetricKeySize(1024);
        p.setSignatureAlgorithm("SHA256withRSA");
        p.setCipherTransformation("RSA/ECB/PKCS1Padding");
        p.setRandomStringLength(16);
        p.setAuthKeyLength(16);
        p.setInitKeyAgreementAlgorithmName("ECDH/TlsPremasterSecret");
        p.setSessionCipherTransformationName("AES/CBC/PKCS5Padding");
        p.setHmacAlgorithmName("HmacSHA256");
        p.setSymetricKeyLength(128);
        p.setSignatureCodingName("UTF-8");
        p.setECGenParameterSpec("secp256r1");
        return p;
    }

    /** The server's iu2 answering iu1r; signed with the given key, or unsigned when it is null. */
    private ADUCIDresponse iu2(KeyPair signer) throws Exception {
        Iu1RType iu1r = method.iu1(record).getIu1R();
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        byte[] dhpuk2 = ec.generateKeyPair().getPublic().getEncoded();

        Iu2Type iu2 = new Iu2Type();
        iu2.setSpId(SPID);
        PubKeyType key = new PubKeyType();
        key.setKeyValue(dhpuk2);
        iu2.setDhpuk2(key);
        if (signer != null) {
            byte[] y = new PeigCoreUkpY().update("IU2", "UTF-8").update(SPID, "UTF-8").update(dhpuk2)
                    .update(record.getUid()).update(iu1r.getRs2()).update(iu1r.getDhpuk1().getKeyValue()).getY();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signer.getPrivate());
            signature.update(y);
            iu2.setSY(signature.sign());
        }
        ADUCIDresponse response = new ADUCIDresponse();
        response.setIu2(iu2);
        return response;
    }

    @Test
    public void profileAcceptedOnlyWithTheAlgorithmsTheMethodNeeds() {
        assertEquals(APTypeName.AP_4_UKP, PeigCoreMath.getAuthMethod(profile()));

        PeigCoreSecurityProfile withoutHmac = profile();
        withoutHmac.setHmacAlgorithmName(null);
        assertEquals(APTypeName.AP_UNKNOWN, PeigCoreMath.getAuthMethod(withoutHmac));
    }

    @Test
    public void sealedParameterOpensAndTamperedOneIsRefused() throws Exception {
        method.iu2check(record, iu2(serviceKeys), "IU");
        byte[] plain = "POMP_SYNC_LF_REFERENCE".getBytes("UTF-8");

        byte[] sealed = method.encryptMessage(plain, record);
        assertFalse(new String(sealed, "ISO-8859-1").contains("POMP_SYNC"));
        assertArrayEquals(plain, method.decryptMessage(sealed, record));

        sealed[20] ^= 1;
        try {
            method.decryptMessage(sealed, record);
            fail("a tampered parameter was opened");
        } catch (PeigSecondarySecurityException expected) {
        }
    }

    @Test
    public void serverMessageWithoutTheServiceSignatureIsRefused() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(1024);
        for (ADUCIDresponse forged : new ADUCIDresponse[] {iu2(rsa.generateKeyPair()), iu2(null)}) {
            try {
                method.iu2check(record, forged, "IU");
                fail("a server message that is not signed by the service was accepted");
            } catch (PeigSecondarySecurityException expected) {
            }
        }
        // nothing is decrypted without the session that only a checked message opens
        try {
            method.encryptMessage(new byte[] {1}, record);
            fail("a session key was set by a refused message");
        } catch (PeigSecondarySecurityException expected) {
        }
    }

    /** A store that keeps everything in memory. */
    private static final class MemoryStore extends PeigCoreStoreEnv {
        @Override public int syncMemory() { return 1; }
        @Override public int syncStore() { return 1; }
        @Override public boolean isStandbyMode() { return false; }
    }

    /** User I/O that is never asked anything in these exchanges. */
    private static final class SilentIO extends PeigCoreIOEnv {
        @Override public void addEntropySeed(byte[] seed) { }
        @Override public void addEntropySeed(long seed) { }
        @Override public PeigReturnCode sendSms(String mobileNumber, String smsText, int sendMethod) { return null; }
        @Override public byte[] getEntropySeed() { return null; }
        @Override public PeigLocalFactorBackupData getLocalFactorBackupData(String lfClassId) { return null; }
        @Override public boolean setLocalFactorBackupData(PeigLocalFactorBackupData backupData) { return false; }
        @Override public List<byte[]> getFamiliarizationStory(int storyId, int numOfImages, byte[][] images) { return null; }
        @Override public byte[] createFamiliarizationStory(int storyId, int storyLength, byte[][] familiarizationImages) { return null; }
        @Override public void displayLocalLoginMessage(String title, String message) { }
        @Override public int verifyAction(AOType type, PeigObjectMethod method, char[] pin, int timeout) { return 0; }
        @Override public void updateBrowserControl(char[] sp, String action, String title, String text, int timeout) { }
        @Override public int getCurrentUserProfile(char[] pin) { return 0; }
        @Override public void newDisplaySP(byte[] sp, char[] message, char[] oldPin, char[] newPin, int profile) { }
        @Override public void changeDisplaySP(byte[] sp, char[] message, char[] oldPin, char[] newPin, int profile) { }
        @Override public void deleteDisplaySP(char[] sp, int profile) { }
        @Override public void showDisplay(char[] oldPin, String confirmMessage, int profile) { }
        @Override public boolean confirmGenericTransaction(char[] sp, String transaction) { return false; }
        @Override public char[] confirmGenericTransactionWithSelection(char[] sp, String transaction, List<PeigCoreAimIdRecord> appList) { return null; }
        @Override public void finishAuthnectication(PeigCoreMessageCode messageCode, boolean offline, char[] userSp, String messageHtml, int profile) { }
        @Override public PeigCorePeigId getPeigId() { return null; }
        @Override public PeigCoreSecurityProfile getSecurityParameters(APTypeName securityProfileCode, int lfCnt) { return null; }
        @Override public PeigCoreExtObjectProfile getExtObjectParameters(EOPTypeName extObjectProfileCode, int lfCnt) { return null; }
        @Override public void enforceHomeAim(char[] sp, String message, int profile) { }
        @Override public boolean confirmGenericOffLineTransaction(char[] sp, String transaction, String securityDescription) { return false; }
        @Override public boolean localFactorDeleted(String name) { return false; }
        @Override public String getPushToken() { return null; }
        @Override public PeigLocalFactorExchange getPersonalFactor(PeigLocalFactorBaseRecord msg, int lfCnt) { return null; }
        @Override public PeigLocalFactorExchange getNewPersonalFactor(PeigLocalSecurityProfile profile, int lfCnt) { return null; }
        @Override public PeigLocalFactorExchange getComfortFactor(PeigLocalFactorBaseRecord personalFactor, PeigLocalFactorBaseRecord comfortFactor, int lfCnt) { return null; }
        @Override public void setRecallConfirmReplica(boolean b) { }
        @Override public boolean confirmReplica(PeigCoreMessageCode messageCode, byte[] sp, int length, List<byte[]> replica) { return false; }
        @Override public void displayOffLineAuthData(PeigCoreOffLineLoginData authData) { }
        @Override public void startDisplayActivity(String text) { }
        @Override public void displayLfCommunicationProblem(List<String> info) { }
        @Override public boolean displayLfDeleteConfirmation(String details) { return false; }
        @Override public boolean displayLfMergeConfirmation(String info, String dest, int lfLocked) { return false; }
        @Override public void startLocalCommunication(PeigCoreInput profileLF) { }
        @Override public void displayUidWait() { }
        @Override public void finishLocalCommunication() { }
        @Override public boolean isPeigOnLine() { return false; }
        @Override public byte[] getHwIdentification(int type) { return null; }
        @Override public Process exec(String[] command) throws IOException { return null; }
        @Override public void showGenericMessage(String string) { }
        @Override public List<LocalFactorTechnology> getAvailableComfortFactorTechnology(int personalFactorHint) { return null; }
        @Override public PeigLocalFactorExchange getNewComfortFactor(List<LocalFactorTechnology> technology, PeigLocalSecurityProfile profile, int lfCnt) { return null; }
        @Override public void displayLfMissingReplica(List<String> replica) { }
        @Override public List<PeigCoreLocalCheckResult> doLocalCheck() { return null; }
        @Override public void displayLockedLF(PeigLocalFactorTimeLock timeLock) { }
        @Override public void displayEmergencyWarning(PeigCoreMessageCode messageCode) { }
        @Override public boolean isBtDeviceVisible(int lfCnt) { return false; }
    }
}
