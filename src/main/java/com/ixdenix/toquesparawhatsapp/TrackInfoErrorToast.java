/*
 * Removes dialog 3 from any Activity and shows a long toast saying track info could not be
 * retrieved. It changes no activity fields.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Activity activity;

    TrackInfoErrorToast(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
