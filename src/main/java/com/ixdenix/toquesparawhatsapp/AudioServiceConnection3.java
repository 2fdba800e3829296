/*
 * Binds the activity to the audio service and syncs playlists. On connect it stores the service
 * and refreshes the seek bar. When the activity holds a playlist, it either hands that playlist to
 * a service that has none or adopts the service's equivalent one. It then refreshes playback state
 * and runs a pending auto-play. On disconnect only the bound flag is cleared.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {

	final Audio60096 audio;

	AudioServiceConnection3(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
		IBinder service) {
		audio.audioService =
			(AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;

		Audio60096.refreshSeekBar();

		if ((audio.playlist != null) && (audio.audioService != null)) {
			Playlist current = audio.audioService.getPlaylist();

			// A null or zero-size service playlist counts as empty; a non-empty one that is not
			// equivalent is left as is on both sides.
			if ((current == null) || (current.size() == 0)) {
				// Service has no playlist yet, give it the activity's
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.applyChanges();

				audio.audioService.setAutoStart(
					Audio60096.refreshPlaybackState());
			} else if (audio.playlist.isEquivalent(current)) {
				// Use the service's playlist in the activity
				audio.playlist = current;
				audio.audioService.applyChanges();

				audio.audioService.setAutoStart(
					Audio60096.refreshPlaybackState());
				Audio60096.refreshPlaybackState();

				PlaylistAdapter adapter =
					(PlaylistAdapter) audio.getListAdapter();

				if (adapter != null) {
					adapter.setPlaylist(current);
				}
			}

			Audio60096.refreshPlaybackState();

			if (audio.pendingAutoPlay) {
				audio.updatePlaylistView(audio.getListView());
				audio.pendingAutoPlay = false;
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		audio.serviceBound = false;
	}

}
