/*
 * Callback that takes a remote URI and its new cache state.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Told by an {@link AudioCacheStore} when the state of one of its entries changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState state);
}
