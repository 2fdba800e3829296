/*
 * Clears showingTrackInfo on the activity on any button click, ignoring which button was pressed,
 * so the track info counts as closed.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

final class Audio60096DialogClickListener implements
	DialogInterface.OnClickListener {

	final Audio60096 audio;

	Audio60096DialogClickListener(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void onClick(DialogInterface dialog, int button) {
		audio.showingTrackInfo = false;
	}

}
