package com.dralenia.peig.persistence.datacache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Cache of fetched objects, holding them by weak references.
 * @param <T> class of cached objects
 * 
 */
public class DataCache<T> implements IDataCache<T> {
	private static final String LOG_TAG = "DataCache";
	
	/**
	 * The handler takes no Looper, so it binds to the thread that builds this cache; results and
	 * listener callbacks run on that thread.
	 */
	@SuppressLint("HandlerLeak")
	protected DataCache(Context context, ICacheFetcher<T> fetcher)
	{
		mContext = context;
		mFetcher = fetcher;

		mCacheMap = new Hashtable<String, WeakReference<T>>();
		mRequestMap = new HashMap<CacheRequest<T>, List<IFetcherListener<T>>>();
		mFirstLevelCache = new FirstLevelCache<T>(mContext, this, mFetcher);
		mDefaultItem = mFetcher.getDefaultItem(context);

		mDataCacheHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// A null result is not cached. The listeners get the default item instead, or
				// onError if the fetch threw.
				CacheRequest<T> request = (CacheRequest<T>) msg.obj;
				if (request.mDecodedObject != null)
					putDataToMap(request);
				else
					request.mDecodedObject = mDefaultItem;
				notifyListeners(request);
			}
		};
	}

	/**
	 * Params are joined with no separator, so {"ab","c"} and {"a","bc"} both give "abc" and share
	 * one entry.
	 */
	protected static String createKey(String[] params) {
		StringBuilder keyBuilder = new StringBuilder();
		for (String param : params) {
			keyBuilder.append(param);
		}
		return keyBuilder.toString();
	}

	/**
	 * Stops the thread, if it is currently running.
	 */
	public void stop() {
		// processFetchedData only sends code 0, so this drops every result not yet handed to
		// listeners.
		mDataCacheHandler.removeMessages(0);
		mFirstLevelCache.stop();
		mCacheMap.clear();
		mRequestMap.clear();
	}

	/**
	 * Puts the objects fetched by FirstLevelCache to cacheMap and informs all
	 * listeners that data has been fetched. Called from the FirstLevelCache
	 * thread, the work itself is done on the thread of this cache's handler.
	 * @param request
	 */
	protected void processFetchedData(CacheRequest<T> request) {
		Message msg = mDataCacheHandler.obtainMessage();
		msg.what = 0;
		msg.obj = request;
		mDataCacheHandler.sendMessage(msg);
	}

	/**
	 * Fetches an object of type T and notifies the listener, when done.
	 * @param listener
	 *            {@link IFetcherListener}, that tells the user something has
	 *            been fetched. Must not be null.
	 * @param params
	 *            various parameters - they will be passed to fetcher.
	 *            Must not be null.
	 * @throws IllegalArgumentException
	 *             - if params == null.
	 */
	@Override
	public final void retrieve(IFetcherListener<T> listener, String... params) {
		if (params == null)
			throw new IllegalArgumentException("params == null");

		// retrieve and the handler both use mRequestMap, which is not synchronized, so call this
		// on the thread that built the cache.
		String key = createKey(params);
		CacheRequest<T> request = new CacheRequest<T>();
		request.mRequestParams = params;
		request.mKey = key;

		// remove this listener from all other pending requests
		Iterator<CacheRequest<T>> it = mRequestMap.keySet().iterator();
		// Removal is deferred, because removing keys while iterating keySet would throw
		// ConcurrentModificationException.
		ArrayList<CacheRequest<T>> toBeRemoved = new ArrayList<CacheRequest<T>>();
		while (it.hasNext()) {
			CacheRequest<T> removeRequest = it.next();
			if (!removeRequest.equals(request)) {
				if (mRequestMap.get(removeRequest).size() == 1
						&& mRequestMap.get(removeRequest).get(0).equals(listener)) {
					// only one listener, we can completely stop the request
					toBeRemoved.add(removeRequest);
					mFirstLevelCache.removeRequests(removeRequest);
				} else {
					if (mRequestMap.get(removeRequest).size() > 1
							&& mRequestMap.get(removeRequest).contains(listener))
						mRequestMap.get(removeRequest).remove(listener);
				}
			}
		}
		for (CacheRequest<T> removeRequest : toBeRemoved) {
			mRequestMap.remove(removeRequest);
		}

		// A live cached object goes to the listener at once, on the calling thread. A cleared weak
		// reference is removed, and the object is fetched again.
		WeakReference<T> weakRef = mCacheMap.get(request.mKey);
		if (weakRef != null) {
			T cached = weakRef.get();
			if (cached != null) {
				listener.onFetched(cached);
				return;
			}
			else
				mCacheMap.remove(request.mKey);
		}

		// A pending request gains the listener without a second fetch; a listener already waiting
		// is not added twice.
		if (mRequestMap.containsKey(request)) {
			if (mRequestMap.get(request).contains(listener))
				return;
			else
				mRequestMap.get(request).add(listener);
		} else {
			List<IFetcherListener<T>> list = new ArrayList<IFetcherListener<T>>();
			list.add(listener);
			mRequestMap.put(request, list);
			// While paused the request is recorded but not queued for fetching.
			if (!mIsPaused)
				mFirstLevelCache.fetchData(request);
		}
	}

	private void putDataToMap(CacheRequest<T> request) {
		mCacheMap.put(request.mKey, new WeakReference<T>(request.mDecodedObject));
	}

	private void notifyListeners(CacheRequest<T> request) {
		List<IFetcherListener<T>> listeners = mRequestMap.get(request);
		// No entry means the request was cancelled or cleared by stop(), so nobody is told.
		if (listeners == null)
			return;
		if (request.mDecodedObject != null && request.mException == null) {
			for (IFetcherListener<T> listener : listeners) {
				listener.onFetched(request.mDecodedObject);
			}
		} else {
			for (IFetcherListener<T> listener : listeners) {
				listener.onError(request.mException);
			}
		}
		// Each listener is told once; the entry then goes, and a later retrieve starts afresh.
		mRequestMap.remove(request);
	}
	
	private boolean mIsPaused = false;
	
	// Reference to our context
	private final Context mContext;
	// reference to our fetcher implementation
	private final ICacheFetcher<T> mFetcher;
	// the map where the fetched objects are stored
	private final Hashtable<String, WeakReference<T>> mCacheMap;
	// the map where the requests and respective listener are stored
	private final HashMap<CacheRequest<T>, List<IFetcherListener<T>>> mRequestMap;
	// a reference to the lower level cache
	private final FirstLevelCache<T> mFirstLevelCache;
	
	/**
	 * Handed out in place of a failed fetch and never stored in mCacheMap.
	 */
	private T mDefaultItem;

	// the handler, which receives the fetched objects from FirstLevelCache
	private final Handler mDataCacheHandler;
}
