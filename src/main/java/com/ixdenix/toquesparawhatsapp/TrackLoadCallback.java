/*
 * Tag-result handler for Audio60099 sounds; null tags blank artist, album and year, and the
 * shoutcast text is always emptied because files have no stream statistics.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Fills Audio60099's track-info fields from a sound's tags, then removes the progress dialog
 * (id 3) and shows the track-info dialog (id 2).
 */
final class TrackLoadCallback implements MetadataListener {

	final Audio60099 activity;
	final AudioItem item;

	TrackLoadCallback(Audio60099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataResult(AudioMetadata metadata) {
		activity.removeDialog(3);
		// Clearing the task and pending item first records that this load is over.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = (metadata != null) ? metadata.getArtist() : "";
		activity.trackInfoAlbum = (metadata != null) ? metadata.getAlbum() : "";
		activity.trackInfoYear = (metadata != null) ? metadata.getYear() : "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		// Setting the flag alongside showDialog(2) keeps the screen's record in step with the
		// dialog it requests.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
