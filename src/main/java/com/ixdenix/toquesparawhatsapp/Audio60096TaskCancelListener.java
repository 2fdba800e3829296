/*
 * On cancel, interrupts and drops a running load task, clears trackInfoItem and removes dialog 3;
 * when no task is set it does nothing.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class Audio60096TaskCancelListener implements
	DialogInterface.OnCancelListener {

	final Audio60096 audio;

	Audio60096TaskCancelListener(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.loadTask != null) {
			audio.loadTask.cancel(true);
			audio.loadTask = null;
			audio.trackInfoItem = null;
			audio.removeDialog(3);
		}
	}

}
