/*
 * Reads trackInfoScrollY at run time rather than at construction, so an offset restored after the
 * runnable was made still applies.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view to Audio60099's saved vertical offset, which is 0 (the top) unless
 * a recreated screen restored one.
 */
final class ScrollToTopRunnable implements Runnable {

	final Audio60099 activity;
	final ScrollView scrollView;

	ScrollToTopRunnable(Audio60099 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
