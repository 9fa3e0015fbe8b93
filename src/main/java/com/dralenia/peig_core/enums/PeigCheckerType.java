package com.dralenia.peig_core.enums;

/**
 * Checks of the device that the PEIG reports to the AIM in PO_PAR_LOCAL_CHECK_RESULT, each under
 * its value, the constant name.
 */
public enum PeigCheckerType {
    PEIG_CHECKER_TYPE_ANDROID_ROOT_AVAILABLE("PEIG_CHECKER_TYPE_ANDROID_ROOT_AVAILABLE"),
    PEIG_CHECKER_TYPE_ANDROID_START_ROOT_SHELL("PEIG_CHECKER_TYPE_ANDROID_START_ROOT_SHELL"),
    PEIG_CHECKER_TYPE_ANDROID_ROOT_ACCESS_GIVEN("PEIG_CHECKER_TYPE_ANDROID_ROOT_ACCESS_GIVEN");

    private String value;

    PeigCheckerType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
