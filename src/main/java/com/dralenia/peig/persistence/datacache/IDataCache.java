package com.dralenia.peig.persistence.datacache;

/**
 * DataCache answers a cache hit inside retrieve; other results come later on its handler thread.
 */
public interface IDataCache<T> {
	/**
	 * Fetches an object of type T and notifies the listener, when done. If the
	 * object is in cache, the listener is called immediately.
	 * 
	 * @param listener
	 *            {@link IFetcherListener}, that tells the user something has
	 *            been fetched
	 * @param params
	 *            various parameters - they will be passed to fetcher
	 */
	public void retrieve(IFetcherListener<T> listener, String... params);
}
