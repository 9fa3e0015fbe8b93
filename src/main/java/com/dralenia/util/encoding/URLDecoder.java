package com.dralenia.util.encoding;

import java.io.UnsupportedEncodingException;

/**
 * Decodes URL form encoding: '+' becomes a space and %XX the byte XX. A malformed escape throws
 * IllegalArgumentException.
 */
public final class URLDecoder {

    private URLDecoder() {
    }

    /**
     * Decodes UTF-8 text.
     */
    public static String decode(String text) {
        try {
            return decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text, String encoding) throws UnsupportedEncodingException {
        return java.net.URLDecoder.decode(text, encoding);
    }
}
