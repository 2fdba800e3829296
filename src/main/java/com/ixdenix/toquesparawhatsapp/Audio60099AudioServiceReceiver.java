/*
 * Maps playback service broadcasts onto the Audio60099 screen. A call has an effect only while
 * isCurrentPlaylistPlaying is true. Then STATE_CHANGED redraws the list, POSITION_CHANGED updates
 * seekBar and the current-time text, and ERROR sets the title text, while the now-playing and
 * track actions do nothing. The activity's seekBar and currentTimeView fields are shared with it
 * and changed directly from here.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The broadcast receiver for messages delivered from the
 * AudioService.
 */
public class Audio60099AudioServiceReceiver extends BroadcastReceiver {

    /***
     * The activity.
     */
    final Audio60099 activity;

    /**
     * Called to create the broadcast receiver.
     *
     * @param activity the activity for which this receiver is created
     */
    public Audio60099AudioServiceReceiver(Audio60099 activity) {
        // Kept for the receiver's lifetime; onReceive reaches the screen only through this
        // reference.
        this.activity = activity;
    }

    /**
     * Receives a broadcast.
     *
     * @param context the context
     * @param intent  the broadcast
     */
    @Override
    public void onReceive(Context context, final Intent intent) {
        // process the broadcast action
        final String action = intent.getAction();
        // Broadcasts are ignored unless the activity's playlist is the service's. Action strings
        // must match the filter built in onStart.
        if (activity.isCurrentPlaylistPlaying()) {
            // These action strings carry no activity prefix, unlike the playlist manager's
            // actions.
            if ("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.STATE");
                int playerType = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 0);
                // State changes redraw every row so each can show its play state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                // The cast above requires a BaseAdapter; with no adapter set, the redraw is
                // skipped.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action)) {
                // While seekBar is null, position updates are dropped and the time text keeps its
                // last value.
                if (activity.seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
                    // SEEK_POSITION defaults to 0 when absent. The same value drives the seek bar
                    // and the time text.
                    activity.seekBar.setProgress(progress);
                    // Formatted before the view lookup, so the value is computed even when no time
                    // view can be found.
                    String formatted = TimeFormatter.format(progress);
                    if (activity.currentTimeView == null) {
                        // Looked up lazily because the view may not have been found yet.
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    // Still null if the layout has no R.id.time_current view; the next update
                    // tries the lookup again.
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(formatted);
                    }
                } else {
                    // seek bar's not defined; nothing to do
                }
            } else if ("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (status != null) {
                    // The raw message text is passed on unchanged.
                    activity.setTitleText(status);
                }
            }
        }
    }
}
