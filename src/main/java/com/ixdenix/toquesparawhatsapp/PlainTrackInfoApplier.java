package com.ixdenix.toquesparawhatsapp;

/**
 * Fills the track-info fields from the item alone, blanking artist, album, year and stream
 * details, then shows dialog 2.
 */
final class PlainTrackInfoApplier implements Runnable {
    final Audio60094 activity;
    final AudioItem item;

    PlainTrackInfoApplier(Audio60094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio60094.clearInfoTask(this.activity);
        Audio60094.finishInfoLoading(this.activity);
        this.activity.mytitle = this.item.getTitle();
        this.activity.myartist = "";
        this.activity.myalbum = "";
        this.activity.myyear = "";
        this.activity.myshoutcast = "";
        this.activity.mydescription = this.item.getDescription();
        Audio60094.applyTrackInfo(this.activity);
        // Set before showDialog so the flag is already true when dialog 2 appears.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
