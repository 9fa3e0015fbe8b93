/*
 * Maps each string key to a LinkedList of values, layered on the ordered map in Index. add creates
 * a key's list on first use through getCollection. get returns an empty list for an unknown key,
 * and remove deletes single values. flatAll and countAll walk every stored list in map order.
 */
package com.dralenia.persistence;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Index of items via string key to persisted colleciton of items
 * <T>
 */
public class CollecionIndex<T> extends Index<Collection<T>> {

    public void add(String key, T value) {
        Collection<T> collection = getCollection(key);
        collection.add(value);
    }

    @Override
    public Collection<T> get(String key) {
        // For an unknown key the new empty list is not stored, so adding to the returned list
        // leaves the index unchanged; use add to store values.
        Collection<T> result = super.get(key);
        if (result == null) {
            return new LinkedList<T>();
        }
        return result;
    }

    public boolean remove(String key, T value) {
        // Reads the map directly so an unknown key gives false without creating an entry; a list
        // emptied here stays in the map under its key.
        Collection<T> collection = map.get(key);
        return collection != null && collection.remove(value);
    }

    /**
     * An unknown key leaves an empty entry behind, which exists() then reports as present.
     */
    private Collection<T> getCollection(String key) {
        Collection<T> collection = map.get(key);
        if (collection == null) {
            collection = new LinkedList<T>();
            map.put(key, collection);
        }
        return collection;
    }

    public Collection<T> flatAll() {
        // Values come out grouped by key, keys in map order, each list in its own order.
        Collection<T> result = new LinkedList<T>();
        Collection<Collection<T>> all = map.values();
        for (Collection<T> item : all) {
            for (T t : item) {
                result.add(t);
            }
        }
        return result;
    }

    public int countAll() {
        int result = 0;
        Collection<Collection<T>> all = map.values();
        // Sums list sizes, e.g. lists of 2 and 3 values give 5; empty lists left by remove or
        // getCollection add 0.
        for (Collection<T> t : all) {
            result += t.size();
        }
        return result;
    }

}
