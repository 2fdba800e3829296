/*
 * Binds the Audio60090 screen to the playback service and reconciles their playlists once
 * connected. If the service already holds a non-empty playlist equivalent to the screen's, the
 * screen adopts the service's copy and points its list adapter at it. If the service's playlist is
 * null or empty, the screen's playlist is pushed to the service. Both paths set autostart from
 * refreshState's result.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {
    final Audio60090 audio;

    AudioServiceConnection(Audio60090 player) {
        this.audio = player;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        this.audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        this.audio.serviceBound = true;
        Audio60090.refreshControls();

        // While the screen has no playlist, nothing is reconciled and a pending autoplay request
        // stays pending.
        if (this.audio.playlist != null && this.audio.audioService != null) {
            Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-equivalent service playlist is left as it is, and the screen keeps its
                // own.
                if (this.audio.playlist.isEquivalent(servicePlaylist)) {
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.applyChanges();
                    this.audio.audioService.setAutoStart(Audio60090.refreshState());
                    Audio60090.refreshState();
                    PlaylistAdapter adapter = (PlaylistAdapter) this.audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.applyChanges();
                this.audio.audioService.setAutoStart(Audio60090.refreshState());
            }

            Audio60090.refreshState();
            // Track 0 is played only when requested and only after the playlist is
            // settled.
            if (this.audio.pendingAutoPlay) {
                this.audio.playTrackAt(0);
                this.audio.pendingAutoPlay = false;
            }
        }
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.audio.serviceBound = false;
    }
}
