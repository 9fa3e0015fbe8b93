/*
 * Maps type-name strings to constants through create, which compares ignoring case and falls back
 * to EOP_TYPE_UNKNOWN for null or unmatched input.
 */
package com.dralenia.peig_core.enums;

/**
 * Values such as "DRALENIA###PEIG-MGMT" are matched whole, ignoring case. A prefix alone does not
 * match.
 */
public enum EOPTypeName {
    /**
     * Holds null, so no string selects it; create reaches it only as its fallback.
     */
    EOP_TYPE_UNKNOWN(null),
    EOP_TYPE_0_PEIG_MGMT("DRALENIA###PEIG-MGMT"),
    EOP_TYPE_1_CRYPTO("DRALENIA###PEIG-CRYPTO"),
    /**
     * Unlike the other values, this one has no ### separator, so create("template") matches it.
     */
    EOP_TYPE_2_TEMPLATE("TEMPLATE"),
    EOP_TYPE_3_BROWSER_CONTROL("DRALENIA###BROWSER-CONTROL"),
    IDO_TYPE_LOCAL_FACTOR_SYNCHRO("LF###SYNCHRO"),
    IDO_TYPE_LOCAL_FACTOR_LINK("LF###LINK"),
    IDO_TYPE_XOBJECT_PARAMS("XOBJECT###PARAMS");

    private String value;
    EOPTypeName(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static EOPTypeName create(String value) {
        if (value != null) {
            for (EOPTypeName eopt : EOPTypeName.values()) {
                if (value.equalsIgnoreCase(eopt.getValue())) {
                    return eopt;
                }
            }
        }
        return EOPTypeName.EOP_TYPE_UNKNOWN;
    }

}
