/*
 * Names key-agreement setups as slash-joined strings: an agreement algorithm, then cipher, mode
 * and padding where given. create resolves a string to its constant, ignoring case.
 */
package com.dralenia.peig_core.enums;

public enum KeyAgreementAlgorithm implements Valuable {
    NONE("NONE"),
    DH_DES_EDE_ECB_PKCS5PADDING("DH/DESede/ECB/PKCS5Padding"),
    DH_AES_ECB_PKCS5PADDING("DH/AES/ECB/PKCS5Padding"),
    ECDH_AES_ECB_PKCS5PADDING("ECDH/AES/ECB/PKCS5Padding"),
    ECDH_TLS_PREMASTER_SECRET("ECDH/TlsPremasterSecret"),
    ECDH_AES_CBC_PKCS5PADDING("ECDH/AES/CBC/PKCS5Padding"),
    ECDH_AES("ECDH/AES");

    private String value;
    KeyAgreementAlgorithm(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getValue();
    }

    public static KeyAgreementAlgorithm create(String str) {
        if (str != null) {
            for (KeyAgreementAlgorithm ag: KeyAgreementAlgorithm.values()) {
                if (str.equalsIgnoreCase(ag.getValue())) {
                    return ag;
                }
            }
        }
        // No match or null input yields null here, not a fallback constant; NONE is returned only
        // for the string "none".
        return null;
    }
}
