/*
 * Toggles Audio60094's current-time view between visible and invisible on each run, so running it
 * repeatedly makes the time blink.
 */
package com.ixdenix.toquesparawhatsapp;

import android.view.View;

final class BlinkTask implements Runnable {
    final Audio60094 activity;

    BlinkTask(Audio60094 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // With no time view, blinkVisible is not flipped either.
        if(this.activity.currentTimeView != null) {
            if(this.activity.blinkVisible) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE: the view is hidden but keeps its space, so the layout does not
                // shift.
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }

            // The flag is flipped after it is applied. If blinkVisible starts true, the first run
            // shows the view, the second hides it, and so on.
            boolean visible;
            if(!this.activity.blinkVisible) {
                visible = true;
            } else {
                visible = false;
            }

            this.activity.blinkVisible = visible;
        }

    }
}
