package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {
    final Audio60090 audio;

    AudioCacheServiceConnection(Audio60090 player) {
        this.audio = player;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Right after binding, the cache service switches to this screen's cache file. On
        // disconnect, cacheServiceBound is cleared before the follow-up calls.
        this.audio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        this.audio.cacheServiceBound = true;
        this.audio.audioCacheService.switchCache("Audio60090_cache.dat");
        Audio60090.refreshState();
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.audio.cacheServiceBound = false;
        Audio60090.onCacheServiceLost(this.audio);
        Audio60090.refreshState();
    }
}
