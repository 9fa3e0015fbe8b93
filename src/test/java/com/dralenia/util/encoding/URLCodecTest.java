package com.dralenia.util.encoding;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class URLCodecTest {

    @Test
    public void encodesFormStyleAndDecodesBack() {
        String text = "a b&c=d/\u00e9+";
        String encoded = URLEncoder.encode(text);
        assertEquals("a+b%26c%3Dd%2F%C3%A9%2B", encoded);
        assertEquals(text, URLDecoder.decode(encoded));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesMalformedEscape() {
        URLDecoder.decode("100%zz");
    }
}
