/*
 * RemoteTrackLoader calls it from onPostExecute, so it runs on the main thread. It sets every
 * trackInfo field, whether statistics came or not, so nothing from an earlier track is left over.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Fills Audio60097's track info from a stream's statistics, then replaces DIALOG_PROGRESS by
 * DIALOG_TRACKINFO.
 */
final class RemoteLoadListener implements StreamStatsListener {
	final Audio60097 activity;
	final AudioItem item;

	RemoteLoadListener(Audio60097 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStatsResult(StreamStats stats) {
		// The fetch is forgotten first, so a later cancel of the progress dialog finds nothing to
		// stop.
		activity.removeDialog(Audio60097.DIALOG_PROGRESS);
		activity.fetchTask = null;
		activity.pendingTrack = null;
		// Null and the shared empty instance both give the title alone and no stream lines.
		if (stats != null && stats != StreamStats.empty()) {
			// The platform line separator joins the title and every stream line.
			String newLine = System.getProperty("line.separator");
			// The current song follows the title after a blank line.
			activity.trackInfoTitle = (stats.getSongTitle().length() > 0)
					? item.getTitle() + newLine + newLine + stats.getSongTitle() : item.getTitle();
			// Any nonzero status counts as online.
			activity.trackInfoShoutcast = activity.getString((stats.getStatus() != 0)
					? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ newLine + activity.getString(R.string.metadata_current_listeners,
							stats.getCurrentListeners(), stats.getUniqueListeners())
					+ newLine + activity.getString(R.string.metadata_peak_listeners, stats.getPeakListeners())
					+ newLine + activity.getString(R.string.metadata_max_listeners, stats.getMaxListeners())
					+ newLine + activity.getString(R.string.metadata_bitrate, stats.getBitrate());
		} else {
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		// A stream has no artist, album or year, so these are blanked.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio60097.DIALOG_TRACKINFO);
	}
}
