/*
 * Receives looked-up metadata for an item and shows it: it removes dialog 3, clears trackInfoItem
 * and loadTask, takes title and description from the item and artist, album and year from the
 * result, then zeroes the scroll and shows dialog 2.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60096TrackDetailsCallback implements MetadataListener {

	final Audio60096 audio;
	final AudioItem item;

	Audio60096TrackDetailsCallback(Audio60096 audioArg, AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}

	@Override
	public final void onMetadataResult(AudioMetadata details) {

		audio.removeDialog(3);

		audio.trackInfoItem = null;

		audio.trackInfoTitle = item.getTitle();

		// A null result leaves artist, album and year as empty strings.
		if (details != null) {
			audio.trackInfoArtist = details.getArtist();
			audio.trackInfoAlbum = details.getAlbum();
			audio.trackInfoYear = details.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadTask = null;
		audio.showDialog(2);
	}

}
