package com.dralenia.peig_core.enums;

/**
 * An enum whose constants stand for a text value, such as an algorithm name.
 */
public interface Valuable {

    String getValue();
}
