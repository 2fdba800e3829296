/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.Toast;

final class Audio60095UnableToGetTrackInfoRunnable implements Runnable {

	final Audio60095 audio;

	Audio60095UnableToGetTrackInfoRunnable(Audio60095 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);

		Toast.makeText(audio,
			R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
