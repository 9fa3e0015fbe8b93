/*
 * Maps two-letter status codes and legacy int codes to constants. Both create methods fall back to
 * UNKNOWN, and the deprecated toString returns the two-letter code.
 */
package com.dralenia.peig_core.enums;

public enum POAVType {
    UNKNOWN(null, -1),
    /**
     * Not the same as UNKNOWN: "SU" or 0 selects this constant, while an unmatched code such as
     * "XX", or -1, gives UNKNOWN.
     */
    AIM_POAV_STATUS_UNKNOWN("SU", 0),
    AIM_POAV_KEY_EXISTS("KE", 1),
    AIM_POAV_REQUEST_SIGNED("RS", 2),
    AIM_POAV_CERTIFICATE_EXISTS("CE", 3);

    private String value;
    private int oldValue;

    POAVType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static POAVType create(String value) {
        if (value != null) {
            for (POAVType poav : POAVType.values()) {
                if (value.equalsIgnoreCase(poav.getValue())) {
                    return poav;
                }
            }
        }
        return POAVType.UNKNOWN;
    }

    public static POAVType create(int oldValue) {
        for (POAVType poav : POAVType.values()) {
            if (oldValue == poav.getOldValue()) {
                return poav;
            }
        }
        return POAVType.UNKNOWN;
    }

    @Override
    @Deprecated
    public String toString() {
        // For UNKNOWN this returns null.
        return getValue();
    }

}
