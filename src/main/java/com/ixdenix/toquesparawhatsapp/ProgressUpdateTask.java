/*
 * Updates Audio60094's seek bar and current-time text from the service position. It then reposts
 * itself after 1000 ms for as long as playback continues.
 */
package com.ixdenix.toquesparawhatsapp;

final class ProgressUpdateTask implements Runnable {
    final Audio60094 activity;

    ProgressUpdateTask(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no service bound, nothing is updated and the loop ends.
        if(this.activity.audioService != null) {
            if(this.activity.seekBar != null) {
                int position = this.activity.audioService.getPosition();
                // A position of -1 is still passed to setProgress, but the text shows "0:00"
                // instead of a formatted -1.
                if(position != -1) {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTimeText("0:00");
                }

                // Reposts only while playing, so pausing ends the loop until progressTask is
                // posted again.
                if(this.activity.audioService.isPlaying()) {
                    this.activity.seekBar.postDelayed(this.activity.progressTask, 1000L);
                }
            } else {
                // With no seek bar, the controls are refreshed instead and the task is not
                // reposted.
                Audio60094.refreshControls();
            }

        }
    }
}
