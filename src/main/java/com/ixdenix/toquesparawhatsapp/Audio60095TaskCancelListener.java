/*
 * On cancel, stops a running info load task with interruption, clears the pending item and task,
 * and removes dialog 3; with no task set, nothing happens.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class Audio60095TaskCancelListener implements
	DialogInterface.OnCancelListener {

	final Audio60095 audio;

	Audio60095TaskCancelListener(Audio60095 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (audio.infoLoadTask != null) {
			audio.infoLoadTask.cancel(true);
			Audio60095.clearPendingItem(audio);
			Audio60095.clearInfoLoadTask(audio);
			audio.removeDialog(3);
		}
	}

}
