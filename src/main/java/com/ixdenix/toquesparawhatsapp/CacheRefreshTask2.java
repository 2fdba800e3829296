/*
 * Runs a background pass that brings cache entries for the activity's playlist in line with
 * storage and playback. With no playlist or no cache service it returns false. Each item's
 * availability, queued downloads and stale playing states are checked, stopping early on cancel.
 * The Boolean result tells onPostExecute whether to redraw the list.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object> {

	/**
	 * Must be assigned before the task runs, since both callbacks read it without a null check.
	 */
	Audio60095 audio;

	@Override
	protected final Object doInBackground(Object[] params) {
		boolean didRefresh = false;

		if ((audio.currentPlaylist != null) && (audio.audioCacheService != null)) {
			boolean readable = ConnectionUtils.isStorageReadable();
			boolean writable = ConnectionUtils.isStorageWritable();

			if (audio.audioService != null) {
				boolean isCurrentPlaylist =
					audio.currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist());
				// Outside the service's playlist the empty item is used, so no row matches as the
				// current one.
				AudioItem currentItem = isCurrentPlaylist ?
					audio.audioService.getCurrentItem() :
					AudioItem.empty();
				int playlistSize = audio.currentPlaylist.size();

				// The loop checks isCancelled on each step, so a cancel stops it before the next
				// item.
				for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
					AudioItem item = audio.currentPlaylist.getItem(i);

					if (item != null) {
						String path = item.getUri();
						boolean isCurrentItem = AudioItem.isSameItem(item, currentItem);

						if (audio.audioCacheService.hasItem(path)) {
							CacheItem cacheItem =
								audio.audioCacheService.getItem(path);

							// Available entries become unavailable on unreadable storage, or when the path
							// has no cached file.
							if (cacheItem.isAvailable() && (!readable ||
								!Audio60095.isCached(audio, path))) {
								audio.audioCacheService.setAvailable(path,
									false);
								didRefresh = true;
							}

							CacheState state = cacheItem.getState();

							// On writable storage, queued cacheable items that are still incomplete are
							// enqueued again. Otherwise, a PLAYING or STREAMING state on a
							// non-current row becomes STOPPED.
							if (writable && (state == CacheState.QUEUED)) {
								if (item.isDownloadable() &&
									(!Audio60095.isCached(audio, path))) {
									audio.audioCacheService.download(
										item.getUri(), false, false);
								}
							} else if (((state == CacheState.PLAYING) ||
								(state == CacheState.STREAMING)) &&
								(!isCurrentPlaylist || !isCurrentItem)) {
								audio.audioCacheService.setStatus(path,
									CacheState.STOPPED);
								didRefresh = true;
							}
						}

						// Mark the current item with the playback state
						if (isCurrentPlaylist && isCurrentItem) {
							// A playing and streaming service gives STREAMING, playing otherwise
							// gives PLAYING, and paused gives PAUSED; any other service state
							// leaves the entry unchanged.
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(
										path,
										CacheState.STREAMING);
									didRefresh = true;
								} else {
									audio.audioCacheService.setStatus(
										path,
										CacheState.PLAYING);
									didRefresh = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(
									path,
									CacheState.PAUSED);
								didRefresh = true;
							}
						}
					}
				}
			} else {
				// Without the audio service only availability is checked, and no playback states
				// change.
				int playlistSize = audio.currentPlaylist.size();

				for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
					AudioItem item = audio.currentPlaylist.getItem(i);

					if (item != null) {
						String path = item.getUri();

						if (audio.audioCacheService.hasItem(path) &&
							audio.audioCacheService.getItem(path).isAvailable() &&
							(!readable || !Audio60095.isCached(audio, path))) {
							audio.audioCacheService.setAvailable(path, false);
							didRefresh = true;
						}
					}
				}
			}
		}

		// Boxed so the flag can pass through the Object result type.
		return new Boolean(didRefresh);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean didRefresh = (Boolean) result;

		// A cancelled task, or one that changed nothing, skips the redraw.
		if (!isCancelled() && didRefresh) {
			// Refresh all rows
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

}
