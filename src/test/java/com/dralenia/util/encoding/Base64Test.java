package com.dralenia.util.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesAndDecodesBytes() throws IOException {
        byte[] data = { 0, -1, 'a', (byte) 0xfb, (byte) 0xff };
        assertEquals("AP9h+/8=", Base64.encode(data));
        assertArrayEquals(data, Base64.decode("AP9h+/8="));
        assertArrayEquals(data, Base64.decode("AP9h+/8=".getBytes()));
    }

    @Test(expected = IOException.class)
    public void refusesMalformedText() throws IOException {
        Base64.decode("AP9h*/8=");
    }
}
