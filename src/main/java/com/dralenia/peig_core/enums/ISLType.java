/*
 * Each constant has a string value and a legacy int code; the two create overloads resolve either
 * form, with ISL_UNKNOWN as the fallback.
 */
package com.dralenia.peig_core.enums;

public enum ISLType {
    ISL_UNKNOWN(null, -1),
    ISL_LAC("LAC", 2),
    /**
     * The constant name and its value differ: create("UCP") returns AKTM_UKP, while create("UKP")
     * returns ISL_UNKNOWN.
     */
    AKTM_UKP("UCP", 3);

    public static int REPLICA_KEY_LENGTH_DEPRECATED = 24;
    public static int OLD_PEIG_REPLICA_KEY_LENGTH_DEPRECATED = 5;

    private String value;
    private int oldValue;

    ISLType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static ISLType create(String value) {
        if (value != null) {
            for (ISLType i : ISLType.values()) {
                if (value.equalsIgnoreCase(i.getValue())) {
                    return i;
                }
            }
        }
        return ISLType.ISL_UNKNOWN;
    }

    /**
     * Codes 0, 1 and any other unlisted code give ISL_UNKNOWN; -1 matches it directly.
     */
    public static ISLType create(int startID) {
        for (ISLType i : ISLType.values()) {
            if (startID == i.getOldValue()) {
                return i;
            }
        }
        return ISLType.ISL_UNKNOWN;
    }
}
