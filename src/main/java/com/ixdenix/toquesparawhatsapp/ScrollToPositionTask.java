/*
 * Sets the given ScrollView's vertical offset to Audio60090's trackInfoScrollY and the horizontal
 * offset to 0. The value is read when the task runs, not when it is built.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio60090 activity;
    final ScrollView scrollView;

    ScrollToPositionTask(Audio60090 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
