/*
 * Adapter that the cache calls on each entry state change. It forwards the URI and the state
 * unchanged to the service's status broadcast.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Passes each state change in the cache of an {@link AudioCacheService} on to the UI as a
 * STATUS_CHANGE broadcast.
 */
public class CacheServiceListener implements CacheListener {
	private final AudioCacheService service;

	public CacheServiceListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState state) {
		service.sendStatusBroadcast(uri, state);
	}
}
