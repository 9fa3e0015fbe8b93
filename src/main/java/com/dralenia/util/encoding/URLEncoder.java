package com.dralenia.util.encoding;

import java.io.UnsupportedEncodingException;

/**
 * URL form encoding of UTF-8 text: a space becomes '+', other reserved characters %XX.
 */
public final class URLEncoder {

    private URLEncoder() {
    }

    public static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
