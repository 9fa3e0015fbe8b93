/*
 * Keys items by string id in a LinkedHashMap, so iteration follows insertion order.
 */
package com.dralenia.persistence;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Index of items via string key to persisted items
 * <T>
 */
public class Index<T> {

    protected Map<String, T> map = new LinkedHashMap<String, T>();

    /**
     * Returns the live map itself, so callers' changes go straight into the index.
     */
    public Map<String, T> getMap() {
        return map;
    }

    public T put(String id, T item) {
        return map.put(id, item);
    }

    public T get(String id) {
        return map.get(id);
    }

    public T remove(String id) {
        return map.remove(id);
    }

    public boolean exists(String id) {
        return map.containsKey(id);
    }

    /**
     * A live view of the map's values in insertion order, not a snapshot.
     */
    public Collection<T> values() {
        return map.values();
    }
}
