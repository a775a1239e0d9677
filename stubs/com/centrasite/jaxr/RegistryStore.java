/*
 * Stand-in for the registry's JAXR client (not to be had): the registry itself, kept in this JVM. One store per
 * registry URL holds the published objects by key, for every connection to that URL.
 */
package com.centrasite.jaxr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class RegistryStore {
	private static final Map<String, RegistryStore> STORES = new HashMap<String, RegistryStore>();

	private final String url;
	private final Map<String, Object> objects = new LinkedHashMap<String, Object>();

	private RegistryStore(String url) {
		this.url = url;
	}

	public static synchronized RegistryStore forURL(String url) {
		RegistryStore store = STORES.get(url);
		if (store == null) {
			store = new RegistryStore(url);
			STORES.put(url, store);
		}
		return store;
	}

	public String getURL() {
		return url;
	}

	public synchronized Object get(String key) {
		return objects.get(key);
	}

	public synchronized void put(String key, Object o) {
		objects.put(key, o);
	}

	public synchronized Object remove(String key) {
		return objects.remove(key);
	}

	public synchronized Collection<Object> values() {
		return new ArrayList<Object>(objects.values());
	}
}
