package com.dralenia.peig_core.enums;

/**
 * What the app does when a process has ended.
 */
public enum PeigFinalActionType {
    NOTHING_TO_DO,
    OPEN_URL,
    BACK_TO_CALLER,
    SEND_URL_CMD,
    CLOSE_PEIG,
    BACK_TO_READER,
    USE_PEIG_GUI,
    OPEN_INTERNAL_BROWSER,
    OPEN_SECURED_INTERNAL_BROWSER,
    ERROR_PROCESSOR_CONTROL,
    VERSION_3_1_COMPATIBILITY;
}
