/*
 * Each technology constant carries a display string and an int code, read through getStringValue
 * and getIntValue. The two create overloads map either form back, falling back to
 * LOCAL_FACTOR_TECHNOLOGY_UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum LocalFactorTechnology {
    LOCAL_FACTOR_TECHNOLOGY_UNKNOWN(null, -1),
    /**
     * Strings are matched whole, spaces included, so "picture keyboard" matches but
     * "PictureKeyboard" does not.
     */
    LOCAL_FACTOR_TECHNOLOGY_PICTURE_KEYBOARD("Picture Keyboard", 0),
    LOCAL_FACTOR_TECHNOLOGY_NFC_TAG("NFC Tag", 1),
    /**
     * The string is "BlueTooth Device", and case is ignored, so create("Bluetooth Device") also
     * matches.
     */
    LOCAL_FACTOR_TECHNOLOGY_BT_DEVICE("BlueTooth Device", 2),
    LOCAL_FACTOR_TECHNOLOGY_FINGERPRINT_TOUCH_ID("TouchID", 3),
    LOCAL_FACTOR_TECHNOLOGY_FACE_ID("FaceID", 4),
    LOCAL_FACTOR_TECHNOLOGY_REPLICA("Replica", 5);

    private String value;
    private int oldValue;

    LocalFactorTechnology(String value, int oldValue) {
        this.value = value;
        this.oldValue = oldValue;
    }

    public String getStringValue() {
        return value;
    }

    public int getIntValue() {
        return oldValue;
    }

    public static LocalFactorTechnology create(String value) {
        if (value != null) {
            for (LocalFactorTechnology lft : LocalFactorTechnology.values()) {
                if (value.equalsIgnoreCase(lft.getStringValue())) {
                    return lft;
                }
            }
        }
        return LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
    }

    /**
     * Codes 0 to 5 are contiguous; 6 and above, or any negative, give
     * LOCAL_FACTOR_TECHNOLOGY_UNKNOWN.
     */
    public static LocalFactorTechnology create(int oldValue) {
        for (LocalFactorTechnology lft : LocalFactorTechnology.values()) {
            if (oldValue == lft.getIntValue()) {
                return lft;
            }
        }
        return LocalFactorTechnology.LOCAL_FACTOR_TECHNOLOGY_UNKNOWN;
    }

}
