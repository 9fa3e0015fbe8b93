/*
 * Contract for objects that handle an invokeUrl call for a host, given an Android Context.
 */
package com.dralenia.peig.communication;

import android.content.Context;

public interface IHttpHandler {
	
	public void invokeUrl(Context ctx, String host);
}
