/*
 * Turns stream stats for an item into the track info fields and shows dialog 2 after removing
 * dialog 3. Artist, album and year are always left empty, and the scroll, load task and pending
 * item are reset.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60096StreamMetadataCallback implements StreamStatsListener {

	final Audio60096 audio;
	final AudioItem item;

	Audio60096StreamMetadataCallback(Audio60096 audioArg,
		AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}

	@Override
	public final void onStatsResult(StreamStats metadata) {

		audio.removeDialog(3);

		audio.trackInfoItem = null;

		// Null metadata, or the very instance StreamStats.empty() returns, falls back to the
		// plain title with no stream info.
		if ((metadata != null) && (metadata != StreamStats.empty())) {
			// Lines are joined with the platform line separator taken from the system property.
			String separator =
				System.getProperty("line.separator");

			// A non-empty song title is put after a blank line: title "Radio" with song "Tune"
			// gives "Radio", an empty line, then "Tune".
			if (metadata.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + separator +
					separator + metadata.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}

			// Builds five lines: online or offline by whether the status is non-zero, then current
			// and unique listeners, then peak, maximum and bitrate, each through its own format
			// string.
			audio.trackInfoShoutcast =
				((metadata.getStatus() != 0) ? audio.getString(
				R.string.metadata_status_online) :
				audio.getString(R.string.metadata_status_offline)) +
				separator +
				audio.getString(R.string.metadata_current_listeners,
				metadata.getCurrentListeners(),
				metadata.getUniqueListeners()) + separator +
				audio.getString(R.string.metadata_peak_listeners,
				metadata.getPeakListeners()) + separator +
				audio.getString(R.string.metadata_max_listeners,
				metadata.getMaxListeners()) + separator +
				audio.getString(R.string.metadata_bitrate,
				metadata.getBitrate());
		} else {
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}

		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.loadTask = null;
		audio.showDialog(2);
	}

}
