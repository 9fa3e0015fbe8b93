package com.dralenia.peig_core.enums;

/**
 * Asymmetric key algorithm.
 */
public enum AsymmetricKeyAlgorithm implements Valuable {

    /**
     * for NONE
     */
    NONE("NONE"),
    /**
     * for RSA - Rivest, Shamir, Adleman
     */
    RSA("RSA"),
    /**
     * for DSA - Digital Signature Algorithm
     */
    DSA("DSA"),
    /**
     * for EC - Elliptic Curve
     */
    EC("EC"),
    /**
     * for ECDSA - Elliptic Curve Digital Signature Algorithm
     */
    ECDSA("ECDSA"),
    /**
     * for INTERNAL
     */
    INTERNAL("INTERNAL");

    private String value;

    AsymmetricKeyAlgorithm(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    /**
     * Yields the value rather than name(). Here every value equals its constant name, so both
     * print the same.
     */
    @Override
    public String toString() {
        return getValue();
    }

    /**
     * Unmatched or null input returns null rather than a fallback constant, so callers must check
     * for null. Matching ignores case: "rsa" gives RSA.
     */
    public static AsymmetricKeyAlgorithm create(final String value) {
        if (value != null) {
            for (AsymmetricKeyAlgorithm algorithm : AsymmetricKeyAlgorithm.values()) {
                if (value.equalsIgnoreCase(algorithm.getValue())) {
                    return algorithm;
                }
            }
        }

        return null;
    }
}
