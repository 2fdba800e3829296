/*
 * Sets the given ScrollView's vertical offset to Audio60094's trackInfoScrollY and the horizontal
 * offset to 0. The value is read at run time, not at construction.
 */
package com.ixdenix.toquesparawhatsapp;

import android.widget.ScrollView;

final class ScrollToPositionTaskB implements Runnable {
    final Audio60094 activity;
    final ScrollView scrollView;

    ScrollToPositionTaskB(Audio60094 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }
}
