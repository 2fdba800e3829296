/*
 * Clears showingTrackInfo on the activity when the dialog is cancelled, marking the track info as
 * no longer shown.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class Audio60096DialogCancelListener implements
	DialogInterface.OnCancelListener {

	final Audio60096 audio;

	Audio60096DialogCancelListener(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		audio.showingTrackInfo = false;
	}

}
