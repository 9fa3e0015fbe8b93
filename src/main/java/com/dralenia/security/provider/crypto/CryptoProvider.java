package com.dralenia.security.provider.crypto;

import com.dralenia.tools.Arrays;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * The app's secure-random provider: SecureRandom "SHA1PRNG" seeded from {@link EntropySeed}.
 */
public final class CryptoProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public CryptoProvider() {
        super("CryptoProvider", 1.0, "SHA1PRNG secure random seeded by EntropySeed");
        put("SecureRandom.SHA1PRNG", SHA1PRNG.class.getName());
        put("SecureRandom.SHA1PRNG ImplementedIn", "Software");
    }

    /**
     * Output block i is SHA-1(state || counter i). Before the first output the state takes 20
     * bytes of EntropySeed and 20 bytes of the platform's own SecureRandom; setSeed mixes more
     * into it and never replaces it. After each request the state moves on to
     * SHA-1(state || next counter), so earlier output cannot be rebuilt from a later state.
     */
    public static final class SHA1PRNG extends SecureRandomSpi {

        private static final long serialVersionUID = 1L;
        private static final int DIGEST_SIZE = 20;

        private byte[] state = new byte[0];
        private boolean selfSeeded = false;
        private long counter = 0;

        public SHA1PRNG() {
        }

        @Override
        protected synchronized void engineSetSeed(byte[] seed) {
            state = sha1(Arrays.concatenateByteArrays(state, seed));
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            if (!selfSeeded) {
                byte[] platform = new byte[DIGEST_SIZE];
                new SecureRandom().nextBytes(platform);
                engineSetSeed(Arrays.concatenateByteArrays(readEntropySeed(DIGEST_SIZE), platform));
                selfSeeded = true;
            }
            int pos = 0;
            while (pos < bytes.length) {
                byte[] block = sha1(Arrays.concatenateByteArrays(state, Arrays.longToBytes(counter++)));
                int n = Math.min(block.length, bytes.length - pos);
                System.arraycopy(block, 0, bytes, pos, n);
                pos += n;
            }
            state = sha1(Arrays.concatenateByteArrays(state, Arrays.longToBytes(counter++)));
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return readEntropySeed(numBytes);
        }

        private static byte[] readEntropySeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            EntropySeed entropySeed = EntropySeed.getInstance();
            try {
                synchronized (entropySeed) {
                    for (int i = 0; i < numBytes; i++) {
                        seed[i] = (byte) entropySeed.read();
                    }
                }
            } catch (IOException e) {
                throw new ProviderException(e);
            }
            return seed;
        }

        private static byte[] sha1(byte[] data) {
            try {
                return MessageDigest.getInstance("SHA-1").digest(data);
            } catch (NoSuchAlgorithmException e) {
                throw new ProviderException(e);
            }
        }
    }
}
