/*
 * Handles the stream-stats result for an Audio60094 item. It removes the loading dialog, clears
 * trackInfoTask and builds the title and a stats block from the result. It then blanks artist,
 * album and year and opens the track-info dialog.
 */
package com.ixdenix.toquesparawhatsapp;

final class MetadataRefreshListener implements StreamStatsListener {
    final Audio60094 activity;
    final AudioItem item;

    MetadataRefreshListener(Audio60094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStatsResult(StreamStats metadata) {
        this.activity.removeDialog(Audio60094.GETTING_TRACK_INFO_DIALOG);
        this.activity.trackInfoTask = null;
        // StreamStats.empty() is compared by identity and treated like null: only the item title
        // shows, and the stats block is empty.
        if(metadata != null && metadata != StreamStats.empty()) {
            // Lines are joined with the platform separator. The item title and the song title are
            // split by a blank line; for example, "Radio" and "Song" give "Radio", an empty line,
            // then "Song".
            String separator = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            String status;
            // Any nonzero status counts as online; only 0 shows offline.
            if(metadata.getStatus() != 0) {
                status = this.activity.getString(R.string.metadata_status_online);
            } else {
                status = this.activity.getString(R.string.metadata_status_offline);
            }

            // The block has five lines: status, current with unique listeners, peak, max and
            // bitrate. Each is formatted from a string resource.
            String current = this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
            String peak = this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
            String max = this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
            String bitrate = this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
            this.activity.trackInfoShoutcast = status + separator + current + separator + peak + separator + max + separator + bitrate;
        } else {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }

        // Stats carry no artist, album or year, so these are always blank for this path.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll is reset to the top and trackInfoItem is cleared before the dialog opens.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(Audio60094.TRACK_INFO_DIALOG);
    }
}
