/*
 * Maps status strings to constants; create compares ignoring case, so "qrrefused" returns
 * PP_STATUS_QR_REFUSED, and null or unmatched input returns PP_STATUS_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum PPStatus {
    PP_STATUS_UNKNOWN(null),
    PP_STATUS_ACTIVE("active"),
    PP_STATUS_QR_REFUSED("QRrefused"),
    PP_STATUS_NO_ACTION("NoAction"),
    /**
     * PP_STATUS_ERROR is an ordinary match for "error" and never the fallback; unmatched strings
     * go to PP_STATUS_UNKNOWN.
     */
    PP_STATUS_ERROR("error");

    private String value;
    PPStatus(String value) {
        this.value = value;
    }


    public String getValue() {
        return value;
    }

    public static PPStatus create(String v) {
        if (v != null) {
            for (PPStatus ppStatus : PPStatus.values()) {
                if (v.equalsIgnoreCase(ppStatus.getValue())) {
                    return ppStatus;
                }
            }
        }
        return PP_STATUS_UNKNOWN;
    }


}
