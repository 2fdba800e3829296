/*
 * Clears Audio60090's showingTrackInfo when the attached dialog is cancelled, so the activity no
 * longer treats track info as on screen.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class PlayerCancelListener implements DialogInterface.OnCancelListener {
    final Audio60090 activity;

    PlayerCancelListener(Audio60090 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
