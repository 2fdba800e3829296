/*
 * Static methods only; the private constructor keeps anyone from making an instance.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;

/**
 * The app's player settings.
 */
public final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type the screens use; nothing in the app chooses another, so it is STREAM.
	 */
	public static PlaybackSource getPlaybackSource(Context context) {
		return PlaybackSource.STREAM;
	}
}
