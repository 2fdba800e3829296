/*
 * Wraps a Runnable so a playlist can notify a screen; the Runnable runs on whichever thread calls
 * onSelectionChanged.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Listener of a playlist (see {@link Playlist#setListener(PlaylistObserver)}): runs its Runnable
 * whenever the playlist's current index changes.
 */
public class PlaylistObserver {
	private final Runnable runnable;

	public PlaylistObserver(Runnable runnable) {
		this.runnable = runnable;
	}

	/**
	 * Called by the playlist after its current index changed.
	 */
	void onSelectionChanged() {
		runnable.run();
	}
}
