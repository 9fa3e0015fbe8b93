/*
 * Maps a string or a legacy int code to a constant, with UNKNOWN as the fallback of both create
 * methods; as declared, UNKNOWN is the only constant.
 */
package com.dralenia.peig_core.enums;

public enum DefType {
    UNKNOWN(null, -1);

    private String value;
    private int oldValue;

    DefType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    /**
     * The only value is null, which never matches, so every call returns UNKNOWN.
     */
    public static DefType create(String value) {
        if (value != null) {
            for (DefType deft : DefType.values()) {
                if (value.equalsIgnoreCase(deft.getValue())) {
                    return deft;
                }
            }
        }
        return DefType.UNKNOWN;
    }

    /**
     * Returns UNKNOWN for every code as well, whether -1 matches it or the loop falls through.
     */
    public static DefType create(int oldValue) {
        for (DefType deft : DefType.values()) {
            if (oldValue == deft.getOldValue()) {
                return deft;
            }
        }
        return DefType.UNKNOWN;
    }

    @Override
    @Deprecated
    public String toString() {
        // Returns null for UNKNOWN, so string concatenation prints "null".
        return getValue();
    }



}
