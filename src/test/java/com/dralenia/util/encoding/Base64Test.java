package com.dralenia.util.encoding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;

import org.junit.Test;

public class Base64Test {

    @Test
    public void encodesAndDecodesBytes() throws IOException {
        byte[] data = { 0, -1, 'a', (byte) 0xfb, (byte) 0xff };
        assertEquals("AP9h+/8=", Base64.encode(data));
        assertArrayEquals(data, Base64.decode("AP9h+/8="));
        assertArrayEquals(data, Base64.decode("AP9h+/8=".getBytes()));
        // R2StringUtil.createQRString leaves out a missing binding id or key by this null
        assertNull(Base64.encode(null));
    }

    @Test(expected = IOException.class)
    public void refusesMalformedText() throws IOException {
        Base64.decode("AP9h*/8=");
    }
}
