package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles cache entries with storage and with the player's state. It
 * refreshes the list only if something changed. The activity field must be set before execute.
 */
final class CacheRefreshTask extends AsyncTask {
    Audio60090 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        boolean isCurrent;
        int count;
        // With no playlist or no cache service there is nothing to reconcile, so the pass reports
        // no change.
        if(this.activity.playlist == null || this.activity.audioCacheService == null) {
            if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            changed = false;
            return Boolean.valueOf(changed);
        }
        // Storage state is read once and used for the whole pass.
        boolean readable = StorageState.isReadable();
        boolean writable = StorageState.isWritable();
        boolean isCurrentPlaylist;
        if(this.activity.audioService != null) {
            isCurrentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if(isCurrentPlaylist) {
                currentItem = this.activity.audioService.getCurrentItem();
            } else {
                // Items of another playlist are compared against an empty item, so none of them
                // counts as current.
                currentItem = AudioItem.empty();
            }


            changed = false;
            count = this.activity.playlist.size();

            // Stops early when cancelled. Changes already written to the service stay.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.get(i);
                if(item == null) {
                    continue;
                }


                String url = item.getUrl();
                CacheItem cacheItem;
                isCurrent = item.isSame(currentItem);
                if(this.activity.audioCacheService.contains(url)) {
                    cacheItem = this.activity.audioCacheService.get(url);
                    // A cached entry whose file can no longer be read is no longer cached
                    if(cacheItem.isCached() && (!readable || !Audio60090.cacheFileExists(this.activity, url))) {
                        this.activity.audioCacheService.setCached(url, false);
                        changed = true;
                    }

                    PlayState state = cacheItem.getState();
                    // While storage is writable, a queued cacheable item with no cache file yet is
                    // unqueued. This alone does not set changed.
                    if(writable && state == PlayState.QUEUED) {
                        if(item.isCacheable() && !item.getCacheFile().exists()) {
                            this.activity.audioCacheService.setQueued(item.getUrl(), false, false);
                        }
                    } else if((state == PlayState.PLAYING || state == PlayState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
                        this.activity.audioCacheService.setState(url, PlayState.STOPPED);
                        changed = true;
                    }
                }

                // The current item's state is written on every pass, so changed is true whenever
                // it plays or is paused, even when nothing differs.
                if (isCurrentPlaylist && isCurrent) {
                    if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                            this.activity.audioCacheService.setState(url, PlayState.STREAMING);
                            changed = true;
                        } else {
                            this.activity.audioCacheService.setState(url, PlayState.PLAYING);
                            changed = true;
                        }
                    } else if (this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setState(url, PlayState.PAUSED);
                        changed = true;
                    }
                }
            }

            return Boolean.valueOf(changed);
        } else {
            // Without the audio service, only stale cached flags are corrected; play states stay
            // as they are.
            changed = false;
            count = this.activity.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
                AudioItem item = this.activity.playlist.get(i);
                if(item == null) {
                    continue;
                }

                String url = item.getUrl();
                if(this.activity.audioCacheService.contains(url) && this.activity.audioCacheService.get(url).isCached() && (!readable || !Audio60090.cacheFileExists(this.activity, url))) {
                    this.activity.audioCacheService.setCached(url, false);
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
        // A cancelled pass leaves the adapter untouched.
        if(!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
