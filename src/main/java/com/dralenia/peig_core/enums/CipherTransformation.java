/*
 * Holds transformation strings for Cipher.getInstance(), and toString returns the same string.
 * create matches ignoring case and returns null, not a default constant, when the input is null or
 * unmatched.
 */
package com.dralenia.peig_core.enums;

/**
 * Cipher transformation (Cipher.getInstance()).
 */
public enum CipherTransformation implements Valuable {
    NONE("NONE"),
    RSA("RSA"),
    RSA_NONE_NONE("RSA/NONE/NOPADDING"),
    RSA_ECB_PKCS1PADDING("RSA/ECB/PKCS1PADDING"),
    DES_EDE("DESede"),
    AES_ECB_PKCS5PADDING("AES/ECB/PKCS5Padding"),
    DES_ECB_PKCS5PADDING("DES/ECB/PKCS5Padding"),
    DES_EDE_ECB_PKCS5PADDING("DESede/ECB/PKCS5Padding");

    private String value;

    private CipherTransformation(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public String toString() {
        return getValue();
    }

    /**
     * Since matching ignores case, "rsa/ecb/pkcs1padding" yields RSA_ECB_PKCS1PADDING; callers
     * must handle the null result.
     */
    public static CipherTransformation create(final String value) {
        if (value != null) {
            for (CipherTransformation transformation : CipherTransformation.values()) {
                if (value.equalsIgnoreCase(transformation.getValue())) {
                    return transformation;
                }
            }
        }

        return null;
    }
}
