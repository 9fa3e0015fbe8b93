package com.dralenia.peig_core.enums;

/**
 * What the app does when a process has ended.
 */
public enum PeigFinalActionType {
    NOTHING_TO_DO("NOTHING_TO_DO"),
    OPEN_URL("OPEN_URL"),
    BACK_TO_CALLER("BACK_TO_CALLER"),
    SEND_URL_CMD("SEND_URL_CMD"),
    CLOSE_PEIG("CLOSE_PEIG"),
    BACK_TO_READER("BACK_TO_READER"),
    USE_PEIG_GUI("USE_PEIG_GUI"),
    OPEN_INTERNAL_BROWSER("OPEN_INTERNAL_BROWSER"),
    OPEN_SECURED_INTERNAL_BROWSER("OPEN_SECURED_INTERNAL_BROWSER"),
    ERROR_PROCESSOR_CONTROL("ERROR_PROCESSOR_CONTROL"),
    VERSION_3_1_COMPATIBILITY("VERSION_3_1_COMPATIBILITY");

    private String value;

    PeigFinalActionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null or unmatched input falls back to NOTHING_TO_DO. Matching ignores case.
     */
    public static PeigFinalActionType create(String value) {
        if (value != null) {
            for (PeigFinalActionType v : PeigFinalActionType.values()) {
                if (value.equalsIgnoreCase(v.getValue())) {
                    return v;
                }
            }
        }
        return NOTHING_TO_DO;
    }
}
