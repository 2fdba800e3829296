/*
 * Carries Audio60090_PlaylistManager's results into Audio60090. The manager publishes its result
 * in a static slot read through getPlaylist. This receiver installs that playlist as the
 * activity's playlist, reapplies the current repeat and shuffle modes and rebinds the list. When
 * the service was on the old list or had none, it also hands the new list to the service. A failed
 * load starts an expansion instead.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager loaded or expanded in the background, and hides refresh
 * progress when expansion fails.
 */
public class Audio60090PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio60090 activity;

	public Audio60090PlaylistManagerReceiver(Audio60090 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Starts true and is only cleared by the checks below; it decides whether the service gets
		// the new list.
		boolean selectedListActive = true;
		String action = intent.getAction();
		if ("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// The list counts as not active when there is no service, or when the service holds a
			// different list. A service with no playlist counts as active.
			if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
				selectedListActive = false;
			// The current modes are read before the playlist is replaced, so the stored repeat
			// mode carries over to the new list.
			RepeatMode repeatMode = this.activity.getRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			// The intent carries only names and ids, so the playlist itself is read from the
			// manager's static slot. A null there leaves the activity unchanged, modes included.
			Playlist loadedPlaylist = Audio60090_PlaylistManager.getPlaylist();
			if (loadedPlaylist != null)
			{
				this.activity.playlist = loadedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				// These two calls run before the service decision, so the screen shows the new
				// list even when the service keeps another one.
				Audio60090.syncServicePlaylist(this.activity, this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				// A loaded list is saved again through the manager.
				this.activity.savePlaylist();
				if (selectedListActive)
				{
					// audioService cannot be null here, because selectedListActive stays true only
					// when a service existed at the check.
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyChanges();
				}
			}
		}
		else if ("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// The manager sends NOT_LOADED for a stale, missing or unreadable file, and every one
			// of these leads to rebuilding the list from resources.
			this.activity.expandPlaylist();
		}
		else if ("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// This is the same test as for a load, made before the playlist field changes. Unlike
			// a load, an expanded list is not saved by this receiver.
			if ((this.activity.audioService == null) || ((this.activity.audioService.getPlaylist() != null) && !this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
				selectedListActive = false;
			RepeatMode repeatMode = this.activity.getRepeatMode();
			ShuffleMode shuffleMode = this.activity.getShuffleMode();
			Playlist expandedPlaylist = Audio60090_PlaylistManager.getPlaylist();
			if (expandedPlaylist != null)
			{
				this.activity.playlist = expandedPlaylist;
				this.activity.playlist.setRepeatMode(repeatMode);
				this.activity.playlist.setShuffleMode(shuffleMode);
				Audio60090.syncServicePlaylist(this.activity, this.activity.playlist);
				this.activity.bindListAdapter(this.activity.getListView());
				if (selectedListActive)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.applyChanges();
				}
			}
			// This runs whether or not a playlist came back, so every expansion result ends the
			// refresh indicator.
			this.activity.hideRefreshProgress();
		}
		else if (!"com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// PLAYLIST_SAVED was excluded above and needs no work. ERROR carries its reason as a
			// PlaylistStatus name in this extra; without the extra nothing happens.
			String status = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws IllegalArgumentException for a status that is not a
				// PlaylistStatus name.
				switch (PlaylistStatus.valueOf(status))
				{
				// Only a failed expansion stops the indicator; load, save and cancel errors,
				// CANCELLED_EXPANDING included, leave it as it is.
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
