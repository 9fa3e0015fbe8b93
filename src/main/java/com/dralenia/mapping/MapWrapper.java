/*
 * Adapts a string-keyed map to Mapable: map adds each entry to a MappedObject after converting its
 * value with Mapped.createMapped, and unmap rebuilds a new LinkedHashMap by converting each value
 * back to cls.
 */
package com.dralenia.mapping;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapWrapper<T> implements Mapable {

	private Map<String, T> map;

	private Class<T> cls;

	public MapWrapper(Map<String, T> map, Class<T> cls) {
		this.map = map;
		this.cls = cls;
	}

	@Override
	public void map(MappedObject mo) {
		for (Map.Entry<String, T> e : map.entrySet()) {
			mo.add(e.getKey(), Mapped.createMapped(e.getValue()));
		}
	}

	@Override
	public void unmap(MappedObject mo) {
		map = new LinkedHashMap<String, T>();
		for (Map.Entry<?, ?> e : mo.getMap().entrySet()) {
			Mapped m = (Mapped) e.getValue();
			Object obj = null;

			// Null and sequence values reach the else branch and throw, so only object and
			// primitive entries round-trip.
			if (m.isObject())
				obj = m.asObject().get(cls);
			else if (m.isPrimitive())
				obj = m.asPrimitive().get(cls);
			else
				throw new RuntimeException("Only primitives and objects supported!");

			((Map) map).put(e.getKey(), (T) obj);
		}
	}

	public Map<String, T> getMap() {
		return map;
	}
}
