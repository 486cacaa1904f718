package com.belmerix.onappdroid.models;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {

	private ConcurrentHashMap<String, Cacheable> map;

	private Context context;
	
	// Singleton instance
	private static CacheManager singleton = null;
	
	/**
	 * Returns singleton instance of CacheManager
	 * @param context
	 * @return
	 */
	public synchronized static CacheManager getInstance(Context context) {
		if (singleton == null) {
			// Only the application context is kept, so the singleton never holds on to an activity
			// and its views.
			singleton = new CacheManager(context.getApplicationContext());
		}
		return singleton;
	}

	/**
	 * Private singleton constructor
	 * @param context
	 */
	private CacheManager(Context context) {
		this.context = context.getApplicationContext();
		this.map = new ConcurrentHashMap<String, Cacheable>();
	}

	/**
	 * Retrieves a cacheable object from the managed hash map
	 * @param key
	 * @param cache
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> T request(String key, Class<T> cache) {
		// The cast is unchecked; the class argument is never consulted, so a wrong type surfaces
		// as a ClassCastException at the caller's assignment.
		T object = (T) map.get(key);
		return object;
	}
	
	/**
	 * Inserts the single cacheable object into the hashmap
	 * @param key
	 * @param cacheable
	 */
	public synchronized void insert(String key, Cacheable cacheable) {
		this.map.put(key, cacheable);
	}
	
	/**
	 * Invalidates entries from the cache manager
	 */
	public synchronized void invalidateCache() {
		// Drops every entry at once, so any key requested afterwards returns null until inserted
		// again.
		this.map.clear();
	}
}
