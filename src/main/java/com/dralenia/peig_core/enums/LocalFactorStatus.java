/*
 * Maps status strings to constants; create matches ignoring case and returns
 * LOCAL_FACTOR_STATUS_UNKNOWN for null or unmatched input.
 */
package com.dralenia.peig_core.enums;

public enum LocalFactorStatus {
    LOCAL_FACTOR_STATUS_UNKNOWN(null),
    /**
     * Distinct from the unknown fallback: create("none") returns this constant, while
     * create("other") returns LOCAL_FACTOR_STATUS_UNKNOWN.
     */
    LOCAL_FACTOR_STATUS_NONE("NONE"),
    LOCAL_FACTOR_STATUS_ON_THE_AIM("ON_THE_AIM"),
    LOCAL_FACTOR_STATUS_ON_OTHER_AIM("ON_OTHER_AIM");

    private String value;

    LocalFactorStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LocalFactorStatus create(String value) {
        if (value != null) {
            for (LocalFactorStatus lfs : LocalFactorStatus.values()) {
                if (value.equalsIgnoreCase(lfs.getValue())) {
                    return lfs;
                }
            }
        }
        return LocalFactorStatus.LOCAL_FACTOR_STATUS_UNKNOWN;
    }

}
