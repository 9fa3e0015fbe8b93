/*
 * Session lifecycle states, each with a text label and a legacy integer code from 0 to 17. Two
 * lookups turn either form back into a constant. Any unmatched value, including null text,
 * resolves to UNKNOWN, whose label is null and whose code is -1.
 */
package com.dralenia.peig_core.enums;

public enum SessionStateType {
    UNKNOWN(null, -1),
    SS_NONE("none", 0),
    SS_WORKING("working", 1),
    SS_ERROR("error", 2),
    SS_START("start", 3),
    SS_FINISHED("finished", 4),
    SS_ACTIVE("active", 5),
    SS_INTERNAL_ERROR("internal-error", 6),
    SS_START_TIMEOUT("startTimeout", 7),
    SS_PROCESS_TIMEOUT("processTimeout", 8),
    SS_END("end", 9),
    SS_PASSIVE("passive", 10),
    /**
     * Labels use mixed casing, such as "Auth-error" and "startTimeout"; lookups still accept them
     * because matching ignores case.
     */
    SS_AUTH_ERROR("Auth-error", 11),
    SS_CLIENT_BINDING("Client-binding", 12),
    SS_KEEP_ALIVE("KeepAlive", 13),
    SS_BINDING_TIMEOUT("bindingTimeout", 14),
    SS_WAITING("waiting", 15),
    SS_BINDING_WAIT("bindingWait", 16),
    SS_WAITING_TIMEOUT("waitingTimeout", 17);

    private String value;
    private int oldValue;

    private SessionStateType(String value, int oldValue) {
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
     * "AUTH-ERROR" and "auth-error" both yield SS_AUTH_ERROR. UNKNOWN is never matched by text
     * because its label is null.
     */
    public static SessionStateType create(String val) {
        if (val != null) {
            for (SessionStateType b : SessionStateType.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return SessionStateType.UNKNOWN;
    }

    /**
     * Codes run consecutively, so 9 yields SS_END, while 18 yields UNKNOWN.
     */
    public static SessionStateType create(int val) {
        for (SessionStateType b : SessionStateType.values()) {
            if (val  == b.getOldValue()) {
                return b;
            }
        }
        return SessionStateType.UNKNOWN;
    }

    /**
     * Returns the label, so UNKNOWN's toString is null.
     */
    @Deprecated
    @Override
    public String toString() {
        return this.getValue();
    }
}
