/*
 * Maps reference-status strings and legacy int codes to constants; both create methods scan in
 * declaration order and return LF_REFERENCE_STATUS_UNKNOWN on no match.
 */
package com.dralenia.peig_core.enums;

public enum LfReferenceStatusType {
    /**
     * Its null string never matches, while its -1 code does, so create(-1) returns it directly.
     */
    LF_REFERENCE_STATUS_UNKNOWN(null, -1),
    LF_REFERENCE_STATUS_ACTIVE("ACTIVE", 0),
    /**
     * Codes jump from 0 to 4, so 1 to 3 map to no status.
     */
    LF_REFERENCE_STATUS_ROLL_BACK("ROLL_BACK", 4),
    LF_REFERENCE_STATUS_REFRESH("REFRESH", 5),
    LF_REFERENCE_STATUS_TO_BE_INITED("TO_BE_INITED", 6);

    private String value;
    private int oldValue;

    LfReferenceStatusType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static LfReferenceStatusType create(String value) {
        if (value != null) {
            for (LfReferenceStatusType lfrst : LfReferenceStatusType.values()) {
                if (value.equalsIgnoreCase(lfrst.getValue())) {
                    return lfrst;
                }
            }
        }
        return LfReferenceStatusType.LF_REFERENCE_STATUS_UNKNOWN;
    }

    /**
     * Exact int comparison: create(5) gives LF_REFERENCE_STATUS_REFRESH, while create(2) or
     * create(7) gives LF_REFERENCE_STATUS_UNKNOWN.
     */
    public static LfReferenceStatusType create(int oldValue) {
        for (LfReferenceStatusType lfrt : LfReferenceStatusType.values()) {
            if (oldValue == lfrt.getOldValue()) {
                return lfrt;
            }
        }
        return LF_REFERENCE_STATUS_UNKNOWN;
    }
}
