/*
 * Maps the single constant UNLIMITED to its text form "unlimited", with fromValue turning that
 * exact, case-sensitive text back into the constant.
 */
package com.dralenia.iface;

/**
 * <p>Java class of UnlimitedTokenType enumeration.
 */

public enum UnlimitedTokenType {

    UNLIMITED("unlimited");
    private final String value;

    UnlimitedTokenType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static UnlimitedTokenType fromValue(String v) {
        for (UnlimitedTokenType c : UnlimitedTokenType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Any other text, including null, ends here with the rejected input as the message.
        throw new IllegalArgumentException(v);
    }

}
