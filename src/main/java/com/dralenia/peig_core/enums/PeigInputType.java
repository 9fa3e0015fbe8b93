package com.dralenia.peig_core.enums;

/**
 * The channel that started a process. The value, the constant name, goes on the wire as
 * peigInputType and into the signed UKP data.
 */
public enum PeigInputType {
    PEIG_INP_TYPE_UNKNOWN("PEIG_INP_TYPE_UNKNOWN"),
    PEIG_INP_TYPE_URI_SCHEMA("PEIG_INP_TYPE_URI_SCHEMA"),
    PEIG_INP_TYPE_QR_CODE("PEIG_INP_TYPE_QR_CODE"),
    PEIG_INP_TYPE_COMMAND_LINE("PEIG_INP_TYPE_COMMAND_LINE"),
    PEIG_INP_TYPE_INTERNAL_BROWSER("PEIG_INP_TYPE_INTERNAL_BROWSER"),
    PEIG_INP_TYPE_LOCAL("PEIG_INP_TYPE_LOCAL"),
    PEIG_INP_TYPE_PEIG_GUI("PEIG_INP_TYPE_PEIG_GUI"),
    PEIG_INP_TYPE_ANDROID_URI_SCHEMA("PEIG_INP_TYPE_ANDROID_URI_SCHEMA"),
    PEIG_INP_TYPE_ANDROID_QR_CODE("PEIG_INP_TYPE_ANDROID_QR_CODE"),
    PEIG_INP_TYPE_ANDROID_NATIVE("PEIG_INP_TYPE_ANDROID_NATIVE"),
    PEIG_INP_TYPE_ANDROID_PUSH_NOTIFICATION("PEIG_INP_TYPE_ANDROID_PUSH_NOTIFICATION"),
    PEIG_INP_TYPE_IOS_URI_SCHEMA("PEIG_INP_TYPE_IOS_URI_SCHEMA"),
    PEIG_INP_TYPE_IOS_QR_CODE("PEIG_INP_TYPE_IOS_QR_CODE"),
    PEIG_INP_TYPE_IOS_PUSH_NOTIFICATION("PEIG_INP_TYPE_IOS_PUSH_NOTIFICATION");

    private String value;

    PeigInputType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unmatched input yields PEIG_INP_TYPE_UNKNOWN. Matching ignores case.
     */
    public static PeigInputType create(String value) {
        if (value != null) {
            for (PeigInputType v : PeigInputType.values()) {
                if (value.equalsIgnoreCase(v.getValue())) {
                    return v;
                }
            }
        }
        return PEIG_INP_TYPE_UNKNOWN;
    }
}
