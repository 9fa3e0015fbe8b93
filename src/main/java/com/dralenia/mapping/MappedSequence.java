/*
 * Holds an ordered list of Mapped nodes built from a collection or array and converts it back into
 * typed arrays, lists or collections. Each input element is wrapped by createMapped through add,
 * and each read walks the list in order, converting every node through MappedPrimitive or a nested
 * object's get.
 */
package com.dralenia.mapping;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappedSequence extends Mapped {
	
	private ArrayList<Mapped> sequence = new ArrayList<Mapped>();
	
	public MappedSequence() {}
	
	/**
	 * Collections are checked first, then the branches that cast to int[], float[], double[] and
	 * long[], whose elements are boxed one by one into add; any other input must be an Object[],
	 * or the final cast throws ClassCastException. Each branch sizes the list to the input length.
	 */
	public MappedSequence(Object o) {
		if (instanceofCollection(o)) {
			Collection<?> collection = (Collection<?>) o;
			sequence = new ArrayList<Mapped>(collection.size());
			for (Object collectionElement : collection) {
				add(collectionElement);
			}
		}
		else if (instanceOf.oIntArray(o)) {
			int[] array = (int[]) o;
			sequence = new ArrayList<Mapped>(array.length);
			for (int i = 0; i < array.length; i++) {
				add(array[i]);
			}
		}
		else if (instanceOf.oFloatArray(o)) {
			float[] array = (float[]) o;
			sequence = new ArrayList<Mapped>(array.length);
			for (int i = 0; i < array.length; i++) {
				add(array[i]);
			}
		}
		else if (instanceOf.oDoubleArray(o)) {
			double[] array = (double[]) o;
			sequence = new ArrayList<Mapped>(array.length);
			for (int i = 0; i < array.length; i++) {
				add(array[i]);
			}
		}
		else if (instanceOf.oLongArray(o)) {
			long[] array = (long[]) o;
			sequence = new ArrayList<Mapped>(array.length);
			for (int i = 0; i < array.length; i++) {
				add(array[i]);
			}
		}
		else {
			Object[] array = (Object[]) o;
			sequence = new ArrayList<Mapped>(array.length);
			for (int i = 0; i < array.length; i++) {
				add(array[i]);
			}
		}
	}
	
	public void add(Object o) {
		sequence.add(createMapped(o));
	}

	public List<Mapped> getSequence() {
		return sequence;
	}

	<T> ArrayList<T> getList(Class<T> classObject) {
		// The cast holds because getCollection returns the very ArrayList passed in.
		return (ArrayList<T>) getCollection(classObject, new ArrayList<T>());
	}
	
	<T> Collection<T> getCollection(Class<T> classObject, Collection<T> defaultCollectionObject) {
		// Each node converts through its own get, so primitive nodes parse as classObject and
		// object nodes instantiate it; order follows the sequence.
		for (Mapped m : sequence) {
			defaultCollectionObject.add(m.get(classObject));
		}
		return defaultCollectionObject;
	}

	<T> T[] getArray(Class<T> classObject) {
		// Array.newInstance builds a real classObject[] of the sequence's length, so the unchecked
		// cast holds at runtime.
		T[] array = (T[]) Array.newInstance(classObject, sequence.size());
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asObject().get(classObject);
		}
		return array;
	}
	
	String[] getStringArray() {
		String[] array = new String[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getString();
		}
		return array;
	}
	
	byte[] getByteArray() {
		byte[] array = new byte[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			// Each element is parsed as a decimal byte, e.g. ["1", "-2"] gives {1, -2}, unlike
			// MappedPrimitive.getByteArray, which Base64-decodes one string.
			array[i] = sequence.get(i).asPrimitive().getByte();
		}
		return array;
	}
	
	int[] getIntArray() {
		int[] array = new int[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getInt();
		}
		return array;
	}
	
	boolean[] getBooleanArray() {
		boolean[] array = new boolean[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getBoolean();
		}
		return array;
	}
	
	double[] getDoubleArray() {
		double[] array = new double[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getDouble();
		}
		return array;
	}
	
	float[] getFloatArray() {
		float[] array = new float[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getFloat();
		}
		return array;
	}
	
	long[] getLongArray() {
		long[] array = new long[sequence.size()];
		for (int i = 0; i < sequence.size(); i++) {
			array[i] = sequence.get(i).asPrimitive().getLong();
		}
		return array;
	}
	
	@Override
	public String toString() {
		// Prints as [a, b] using each node's toString.
		return String.valueOf(sequence);
	}
	
}
