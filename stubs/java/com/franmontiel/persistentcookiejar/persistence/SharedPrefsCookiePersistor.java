/*
 * Stand-in for SharedPrefsCookiePersistor of the PersistentCookieJar library (com.franmontiel),
 * which Maven Central does not serve. Own code, written from the app's calls; only what
 * PersistentCookieJar (the stand-in beside it) uses.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Keeps cookies in the app's SharedPreferences "CookiePersistence", one JSON entry per cookie
 * under its name, domain and path.
 */
public class SharedPrefsCookiePersistor {

	private final SharedPreferences preferences;

	public SharedPrefsCookiePersistor(Context context) {
		preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
	}

	/**
	 * The stored cookies; an entry that can't be read is skipped.
	 */
	public List<Cookie> loadAll() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Object value : preferences.getAll().values()) {
			try {
				JSONObject json = new JSONObject((String) value);
				Cookie.Builder builder = new Cookie.Builder()
						.name(json.getString("name"))
						.value(json.getString("value"))
						.expiresAt(json.getLong("expiresAt"))
						.path(json.getString("path"));
				if (json.getBoolean("hostOnly")) {
					builder.hostOnlyDomain(json.getString("domain"));
				} else {
					builder.domain(json.getString("domain"));
				}
				if (json.getBoolean("secure")) {
					builder.secure();
				}
				if (json.getBoolean("httpOnly")) {
					builder.httpOnly();
				}
				cookies.add(builder.build());
			} catch (JSONException | ClassCastException | IllegalArgumentException e) {
				// not a cookie entry
			}
		}
		return cookies;
	}

	public void saveAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Cookie cookie : cookies) {
			try {
				JSONObject json = new JSONObject()
						.put("name", cookie.name())
						.put("value", cookie.value())
						.put("expiresAt", cookie.expiresAt())
						.put("domain", cookie.domain())
						.put("path", cookie.path())
						.put("hostOnly", cookie.hostOnly())
						.put("secure", cookie.secure())
						.put("httpOnly", cookie.httpOnly());
				editor.putString(SetCookieCache.key(cookie), json.toString());
			} catch (JSONException e) {
				// JSONObject takes any string, long and boolean
			}
		}
		editor.commit();
	}

	public void removeAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Cookie cookie : cookies) {
			editor.remove(SetCookieCache.key(cookie));
		}
		editor.commit();
	}

	public void clear() {
		preferences.edit().clear().commit();
	}
}
