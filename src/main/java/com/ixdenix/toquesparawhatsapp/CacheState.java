/*
 * A single state field holds one value, so an entry is either in a download state or a playback
 * state, never both.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * State of a cache entry: how far its download went, or the playback state the screens mark it
 * with. Its name travels in the STATUS extra of STATUS_CHANGE broadcasts.
 */
public enum CacheState {
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
