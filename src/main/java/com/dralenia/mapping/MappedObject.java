/*
 * Stores named values as an insertion-ordered tree of Mapped nodes and reads them back as typed
 * Java values. Entries come in through add or makeNull, and the Object constructor hands this map
 * to a Mapable's map method. Each typed getter fetches its node through getFromMap, which throws
 * on an absent key, returns null for a null node (getBoolean gives false), and otherwise hands
 * conversion to MappedPrimitive, MappedSequence or a nested MappedObject. The overloads taking a
 * default differ only when the key is absent, and get rebuilds a Mapable by instantiating it and
 * calling unmap with this map.
 */
package com.dralenia.mapping;

import com.dralenia.common.log.Log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MappedObject extends Mapped {
	
	private static final String TAG = "MappedObject";
	
	private static final String EXC_BAD_OBJECT = "Bad object type!";
	
	/**
	 * A LinkedHashMap keeps entries in insertion order, so toString and any walk of getMap list
	 * keys in the order they were first added.
	 */
	private Map<String, Mapped> map = new LinkedHashMap<String, Mapped>();
	
	public MappedObject() {}
	
	/**
	 * The argument must implement Mapable, or the cast throws ClassCastException.
	 */
	public MappedObject(Object o) {
		((Mapable) o).map(this);
	}
	
	/**
	 * Creates the target through its no-argument constructor, then lets it read its fields from
	 * this map with unmap. A class that cannot be instantiated is logged and then reported by the
	 * RuntimeException at the end, as is a class that is not Mapable.
	 */
	@Override
	public <T> T get(Class<T> classObject) {
		try {
			T t = (T) classObject.newInstance();
			if (instanceofMapable(t)) {
				((Mapable) t).unmap(this);
				return t;
			}
		} 
		catch (InstantiationException ie) 	{ Log.d(TAG, ie); }
		catch (IllegalAccessException iae)	{ Log.d(TAG, iae); }
		throw new RuntimeException("Unable to create object: " + classObject.getName());
	}

	public void add(String key, Object o) {
		// Only this method trims the key, so add(" id ", 5) stores under "id" and must be read
		// back with "id".
		map.put(key.trim(), createMapped(o));
	}
	
	public void makeNull(String key) {
		// The key is stored exactly as given; readers then get null for it (false from getBoolean)
		// instead of a missing-key exception.
		map.put(key, new MappedNull());
	}
	
	public Map<String, Mapped> getMap() {
		return map;
	}

	/**
	 * Adopts m's map instance rather than copying its entries, so both objects share one map
	 * afterwards and an add on either is visible through the other; this object's previous entries
	 * are dropped.
	 */
	public void insert(MappedObject m) {
		map = m.map;
	}

	/**
	 * A missing key throws from getFromMap, a null node yields null, and a sequence or nested
	 * object throws EXC_BAD_OBJECT; only a primitive node reaches the conversion.
	 */
	public String getString(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getString();
	}

	/**
	 * The default covers only an absent key: a key stored through makeNull still returns null
	 * here, and a present key of the wrong kind still throws.
	 */
	public String getString(String key, String defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getString(key);
	}
	
	public Integer getInt(String key) {
		Mapped o = getFromMap(key);
		if (o.isNull()) {
			return null;
		}
		if (!o.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return o.asPrimitive().getInt();
	}
	
	public Integer getInt(String key, Integer defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getInt(key);
	}
	
	public Double getDouble(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getDouble();
	}
	
	public Double getDouble(String key, Double defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getDouble(key);
	}
	
	public Float getFloat(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getFloat();
	}
	
	public Float getFloat(String key, Float defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getFloat(key);
	}
	
	public Long getLong(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getLong();
	}
	
	public Long getLong(String key, Long defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getLong(key);
	}
	
	public Boolean getBoolean(String key) {
		Mapped m = getFromMap(key);
		// a null value reads as false rather than null
		if (m.isNull()) {
			return false;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getBoolean();
	}
	
	/**
	 * Returns defaultValue only when the key is absent, so getBoolean("k", true) gives false, not
	 * true, for a key set with makeNull.
	 */
	public Boolean getBoolean(String key, Boolean defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getBoolean(key);
	}
	
	public <T extends Mapable> T getObject(String key, Class<T> classObject) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isObject()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		// Builds a fresh instance of classObject from the nested MappedObject on every call, so
		// two reads return distinct objects.
		return m.asObject().get(classObject);
	}
	
	public <T extends Mapable> T getObject(String key, Class<T> classObject, T defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getObject(key, classObject);
	}
	
	public String[] getStringArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getStringArray();
	}
	
	public String[] getStringArray(String key, String[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getStringArray(key);
	}

	/**
	 * Reads a single primitive node, not a sequence: the stored string "abc" becomes
	 * {'a','b','c'}.
	 */
	public char[] getCharArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getCharArray();
	}
	
	public char[] getCharArray(String key, char[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getCharArray(key);
	}

	/**
	 * Also a single primitive node, decoded as Base64 text by MappedPrimitive; a stored sequence
	 * of numbers throws EXC_BAD_OBJECT here.
	 */
	public byte[] getByteArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isPrimitive()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asPrimitive().getByteArray();
	}
	
	public byte[] getByteArray(String key, byte[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getByteArray(key);
	}
	
	public int[] getIntArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getIntArray();
	}
	
	public int[] getIntArray(String key, int[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getIntArray(key);
	}
	
	public boolean[] getBooleanArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getBooleanArray();
	}
	
	public boolean[] getBooleanArray(String key, boolean[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getBooleanArray(key);
	}
	
	public double[] getDoubleArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getDoubleArray();
	}
	
	public double[] getDoubleArray(String key, double[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getDoubleArray(key);
	}
	
	public float[] getFloatArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getFloatArray();
	}
	
	public float[] getFloatArray(String key, float[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getFloatArray(key);
	}
	
	public long[] getLongArray(String key) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getLongArray();
	}
	
	public long[] getLongArray(String key, long[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getLongArray(key);
	}
	
	/**
	 * MappedSequence.getArray reads each element through asObject, so the sequence is expected to
	 * hold nested object nodes.
	 */
	public <T> T[] getObjectArray(String key, Class<T> classType) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getArray(classType);
	}
	
	public <T> T[] getObjectArray(String key, Class<T> classType, T[] defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getObjectArray(key, classType);
	}
	
	public <T> List<T> getList(String key, Class<T> classType) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return m.asSequence().getList(classType);
	}
	
	public <T> List<T> getList(String key, Class<T> classType, List<T> defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		return getList(key, classType);
	}
	
	/**
	 * Adds the converted elements to defaultCollectionObject and returns that same collection, so
	 * a HashSet gives set semantics and elements it already holds remain; for a null node the
	 * supplied collection is left untouched and null is returned.
	 */
	public <T> Collection<T> getCollection(String key, Class<T> classType, Collection<T> defaultCollectionObject) {
		Mapped m = getFromMap(key);
		if (m.isNull()) {
			return null;
		}
		if (!m.isSequence()) {
			throw new RuntimeException(EXC_BAD_OBJECT);
		}
		return ((MappedSequence) m).getCollection(classType, defaultCollectionObject);
	}
	
	/**
	 * defaultCollectionObjectValue is returned only for an absent key; defaultCollectionObject is
	 * the container filled when the key is present.
	 */
	public <T> Collection<T> getCollection(String key, Class<T> classType, Collection<T> defaultCollectionObject, Collection<T> defaultCollectionObjectValue) {
		if (!map.containsKey(key)) {
			return defaultCollectionObjectValue;
		}
		return getCollection(key, classType, defaultCollectionObject);
	}
	
	/**
	 * containsKey separates an absent key, which throws with the key in the message, from a key
	 * stored as a null node.
	 */
	Mapped getFromMap(String key) {
		if (!map.containsKey(key)) {
			throw new RuntimeException("Key is not present! " + key);
		}
		return map.get(key);
	}
	
	@Override
	public String toString() {
		return map.toString();
	}
	
}
