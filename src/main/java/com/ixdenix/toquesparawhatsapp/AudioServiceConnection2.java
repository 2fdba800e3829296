/*
 * Binds Audio60094 to its AudioService. On connect it stores the service and sets bound, then
 * reconciles the activity's playlist with the service's. If the service already holds a non-empty
 * playlist equivalent to the activity's, the activity adopts the service's instance and gives it
 * to its PlaylistAdapter. If the service holds none, or an empty one, the activity's playlist is
 * pushed into the service. A pending auto-play then starts track 0. Disconnect only clears bound.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection2 implements ServiceConnection {
    final Audio60094 activity;

    AudioServiceConnection2(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService; any other binder throws
        // ClassCastException here.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.bound = true;
        Audio60094.refreshControls();
        // With no activity playlist, nothing is synced and pendingAutoPlay stays set for a later
        // connect.
        if(this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-empty service playlist that is not equivalent is left alone on both sides:
                // the activity keeps its own list and the service keeps its own.
                if(this.activity.playlist.isEquivalent(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.applyChanges();
                    // The boolean returned by refreshState becomes the service's auto-start flag.
                    this.activity.audioService.setAutoStart(Audio60094.refreshState());
                    Audio60094.refreshState();
                    PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.applyChanges();
                this.activity.audioService.setAutoStart(Audio60094.refreshState());
            }

            Audio60094.refreshState();
            // The flag is cleared after playTrack, so a later reconnect does not start track 0
            // again.
            if(this.activity.pendingAutoPlay) {
                this.activity.playTrack(0);
                this.activity.pendingAutoPlay = false;
            }

        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.bound = false;
    }
}
