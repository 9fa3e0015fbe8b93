package com.dralenia.peig.persistence.datacache;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * 
 * Provides a different kind of DataCache objects
 * 
 */
public final class DataCacheFactory
{
	private DataCacheFactory()
	{
	}
	/**
	 * Returns the provider image cache, which is an implementation of
	 * {@link IDataCache} interface, specializing on images.
	 * 
	 * @param context
	 * @param fetcher
	 * @return the provider image cache
	 */
	public static synchronized IDataCache<Bitmap> getProviderImageDataCache(Context context, ICacheFetcher<Bitmap> fetcher)
	{
		// A null context is rejected with IllegalStateException.
		if (context == null)
			throw new IllegalStateException();

		if (sProviderImageDataCache == null)
		{
			// The singleton keeps only the application context, so no Activity is held. After the
			// first call, later fetchers are ignored.
			sProviderImageDataCache = new DataCache<Bitmap>(context.getApplicationContext(), fetcher);
		}

		return sProviderImageDataCache;
	}

	/**
	 * Sets the providerImageDataCache, stopping the previous one
	 * 
	 * @param imageCache
	 */
	public static synchronized void setProviderImageDataCache(IDataCache<Bitmap> imageCache)
	{
		// Only a DataCache can be stopped here; other implementations are replaced without
		// stopping.
		if (sProviderImageDataCache instanceof DataCache) {
			((DataCache<Bitmap>)sProviderImageDataCache).stop();
		}
		sProviderImageDataCache = imageCache;
	}
	/**
	 * Singleton of datacache to retrieve provider images from.
	 */
	private static IDataCache<Bitmap> sProviderImageDataCache;
}
