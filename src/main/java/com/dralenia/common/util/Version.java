package com.dralenia.common.util;

/**
 * Reports the program's version; registered in {@link Version_ref}.
 */
public interface Version {

    String getVersion();
}
