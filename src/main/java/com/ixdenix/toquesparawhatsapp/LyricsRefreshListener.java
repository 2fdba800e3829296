package com.ixdenix.toquesparawhatsapp;

/**
 * Shows dialog 2 with artist, album and year from tag details. Null details leave those fields
 * blank.
 */
final class LyricsRefreshListener implements TagCallback {
    final Audio60094 activity;
    final AudioItem item;

    LyricsRefreshListener(Audio60094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetails(TrackDetails details) {
        this.activity.removeDialog(3);
        Audio60094.clearInfoTask(this.activity);
        this.activity.mytitle = this.item.getTitle();
        if(details != null) {
            this.activity.myartist = details.getArtist();
            this.activity.myalbum = details.getAlbum();
            this.activity.myyear = details.getYear();
        } else {
            this.activity.myartist = "";
            this.activity.myalbum = "";
            this.activity.myyear = "";
        }

        // Tag details carry no stream data, so this field is always blank here.
        this.activity.myshoutcast = "";
        this.activity.mydescription = this.item.getDescription();
        Audio60094.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        Audio60094.finishInfoLoading(this.activity);
        this.activity.showDialog(2);
    }
}
