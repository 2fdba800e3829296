package com.ixdenix.toquesparawhatsapp;

import android.view.View;

/**
 * Each run flips the time view's visibility and the blinkVisible flag; a null view leaves both
 * unchanged.
 */
final class Audio60096BlinkRunnable implements Runnable {

	final Audio60096 audio;

	Audio60096BlinkRunnable(Audio60096 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void run() {
		if (audio.currentTimeView != null) {
			// Toggle the time view so that it blinks
			if (audio.blinkVisible) {
				audio.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				audio.currentTimeView.setVisibility(View.INVISIBLE);
			}

			audio.blinkVisible = !audio.blinkVisible;
		}
	}

}
