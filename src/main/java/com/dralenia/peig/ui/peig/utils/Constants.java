/*
 * Holds shared static values: colors written as 24-bit RGB hex numbers with the top byte zero, and
 * intent extra key names for passing provider setup and history ids.
 */
package com.dralenia.peig.ui.peig.utils;

/**
 * Constants
 *
 */
public class Constants {

    //colors
    public static final int COOL_BLUE = 0x4485c5;
    public static final int BLUE = 0x167efc;
    public static final int LIGHT_BLUE = 0x82cff5;
    public static final int MANGO = 0xf59c3a;
    public static final int GREEN = 0x6DD142;
    public static final int RED = 0xff0000;
    public static final int REDDISH = 0xec6625;
    public static final int GRAY = 0x7C7C7C;

    // provider [setup id, history id]
    public static final String EXTRA_PROVIDER_SETUP_ID = "EXTRA_PROVIDER_SETUP_ID";
    /**
     * Each key's string equals its constant name; senders and readers match on the string, so
     * change both sides together.
     */
    public static final String EXTRA_PROVIDER_HISTORY_ID = "EXTRA_PROVIDER_HISTORY_ID";
}
