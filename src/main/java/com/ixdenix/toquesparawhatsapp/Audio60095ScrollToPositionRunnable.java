/*
 * Scrolls the given ScrollView vertically to the activity's saved trackInfoScrollY, keeping the
 * horizontal offset at zero.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

final class Audio60095ScrollToPositionRunnable implements Runnable {

	final Audio60095 audio;
	final ScrollView view;

	Audio60095ScrollToPositionRunnable(Audio60095 audioArg,
		ScrollView viewArg) {
		audio = audioArg;
		view = viewArg;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}

}
