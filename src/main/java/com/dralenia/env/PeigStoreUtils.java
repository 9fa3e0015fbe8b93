/*
 * Static helpers that store and load a single Mapable as a plain serialized text file, with no
 * header, separator or hash. store reports success only when the verified write returns 1, and
 * load returns null when the file is absent.
 */
package com.dralenia.env;

import com.dralenia.mapping.Mapable;
import com.dralenia.util.serial.Serializer;

/**
 * Utility to store {@link Mapable} objects to local store of application via {@link PeigStoreDisc},
 * using {@link Serializer}.
 */
public class PeigStoreUtils {

	public static boolean store(String storePath, Mapable object, PeigStoreDisc peigStoreDisc) {
		return peigStoreDisc.secureWriteTxtFile(storePath, Serializer.serialize(object)) == 1;
	}

	@SuppressWarnings("unchecked")
	public static <T> T load(String storePath, Class<T> mapableClass, PeigStoreDisc peigStoreDisc) {
		if (peigStoreDisc.ExistsFile(storePath)) {
			// The deserialized object is cast to the requested type without a check.
			return (T) Serializer.deserialize(peigStoreDisc.readTxtFile(storePath), mapableClass);
		} else {
			return null;
		}
	}

	public static boolean exists(String storePath, PeigStoreDisc peigStoreDisc) {
		return peigStoreDisc.ExistsFile(storePath);
	}

	public static boolean delete(String storePath, PeigStoreDisc peigStoreDisc) {
		return peigStoreDisc.deleteFile(storePath);
	}

}
