package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts trackInfoTask, resets info loading and removes dialog 3. With no
 * task pending, nothing happens.
 */
final class TaskCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio60094 activity;

    TaskCancelListenerB(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(this.activity.trackInfoTask != null) {
            this.activity.trackInfoTask.cancel(true);
            this.activity.trackInfoItem = null;
            this.activity.trackInfoTask = null;
            this.activity.removeDialog(Audio60094.GETTING_TRACK_INFO_DIALOG);
        }

    }
}
