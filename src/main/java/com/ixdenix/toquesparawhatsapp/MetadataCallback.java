/*
 * Receives tag metadata for a local audio item and shows it in the Audio60090 track-info dialog,
 * after removing the progress dialog and clearing the info task. Title and description always come
 * from the item. Artist, album and year come from the metadata, or are blanked when it is null.
 * The stream status text is always cleared.
 */
package com.ixdenix.toquesparawhatsapp;

final class MetadataCallback implements MetadataListener {
    final Audio60090 audio;
    final AudioItem item;

    MetadataCallback(Audio60090 player, AudioItem audioItem) {
        this.audio = player;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataResult(AudioMetadata metadata) {
        this.audio.removeDialog(Audio60090.TRACK_PROGRESS_DIALOG);
        Audio60090.clearInfoTask(this.audio);
        this.audio.trackInfoTitle = this.item.getTitle();
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.getArtist();
            this.audio.trackInfoAlbum = metadata.getAlbum();
            this.audio.trackInfoYear = metadata.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.getDescription();
        Audio60090.resetTrackInfoScroll(this.audio);
        this.audio.showingTrackInfo = true;
        Audio60090.finishInfoLoading(this.audio);
        this.audio.showDialog(Audio60090.TRACK_INFO_DIALOG);
    }
}
