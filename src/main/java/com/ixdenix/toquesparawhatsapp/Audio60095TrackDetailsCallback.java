/*
 * Receives looked-up metadata for an item and shows it: it removes dialog 3, clears the load task,
 * takes title and description from the item and artist, album and year from the result, then
 * resets the scroll and shows dialog 2.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60095TrackDetailsCallback implements MetadataListener {

	final Audio60095 audio;
	final AudioItem item;

	Audio60095TrackDetailsCallback(Audio60095 audioArg, AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}

	@Override
	public final void onMetadataResult(AudioMetadata details) {

		audio.removeDialog(3);

		Audio60095.clearInfoLoadTask(audio);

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
		Audio60095.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio60095.clearPendingItem(audio);
		audio.showDialog(2);
	}

}
