/*
 * Android calls onServiceConnected once the bind succeeds and onServiceDisconnected if the
 * service's process is lost; the bound flag tells the screen which holds.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Audio60097's connection to the cache service: stores it and points it at this screen's own cache
 * file.
 */
final class PlaylistServiceConnection implements ServiceConnection {
	final Audio60097 activity;

	PlaylistServiceConnection(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		activity.cacheServiceBound = true;
		activity.audioCacheService.switchCache("Audio60097_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioCacheService keeps its last value here; only the flag shows the service is gone.
		activity.cacheServiceBound = false;
	}
}
