package com.dralenia.security.provider.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a buffer, as EntropySeed hashes its entropy.
 */
public final class SHA256Impl {

    private SHA256Impl() {
    }

    public static byte[] encode(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
