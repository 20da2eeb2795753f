package com.adventnet.servicedesk.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values cached under a key until one of the tables they are tied to changes. */
public class CacheUtil {
	private static final Map<Object, Object> CACHE = new ConcurrentHashMap<>();
	private static final Map<Object, List<String>> TIED_TABLES = new ConcurrentHashMap<>();

	public static Object getFromCache(Object key) {
		return CACHE.get(key);
	}

	public static void addToCache(Object key, Object value, List<String> tables) {
		CACHE.put(key, value);
		TIED_TABLES.put(key, tables);
	}

	/** Drops every entry tied to one of these tables. */
	public static void tablesChanged(Collection<String> tables) {
		TIED_TABLES.forEach((key, tied) -> {
			if (tied.stream().anyMatch(tables::contains)) {
				CACHE.remove(key);
				TIED_TABLES.remove(key);
			}
		});
	}
}
