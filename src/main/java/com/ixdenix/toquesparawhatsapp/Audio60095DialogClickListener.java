/*
 * Clears showingTrackInfo on the activity on any button click, ignoring which button was pressed,
 * so the track info counts as closed.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class Audio60095DialogClickListener implements
	DialogInterface.OnClickListener {

	final Audio60095 audio;

	Audio60095DialogClickListener(Audio60095 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		audio.showingTrackInfo = false;
	}

}
