package com.dralenia.mapping;

/**
 * The type tests that Mapped uses unless Mapped.setInstanceOf replaces them: plain instanceof.
 */
public class InstanceOfDefault implements InstanceOf {

	@Override
	public boolean oNumber(Object o) {
		return o instanceof Number;
	}

	@Override
	public boolean oBoolean(Object o) {
		return o instanceof Boolean;
	}

	@Override
	public boolean oChar(Object o) {
		return o instanceof Character;
	}

	@Override
	public boolean oString(Object o) {
		return o instanceof String;
	}

	@Override
	public boolean oObjArray(Object o) {
		return o instanceof Object[];
	}

	@Override
	public boolean oByteArray(Object o) {
		return o instanceof byte[];
	}

	@Override
	public boolean oCharArray(Object o) {
		return o instanceof char[];
	}

	@Override
	public boolean oIntArray(Object o) {
		return o instanceof int[];
	}

	@Override
	public boolean oLongArray(Object o) {
		return o instanceof long[];
	}

	@Override
	public boolean oFloatArray(Object o) {
		return o instanceof float[];
	}

	@Override
	public boolean oDoubleArray(Object o) {
		return o instanceof double[];
	}
}
