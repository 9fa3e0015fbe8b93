/*
 * Resolves the codes "WFBK" and "DBK", ignoring case, to their constants, with
 * BINDING_PARAM_UNKNOWN for null or unmatched input.
 */
package com.dralenia.peig_core.enums;

public enum BindingParameter {
    BINDING_PARAM_UNKNOWN(null, -1),
    /**
     * Both known constants share the integer code -100, so create(-100) returns this constant and
     * create(int) can never yield BINDING_PARAM_DELAYED_BINDING_KEY; only the string lookup tells
     * the two apart.
     */
    BINDING_PARAM_WAIT_FOR_BINDING_KEY("WFBK", -100),   // wait for binding key
    BINDING_PARAM_DELAYED_BINDING_KEY("DBK", -100)  // delayed binding key
    ;

    private String value;
    private int oldValue;

    private BindingParameter(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static BindingParameter create(final String value) {
        if (value != null) {
            for (BindingParameter t : BindingParameter.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return BINDING_PARAM_UNKNOWN;
    }

    public static BindingParameter create(final int oldValue) {
        for (BindingParameter t : BindingParameter.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return BINDING_PARAM_UNKNOWN;
    }
}
