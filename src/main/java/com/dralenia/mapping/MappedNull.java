package com.dralenia.mapping;

/**
 * The null value of a mapped tree: Mapped.createMapped makes it for null, MappedObject.makeNull
 * stores it, and every getter reads it back as null.
 */
public class MappedNull extends Mapped {

	public MappedNull() {
	}

	@Override
	public String toString() {
		return "null";
	}
}
