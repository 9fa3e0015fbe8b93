/*
 * Ranks verification levels from NoAimProtection (0) up to PersonalFactorProtection (3), with
 * Unknown at -1 and Error at -100. The two create methods resolve either the string or the level
 * and default to UNKNOWN.
 */
package com.dralenia.peig_core.enums;

public enum BrowserVariableVerificationLevel {
    /**
     * UNKNOWN has the non-null code "Unknown", so create("unknown") matches it inside the loop,
     * and create(-1) matches it by level.
     */
    UNKNOWN("Unknown", -1),
    NO_AIM_PROTECTION("NoAimProtection", 0),
    ONE_FACTOR_PROTECTION("OneFactorProtection", 1),
    COMFORT_FACTOR_PROTECTION("ComfortFactorProtection", 2),
    PERSONAL_FACTOR_PROTECTION("PersonalFactorProtection", 3),
    ERROR("Error", -100);

    private String value;
    private int level;

    private BrowserVariableVerificationLevel() { }

    private BrowserVariableVerificationLevel(String value, int level) {
        this.value = value;
        this.level = level;
    }

    public String getValue() {
        return value;
    }

    public int getLevel() {
        return level;
    }

    public static BrowserVariableVerificationLevel create(final String value) {
        if (value != null) {
            for (BrowserVariableVerificationLevel t : BrowserVariableVerificationLevel.values()) {
                if (value.equalsIgnoreCase(t.getValue())) {
                    return t;
                }
            }
        }
        return UNKNOWN;
    }

    /**
     * create(-100) returns ERROR; any other level outside the range -1 to 3 returns UNKNOWN.
     */
    public static BrowserVariableVerificationLevel create(final int level) {
        for (BrowserVariableVerificationLevel t : BrowserVariableVerificationLevel.values()) {
            if (level == t.getLevel()) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
