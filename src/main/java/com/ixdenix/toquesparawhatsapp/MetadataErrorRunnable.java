package com.ixdenix.toquesparawhatsapp;

/**
 * Run when an asset's tags cannot be read: replaces dialog 3 by dialog 2 showing Audio60097's
 * item with only its title and description.
 */
final class MetadataErrorRunnable implements Runnable {
	final Audio60097 activity;
	final AudioItem item;

	MetadataErrorRunnable(Audio60097 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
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
