/*
 * Receives stream statistics for an audio item, fills the Audio60090 screen's track-info fields
 * from them and opens the track-info dialog. It first removes the progress dialog and clears the
 * pending info task, then builds the title and status text. Artist, album and year are blanked,
 * and the scroll is reset and the info is marked as showing before showDialog runs.
 */
package com.ixdenix.toquesparawhatsapp;

final class AudioInfoListener implements StreamStatsListener {
    final Audio60090 audio;
    final AudioItem item;

    AudioInfoListener(Audio60090 player, AudioItem audioItem) {
        this.audio = player;
        this.item = audioItem;
    }

    @Override
    public final void onStatsResult(StreamStats stats) {
        this.audio.removeDialog(Audio60090.TRACK_PROGRESS_DIALOG);
        Audio60090.clearInfoTask(this.audio);
        // A null result and the shared empty stats are handled alike: the item title is shown
        // alone and the status text is empty.
        if (stats != null && stats != StreamStats.empty()) {
            String newLine = System.getProperty("line.separator");

            // A non-empty song title goes below the item title after one blank line, e.g. "Radio
            // X", an empty line, then "Song Y".
            if (stats.getSongTitle().length() > 0) {
                this.audio.trackInfoTitle = this.item.getTitle() + newLine + newLine + stats.getSongTitle();
            } else {
                this.audio.trackInfoTitle = this.item.getTitle();
            }

            StringBuilder shoutcastInfo = new StringBuilder();

            // Any nonzero status counts as online, and only 0 counts as offline.
            if (stats.getStatus() != 0) {
                shoutcastInfo.append(this.audio.getString(R.string.metadata_status_online));
            } else {
                shoutcastInfo.append(this.audio.getString(R.string.metadata_status_offline));
            }

            // Each statistic gets its own line in a fixed order: listeners (current and unique),
            // peak, max, bitrate.
            shoutcastInfo.append(newLine)
                    .append(audio.getString(R.string.metadata_current_listeners, stats.getCurrentListeners(),
                            stats.getUniqueListeners()))
                    .append(newLine)
                    .append(this.audio.getString(R.string.metadata_peak_listeners, stats.getPeakListeners()))
                    .append(newLine)
                    .append(this.audio.getString(R.string.metadata_max_listeners, stats.getMaxListeners()))
                    .append(newLine)
                    .append(this.audio.getString(R.string.metadata_bitrate, stats.getBitrate()));

            this.audio.trackInfoShoutcast = shoutcastInfo.toString();
        } else {
            this.audio.trackInfoTitle = this.item.getTitle();
            this.audio.trackInfoShoutcast = "";
        }

        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        Audio60090.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio60090.finishInfoLoading(this.audio);
        this.audio.showDialog(Audio60090.TRACK_INFO_DIALOG);
    }
}
