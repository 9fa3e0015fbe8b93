package com.dralenia.util.serial;

import com.dralenia.common.log.Log;
import com.dralenia.mapping.Mapable;
import com.dralenia.mapping.Mapped;
import com.dralenia.mapping.MappedObject;
import com.dralenia.util.kson.KSONStringMapable;

/**
 * Text form of a Mapable for local storage: the object's mapped tree written as KSON, for example
 * {name="value",list=["a",null],inner={n="1"}}.
 */
public class Serializer {

	private static final String TAG = "Serializer";

	private Serializer() {
	}

	public static String serialize(Mapable mapable) {
		MappedObject mo = Mapped.createMappedObject(mapable);
		KSONStringMapable kson = new KSONStringMapable();
		kson.unmap(mo);
		return kson.getString();
	}

	/**
	 * Builds a new instance of cls from the text. Text that does not parse, or that does not fit
	 * the class, gives null; the callers fall back to their defaults on null.
	 */
	public static <T> T deserialize(String text, Class<T> cls) {
		try {
			MappedObject mo = Mapped.createMappedObject(new KSONStringMapable(text));
			return Mapped.unmapFrom(mo, cls);
		} catch (RuntimeException e) {
			Log.d(TAG, e.getMessage(), e);
			return null;
		}
	}
}
