/*
 * Pairs each constant with a standard cryptographic name string (hashes, HMACs, ciphers, modes,
 * paddings, key algorithms, curve names), read back through getValue. create maps a string back to
 * its constant by a case-insensitive scan in declaration order, and falls back to CC_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum CryptoCodes {
    /**
     * Its null value can never equal a string under equalsIgnoreCase, so create reaches this
     * constant only as its fallback.
     */
    CC_UNKNOWN(null),
    /**
     * Undashed and dashed spellings are separate constants, so create keeps the caller's spelling:
     * "sha-1" yields CC_HASH_SHA_1, not CC_HASH_SHA1.
     */
    CC_HASH_SHA1("SHA1"),
    CC_HASH_SHA_1("SHA-1"),
    CC_HASH_MD5("MD5"),
    CC_HASH_MD_5("MD-5"),
    CC_HASH_SHA224("SHA224"),
    /**
     * The dashed form of CC_HASH_SHA224, so create("SHA-224") returns this constant.
     */
    CC_HASH_SHA_224("SHA-224"),
    CC_HASH_SHA256("SHA256"),
    CC_HASH_SHA_256("SHA-256"),
    CC_HASH_SHA384("SHA384"),
    CC_HASH_SHA_384("SHA-384"),
    CC_HASH_SHA512("SHA512"),
    CC_HASH_SHA_512("SHA-512"),
    CC_HMAC_SHA1("HmacSHA1"),
    CC_HMAC_SHA256("HmacSHA256"),
    CC_HMAC_SHA384("HmacSHA384"),
    CC_HMAC_SHA512("HmacSHA512"),
    CC_SC_DES("DES"),
    CC_SC_3DES("DESede"),
    CC_SC_AES("AES"),
    CC_MODE_ECB("ECB"),
    CC_MODE_CBC("CBC"),
    CC_MODE_GCM("GCM"),
    CC_PADDING_PKCS5("PKCS5Padding"),
    CC_PADDING_PKCS1("PKCS1Padding"),
    CC_NO_PADDING("NoPadding"),
    CC_AC_DSA("DSA"),
    CC_AC_RSA("RSA"),
    CC_AC_EC("EC"),
    CC_AC_ECDSA("ECDSA"),
    CC_KA_DH("DH"),
    CC_KA_ECDH("ECDH"),
    CC_SC_TLS_PREMASTER("TlsPremasterSecret"),
    CC_ECC_P_224("secp224r1"),
    CC_ECC_B_233("sect233r1"),
    CC_ECC_K_233("sect233k1"),
    CC_ECC_P_256("secp256r1"),
    CC_ECC_B_283("sect283r1"),
    CC_ECC_K_283("sect283k1"),
    CC_ECC_P_384("secp384r1"),
    CC_ECC_B_409("sect409r1"),
    CC_ECC_K_409("sect409k1"),
    CC_ECC_P_521("secp521r1"),
    CC_ECC_B_571("sect571r1"),
    CC_ECC_K_571("sect571k1"),
    CC_NONE("none");

    private String value;
    CryptoCodes(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or an unmatched name, such as "SHA3", gives CC_UNKNOWN rather than null.
     */
    public static CryptoCodes create(String value) {
        if (value != null) {
            for (CryptoCodes cc : CryptoCodes.values()) {
                if (value.equalsIgnoreCase(cc.getValue())) {
                    return cc;
                }
            }
        }
        return CryptoCodes.CC_UNKNOWN;
    }

}
