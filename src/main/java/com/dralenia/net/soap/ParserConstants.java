/*
 * Assigns each parser error kind a distinct int code from 0 to 9. The fields are static but not
 * final, so they are read at run time rather than inlined as constants.
 */
package com.dralenia.net.soap;

public class ParserConstants {
	public static int ERROR_ATTRIBUTE_NOT_SUPPORTED = 1;
	public static int ERROR_ATTIBUTE_VALUE_INVALID = 2;
	public static int ERROR_NO_CLOSE_TAG = 3;
	public static int ERROR_UNRECOGNIZED_CHAR_ENTITY = 4;
	public static int ERROR_UNEXPECTED_TAG_CLOSING = 5;
	public static int ERROR_UNEXPECTED_CHARACTER = 6;
	public static int ERROR_MULTIPLE_ROOTS = 7;
	public static int ERROR_NO_ROOTS = 8;
	public static int ERROR_ENCODING = 9;
    public static int ERROR_TAG_NOT_SUPPORTED = 0;

}
