/*
 * Named commands that create() matches against text without regard to case.
 */
package com.dralenia.env;

public enum PeigCommand {
    SETTINGS,
    TABS_MOBILE,
    SET_NAME,
    AUTH,
    WORKING,
    DOWNLOADS,
    CANCEL_DOWNLOAD,
    REMOVE_DOWNLOAD,
    /**
     * HtmlButton uses this constant's name as the default input of its COMMAND links.
     */
    MAIN,
    FINISH,
    SCAN,
    STOP_SCAN,
    BROWSER,
    MYPEIG,
    BACKUP,
    SET_LANGUAGE,
    RECOVER_PEIG,
    CHANGE_PF,
    RECOVER_PF,
    VALUE,
    ADD_CF,
    REMOVE_CF,
    CONFIRMATION,
    ACTIVATE_BROWSER_TAB,
    CLOSE_BROWSER_TAB,
    CLOSE_BROWSER,
    BROWSER_BOOKMARK,
    UBC_SHOW_DIALOG,
    UBC_INIT_CAPTURE,
    CF_BIOMETRIC,
    CF_BLUETOOTH,
    CF_NFC,
    SHOW_BROWSER,
    BROWSER_BACK,
    BROWSER_FORWARD,
    BROWSER_RELOAD,
    ADD_BROWSER_TAB,
    WELCOME,
    WORKSPACE,
    REMOVE_STAR,
    PROOF_DEV,
    ANDROID_UPDATE;

    public static PeigCommand create(String value) {
        if (value != null) {
            for (PeigCommand v : values()) {
                if (value.equalsIgnoreCase(v.name())) {
                    return v;
                }
            }
        }
        // Unlike DisplayMode.create, this returns null for null or unknown text, so callers must
        // check the result before using it.
        return null;
    }
}
