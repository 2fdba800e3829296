package com.ixdenix.toquesparawhatsapp;

/**
 * Shows the service position on the seek bar and time label, then posts updateRunnable 1000 ms
 * later, but only while playing.
 */
final class Audio60096ProgressRunnable implements Runnable {

	final Audio60096 audio;

	Audio60096ProgressRunnable(Audio60096 audioArg) {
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
					Audio60096.setCurrentTimeText(audio,
						TimeFormatter.format(progress));
				} else {
					audio.seekBar.setProgress(progress);
					Audio60096.setCurrentTimeText(audio, "0:00");
				}

				// Keep updating while playback runs
				if (audio.audioService.isPlaying()) {
					audio.seekBar.postDelayed(
						audio.updateRunnable, 1000);
				}
			} else {
				Audio60096.refreshSeekBar();
			}
		}
	}

}
