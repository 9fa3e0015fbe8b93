/*
 * Maps status strings and legacy int codes to constants. Each create scans values() in declaration
 * order and returns ID_RECORD_STATUS_UNKNOWN when nothing matches; string matching ignores case,
 * int matching is exact.
 */
package com.dralenia.peig_core.enums;

public enum IdRecordStatusType {
    ID_RECORD_STATUS_UNKNOWN(null, -1),
    ID_RECORD_STATUS_OFF("OFF", 0),
    ID_RECORD_STATUS_ON("ON", 1),
    ID_RECORD_STATUS_COPY_DETECTED("COPY_DETECTED", 2),
    ID_RECORD_STATUS_LF_ATTACKER_DETECTED("LF_ATTACKER_DETECTED", 4),
    ID_RECORD_STATUS_REMOVED("REMOVED", 5),
    ID_RECORD_STATUS_REVOKED("REVOKED", 6),
    ID_RECORD_STATUS_REFRESH_ENABLED("REFRESH_ENABLED", 7),
    ID_RECORD_STATUS_TOBE_REMOVED("TOBE_REMOVED", 8),
    ID_RECORD_STATUS_EMPTY_SOCKET("EMPTY_SOCKET", 9),
    /**
     * The string value is "EMPTY_CID", not the constant's suffix, so create("EMPTY_CYID") gives
     * ID_RECORD_STATUS_UNKNOWN.
     */
    ID_RECORD_STATUS_EMPTY_CYID("EMPTY_CID", 10),
    ID_RECORD_STATUS_TMP_REMOVED("TMP_REMOVED", 11);

    private String value;
    private int oldValue;

    IdRecordStatusType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static IdRecordStatusType create(String value) {
        if (value != null) {
            for (IdRecordStatusType irs : IdRecordStatusType.values()) {
                if (value.equalsIgnoreCase(irs.getValue())) {
                    return irs;
                }
            }
        }
        return IdRecordStatusType.ID_RECORD_STATUS_UNKNOWN;
    }

    /**
     * The codes run from 0 to 11 with 3 absent, so create(3), like create(12) or any negative
     * other than -1, falls through to ID_RECORD_STATUS_UNKNOWN.
     */
    public static IdRecordStatusType create(int oldValue) {
        for (IdRecordStatusType irs: IdRecordStatusType.values()) {
            if (oldValue == irs.getOldValue()) {
                return irs;
            }
        }
        return IdRecordStatusType.ID_RECORD_STATUS_UNKNOWN;
    }
}
