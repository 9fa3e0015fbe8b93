package com.dralenia.security.provider.crypto.util;

/**
 * Key-value store of byte arrays in which EntropySeed keeps its accumulator between starts.
 */
public abstract class AbstractSharedPreferences {

    /**
     * The stored value of the key, or defVal when none is stored.
     */
    public abstract byte[] getBytes(String key, byte[] defVal);

    public abstract void putBytes(String key, byte[] value);

    /**
     * Makes the values put so far permanent.
     */
    public abstract void commit();
}
