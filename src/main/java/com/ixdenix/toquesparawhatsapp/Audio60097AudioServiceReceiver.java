/*
 * Turns playback service broadcasts into updates of the Audio60097 screen. After the
 * isServicePlayingPlaylist check, STATE_CHANGED refreshes the list adapter and POSITION_CHANGED
 * moves seekBar and the current-time text. ERROR passes its message to showStatusText, while
 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are accepted without effect. The activity's seekBar
 * and timeCurrentView fields are read and written directly from here.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio60097AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Fixed at construction; every branch of onReceive reaches the screen only through it.
	 */
	final Audio60097 activity;

	public Audio60097AudioServiceReceiver(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Broadcasts are ignored unless the service is playing this screen's playlist, so playback
		// from another playlist does not change this list.
		if (activity.isServicePlayingPlaylist()) {
			if ("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action)) {
		        // The rows are redrawn so they reflect the new player state.
		        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				// The cast above requires a BaseAdapter, and with no adapter set the redraw is
				// skipped.
				if (adapter != null) {
			        adapter.notifyDataSetChanged();
				}

			} else if ("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek updates apply only while seekBar is set; onStop clears it. The position is
				// shown through TimeFormatter.format.
				if (activity.seekBar != null) {
	        	    // A missing SEEK_POSITION extra gives position 0, which moves the bar to its
	        	    // start.
	        	    int position = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
	        	    activity.seekBar.setProgress(position);
	        	    if (activity.timeCurrentView == null) {
	        	    	// Found on the first position update. If the layout has no such view, the
	        	    	// field stays null and the lookup runs again on the next update.
	        	    	activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
	        	    }
	        	    if (activity.timeCurrentView != null) {
	        	    	activity.timeCurrentView.setText(TimeFormatter.format(position));
	        	    }
				}

			} else if ("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

			} else if ("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action)) {
				// The error text replaces the title line, and it is saved with the instance state.
				String errorMessage = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
				// A null message leaves the current status text in place.
				if (errorMessage != null) {
					activity.showStatusText(errorMessage);
				}
			}
		}
	}
}
