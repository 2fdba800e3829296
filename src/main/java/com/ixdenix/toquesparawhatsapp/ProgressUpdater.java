/*
 * Refreshes the seek bar and elapsed-time text from the audio service's position, and reposts
 * itself after 1000 ms while playback continues. With no seek bar it calls refreshControls
 * instead. With no service it does nothing and is not rescheduled.
 */
package com.ixdenix.toquesparawhatsapp;

final class ProgressUpdater implements Runnable {
    final Audio60090 audio;

    ProgressUpdater(Audio60090 player) {
        this.audio = player;
    }

    public final void run() {
        if (this.audio.audioService != null) {
            if (this.audio.seekBar != null) {
                int position = this.audio.audioService.getPosition();
                // A position of -1 is passed to the seek bar as it is, but the text shows 0:00.
                if (position != -1) {
                    this.audio.seekBar.setProgress(position);
                    Audio60090.setCurrentTimeText(this.audio, TimeFormatter.format(position));
                } else {
                    this.audio.seekBar.setProgress(position);
                    Audio60090.setCurrentTimeText(this.audio, "0:00");
                }

                boolean isPlaying = this.audio.audioService.isPlaying();
                if (isPlaying) {
                    this.audio.seekBar.postDelayed(this.audio.updateTask, 1000L);
                }
            } else {
                Audio60090.refreshControls();
            }
        }
    }
}
