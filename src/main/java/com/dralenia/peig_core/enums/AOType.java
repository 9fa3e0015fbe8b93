package com.dralenia.peig_core.enums;

/**
 * Access Object Type
 */
public enum AOType {
    /**
     * The null value means create never matches this by text. It is only the fallback for null or
     * unrecognised input.
     */
    AO_UNKNOWN(null),
    // INIT operation actions
    /** for INIT */
    AO_INIT("init"),
    // OPEN operation actions
    /** for OPEN */
    AO_OPEN("open"),
    // CHANGE operation actions
    /** for CHANGE */
    AO_CHANGE("change"),
    // DELETE operation actions
    /** for DELETE */
    AO_DELETE("delete"),
    // REINIT operation actions
    /** for REINIT */
    AO_REINIT("reinit"),
    // RECHANGE operation actions
    /** for RECHANGE */
    AO_RECHANGE("rechange"),
    // EXUSE operation actions
    /** for EXUSE */
    AO_XUSE("exuse"),
    // OTP verification operation actions
    /** for OTP verification */
    AO_OTP_VERIFICATION("OTPverification"),
    // Force Open operation actions
    /** for forced open */
    AO_FORCED_OPEN("forcedOpen"),
    // Force Exuse operation actions
    /** for forced exuse */
    AO_FORCED_XUSE("forcedExuse"),
    // AIO operations
    /** for auto change */
    AIO_ACHANGE("autoChange"),
    /** for secondary link */
    AIO_SECONDARY_LINK("secondaryLink"),
    /** for none */
    AIO_NONE("none"),
    /** for secondary xuse */
    AIO_SECONDARY_XUSE("secondaryXuse");

    private String value;

    private AOType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Matches the wire value, not the constant name, and ignores case. Both "OTPVERIFICATION" and
     * "otpverification" give AO_OTP_VERIFICATION; "AO_OPEN" gives AO_UNKNOWN.
     */
    public static AOType create(final String value) {
        if (value != null) {
            for (AOType t : values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return AO_UNKNOWN;
    }
}
