/*
 * Maps mode strings to constants; create compares ignoring case.
 */
package com.dralenia.peig_core.enums;

public enum HomeAimMode {
    HOME_AIM_MODE_NONE("HA-NONE"),
    HOME_AIM_MODE_ACTIVE("HA-ACTIVE"),
    HOME_AIM_MODE_PASSIVE("HA-PASSIVE");

    private String value;
    HomeAimMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static HomeAimMode create(String value) {
        if (value != null) {
            for (HomeAimMode hm : HomeAimMode.values()) {
                if (value.equalsIgnoreCase(hm.getValue())) {
                    return hm;
                }
            }
        }
        // Null or an unknown string also lands on HOME_AIM_MODE_NONE, so create("x") and
        // create("HA-NONE") give the same result.
        return HomeAimMode.HOME_AIM_MODE_NONE;
    }
}
