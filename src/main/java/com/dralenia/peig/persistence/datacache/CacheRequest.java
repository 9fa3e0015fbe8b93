package com.dralenia.peig.persistence.datacache;

import java.io.IOException;

/**
 * Represents a request received by the cache.
 * @param <T> class of cached objects
 */
public class CacheRequest<T> {
	protected String[] mRequestParams;
	protected String mKey;
	protected T mDecodedObject;
	protected IOException mException;

	/**
	 * Requests are equal only when both keys are non-null and match, so requests with the same
	 * params share one pending entry.
	 */
	@Override
	public boolean equals(Object rhs) {
		if (rhs != null && rhs instanceof CacheRequest) {
			String key = ((CacheRequest<?>) rhs).mKey;
			if (key != null && mKey != null)
				return mKey.equals(key);
		}
		return false;

	}

	@Override
	public int hashCode() {
		if (mKey != null)
			return mKey.hashCode();
		return super.hashCode();
	}
}
