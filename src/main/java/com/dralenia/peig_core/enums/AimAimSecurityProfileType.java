/*
 * Resolves a string such as "do_signature", ignoring case, to one of two signature profile
 * constants, and returns AASP_UNKNOWN for null or unmatched input.
 */
package com.dralenia.peig_core.enums;

public enum AimAimSecurityProfileType {
    AASP_UNKNOWN(null),
    AASP_DO_SIGNATURE("DO_SIGNATURE"),
    AASP_VERIFY_SIGNATURE("VERIFY_SIGNATURE");

    private String value;

    private AimAimSecurityProfileType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * AASP_UNKNOWN is never matched inside the loop, since equalsIgnoreCase against its null value
     * is false.
     */
    public static AimAimSecurityProfileType create(final String value) {
        if (value != null) {
            for (AimAimSecurityProfileType t : AimAimSecurityProfileType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return AASP_UNKNOWN;
    }
}
