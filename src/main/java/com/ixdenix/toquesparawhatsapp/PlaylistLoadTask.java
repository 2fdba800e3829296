/*
 * doInBackground walks the screen's playlist on a worker thread and marks stale cache entries
 * unavailable. onPostExecute, on the main thread, redraws only when something changed.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass over Audio60097's list that clears the cached flag of every entry whose file is
 * gone, and redraws the list if one changed. The screen cancels it in onStop.
 */
final class PlaylistLoadTask extends AsyncTask<Void, Void, Boolean> {
	final Audio60097 activity;

	PlaylistLoadTask(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(Void... params) {
		Playlist playlist = activity.playlist;
		AudioCacheService cache = activity.audioCacheService;
		boolean changed = false;
		// A playlist or cache service not yet set ends the loop at once with no change; a cancel
		// stops it at the next item.
		for (int i = 0; playlist != null && cache != null && i < playlist.size() && !isCancelled(); i++) {
			String uri = playlist.getItemUri(i);
			if (cache.hasItem(uri) && cache.getItem(uri).isAvailable() && !activity.isCached(uri)) {
				cache.setAvailable(uri, false);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	protected final void onPostExecute(Boolean changed) {
		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
		if (changed && adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
