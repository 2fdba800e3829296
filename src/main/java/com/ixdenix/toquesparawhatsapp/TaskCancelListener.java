/*
 * On dialog cancel, cancels Audio60090's pendingLoader if one exists, resets info loading, clears
 * the info task and removes the progress dialog. With no loader, nothing happens.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class TaskCancelListener implements DialogInterface.OnCancelListener {
    final Audio60090 activity;

    TaskCancelListener(Audio60090 activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(this.activity.pendingLoader != null) {
            // cancel(true) lets the AsyncTask interrupt its worker thread if it is already
            // running.
            this.activity.pendingLoader.cancel(true);
            Audio60090.finishInfoLoading(this.activity);
            Audio60090.clearInfoTask(this.activity);
            this.activity.removeDialog(Audio60090.TRACK_PROGRESS_DIALOG);
        }

    }
}
