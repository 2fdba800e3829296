/*
 * The offset is read when run, not when the runnable is made, so a value saved in between is the
 * one used.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view back to Audio60097's saved trackInfoScrollY; x is always 0.
 */
final class ScrollRunnable implements Runnable {
	final Audio60097 activity;
	final ScrollView scrollView;

	ScrollRunnable(Audio60097 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
