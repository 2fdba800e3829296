/*
 * The constant names are the strings matched when parsing track_types, so renaming one changes
 * which entries parse.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Kind of a track, parsed by name from a screen's track_types array: a sound in the app's assets
 * (played from the playlist's folder), a remote file that can be downloaded, or a live stream.
 */
public enum TrackType {
	ASSET,
	REMOTE,
	STREAM;

	/**
	 * Returns true for a live stream, which can be neither downloaded nor set as a ringtone.
	 */
	public boolean isLiveStream() {
		return this == STREAM;
	}
}
