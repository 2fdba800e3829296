/*
 * Shows Audio60090's track-info dialog with only the item's title and description. The progress
 * dialog is removed, the info task is cleared and loading is finished. The other fields are
 * blanked and the scroll is reset.
 */
package com.ixdenix.toquesparawhatsapp;

final class TrackInfoApplier implements Runnable {
    final Audio60090 activity;
    final AudioItem item;

    TrackInfoApplier(Audio60090 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio60090.TRACK_PROGRESS_DIALOG);
        Audio60090.clearInfoTask(this.activity);
        Audio60090.finishInfoLoading(this.activity);
        this.activity.trackInfoTitle = this.item.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        Audio60090.resetTrackInfoScroll(this.activity);
        // The flag is set before showDialog, so code run during dialog creation sees track info as
        // shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio60090.TRACK_INFO_DIALOG);
    }
}
