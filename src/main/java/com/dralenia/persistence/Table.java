package com.dralenia.persistence;

import java.util.Collection;

/**
 * Storage to items
 *
 * @param <T>
 */
public interface Table<T> {

    /**
     * Items are addressed by a field name and a string value, not by typed keys.
     */
    T getBy(String fieldName, String value);

    boolean existsBy(String fieldName, String value);

    Collection<T> selectBy(String fieldName, String value);

    /**
     * @return old item, if any
     */
    T update(T item);

    /**
     * @return true, if collection is changed
     */
    boolean update(Collection<T> items);

    Collection<T> deleteBy(String fieldName, String value);

    Collection<T> getAll();
}
