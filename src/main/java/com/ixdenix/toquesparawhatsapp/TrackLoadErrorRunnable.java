/*
 * Fallback used when tags cannot be read; it blanks the tag and statistics fields rather than
 * leaving values from a previous dialog.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * When a sound cannot be opened for its tags, shows Audio60099's track-info dialog (id 2) with
 * the item's title and description only, in place of the progress dialog (id 3).
 */
final class TrackLoadErrorRunnable implements Runnable {

	final Audio60099 activity;
	final AudioItem item;

	TrackLoadErrorRunnable(Audio60099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike the success callbacks, it leaves trackInfoTask and pendingTrackInfoItem
		// untouched.
		activity.removeDialog(3);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
