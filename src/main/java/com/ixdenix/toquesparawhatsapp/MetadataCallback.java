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
        this.audio.removeDialog(3);
        Audio60090.access$4200(this.audio);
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
        Audio60090.access$4600(this.audio);
        this.audio.showingTrackInfo = true;
        Audio60090.access$4800(this.audio);
        this.audio.showDialog(2);
    }
}
