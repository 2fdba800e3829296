/*
 * The blink flag lives on the screen, not here, so a new listener continues the blink where the
 * previous one stopped.
 */
package com.ixdenix.toquesparawhatsapp;

import android.view.View;

/**
 * Each run applies blinkVisible to Audio60097's time view and then flips it, so repeated runs make
 * it blink. A null view leaves the flag unchanged.
 */
final class PlaylistObserverListener implements Runnable {
	final Audio60097 activity;

	PlaylistObserverListener(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setVisibility(activity.blinkVisible ? View.VISIBLE : View.INVISIBLE);
			activity.blinkVisible = !activity.blinkVisible;
		}
	}
}
