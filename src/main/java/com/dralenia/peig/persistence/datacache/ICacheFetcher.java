package com.dralenia.peig.persistence.datacache;

import android.content.Context;

import java.io.IOException;

/**
 * 
 * Interface that must know how to fetch data and how to build
 * object from the fetched data.
 *  
 */
public interface ICacheFetcher<T> {
	/**
	 * 
	 * Fetches the object T from the resource, in desired form
	 * 
	 * @param context
	 * @param params
	 *            various parameters - distinguishes the resources
	 * @throws IOException
	 */
	public T fetch(Context context, String... params) throws IOException;
	
	/**
	 * 
	 * @return Default item to be returned in case the fetch was not successful.
	 */
	public T getDefaultItem(Context context);
}
