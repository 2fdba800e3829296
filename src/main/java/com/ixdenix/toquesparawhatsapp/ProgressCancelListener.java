/*
 * fetchTask and pendingTrack are cleared together so the screen no longer treats a fetch as
 * running; cancel(true) also interrupts the worker thread if the fetch is blocked there.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Cancelling Audio60097's progress dialog cancels the running track-info fetch, forgets it and
 * removes DIALOG_PROGRESS. With no fetch running, nothing happens.
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final Audio60097 activity;

	ProgressCancelListener(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.fetchTask != null) {
			activity.fetchTask.cancel(true);
			activity.fetchTask = null;
			activity.pendingTrack = null;
			activity.removeDialog(Audio60097.DIALOG_PROGRESS);
		}
	}
}
