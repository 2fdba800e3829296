/*
 * Runs when stream statistics arrive for the item chosen on Audio60099, ending the progress state
 * and rebuilding every track-info field before the info dialog opens. Streams carry no file tags,
 * so only the title, the statistics text and the description are filled.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Fills Audio60099's track-info fields from a stream's statistics, then removes the progress
 * dialog (id 3) and shows the track-info dialog (id 2).
 */
final class TrackInfoCallback implements StreamStatsListener {

	final Audio60099 activity;
	final AudioItem item;

	TrackInfoCallback(Audio60099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsResult(StreamStats stats) {
		activity.removeDialog(3);
		// Both are cleared here because the load they describe has now finished.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.getTitle();
		// Reset first so text left from an earlier stream cannot survive a fetch that returns no
		// statistics.
		activity.trackInfoShoutcast = "";
		// The empty instance, compared by identity, means the server gave no statistics.
		if ((stats != null) && (stats != StreamStats.empty())) {
			String newLine = System.getProperty("line.separator");
			String song = stats.getSongTitle();
			// With item title "Radio" and song "Live", the title field becomes "Radio", two line
			// breaks, then "Live"; an empty song adds nothing.
			if ((song != null) && (song.length() > 0)) {
				activity.trackInfoTitle += newLine + newLine + song;
			}
			// Any nonzero status reads as online; the current-listeners string takes two values,
			// current then unique.
			activity.trackInfoShoutcast = activity.getString((stats.getStatus() != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ newLine + activity.getString(R.string.metadata_current_listeners,
					stats.getCurrentListeners(), stats.getUniqueListeners())
				+ newLine + activity.getString(R.string.metadata_peak_listeners, stats.getPeakListeners())
				+ newLine + activity.getString(R.string.metadata_max_listeners, stats.getMaxListeners())
				+ newLine + activity.getString(R.string.metadata_bitrate, stats.getBitrate());
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
