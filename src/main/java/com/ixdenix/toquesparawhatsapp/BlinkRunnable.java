/*
 * Flips the current-time view between visible and invisible on each run, so repeated runs make it
 * blink. Nothing happens while that view is null.
 */
package com.ixdenix.toquesparawhatsapp;

import android.view.View;

final class BlinkRunnable implements Runnable {
    final Audio60090 audio;

    BlinkRunnable(Audio60090 player) {
        this.audio = player;
    }

    public final void run() {
        if (this.audio.currentTimeView != null) {
            if (this.audio.blinkVisible) {
                this.audio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.audio.currentTimeView.setVisibility(View.INVISIBLE);
            }

            this.audio.blinkVisible = !this.audio.blinkVisible;
        }
    }
}
