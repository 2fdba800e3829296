/*
 * Handles the connection between Audio60095 and its AudioService. On connect the service is
 * stored, serviceBound is set and the seek bar is updated before the playlists are reconciled. A
 * non-empty service playlist equivalent to currentPlaylist replaces it and goes to the
 * PlaylistAdapter. An empty or absent one is replaced by currentPlaylist. The cache status is then
 * refreshed. If pendingAutoPlay is set, auto-start is cleared and the first track is played.
 * Disconnect only clears serviceBound.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionB implements ServiceConnection {
    final Audio60095 activity;

    AudioServiceConnectionB(Audio60095 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService; otherwise the cast throws
        // ClassCastException.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        Audio60095.updateSeekBar();
        if(this.activity.currentPlaylist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            boolean equivalent;
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                equivalent = this.activity.currentPlaylist.isEquivalent(servicePlaylist);
                // When the lists differ, neither side changes, so the activity shows its own list
                // while the service keeps its own.
                if(equivalent) {
                    this.activity.currentPlaylist = servicePlaylist;
                    this.activity.audioService.applyChanges();
                    // The boolean returned by updateCacheStatus is passed as the auto-start flag.
                    this.activity.audioService.setAutoStart(Audio60095.updateCacheStatus());
                    Audio60095.updateCacheStatus();
                    PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                this.activity.audioService.setPlaylist(this.activity.currentPlaylist);
                this.activity.audioService.applyChanges();
                this.activity.audioService.setAutoStart(Audio60095.updateCacheStatus());
            }

            Audio60095.updateCacheStatus();
            // clearAutoStart runs before playFirstTrack. pendingAutoPlay itself is never assigned
            // in this class.
            if(this.activity.pendingAutoPlay) {
                Audio60095.clearAutoStart(this.activity);
                Audio60095.playFirstTrack(this.activity);
            }

        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.serviceBound = false;
    }
}
