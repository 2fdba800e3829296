/*
 * Works on Audio60099's package-visible fields directly, so it holds no state of its own and
 * shares trackInfoTask and pendingTrackInfoItem with that activity.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Cancelling Audio60099's progress dialog (id 3) aborts the running track-info lookup and removes
 * the dialog. With no lookup running, nothing happens.
 */
final class Audio60099ProgressCancelListener implements DialogInterface.OnCancelListener {

	final Audio60099 activity;

	Audio60099ProgressCancelListener(Audio60099 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.trackInfoTask != null) {
			activity.trackInfoTask.cancel(true);
			// Clearing the task and its item makes a second cancel do nothing, because the null
			// check above then fails.
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.removeDialog(3);
		}
	}
}
