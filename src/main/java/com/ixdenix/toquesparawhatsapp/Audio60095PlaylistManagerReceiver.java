/*
 * Moves playlists produced by Audio60095_PlaylistManager into Audio60095. For a load or an
 * expansion it first decides, against the old currentPlaylist, whether the service should follow.
 * It then swaps in the manager's playlist with the activity's modes, syncs the service copy and
 * refreshes the list. For a load only, it also saves the list and refreshes the track list and
 * seek bar. A failed load turns into an expansion, and error statuses are parsed from the STATUS
 * extra.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists loaded or expanded by the playlist manager and clears the refresh progress on
 * expansion results.
 */
public class Audio60095PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio60095 activity;

   public Audio60095PlaylistManagerReceiver(Audio60095 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         boolean servicePlaylistReplaced;
         // Decided before currentPlaylist is replaced. The service gets the new playlist when it
         // holds none or holds the one being replaced.
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.currentPlaylist))) {
            servicePlaylistReplaced = true;
         } else {
            // A null audioService also ends here, so the setPlaylist calls below never run without
            // a service.
            servicePlaylistReplaced = false;
         }

         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         // The playlist comes from the manager's static slot, not from the intent.
         Playlist playlist = Audio60095_PlaylistManager.getCurrentPlaylist();
         if(playlist != null) {
            this.activity.currentPlaylist = playlist;
            // The current repeat and shuffle modes are applied in place of those stored with the
            // playlist.
            this.activity.currentPlaylist.setRepeatMode(repeatMode);
            this.activity.currentPlaylist.setShuffleMode(shuffleMode);
            // These static helpers run before the service decision, so the screen updates whether
            // or not the service follows.
            Audio60095.syncServicePlaylist(this.activity, this.activity.currentPlaylist);
            Audio60095.refreshList(this.activity, this.activity.getListView());
            // Saving happens for loads only; the expansion branch below does not save.
            this.activity.savePlaylist();
            if(servicePlaylistReplaced) {
               this.activity.audioService.setPlaylist(this.activity.currentPlaylist);
               this.activity.audioService.applyChanges();
            }

            // These three static refreshes run after the service update, whether or not the
            // service took the new list.
            Audio60095.updateTrackList();
            Audio60095.updateSeekBar();
            Audio60095.updateCacheStatus();
         }
      } else if("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // Nothing was loaded, so the playlist is rebuilt by expanding.
         this.activity.expandPlaylist();
      } else if("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean servicePlaylistReplaced;
         // The same decision as for a load, made against the playlist about to be replaced.
         if(this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.currentPlaylist))) {
            servicePlaylistReplaced = true;
         } else {
            servicePlaylistReplaced = false;
         }

         RepeatMode repeatMode = this.activity.getRepeatMode();
         ShuffleMode shuffleMode = this.activity.getShuffleMode();
         // A null here leaves the old playlist and modes in place, but the progress below is still
         // hidden.
         Playlist playlist = Audio60095_PlaylistManager.getCurrentPlaylist();
         if(playlist != null) {
            this.activity.currentPlaylist = playlist;
            this.activity.currentPlaylist.setRepeatMode(repeatMode);
            this.activity.currentPlaylist.setShuffleMode(shuffleMode);
            Audio60095.syncServicePlaylist(this.activity, this.activity.currentPlaylist);
            Audio60095.refreshList(this.activity, this.activity.getListView());
            if(servicePlaylistReplaced) {
               this.activity.audioService.setPlaylist(this.activity.currentPlaylist);
               this.activity.audioService.applyChanges();
            }

            // Unlike a load, only the cache status is refreshed here; the track list and seek bar
            // are not.
            Audio60095.updateCacheStatus();
         }

         // The progress view is removed even when no playlist came back.
         this.activity.hideRefreshProgress();
      } else if(!"com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.ERROR".equals(action)) {
         // PLAYLIST_SAVED was excluded first and needs no work; an ERROR's reason arrives as a
         // PlaylistStatus name.
         String status = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
         if(status != null) {
            // valueOf throws on an unknown status name. Only ERROR_EXPANDING removes the progress
            // view.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch(playlistStatus) {
            case ERROR_EXPANDING:
               this.activity.hideRefreshProgress();
               break;
            default:
               break;
            }
         }
      }
   }
}
