/*
 * Attaches Audio60094 to AudioCacheService. On connect the service is stored, the cache file
 * "Audio60094_cache.dat" is selected and state is refreshed. On disconnect the bound flag is
 * cleared, onCacheServiceLost runs, and state is refreshed again.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio60094 activity;

    CacheServiceConnection(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.cacheService = (AudioCacheService) ((ServiceBinder)binder).getService();
        this.activity.cacheServiceBound = true;
        // The file is switched before refreshState, so the refresh reads this activity's cache
        // file.
        this.activity.cacheService.switchCache("Audio60094_cache.dat");
        Audio60094.refreshState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheServiceBound = false;
        Audio60094.onCacheServiceLost(this.activity);
        Audio60094.refreshState();
    }
}
