/*
 * Names session encryption transformations as strings in the Java Cipher algorithm/mode/padding
 * form, with NONE for no transformation. getValue meets the Valuable contract, and toString
 * returns the same string.
 */
package com.dralenia.peig_core.enums;

public enum SessionCipherTransformation implements Valuable{

    NONE("NONE"),
    AES_CBC_PKCS5PADDING("AES/CBC/PKCS5Padding"),
    DES_ECB_PKCS5PADDING("DES/ECB/PKCS5Padding"),
    DES_EDE_CBC_PKCS5PADDING("DESede/CBC/PKCS5Padding"),
    DES_EDE("DESede"),
    DES_CBC_PKCS5PADDING("DES/CBC/PKCS5Padding"),
    AESgcm("AES/GCM/NoPadding");

    private String value;

    private SessionCipherTransformation(String value) {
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
     * Returns null, not NONE, when nothing matches, so callers must check for null.
     * "aes/gcm/nopadding" matches AESgcm, and "none" matches NONE.
     */
    public static SessionCipherTransformation create(String val) {
        if (val != null) {
            for (SessionCipherTransformation b : SessionCipherTransformation.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return null;
    }
}
