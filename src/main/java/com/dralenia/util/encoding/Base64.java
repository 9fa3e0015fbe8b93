package com.dralenia.util.encoding;

import org.bouncycastle.util.encoders.DecoderException;

import java.io.IOException;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks), done by bcprov's encoder.
 */
public final class Base64 {

    private Base64() {
    }

    /**
     * Null for null, which the callers test for.
     */
    public static String encode(byte[] data) {
        return data == null ? null : org.bouncycastle.util.encoders.Base64.toBase64String(data);
    }

    /**
     * Whitespace is skipped; any other character outside the alphabet, or a bad length or padding,
     * is reported as an IOException.
     */
    public static byte[] decode(String data) throws IOException {
        try {
            return org.bouncycastle.util.encoders.Base64.decode(data);
        } catch (DecoderException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * As {@link #decode(String)}, for the ASCII bytes of the encoded text.
     */
    public static byte[] decode(byte[] data) throws IOException {
        try {
            return org.bouncycastle.util.encoders.Base64.decode(data);
        } catch (DecoderException e) {
            throw new IOException(e.getMessage());
        }
    }
}
