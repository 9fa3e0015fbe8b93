/*
 * Resolves a legacy int code to its constant; UNKNOWN, carrying -1, is the only constant, so
 * create returns it for every input, -1 included.
 */
package com.dralenia.peig_core.enums;

public enum DefTypeOldValue {
    UNKNOWN(-1);

    private int oldValue;

    DefTypeOldValue(int oldValue) {
        this.oldValue = oldValue;
    }

    public int getOldValue() {
        return oldValue;
    }

    public static DefTypeOldValue create(int oldValue) {
        for (DefTypeOldValue deft : DefTypeOldValue.values()) {
            if (oldValue == deft.getOldValue()) {
                return deft;
            }
        }
        return DefTypeOldValue.UNKNOWN;
    }
}
