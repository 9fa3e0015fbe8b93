package com.dralenia.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArraysTest {

    @Test
    public void nullEqualsOnlyNull() {
        assertTrue(Arrays.areEqual((char[]) null, (char[]) null));
        assertFalse(Arrays.areEqual(null, new char[0]));
        assertFalse(Arrays.areEqual(new byte[0], null));
        assertTrue(Arrays.areEqual(new byte[] { 1, 2 }, new byte[] { 1, 2 }));
        assertFalse(Arrays.areEqual(new char[] { 'a' }, new char[] { 'b' }));
    }

    @Test
    public void copiesOfNullAreNull() {
        assertNull(Arrays.clone((char[]) null));
        assertNull(Arrays.clone((byte[]) null));
        assertNull(Arrays.copyOf(null, 4));
        assertNull(Arrays.copyOfRange(null, 0, 4));
        byte[] data = { 1, 2, 3 };
        assertNotSame(data, Arrays.clone(data));
        assertArrayEquals(new byte[] { 1, 2, 3, 0 }, Arrays.copyOf(data, 4));
        assertArrayEquals(new byte[] { 2, 3 }, Arrays.copyOfRange(data, 1, 3));
    }

    @Test
    public void concatenationTakesNullAsEmpty() {
        assertArrayEquals(new byte[] { 1, 2 }, Arrays.concatenateByteArrays(null, new byte[] { 1, 2 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.concatenateByteArrays(new byte[] { 1, 2 }, new byte[] { 3 }));
        assertArrayEquals(new byte[0], Arrays.concatenateByteArrays(null, null));
    }
}
