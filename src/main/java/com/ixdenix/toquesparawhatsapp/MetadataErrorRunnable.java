/*
 * Posted after a failed tag read. It resets Audio60097's track-info fields and opens the
 * track-info dialog.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Run when an asset's tags cannot be read: replaces Audio60097's DIALOG_PROGRESS by
 * DIALOG_TRACKINFO showing the item with only its title and description.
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
		activity.removeDialog(Audio60097.DIALOG_PROGRESS);
		activity.trackInfoTitle = item.getTitle();
		// Blanked so the dialog shows no values left over from a previous track.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Set before showing; OkClickListener clears it when a dialog button is pressed.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio60097.DIALOG_TRACKINFO);
	}
}
