package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings cache entries in line with connectivity and playback. It returns true when any entry
 * changed, and only then does onPostExecute redraw the list.
 */
final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object> {

	Audio60095 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean didRefresh = false;

		if ((audio.playlist != null) && (audio.audioCacheService != null)) {
			boolean connected = ConnectionUtils.isConnected();
			boolean wifi = ConnectionUtils.isWifiConnected();

			if (audio.audioService != null) {
				boolean hasPlaylist =
					audio.playlist.isSameAs(audio.audioService.getPlaylist());
				// When the service plays another playlist, currentItem is AudioItem.empty(), so no
				// row counts as current.
				AudioItem currentItem = hasPlaylist ?
					audio.audioService.getCurrentItem() :
					AudioItem.empty();
				int playlistSize = audio.playlist.getCount();

				for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						String path = item.getPath();
						boolean isCurrentItem = item.matches(currentItem);

						if (audio.audioCacheService.contains(path)) {
							CacheItem cacheItem =
								audio.audioCacheService.get(path);

							// Available entries become unavailable when offline, or when the path
							// is not protected.
							if (cacheItem.isAvailable() && (!connected ||
								!audio.isProtected(path))) {
								audio.audioCacheService.setAvailable(path,
									false);
								didRefresh = true;
							}

							CacheState state = cacheItem.getState();

							// On Wi-Fi, queued cacheable items that are still incomplete are
							// enqueued again. Otherwise, a PLAYING or STREAMING state on a
							// non-current row becomes STOPPED.
							if (wifi && (state == CacheState.QUEUED)) {
								if (item.isCacheable() &&
									(!item.getCacheEntry().isComplete())) {
									audio.audioCacheService.enqueue(
										item.getPath(), false, false);
								}
							} else if (((state == CacheState.PLAYING) ||
								(state == CacheState.STREAMING)) &&
								(!hasPlaylist || !isCurrentItem)) {
								audio.audioCacheService.setState(path,
									CacheState.STOPPED);
								didRefresh = true;
							}
						}

						// Mark the current item with the playback state
						if (hasPlaylist && isCurrentItem) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setState(
										path,
										CacheState.STREAMING);
									didRefresh = true;
								} else {
									audio.audioCacheService.setState(
										path,
										CacheState.PLAYING);
									didRefresh = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setState(
									path,
									CacheState.PAUSED);
								didRefresh = true;
							}
						}
					}
				}
			} else {
				// Without the audio service, only availability is refreshed and playback states
				// are left alone.
				int playlistSize = audio.playlist.getCount();

				for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						String path = item.getPath();

						if (audio.audioCacheService.contains(path) &&
							audio.audioCacheService.get(path).isAvailable() &&
							(!connected || !audio.isProtected(path))) {
							audio.audioCacheService.setAvailable(path, false);
							didRefresh = true;
						}
					}
				}
			}
		}

		return new Boolean(didRefresh);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean didRefresh = (Boolean) result;

		// A cancelled run, or one that changed nothing, leaves the list untouched.
		if (!isCancelled() && didRefresh) {
			// Refresh all rows
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
