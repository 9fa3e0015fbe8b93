/*
 * Lists anti-copy check outcomes with string codes and unique integer codes from 0 to 4; both
 * create methods return ANTI_COPY_RESULT_UNKNOWN when nothing matches.
 */
package com.dralenia.peig_core.enums;

public enum AntiCopyResultType {
    ANTI_COPY_RESULT_UNKNOWN(null, -1),
    ANTI_COPY_RESULT_OK("OK", 0),
    /**
     * Here PEIG_FAILURE is 1 and AIM_FAILURE is 2, the reverse of AntiCopyModeType, where
     * AIM_FAILURE is 1 and PEIG_FAILURE is 2; an integer code cannot be carried from one enum to
     * the other unchanged.
     */
    ANTI_COPY_RESULT_PEIG_FAILURE("PEIG_FAILURE", 1),
    ANTI_COPY_RESULT_AIM_FAILURE("AIM_FAILURE", 2),
    ANTI_COPY_RESULT_COPY_IDENTIFIED("COPY_IDENTIFIED", 3),
    ANTI_COPY_RESULT_MISSING_DATA("MISSING_DATA", 4);


    private String value;
    private int oldValue;

    private AntiCopyResultType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static AntiCopyResultType create(final String value) {
        if (value != null) {
            for (AntiCopyResultType t : AntiCopyResultType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return ANTI_COPY_RESULT_UNKNOWN;
    }

    /**
     * For example, 3 returns ANTI_COPY_RESULT_COPY_IDENTIFIED, and 5 returns the unknown constant.
     */
    public static AntiCopyResultType create(final int oldValue) {
        for (AntiCopyResultType t : AntiCopyResultType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return ANTI_COPY_RESULT_UNKNOWN;
    }
}
