/*
 * Maps factor-type strings and legacy int codes to constants, with two create overloads that fall
 * back to LOCAL_FACTOR_TYPE_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum LocalFactorType {
    LOCAL_FACTOR_TYPE_UNKNOWN(null, -1),

    /**
     * Separate from the unknown fallback: "NONE" or 0 selects this constant, while null or -1
     * gives LOCAL_FACTOR_TYPE_UNKNOWN.
     */
    LOCAL_FACTOR_TYPE_NONE("NONE", 0),

    LOCAL_FACTOR_TYPE_STANDARD("STANDARD", 1),
    LOCAL_FACTOR_TYPE_STRONG("STRONG", 2);

    private String value;
    private int oldValue;

    LocalFactorType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static LocalFactorType create(String value) {
        if (value != null) {
            for (LocalFactorType lft : LocalFactorType.values()) {
                if (value.equalsIgnoreCase(lft.getValue())) {
                    return lft;
                }
            }
        }
        return LocalFactorType.LOCAL_FACTOR_TYPE_UNKNOWN;
    }

    /**
     * Codes are 0 to 2, plus -1 for unknown; create(1) gives LOCAL_FACTOR_TYPE_STANDARD and
     * create(3) gives LOCAL_FACTOR_TYPE_UNKNOWN.
     */
    public static LocalFactorType create(int oldValue) {
        for (LocalFactorType lft : LocalFactorType.values()) {
            if (oldValue == lft.getOldValue()) {
                return lft;
            }
        }
        return LocalFactorType.LOCAL_FACTOR_TYPE_UNKNOWN;
    }
}
