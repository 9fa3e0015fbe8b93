/*
 * Callbacks for one retrieval: the fetched object on success, the exception otherwise.
 */
package com.dralenia.peig.persistence.datacache;

public interface IFetcherListener<T>
{
	public void onFetched(T data);
	public void onError(Exception exception);
}
