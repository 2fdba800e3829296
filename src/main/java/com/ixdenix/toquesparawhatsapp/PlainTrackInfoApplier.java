/*
 * Shows Audio60094's track-info dialog with only the item's title and description. The loading
 * dialog is removed, the pending task and item are cleared, and the other fields are blanked. The
 * scroll is reset to the top before the dialog opens.
 */
package com.ixdenix.toquesparawhatsapp;

final class PlainTrackInfoApplier implements Runnable {
    final Audio60094 activity;
    final AudioItem item;

    PlainTrackInfoApplier(Audio60094 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio60094.GETTING_TRACK_INFO_DIALOG);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.item.getTitle();
        // Empty strings, not stale values, fill the fields this path has no data for.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.getDescription();
        this.activity.trackInfoScrollY = 0;
        // The flag is set before showDialog, so the dialog is already marked as showing while it
        // is created.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio60094.TRACK_INFO_DIALOG);
    }
}
