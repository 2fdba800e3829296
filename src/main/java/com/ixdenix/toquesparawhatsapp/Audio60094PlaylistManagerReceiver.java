/*
 * Carries Audio60094_PlaylistManager's results into Audio60094. The broadcast names only the
 * event, so the receiver reads the playlist from getCurrentPlaylist and lays the activity's
 * current repeat and shuffle modes over it. It then refreshes the activity through updatePlaylist
 * and updateListView. When the service was on the old list or had none, it pushes the new list to
 * the service with applyChanges. Error broadcasts are decoded from the STATUS extra.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives and handles broadcasts from the playlist manager.
 * 
 */
public class Audio60094PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio60094 activity;

	public Audio60094PlaylistManagerReceiver(Audio60094 activity) {
		this.activity = activity;
	}
	
	/**
	 * LOADED and EXPANDED install the manager's current playlist in the activity. NOT_LOADED falls
	 * back to an expansion, and SAVED needs no action.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// A service holding no playlist gives true, so it takes the new list. A service on a
			// different playlist gives false and is left alone. No service at all gives false.
			boolean playlistIsActive;
			// Computed before activity.playlist is replaced, so it tells whether the service was
			// on the old playlist or had none.
			playlistIsActive = activity.audioService != null
					&& ((activity.audioService.getPlaylist() != null
							&& activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
							|| activity.audioService.getPlaylist() == null);
			// The stored repeat and shuffle modes override whatever the loaded playlist carries.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			// A null result changes nothing, not even the modes.
			final Playlist newPlaylist = 
				Audio60094_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// These run before the service decision, so the screen shows the new list even if
				// the service keeps another.
				activity.updatePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				// Only a loaded playlist is saved here; the expanded branch below does not save.
				activity.savePlaylistState();
				
				// Set service playlist
				if (playlistIsActive) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyChanges();
				}
			}
		}
		else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			// Whatever reason the broadcast carries, a failed load leads to an expansion.
			activity.expandPlaylist();
		}
		else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action)) {
			boolean playlistIsActive;
			// This is the same test as for a load, taken before the playlist field changes.
			playlistIsActive = activity.audioService != null
					&& ((activity.audioService.getPlaylist() != null
							&& activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
							|| activity.audioService.getPlaylist() == null);
			final RepeatMode repeatMode = activity.getRepeatMode();
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = 
				Audio60094_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.updatePlaylist(activity.playlist);
				activity.updateListView(activity.getListView());
				
				// Set service playlist
				if (playlistIsActive) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyChanges();
				}
			}
			
			// Hide progress
			activity.hideRefreshProgress();
		}
		else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.ERROR"
				.equals(action)) {
			// The reason arrives as a PlaylistStatus name in this extra; without it nothing
			// happens.
			final String status = intent.getStringExtra(
					"com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
			if (status != null) {
                // valueOf throws for a status string that is not a PlaylistStatus name. Only
                // ERROR_EXPANDING stops the spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                // Any other status, such as a load, save or cancel error, leaves the progress as
                // it is.
                case ERROR_EXPANDING:
                    // Stop the progress animation
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
			}
		}
	}
}
