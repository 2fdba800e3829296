/*
 * Attaches Audio60095 to AudioCacheService. On connect it stores the service, sets
 * cacheServiceBound, selects the file "Audio60095_cache.dat" and updates cache status. On
 * disconnect it clears the flag, runs clearAudioCache and updates status.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnectionB implements ServiceConnection {
    final Audio60095 activity;

    CacheServiceConnectionB(Audio60095 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        // Selecting the file first means updateCacheStatus reads this activity's cache, not a file
        // chosen earlier on the service.
        this.activity.audioCacheService.switchCache("Audio60095_cache.dat");
        Audio60095.updateCacheStatus();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The flag is cleared before clearAudioCache and the state refresh run.
        this.activity.cacheServiceBound = false;
        Audio60095.clearAudioCache(this.activity);
        Audio60095.updateCacheStatus();
    }
}
