package com.dralenia.exception;

/**
 * This Exception its raised because there is a feature not supported in this version.
 */

public class UnsupportedOperationException extends RuntimeException {

	/**
	 * Unchecked, and it shares its simple name with java.lang.UnsupportedOperationException.
	 * Outside this package, code gets this class only by importing it.
	 */
	static final long serialVersionUID = -1242599979055084673L;

    /**
     * Default constructor
     */
    public UnsupportedOperationException()
    {
    }

    public UnsupportedOperationException(String message)
    {
        super(message);
    }

    public UnsupportedOperationException(String message, Throwable t)
    {
        super(message, t);
    }

    public UnsupportedOperationException(Throwable t)
    {
        super(t);
    }
  
}
