/*
 * Tracks the cache service binding. On connect it stores the service, sets the bound flag and
 * switches the service to the Audio60096_cache.dat cache; on disconnect it clears both. Each
 * change then refreshes playback state.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

	final Audio60096 audio;

	CacheServiceConnection2(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
		IBinder service) {
		audio.cacheService =
			(AudioCacheService) ((ServiceBinder) service).getService();
		audio.cacheServiceBound = true;
		audio.cacheService.switchCache("Audio60096_cache.dat");

		Audio60096.refreshPlaybackState();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.cacheServiceBound = false;
		audio.cacheService = null;
		Audio60096.refreshPlaybackState();
	}

}
