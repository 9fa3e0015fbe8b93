/*
 * Base of a tree of mapped values (null, primitive, object, sequence) used for serialisation.
 * createMapped chooses the node kind from a value's runtime type through the shared instanceOf
 * checks, and get turns a node back into a requested class. Subclasses are told apart with
 * instanceof through the is and as methods.
 */
package com.dralenia.mapping;

import com.dralenia.util.encoding.Base64;

import java.util.Collection;
import java.util.Iterator;

public abstract class Mapped {

	/**
	 * Static, so every conversion uses it; setInstanceOf swaps it for all later calls.
	 */
	static InstanceOf instanceOf = new InstanceOfDefault();

	public static void setInstanceOf(InstanceOf instanceOf) {
		Mapped.instanceOf = instanceOf;
	}

	public static MappedObject createMappedObject(Mapable mapable) {
		return new MappedObject(mapable);
	}

	public static <T> T unmapFrom(MappedObject mo, Class<T> cls) {
		return (T) mo.get(cls);
	}

	public Mapped() {

	}

	/**
	 * The order of checks matters: a byte array becomes Base64 text before the array test, so it
	 * never becomes a sequence, and a char array becomes a String. Numbers, strings, booleans and
	 * chars are stored as String.valueOf text, so Integer 42 yields MappedPrimitive "42". An
	 * existing Mapped passes through unchanged.
	 */
	static Mapped createMapped(Object val) {
		Mapped m;

		if (val == null) {
			m = new MappedNull();
		} else if (instanceofMaping(val)) {
			m = (Mapped) val;
		} else if (instanceofPrimitive(val)) {
			String v = String.valueOf(val);
			MappedPrimitive mp = new MappedPrimitive(v);
			m = mp;
		} else if (instanceOf.oByteArray(val)) {
			String v = Base64.encode((byte[]) val);
			MappedPrimitive mp = new MappedPrimitive(v);
			m = mp;
		} else if (instanceOf.oCharArray(val)) {
			String v = new String((char[]) val);
			MappedPrimitive mp = new MappedPrimitive(v);
			m = mp;
		} else if (instanceofMapable(val)) {
			MappedObject mo = new MappedObject(val);
			m = mo;
		} else if (instanceofCollection(val) || instanceofArray(val)) {
			MappedSequence ma = new MappedSequence(val);
			m = ma;
		} else {
			throw new RuntimeException("Non supported object for serialization!: " + val.getClass().getName() + " "
					+ val);
		}

		return m;
	}

	public MappedObject asObject() {
		return (MappedObject) this;
	}

	public MappedSequence asSequence() {
		return (MappedSequence) this;
	}

	public MappedPrimitive asPrimitive() {
		return (MappedPrimitive) this;
	}

	public boolean isNull() {
		return this instanceof MappedNull;
	}

	public boolean isPrimitive() {
		return this instanceof MappedPrimitive;
	}

	public boolean isObject() {
		return this instanceof MappedObject;
	}

	public boolean isSequence() {
		return this instanceof MappedSequence;
	}

	/**
	 * Null nodes yield null and sequences throw.
	 */
	public <T> T get(Class<T> cls) {
		Object result;

		if (isNull()) {
			return null;
		} else if (isObject()) {
			MappedObject mo = asObject();
			result = mo.get(cls);
		} else if (isPrimitive()) {
			MappedPrimitive mp = asPrimitive();
			result = mp.get(cls);
		} else {
			throw new RuntimeException("Unsupported operation - maybe sequence inside sequence.");
		}

		return (T) result;
	}

	static boolean instanceofMaping(Object val) {
		return (val instanceof Mapped);
	}

	static boolean instanceofPrimitive(Object val) {
		return instanceOf.oNumber(val) || instanceOf.oString(val) || instanceOf.oBoolean(val) || instanceOf.oChar(val);
	}

	/**
	 * Judges a class by building an instance through its no-arg constructor; a class without an
	 * accessible one leads to RuntimeException.
	 */
	static boolean isPrimitiveClass(Class<?> cls) {
		try {
			return Mapped.instanceofPrimitive(cls.newInstance());
		} catch (InstantiationException e) {
			throw new RuntimeException("Unserializable objects.");
		} catch (IllegalAccessException e) {
			throw new RuntimeException("Unserializable objects.");
		}

	}

	static boolean instanceofMapable(Object val) {
		return (val instanceof Mapable);
	}

	static boolean instanceofArray(Object val) {
		return instanceOf.oObjArray(val) || instanceofPrimitivesArray(val);
	}

	static boolean instanceofPrimitivesArray(Object val) {
		return instanceOf.oByteArray(val)
				|| instanceOf.oDoubleArray(val)
				|| instanceOf.oFloatArray(val)
				|| instanceOf.oIntArray(val)
				|| instanceOf.oLongArray(val);
	}

	static boolean instanceofCollection(Object val) {
		return (val instanceof Collection);
	}

	/**
	 * Looks only at the first element; empty collections and non-collections give false.
	 */
	static boolean instanceOfPrimitivesCollection(Object val) {
		if (val instanceof Collection) {
			Collection<?> l = (Collection<?>) val;

			if (!l.isEmpty()) {
				Iterator<?> i = l.iterator();
				Object e = i.next();
				return instanceofPrimitive(e);
			}
		}
		return false;
	}
}
