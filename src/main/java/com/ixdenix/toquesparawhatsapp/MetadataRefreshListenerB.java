package com.ixdenix.toquesparawhatsapp;

/**
 * Builds the track-info text from stream metadata and shows dialog 2. When no metadata arrives,
 * only title and description are shown.
 */
final class MetadataRefreshListenerB implements MetadataCallback2 {
    final Audio60095 activity;
    final AudioItem item;

    MetadataRefreshListenerB(Audio60095 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        this.activity.removeDialog(3);
        Audio60095.clearInfoTask(this.activity);
        // empty() is compared by identity and counts the same as no metadata.
        if(metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if(metadata.getSongTitle().length() > 0) {
                // The song title goes after a blank line: "Station", "", "Song" as three lines.
                this.activity.mytitle = this.item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                this.activity.mytitle = this.item.getTitle();
            }

            String status;
            // Any nonzero status counts as online.
            if(metadata.getStatus() != 0) {
                status = this.activity.getString(R.string.metadata_status_online);
            } else {
                status = this.activity.getString(R.string.metadata_status_offline);
            }

            String current = this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners());
            String peak = this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners());
            String max = this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners());
            String bitrate = this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
            // Five lines: status, current and unique listeners, peak, max, bitrate.
            this.activity.myshoutcast = status + separator + current + separator + peak + separator + max + separator + bitrate;
        } else {
            this.activity.mytitle = this.item.getTitle();
            this.activity.myshoutcast = "";
        }

        this.activity.myartist = "";
        this.activity.myalbum = "";
        this.activity.myyear = "";
        this.activity.mydescription = this.item.getDescription();
        Audio60095.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio60095.finishInfoLoading(this.activity);
        this.activity.showDialog(2);
    }
}
