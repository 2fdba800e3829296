package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Cancelling the dialog interrupts infoLoadTask, resets info loading and removes dialog 3. With no
 * task pending, nothing happens.
 */
final class TaskCancelListenerB implements DialogInterface.OnCancelListener {
    final Audio60094 activity;

    TaskCancelListenerB(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(this.activity.infoLoadTask != null) {
            this.activity.infoLoadTask.cancel(true);
            Audio60094.finishInfoLoading(this.activity);
            Audio60094.clearInfoTask(this.activity);
            this.activity.removeDialog(3);
        }

    }
}
