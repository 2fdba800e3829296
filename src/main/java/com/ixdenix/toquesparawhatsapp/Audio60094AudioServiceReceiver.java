/*
 * Keeps Audio60094's list, seek bar, time text and status text in step with the audio service,
 * using the activity passed to the constructor. Each broadcast is matched by its action string,
 * and only the first matching branch runs.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives and handles broadcasts from the audio service.
 * 
 */
public class Audio60094AudioServiceReceiver extends BroadcastReceiver {
	final Audio60094 activity;

	public Audio60094AudioServiceReceiver(Audio60094 activity) {
		this.activity = activity;
	}

	/**
	 * Broadcasts are ignored unless the service plays this activity's playlist. STATE_CHANGED
	 * redraws the rows so their play states refresh. POSITION_CHANGED updates the seek bar and
	 * time only while the seek bar is set. An ERROR without a message changes nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// Only handle broadcasts for this activity's playlist
		if (activity.isPlaylistActive()) {
			// Handle play state change
			if ("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action)) {
				// Both extras are read and their values dropped; a redraw of all rows is the only
				// effect of a state change.
				intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.STATE");
				intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 
						0);
				// The cast needs the adapter to be a BaseAdapter; null means none is bound yet,
				// and the redraw is skipped.
				final BaseAdapter adapter =
					(BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			// Handle position change
			else if ("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					final int seekPosition = intent.getIntExtra(
							"com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress(seekPosition);
					// Progress and time text come from the same value, so a missing extra shows
					// progress 0 with 0 formatted as the time.
					activity.setCurrentTimeText(
							TimeFormatter.format(seekPosition));
				}
			}

			// Handle audio service errors
			else if ("com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra(
						"com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
				// NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED match no branch here, and an ERROR
				// message goes to setStatusText.
				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}
}
