/*
 * Finishes a load that AudioCacheService started by writing that service's fields directly:
 * cachedFile, cache, pendingFile, loading and loadingFile. LOADED, CANCELLED and ERROR are each
 * ignored unless their FILENAME equals loadingFile. Each accepted reply is broadcast again through
 * the service, and then loading and loadingFile are cleared, which frees the service for its next
 * load.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for broadcasts sent by {@link AudioCacheLoader}
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService	service;

	public AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	 /* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// loaded: replace the current cache with the loaded one
		if ("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			// Only the reply for loadingFile is accepted. A reply left over from an earlier load
			// cannot replace the cache after loadCache has moved on to another file.
			if (filename != null && filename.equals(service.loadingFile)) {
				service.cachedFile = filename;
				// The loaded map replaces the current one outright. The old map is not saved here,
				// which is why switchCache saves before it loads.
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ixdenix.toquesparawhatsapp.extra.AUDIO_CACHE");
				// A pending switch to this same file is already met, so it is cleared to keep
				// AudioCacheSaverReceiver from starting it again after the next save.
				if (filename.equals(service.pendingFile)) {
					service.pendingFile = "";
				}
				// The map gets a new listener bound to the service, because a map rebuilt from the
				// parcel by fromJson has a null listener.
				service.cache.setListener(new CacheServiceListener(service));
				service.sendLoadedBroadcast(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				// CANCELLED leaves the current cache and cachedFile as they were; only the loading
				// flags are reset.
				service.sendCancelledBroadcast(filename);
				service.loading = false;
				service.loadingFile = "";
			}
		} else if ("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename != null && filename.equals(service.loadingFile)) {
				// ERROR also keeps the old cache and cachedFile, and sendErrorBroadcast is called
				// without the file name.
				service.sendErrorBroadcast();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}
}
