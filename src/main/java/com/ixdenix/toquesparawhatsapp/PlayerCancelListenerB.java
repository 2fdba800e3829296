/*
 * Clears Audio60094's showingTrackInfo when the attached dialog is cancelled, so the activity no
 * longer treats track info as on screen.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class PlayerCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio60094 activity;

    PlayerCancelListenerB(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }
}
