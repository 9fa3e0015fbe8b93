/*
 * Lists binding strategies whose string codes are letter sets such as "ABF" or "EG", each with a
 * unique integer code from 0 to 7; both create methods scan values() and return
 * BINDING_STRATEGY_UNKNOWN on no match.
 */
package com.dralenia.peig_core.enums;

public enum BindingStrategyType {
    BINDING_STRATEGY_UNKNOWN(null, -1),
    BINDING_STRATEGY_ABCDEFG("ABCDEFG", 0),
    BINDING_STRATEGY_BEFG("BEFG", 1),
    BINDING_STRATEGY_CDEG("CDEG", 2),
    BINDING_STRATEGY_ABF("ABF", 3),
    BINDING_STRATEGY_C("C", 4),
    BINDING_STRATEGY_EG("EG", 5),
    BINDING_STRATEGY_FG("FG", 6),
    BINDING_STRATEGY_G("G", 7);

    private String value;
    private int oldValue;

    private BindingStrategyType(String value, int oldValue) {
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
     * Matching compares the whole code, not single letters, so "GF" or "ABCD" yield
     * BINDING_STRATEGY_UNKNOWN; only case is ignored, so "abf" gives BINDING_STRATEGY_ABF.
     */
    public static BindingStrategyType create(final String value) {
        if (value != null) {
            for (BindingStrategyType t : BindingStrategyType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return BINDING_STRATEGY_UNKNOWN;
    }

    public static BindingStrategyType create(final int oldValue) {
        for (BindingStrategyType t : BindingStrategyType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return BINDING_STRATEGY_UNKNOWN;
    }
}
