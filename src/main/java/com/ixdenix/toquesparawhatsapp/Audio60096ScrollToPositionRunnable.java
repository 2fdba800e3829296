/*
 * Scrolls the given ScrollView vertically to the activity's saved trackInfoScrollY, keeping the
 * horizontal offset at zero.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

final class Audio60096ScrollToPositionRunnable implements Runnable {

	final Audio60096 audio;
	final ScrollView view;

	Audio60096ScrollToPositionRunnable(Audio60096 audioArg,
		ScrollView viewArg) {
		audio = audioArg;
		view = viewArg;
	}

	@Override
	public final void run() {
		view.scrollTo(0, audio.trackInfoScrollY);
	}

}
