/*
 * Declares the type tests Mapped uses to sort values into categories, one boolean check per kind;
 * Mapped holds a replaceable implementation.
 */
package com.dralenia.mapping;

public interface InstanceOf {
	
	public boolean oNumber(Object o);
	
	public boolean oBoolean(Object o);
	
	public boolean oChar(Object o);
	
	public boolean oString(Object o);
	
	public boolean oObjArray(Object o);
	
	public boolean oByteArray(Object o);
	
	public boolean oCharArray(Object o);

	public boolean oIntArray(Object o);

	public boolean oLongArray(Object o);

	public boolean oFloatArray(Object o);

	public boolean oDoubleArray(Object o);
}
