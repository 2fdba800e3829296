/*
 * Holds the URI and path of one delete and finishes it once FileOpenTask reports.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Ends the DELETE of a cached file for {@link AudioCacheService#deleteCached(String)}: once the file
 * is gone, the entry is marked unavailable and a DELETED broadcast is sent; otherwise an error.
 */
public class PlayCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String filePath;

	public PlayCallback(AudioCacheService service, String uri, String filePath) {
		this.service = service;
		this.uri = uri;
		this.filePath = filePath;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setAvailable(uri, false);
			// After deletion the entry goes back to READY with no cached file.
			service.setStatus(uri, CacheState.READY);
			service.sendDeletedBroadcast(uri, filePath);
		} else {
			// On failure, the error broadcast carries the file path.
			service.sendFileErrorBroadcast(filePath);
		}
	}
}
