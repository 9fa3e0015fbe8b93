/*
 * Declares an empty final class that has no members.
 */
package com.dralenia.peig.utils;

public final class FontHelper {
}
