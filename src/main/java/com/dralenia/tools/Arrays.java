package com.dralenia.tools;

/**
 * Null-safe array helpers used by the engine in place of java.util.Arrays.
 */
public final class Arrays {

    private Arrays() {
    }

    /**
     * True when both are null, or both hold the same chars.
     */
    public static boolean areEqual(char[] a, char[] b) {
        return org.bouncycastle.util.Arrays.areEqual(a, b);
    }

    /**
     * True when both are null, or both hold the same bytes.
     */
    public static boolean areEqual(byte[] a, byte[] b) {
        return org.bouncycastle.util.Arrays.areEqual(a, b);
    }

    /**
     * A copy of the array, or null for null.
     */
    public static char[] clone(char[] data) {
        return org.bouncycastle.util.Arrays.clone(data);
    }

    /**
     * A copy of the array, or null for null.
     */
    public static byte[] clone(byte[] data) {
        return org.bouncycastle.util.Arrays.clone(data);
    }

    /**
     * The first newLength bytes, padded with zeros when the array is shorter; null for null.
     */
    public static byte[] copyOf(byte[] data, int newLength) {
        return data == null ? null : org.bouncycastle.util.Arrays.copyOf(data, newLength);
    }

    /**
     * Bytes from index from up to index to (exclusive), padded with zeros past the end; null for
     * null.
     */
    public static byte[] copyOfRange(byte[] data, int from, int to) {
        return data == null ? null : org.bouncycastle.util.Arrays.copyOfRange(data, from, to);
    }

    /**
     * a followed by b in a new array. A null array counts as empty, so the result is never null.
     */
    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        int lenA = a == null ? 0 : a.length;
        int lenB = b == null ? 0 : b.length;
        byte[] result = new byte[lenA + lenB];
        if (lenA > 0) {
            System.arraycopy(a, 0, result, 0, lenA);
        }
        if (lenB > 0) {
            System.arraycopy(b, 0, result, lenA, lenB);
        }
        return result;
    }

    /**
     * The 8 bytes of the value, most significant first.
     */
    public static byte[] longToBytes(long value) {
        byte[] result = new byte[8];
        for (int i = 7; i >= 0; i--) {
            result[i] = (byte) value;
            value >>>= 8;
        }
        return result;
    }
}
