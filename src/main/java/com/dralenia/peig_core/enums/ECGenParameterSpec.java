/*
 * Pairs each elliptic-curve constant with a short display name (getValue, also used by toString)
 * and a named-curve identifier (getInternalValue). create looks up only the short name and ignores
 * case.
 */
package com.dralenia.peig_core.enums;

public enum ECGenParameterSpec implements Valuable {
    NONE("NONE", "NONE"),
    CC_ECC_P_224("P-224", "secp224r1"),
    CC_ECC_B_233("B-233", "sect233r1"),
    CC_ECC_K_233("K-233", "sect233k1"),
    CC_ECC_P_256("P-256", "secp256r1"),
    CC_ECC_B_283("B-283", "sect283r1"),
    CC_ECC_K_283("K-283", "sect283k1"),
    CC_ECC_P_384("P-384", "secp384r1"),
    CC_ECC_P_521("P-521", "secp521r1"),
    CC_ECC_PR_256("PR-256", "prime256v1");

    private String value;
    private String internalValue;
    ECGenParameterSpec(String value, String internalValue) {
        this.value = value;
        this.internalValue = internalValue;
    }

    @Override
    public String getValue() {
        return value;
    }

    public String getInternalValue() {
        return internalValue;
    }

    @Override
    public String toString() {
        return getValue();
    }

    /**
     * Only short names match: create("p-256") gives CC_ECC_P_256, while create("secp256r1") or
     * null gives null, not NONE, so callers must check for null.
     */
    public static ECGenParameterSpec create(String value) {
        if (value != null) {
            for (ECGenParameterSpec es : ECGenParameterSpec.values()) {
                if (value.equalsIgnoreCase(es.getValue())) {
                    return es;
                }
            }
        }
        return null;
    }

}
