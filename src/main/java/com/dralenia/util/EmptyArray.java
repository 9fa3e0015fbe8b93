package com.dralenia.util;

/**
 * Shared empty arrays.
 */
public final class EmptyArray {

    public static final byte[] EMPTY_BYTES = new byte[0];

    private EmptyArray() {
    }
}
