/*
 * Holds one scalar value as its text form and converts it on demand to the requested wrapper type,
 * a char array or Base64-decoded bytes; each numeric read parses the stored string again.
 */
package com.dralenia.mapping;

import com.dralenia.util.encoding.Base64;

import java.io.IOException;

public class MappedPrimitive extends Mapped {
	
	private String object;
	
	public MappedPrimitive(String o) {
		object = o;
	}
	
	/**
	 * Matches the exact wrapper class, so int.class or Short.class falls through to the exception;
	 * get(Integer.class) on "7" yields 7.
	 */
	@Override
	public <T> T get(Class<T> classObject) {
		if (classObject.equals(Integer.class)) {
			return (T) getInt();
		}
		if (classObject.equals(Double.class)) {
			return (T) getDouble();
		}
		if (classObject.equals(Float.class)) {
			return (T) getFloat();
		}
		if (classObject.equals(String.class)) {
			return (T) getString();
		}
		if (classObject.equals(Character.class)) {
			return (T) getChar();
		}
		if (classObject.equals(Long.class)) {
			return (T) getLong();
		}
		if (classObject.equals(Boolean.class)) {
			return (T) getBoolean();
		}
		if (classObject.equals(Byte.class)) {
			return (T) getByte();
		}
		throw new RuntimeException("Bad object! " + object + " for " + classObject);
	}

	public String getString() {
		return object;
	}
	
	public Byte getByte() {
		return Byte.parseByte(object);
	}
	
	public Character getChar() {
		// An empty string throws StringIndexOutOfBoundsException; longer strings keep only the
		// first character.
		return object.charAt(0);
	}
	
	public Integer getInt() {
		return Integer.parseInt(object);
	}
	
	public Double getDouble() {
		return Double.parseDouble(object);
	}
	
	public Float getFloat() {
		return Float.parseFloat(object);
	}
	
	public Long getLong() {
		return Long.parseLong(object);
	}
	
	public Boolean getBoolean() {
		// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read
		// as false rather than failing.
		return Boolean.parseBoolean(object);
	}
	
	public char[] getCharArray() {
		return object.toCharArray();
	}
	
	public byte[] getByteArray() {
		try {
			return Base64.decode(object);
		} 
		catch (IOException ioe) {
			// Only the message is kept; the IOException itself is not attached as the cause.
			throw new RuntimeException(ioe.getMessage());
		}
	}
	
	@Override
	public String toString() {
		return object;
	}
	
}
