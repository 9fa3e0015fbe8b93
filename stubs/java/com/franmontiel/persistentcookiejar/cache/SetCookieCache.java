/*
 * Stand-in for SetCookieCache of the PersistentCookieJar library (com.franmontiel), which Maven
 * Central does not serve. Own code, written from the app's calls; only what PersistentCookieJar
 * (the stand-in beside it) uses.
 */
package com.franmontiel.persistentcookiejar.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;

/**
 * The cookies of the running app, in memory. A cookie replaces the one with the same name,
 * domain and path (RFC 6265, 5.3).
 */
public class SetCookieCache {

	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	public static String key(Cookie cookie) {
		return cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
	}

	public synchronized void addAll(Collection<Cookie> newCookies) {
		for (Cookie cookie : newCookies) {
			cookies.put(key(cookie), cookie);
		}
	}

	/**
	 * Removes the cookies that expired before the given time and returns them.
	 */
	public synchronized List<Cookie> removeExpired(long now) {
		List<Cookie> expired = new ArrayList<Cookie>();
		for (Iterator<Cookie> it = cookies.values().iterator(); it.hasNext();) {
			Cookie cookie = it.next();
			if (cookie.expiresAt() < now) {
				expired.add(cookie);
				it.remove();
			}
		}
		return expired;
	}

	public synchronized List<Cookie> getAll() {
		return new ArrayList<Cookie>(cookies.values());
	}

	public synchronized void clear() {
		cookies.clear();
	}
}
