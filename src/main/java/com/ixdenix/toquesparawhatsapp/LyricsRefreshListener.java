/*
 * Receives the metadata lookup result for one Audio60094 item. It closes the loading dialog and
 * clears the task. It then fills the track-info fields from the item, and from artist, album and
 * year when details arrived, and opens the track-info dialog.
 */
package com.ixdenix.toquesparawhatsapp;

final class LyricsRefreshListener implements MetadataListener {
    final Audio60094 activity;
    final AudioItem item;

    LyricsRefreshListener(Audio60094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataResult(AudioMetadata details) {
        this.activity.removeDialog(Audio60094.GETTING_TRACK_INFO_DIALOG);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // A null result still opens the dialog, with empty artist, album and year, so no values
        // carry over from an earlier item.
        if(details != null) {
            this.activity.trackInfoArtist = details.getArtist();
            this.activity.trackInfoAlbum = details.getAlbum();
            this.activity.trackInfoYear = details.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // Plain metadata has no stream stats, so that section is blank.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        // The scroll is reset so the new text opens at the top, and trackInfoItem is cleared so
        // nothing stays pending.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoItem = null;
        this.activity.showDialog(Audio60094.TRACK_INFO_DIALOG);
    }
}
