package com.dralenia.security.provider.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.security.SecureRandom;

import org.junit.Test;

public class CryptoProviderTest {

    @Test
    public void twoGeneratorsGiveDifferentBytes() throws Exception {
        CryptoProvider provider = new CryptoProvider();
        SecureRandom first = SecureRandom.getInstance("SHA1PRNG", provider);
        SecureRandom second = SecureRandom.getInstance("SHA1PRNG", provider);
        assertEquals(provider, first.getProvider());
        byte[] a = new byte[45];
        byte[] b = new byte[45];
        first.nextBytes(a);
        second.nextBytes(b);
        assertFalse(java.util.Arrays.equals(a, b));
    }
}
