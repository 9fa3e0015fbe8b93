/*
 * Only six known constants carry distinct integer codes (0 to 4, and 7); the rest share -100.
 * create(String) matches codes ignoring case, and create(int) returns the first constant with the
 * given code; both default to BINDING_TYPE_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

/**
 * CyberId Binding Type
 *
 */
public enum BindingType {
    /** if value is unknown */
    BINDING_TYPE_UNKNOWN(null, -1),
    @Deprecated BINDING_TYPE_A1R("A1R", 0),
    /**
     * Names don't always match codes: BINDING_TYPE_A1U2 is looked up by "A1U", and
     * BINDING_TYPE_A2U2Q by "A2UQ".
     */
    BINDING_TYPE_A1U2("A1U", 1),
    BINDING_TYPE_A2Q("A2Q", 2),
    @Deprecated BINDING_TYPE_A2RQ("A2RQ", 3),
    BINDING_TYPE_A2U2Q("A2UQ", 4),
    BINDING_TYPE_IMPLICIT("implicit", 7),
    /**
     * create(-100) returns BINDING_TYPE_T1S, the first constant with that code; the later -100
     * constants, BINDING_TYPE_PROHIBITED among them, resolve only by string.
     */
    BINDING_TYPE_T1S("T1S", -100),
    BINDING_TYPE_A1S("A1S", -100),
    BINDING_TYPE_A1SQ("A1SQ", -100),
    BINDING_TYPE_T2SQ("T2SQ", -100),
    BINDING_TYPE_A2SQ("A2SQ", -100),
    BINDING_TYPE_A1U1("A1U1", -100),
    BINDING_TYPE_A2U1Q("A2U1Q", -100),

    // peig classes

    BINDING_TYPE_A2PN("A2PN", -100),
    BINDING_TYPE_B1("B1", -100),
    BINDING_TYPE_B2Q("B2Q", -100),
    BINDING_TYPE_B2Q0("B2Q0", -100),
    BINDING_TYPE_B2Q2("B2Q2", -100),
    BINDING_TYPE_B2Q3("B2Q3", -100),
    BINDING_TYPE_PROHIBITED("prohibited", -100),
    ;

    private String value;
    private int oldValue;

    private BindingType(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return value;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static BindingType create(final String value) {
        if (value != null) {
            for (BindingType t : BindingType.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return BINDING_TYPE_UNKNOWN;
    }

    /**
     * Codes 5 and 6 have no constant, so they give BINDING_TYPE_UNKNOWN.
     */
    public static BindingType create(final int oldValue) {
        for (BindingType t : BindingType.values()) {
            if (oldValue == t.getOldValue()) {
                return t;
            }
        }
        return BINDING_TYPE_UNKNOWN;
    }
}
