/*
 * Stand-in for PersistentCookieJar of the PersistentCookieJar library (com.franmontiel), which
 * Maven Central does not serve. Own code, written from the app's calls (ExtWebViewClient): the
 * constructor, clearSession(), clear() and the okhttp3.CookieJar methods that OkHttp calls.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * An OkHttp cookie jar that holds every cookie in the cache and also stores the persistent ones
 * (those with an expiry date), so that they outlive the process. Session cookies live until
 * {@link #clearSession()} or the end of the process.
 */
public class PersistentCookieJar implements CookieJar {

	private final SetCookieCache cache;
	private final SharedPrefsCookiePersistor persistor;

	public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
		this.cache = cache;
		this.persistor = persistor;
		cache.addAll(persistor.loadAll());
	}

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
		cache.addAll(cookies);
		List<Cookie> persistent = new ArrayList<Cookie>();
		List<Cookie> session = new ArrayList<Cookie>();
		for (Cookie cookie : cookies) {
			(cookie.persistent() ? persistent : session).add(cookie);
		}
		persistor.saveAll(persistent);
		// a session cookie that replaces a stored one ends the stored one
		persistor.removeAll(session);
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		persistor.removeAll(cache.removeExpired(System.currentTimeMillis()));
		List<Cookie> matching = new ArrayList<Cookie>();
		for (Cookie cookie : cache.getAll()) {
			if (cookie.matches(url)) {
				matching.add(cookie);
			}
		}
		return matching;
	}

	/**
	 * Drops the session cookies; the stored ones stay.
	 */
	public synchronized void clearSession() {
		cache.clear();
		cache.addAll(persistor.loadAll());
	}

	/**
	 * Drops all cookies, stored ones included.
	 */
	public synchronized void clear() {
		cache.clear();
		persistor.clear();
	}
}
