/*
 * Maps platform label strings to constants, ignoring case; null or unmatched input falls back to
 * UNKNOWN, whose label is null.
 */
package com.dralenia.peig_core.enums;

public enum PeigType {

    UNKNOWN(null),
    PT_IOS("iOS"),
    PT_OSX("OSX"),
    PT_ANDROID("Android"),
    PT_WINDOWS("Windows"),
    PT_TS_WINDOWS("TsWindows"),
    PT_UNIX("Unix");

    private String value;

    private PeigType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * UNKNOWN can never be matched by text, because equalsIgnoreCase with a null argument returns
     * false. "android" yields PT_ANDROID.
     */
    public static PeigType create(String val) {
        if (val != null) {
            for (PeigType b : PeigType.values()) {
                if (val.equalsIgnoreCase(b.getValue())) {
                    return b;
                }
            }
        }
        return PeigType.UNKNOWN;
    }

    /**
     * Returns the label, so UNKNOWN prints as null.
     */
    @Override
    public String toString() {
        return this.getValue();
    }
}
