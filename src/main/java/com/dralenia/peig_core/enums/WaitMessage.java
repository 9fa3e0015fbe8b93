/*
 * Wait message codes, each with a text label and a legacy integer code. The only matchable
 * constant is XW, with text "XW" and code 0. Lookups by either form fall back to
 * WAIT_MESSAGE_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum WaitMessage {


    WAIT_MESSAGE_UNKNOWN(null, -1),
    WAIT_MESSAGE_XW("XW", 0);

    private String value;
    private int oldValue;

    private WaitMessage(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getValue() {
        return this.value;
    }

    public int getOldValue() {
        return this.oldValue;
    }

    /**
     * "xw" yields WAIT_MESSAGE_XW; null or any other text yields WAIT_MESSAGE_UNKNOWN.
     */
    public static WaitMessage create(String val) {
        if (val != null) {
            for (WaitMessage b : WaitMessage.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return WaitMessage.WAIT_MESSAGE_UNKNOWN;
    }

    /**
     * Only 0 finds XW. -1 finds WAIT_MESSAGE_UNKNOWN directly, and every other value falls back to
     * it.
     */
    public static WaitMessage create(int val) {
        for (WaitMessage b : WaitMessage.values()) {
            if (val  == b.getOldValue()) {
                return b;
            }
        }
        return WaitMessage.WAIT_MESSAGE_UNKNOWN;
    }

    /**
     * Returns null for WAIT_MESSAGE_UNKNOWN, since its label is null.
     */
    @Deprecated
    @Override
    public String toString() {
        return this.getValue();
    }
}
