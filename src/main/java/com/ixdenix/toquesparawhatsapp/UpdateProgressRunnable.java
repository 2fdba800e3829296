/*
 * One tick of a self-rescheduling loop that reads the bound service's position; the loop continues
 * only while playing.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.TextView;

/**
 * Shows the service's position on Audio60097's seek bar and time view ("0:00" when stopped), and
 * runs again 1000 ms later while playing.
 */
final class UpdateProgressRunnable implements Runnable {
	final Audio60097 activity;

	UpdateProgressRunnable(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// With no service or no seek bar, nothing is drawn and nothing is reposted, so the loop
		// stops.
		if (activity.audioService != null && activity.seekBar != null) {
			int position = activity.audioService.getPosition();
			activity.seekBar.setProgress(position);
			if (activity.timeCurrentView == null) {
				activity.timeCurrentView = (TextView) activity.findViewById(R.id.time_current);
			}
			if (activity.timeCurrentView != null) {
				activity.timeCurrentView.setText((position != -1) ? TimeFormatter.format(position) : "0:00");
			}
			if (activity.audioService.isPlaying()) {
				// It reposts the activity's stored instance, so after a pause or stop something
				// must post it again.
				activity.seekBar.postDelayed(activity.updateProgressRunnable, 1000L);
			}
		}
	}
}
