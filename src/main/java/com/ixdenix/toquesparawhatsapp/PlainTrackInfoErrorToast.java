/*
 * Closes Audio60094's loading dialog and shows a long toast saying track info could not be
 * retrieved. trackInfoTask and trackInfoItem are left unchanged.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.Toast;

final class PlainTrackInfoErrorToast implements Runnable {
    final Audio60094 activity;

    PlainTrackInfoErrorToast(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio60094.GETTING_TRACK_INFO_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
