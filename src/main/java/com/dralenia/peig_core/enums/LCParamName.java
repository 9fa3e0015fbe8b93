/*
 * Maps a parameter-name string or a legacy int code to its constant, with LC_PARAM_UNKNOWN as the
 * fallback of both create methods.
 */
package com.dralenia.peig_core.enums;

public enum LCParamName {
    LC_PARAM_UNKNOWN(null, -1),
    LC_LOCAL_LINK_SECRET("LocalLinkSecret", 0);

    private String value;
    private int oldValue;

    LCParamName(String value, int oldValue) {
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
     * Matches ignoring case, so "locallinksecret" gives LC_LOCAL_LINK_SECRET; null gives
     * LC_PARAM_UNKNOWN.
     */
    public static LCParamName create(String value) {
        if (value != null) {
            for (LCParamName lcpn : LCParamName.values()) {
                if (value.equalsIgnoreCase(lcpn.getValue())) {
                    return lcpn;
                }
            }
        }
        return LCParamName.LC_PARAM_UNKNOWN;
    }

    /**
     * Only 0 selects LC_LOCAL_LINK_SECRET; every other code, -1 included, gives LC_PARAM_UNKNOWN.
     */
    public static LCParamName create(int oldValue) {
        for (LCParamName lcpn : LCParamName.values()) {
            if (oldValue == lcpn.getOldValue()) {
                return lcpn;
            }
        }
        return LCParamName.LC_PARAM_UNKNOWN;
    }
}
