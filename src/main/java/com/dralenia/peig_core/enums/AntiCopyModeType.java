/*
 * Maps anti-copy modes to string and integer codes, and resolves either code back through linear
 * scans of values() that fall back to ANTI_COPY_MODE_UNKNOWN on null or no match.
 */
package com.dralenia.peig_core.enums;

public enum AntiCopyModeType {
    ANTI_COPY_MODE_UNKNOWN(null, -1),
    ANTI_COPY_MODE_STANDARD("STANDARD", 0),
    ANTI_COPY_MODE_AIM_FAILURE("AIM_FAILURE", 1),
    ANTI_COPY_MODE_PEIG_FAILURE("PEIG_FAILURE", 2);

    private String value;
    private int oldValue;

    private AntiCopyModeType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static AntiCopyModeType create(final String value) {
        if (value != null) {
            for (AntiCopyModeType t : AntiCopyModeType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return ANTI_COPY_MODE_UNKNOWN;
    }

    /**
     * Codes run from 0 to 2, plus -1 for unknown; e.g. 1 gives ANTI_COPY_MODE_AIM_FAILURE, while 3
     * gives ANTI_COPY_MODE_UNKNOWN.
     */
    public static AntiCopyModeType create(final int oldValue) {
        for (AntiCopyModeType t : AntiCopyModeType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return ANTI_COPY_MODE_UNKNOWN;
    }
}
