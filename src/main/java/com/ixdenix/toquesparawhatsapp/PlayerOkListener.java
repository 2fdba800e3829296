/*
 * Clears Audio60090's showingTrackInfo when any button of the attached dialog is clicked; the
 * which argument is ignored.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class PlayerOkListener implements DialogInterface.OnClickListener {
    final Audio60090 activity;

    PlayerOkListener(Audio60090 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
