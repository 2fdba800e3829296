/*
 * Stores the bound AudioService in Audio60097, makes the screen and the service share one list,
 * and refreshes the rows. If autoplay is pending, it rebinds the playlist adapter to the list
 * view. It adopts the service's list only when that list is equivalent: same id, and the same
 * items in the same order.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.BaseAdapter;

/**
 * Audio60097's connection to the audio service: on binding, the screen and the service are set to
 * work on one playlist.
 */
final class AudioServiceConnection5 implements ServiceConnection {
	final Audio60097 activity;

	AudioServiceConnection5(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
		activity.serviceBound = true;

		// Nothing beyond storing the service happens when the screen has no playlist or getService
		// gave null.
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A non-empty service playlist is adopted only when it holds the same list; a null or
			// empty one is replaced by the screen's.
			if (servicePlaylist != null && servicePlaylist.size() != 0) {
				// A non-empty service list with another id or other items stays in the service,
				// and the screen keeps its own list.
				if (activity.playlist.isEquivalent(servicePlaylist)) {
					activity.playlist = servicePlaylist;
					activity.audioService.applyChanges();
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			} else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.applyChanges();
			}

			// Runs after either branch, so the rows are redrawn for whichever list they now show.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (activity.pendingAutoPlay) {
				activity.bindPlaylistAdapter(activity.getListView());
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the service reference is kept.
		activity.serviceBound = false;
	}
}
