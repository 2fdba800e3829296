package com.ixdenix.toquesparawhatsapp;

/**
 * Shows the service position on the seek bar and current time text, then posts updateRunnable 1000 ms
 * later, but only while playing.
 */
final class Audio60095ProgressRunnable implements Runnable {

	final Audio60095 audio;

	Audio60095ProgressRunnable(Audio60095 audioArg) {
		audio = audioArg;
	}

	@Override
	public final void run() {
		if (audio.audioService != null) {
			if (audio.seekBar != null) {
				int progress = audio.audioService.getPosition();

				// A position of -1 shows "0:00" instead of a formatted time.
				if (progress != -1) {
					audio.seekBar.setProgress(progress);
					Audio60095.setCurrentTimeText(audio,
						Audio60095.formatTime(progress));
				} else {
					audio.seekBar.setProgress(progress);
					Audio60095.setCurrentTimeText(audio, "0:00");
				}

				// Keep updating while playback runs
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(
						audio.updateRunnable, 1000);
				}
			} else {
				Audio60095.updateSeekBar();
			}
		}
	}

}
