package com.dralenia.util.encoding;

/**
 * Text held by the engine as char arrays.
 */
public final class UTFEncoding {

    private UTFEncoding() {
    }

    /**
     * The chars as a String; null for null.
     */
    public static String decodeChars(char[] chars) {
        return chars == null ? null : new String(chars);
    }
}
