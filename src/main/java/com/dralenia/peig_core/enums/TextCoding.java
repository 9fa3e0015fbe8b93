/*
 * Charset names for text encoding, returned as strings by getValue and toString.
 */
package com.dralenia.peig_core.enums;

public enum TextCoding implements Valuable{

    UTF8("UTF-8"),

    @Deprecated
    UTF16BE("UTF-16BE");

    private String value;

    private TextCoding(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return this.getValue();
    }

    /**
     * Returns null when nothing matches. "utf-8" matches UTF8, but "UTF8" without the hyphen does
     * not.
     */
    public static TextCoding create(String val) {
        if (val != null) {
            for (TextCoding b : TextCoding.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return null;
    }
}
