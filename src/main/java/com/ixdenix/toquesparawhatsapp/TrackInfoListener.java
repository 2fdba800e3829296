/*
 * Runs once the file tags for the chosen Audio60097 item are read; every track-info field is
 * overwritten, so nothing from an earlier dialog carries over.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Fills Audio60097's track info from the item and the tags read from its file, then replaces
 * DIALOG_PROGRESS by DIALOG_TRACKINFO.
 */
final class TrackInfoListener implements MetadataListener {
	final Audio60097 activity;
	final AudioItem item;

	TrackInfoListener(Audio60097 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(AudioMetadata metadata) {
		activity.removeDialog(Audio60097.DIALOG_PROGRESS);
		// The finished fetch and its pending track are dropped before the fields are rebuilt.
		activity.fetchTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.getTitle();
		// Null tags leave artist, album and year empty.
		activity.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
		activity.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
		activity.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
		// Files carry no stream statistics, so that section is always emptied.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio60097.DIALOG_TRACKINFO);
	}
}
