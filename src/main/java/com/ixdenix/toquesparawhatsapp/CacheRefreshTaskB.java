/*
 * Runs Audio60094's background cache pass, in the same shape as the Audio60090 one. It marks
 * entries unavailable when storage is unreadable or isPlayingCachedTrack fails, and re-requests
 * queued downloads while storage is writable. It stops stale PLAYING or STREAMING entries and sets
 * the current item's status from the service. Current-playlist membership is decided by
 * isIdentical. onPostExecute notifies the list adapter only when the pass reported a change.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskB extends AsyncTask {
    /**
     * Must be assigned before execute; doInBackground dereferences it immediately.
     */
    Audio60094 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        boolean isCurrent;
        int count;
        // Without a playlist or cache service, the result is no change.
        if(this.activity.playlist == null || this.activity.cacheService == null) {
            changed = false;
            return Boolean.valueOf(changed);
        }
        // Both storage flags are read once, so a mount change mid-loop is not noticed until the
        // next pass.
        boolean readable = ConnectionUtils.isStorageReadable();
        boolean writable = ConnectionUtils.isStorageWritable();
        boolean isCurrentPlaylist;
        if(this.activity.audioService != null) {
            // When the playlists are not identical, an empty item is used as the current one and
            // no item counts as current.
            isCurrentPlaylist = this.activity.playlist.isIdentical(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if(isCurrentPlaylist) {
                currentItem = this.activity.audioService.getCurrentItem();
            } else {
                currentItem = AudioItem.empty();
            }


            changed = false;
            count = this.activity.playlist.size();

            // Cancellation is checked per item; earlier updates stay in place.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.getItem(i);
                if(item == null) {
                    continue;
                }


                // The URI keys every cacheService lookup and update for this item.
                String url = item.getUri();
                CacheItem cacheItem;
                isCurrent = AudioItem.isSameItem(item, currentItem);
                if(this.activity.cacheService.hasItem(url)) {
                    cacheItem = this.activity.cacheService.getItem(url);
                    // A cached entry whose file can no longer be read is no longer cached
                    if(cacheItem.isAvailable() && (!readable || !this.activity.isPlayingCachedTrack(url))) {
                        this.activity.cacheService.setAvailable(url, false);
                        changed = true;
                    }

                    CacheState state = cacheItem.getState();
                    // While storage is writable, a queued cacheable item with no cache file yet is
                    // queued for download again. This alone does not set changed.
                    if(writable && state == CacheState.QUEUED) {
                        if(item.isDownloadable() && !this.activity.isPlayingCachedTrack(url)) {
                            this.activity.cacheService.download(item.getUri(), false, false);
                        }
                    } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                        this.activity.cacheService.setStatus(url, CacheState.STOPPED);
                        changed = true;
                    }
                }

                // This runs whether or not hasItem found an entry, so setStatus may be called for
                // a URL with no entry.
                if (isCurrentPlaylist && isCurrent) {
                    // Every status write sets changed, even if the value did not differ. Neither
                    // playing nor paused leaves the status as is.
                    if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                            this.activity.cacheService.setStatus(url, CacheState.STREAMING);
                            changed = true;
                        } else {
                            this.activity.cacheService.setStatus(url, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (this.activity.audioService.isPaused()) {
                        this.activity.cacheService.setStatus(url, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }

            return Boolean.valueOf(changed);
        } else {
            changed = false;
            count = this.activity.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.getItem(i);
                if(item == null) {
                    continue;
                }

                String url = item.getUri();
                if(this.activity.cacheService.hasItem(url) && this.activity.cacheService.getItem(url).isAvailable() && (!readable || !this.activity.isPlayingCachedTrack(url))) {
                    this.activity.cacheService.setAvailable(url, false);
                    changed = true;
                }
            }
        }

        return Boolean.valueOf(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // The redraw is skipped when cancelled or when nothing changed.
        if(!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
