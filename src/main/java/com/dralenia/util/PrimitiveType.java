package com.dralenia.util;

/**
 * Class contains definition of the primitive type constants.
 */
public class PrimitiveType {

	/** Max value of INT type. */
	public static final int INTEGER_MAX_VALUE = Integer.MAX_VALUE;

	/** Min value of INT type. */
	public static final int INTEGER_MIN_VALUE = Integer.MIN_VALUE;

	/** Max value of LONG type. */
	public static final long LONG_MAX_VALUE = Long.MAX_VALUE;

	/** Min value of LONG type. */
	public static final long LONG_MIN_VALUE = Long.MIN_VALUE;
}
