package com.dralenia.peig_core.local_factor;

import com.dralenia.peig_core.enums.CryptoCodes;
import com.dralenia.peig_core.enums.SessionCipherTransformation;
import com.dralenia.peig_core.enums.TextCoding;

/**
 * The PEIG's own crypto parameters for its local factors and local data, with their defaults.
 * Algorithm names are the JCA names that PeigCryptoServices uses: AES/CBC/PKCS5Padding for the
 * local ciphers, HmacSHA256 for the key derivation, SHA-256 for the hashes, UTF-8 as text coding.
 * Key lengths are in bits, random lengths in bytes. Validity times and counts are unlimited, as
 * the security profile writes them.
 */
public class PeigLocalSecurityProfile {

    private static final String CIPHER = SessionCipherTransformation.AES_CBC_PKCS5PADDING.getValue();
    private static final String HMAC = CryptoCodes.CC_HMAC_SHA256.getValue();
    private static final String HASH = CryptoCodes.CC_HASH_SHA_256.getValue();

    private int localFactorMinPwdLength = 4;
    private int localFactorPwdRepeatDisabled = 2;

    public String getAuthVectorLocalEncryptionAlgorithm() {
        return CIPHER;
    }

    public String getAuthVectorLocalHwEncryptionAlgorithm() {
        return CIPHER;
    }

    public String getAuthVectorLocalEncryptionHmacAlgorithm() {
        return HMAC;
    }

    public int getAuthVectorLocalEncryptionKeyLength() {
        return 256;
    }

    public String getLocalEncryptionAlgorithm() {
        return CIPHER;
    }

    public String getLfSecretSyncEncryptionAlgorithm() {
        return CIPHER;
    }

    public String getLfSecretSyncHmacAlgorithm() {
        return HMAC;
    }

    public int getLfInternalPrimaryKeyLength() {
        return 256;
    }

    public String getLocalFactorCoding() {
        return TextCoding.UTF8.getValue();
    }

    public String getLocalFactorHashMethod() {
        return HASH;
    }

    public int getLocalFactorHashMethodRandomLength() {
        return 32;
    }

    public String getLocalFactorBluetoothHelperHashMethod() {
        return HASH;
    }

    /**
     * Milliseconds between two Bluetooth discoveries.
     */
    public long getCacheBluetoothInterval() {
        return 60 * 1000L;
    }

    public int getLocalFactorMinPwdLength() {
        return localFactorMinPwdLength;
    }

    public void setLocalFactorMinPwdLength(int localFactorMinPwdLength) {
        this.localFactorMinPwdLength = localFactorMinPwdLength;
    }

    public int getLocalFactorMaxPwdLength() {
        return 10;
    }

    /**
     * A picture is refused when the last this many chosen pictures are all the same one; 0 allows
     * any repeat.
     */
    public int getLocalFactorPwdRepeatDisabled() {
        return localFactorPwdRepeatDisabled;
    }

    public void setLocalFactorPwdRepeatDisabled(int localFactorPwdRepeatDisabled) {
        this.localFactorPwdRepeatDisabled = localFactorPwdRepeatDisabled;
    }

    public long getValidityTimeId() {
        return Long.MAX_VALUE;
    }

    public long getOrangeTimeId() {
        return Long.MAX_VALUE;
    }

    public int getValidityCountId() {
        return Integer.MAX_VALUE;
    }

    public int getOrangeCountId() {
        return Integer.MAX_VALUE;
    }

    public int getAsymetricKeyLenght() {
        return 2048;
    }

    public int getRandomStringLenght() {
        return 32;
    }

    public int getSymetricKeyLength() {
        return 256;
    }

    public int getReplicaKeyLenght() {
        return 256;
    }
}
