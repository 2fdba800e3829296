package com.ixdenix.toquesparawhatsapp;

import android.view.View;

/**
 * Each run flips Audio60097's time view between visible and invisible, so repeated runs make it
 * blink. A null view leaves the flag unchanged.
 */
final class PlaylistObserverListener implements Runnable {
	final Audio60097 activity;

	PlaylistObserverListener(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			activity.timeCurrentView.setVisibility(activity.restartPending ? View.VISIBLE : View.INVISIBLE);
			activity.restartPending = !activity.restartPending;
		}
	}
}
