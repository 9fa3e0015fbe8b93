/*
 * Holds one process-wide IHttpHandler. get creates a default HttpHandler when none is held, and
 * set replaces the current one, even with null.
 */
package com.dralenia.peig.communication;

public final class HttpHandlerFactory {
	
	private static IHttpHandler sInstance;
	
	private HttpHandlerFactory() { 	}
	
	public static synchronized IHttpHandler get() {
		if (sInstance == null)
			sInstance = new HttpHandler();
		
		return sInstance;
	}
	
	public static synchronized void set(IHttpHandler handler) {
		sInstance = handler;
	}

}
