/*
 * Lists signing algorithm names in the Java standard algorithm-name form, read as strings through
 * getValue and toString. NONE stands for no signature, and HmacSHA256 is a keyed MAC rather than a
 * public-key signature.
 */
package com.dralenia.peig_core.enums;

public enum SignatureAlgorithm implements Valuable{

    NONE("NONE"),

    MD5_WITH_RSA("MD5withRSA"),
    SHA1_WITH_RSA("SHA1withRSA"),
    SHA224W_WITH_RSA("SHA224withRSA"),
    SHA256_WITH_RSA("SHA256withRSA"),
    SHA384_WITH_RSA("SHA384withRSA"),
    SHA512_WITH_RSA("SHA512withRSA"),

    SHA1_WITH_DSA("SHA1withDSA"),

    HMAC_SHA256("HmacSHA256"),

    SHA256_WITH_ECDSA("SHA256withECDSA"),
    SHA384_WITH_ECDSA("SHA384withECDSA"),
    SHA512_WITH_ECDSA("SHA512withECDSA");

    private String value;

    private SignatureAlgorithm(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.getValue();
    }

    /**
     * Matching ignores case, and the method returns null, not NONE, for unmatched or null input.
     * "sha256withrsa" yields SHA256_WITH_RSA.
     */
    public static SignatureAlgorithm create(String val) {
        if (val != null) {
            for (SignatureAlgorithm b : SignatureAlgorithm.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return null;
    }
}
