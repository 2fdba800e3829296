/*
 * Applies results from Audio60097_PlaylistManager to the Audio60097 screen. A loaded or expanded
 * playlist replaces activity.playlist, takes the screen's repeat and shuffle modes, goes through
 * syncServicePlaylist and is bound to the list. A not-loaded result starts an expansion, and an
 * ERROR with ERROR_EXPANDING hides the progress indicator. Whether the service receives the new
 * list is decided from the old playlist before the swap.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio60097PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * Every branch reads and replaces this activity's playlist and works with its audioService and
	 * views.
	 */
	final Audio60097 activity;

	public Audio60097PlaylistManagerReceiver(
			Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Ownership is checked before activity.playlist is replaced. Checking afterwards would
			// compare against the new list.
			boolean wasOwner = activity.audioService != null
			&& ( activity.audioService.getPlaylist() == null
			     || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// The screen's current modes are read before the swap, so the loaded playlist takes
			// them instead of its saved ones.
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// The playlist comes from the manager's static getter, not from the intent. A null
			// result skips every step below, so the old playlist and the service stay as they
			// were.
			Playlist newPlaylist = Audio60097_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// This runs before the list is bound and saved, so both steps see the playlist
				// after syncServicePlaylist has worked on it.
				activity.syncServicePlaylist(activity.playlist);

				activity.bindPlaylistAdapter(activity.getListView());
				// The loaded playlist is saved again here. The expanded branch below does not
				// save, because expansion already saves when SAVE_AFTER_EXPANDING is set.
				activity.savePlaylist();

				// wasOwner implies a connected service, so audioService is not null here. For
				// example, if the service held no playlist before the swap, it now receives the
				// new list and applies it.
				if (wasOwner) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyChanges();
				}
			}
		} else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Try to expand the playlist.
			activity.expandPlaylist();
		} else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// This uses the same test as the loaded branch and runs before activity.playlist
			// changes.
			boolean wasOwner = activity.audioService != null && ( activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();

			// Get the expanded playlist from the playlist manager.
			Playlist newPlaylist = Audio60097_PlaylistManager.getCurrentPlaylist();
			// A null result leaves the screen unchanged, but the progress indicator is still
			// hidden below.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				activity.syncServicePlaylist(activity.playlist);

				activity.bindPlaylistAdapter(activity.getListView());

				// This needs a connected service, because wasOwner is false without one.
				if (wasOwner) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.applyChanges();
				}
			}

        	// Hide the progress indicator.
        	activity.hideProgressIndicator();

		} else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.ERROR".equals(action)) {
    		// A PLAYLIST_SAVED broadcast takes the empty branch above. STATUS is read under the
    		// shared PlaylistManager extra key, which lacks the Audio60097 part that the actions
    		// carry.
    		String statusText = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
    		if (statusText != null) {
    			// valueOf throws IllegalArgumentException for a status name that matches no
    			// constant. Only ERROR_EXPANDING hides the spinner.
    			PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_EXPANDING:
			        	// Hide the progress indicator.
			        	activity.hideProgressIndicator();
			        	break;

					default:
						break;
				}
    		}
        }
	}
}
