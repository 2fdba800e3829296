/*
 * Stores the bound AudioService in Audio60099 and sets serviceBound, then makes the screen and the
 * service share one Playlist object. A disconnect clears only the flag and leaves audioService
 * set.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, keeps Audio60099 and the audio service working on one playlist: a service without a
 * playlist takes the screen's, and a screen whose playlist the service already plays takes the
 * service's.
 */
final class AudioServiceConnection4 implements ServiceConnection {

	final Audio60099 activity;

	AudioServiceConnection4(Audio60099 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		// A host that hands no binder leaves the screen unbound.
		if (!(service instanceof ServiceBinder)) {
			return;
		}
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		// With no screen playlist, binding only stores the service.
		if (activity.playlist != null) {
			Playlist current = activity.audioService.getPlaylist();
			// A service already playing a different list (another id) is left alone, and the
			// screen keeps its own list.
			if (current == null) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.applyChanges();
			} else if (activity.playlist.isSamePlaylist(current)) {
				// The rows then show the service's current track.
				activity.playlist = current;
				// The adapter may be null before the list is shown, and the cast assumes a
				// PlaylistAdapter.
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(current);
				}
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		activity.serviceBound = false;
	}
}
