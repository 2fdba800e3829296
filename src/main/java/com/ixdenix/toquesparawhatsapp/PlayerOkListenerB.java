/*
 * Clears Audio60094's showingTrackInfo when any button of the attached dialog is clicked; the
 * which argument is not checked.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class PlayerOkListenerB implements DialogInterface.OnClickListener {
    final Audio60094 activity;

    PlayerOkListenerB(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }
}
