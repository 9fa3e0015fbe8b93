/*
 * Gives each constant a string code and an integer code, with two create lookups that scan
 * values() in declaration order and return AP_UNKNOWN when nothing matches.
 */
package com.dralenia.peig_core.enums;

public enum APTypeName {
    AP_UNKNOWN(null, -1),
    AP_4_UKP("UCP", 4),
    AP_5_UKP2("UCP2", 5),
    AP_6_UKP3("UCP3", 6);

    private String value;
    private int oldValue;

    private APTypeName(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static APTypeName create(final String value) {
        if (value != null) {
            for (APTypeName t : APTypeName.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return AP_UNKNOWN;
    }

    /**
     * Each integer code is distinct, so e.g. 5 returns AP_5_UKP2, -1 returns AP_UNKNOWN itself,
     * and 7 falls through to AP_UNKNOWN.
     */
    public static APTypeName create(final int oldValue) {
        for (APTypeName t : APTypeName.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return AP_UNKNOWN;
    }
}
