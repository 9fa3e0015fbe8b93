package com.dralenia.security.provider.crypto.util;

import java.util.HashMap;

/**
 * The default store: it keeps the values in memory for the life of the process. The app hands
 * EntropySeed a permanent one instead.
 */
public class SharedPreferences extends AbstractSharedPreferences {

    private final HashMap<String, byte[]> values = new HashMap<String, byte[]>();

    @Override
    public synchronized byte[] getBytes(String key, byte[] defVal) {
        byte[] value = values.get(key);
        return value != null ? value : defVal;
    }

    @Override
    public synchronized void putBytes(String key, byte[] value) {
        values.put(key, value);
    }

    @Override
    public void commit() {
    }
}
