/*
 * Plain mutable record that AudioCacheMap fills in. Its package-private fields are written
 * directly; only state and availability have getters.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * One entry of an {@link AudioCacheMap}: the local path of a remote URI, its state, whether its
 * cached file is available, and the progress last stored for it.
 */
public class CacheItem {
	/**
	 * Starts as the empty string rather than null.
	 */
	String path = "";
	CacheState state = CacheState.NONE;
	boolean available;
	int progress;

	/**
	 * A new item with no path, state NONE, not available
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	/**
	 * Whether the cached file of this entry is available
	 */
	public boolean isAvailable() {
		return available;
	}
}
