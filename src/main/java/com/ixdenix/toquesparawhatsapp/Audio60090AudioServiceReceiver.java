/*
 * Turns audio service broadcasts into screen updates for Audio60090, using the activity it was
 * built with. The isPlayingThisPlaylist check runs first. The action then picks one branch: a list
 * redraw, the seek bar and time label, or an error message shown through setTrackTitle.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Every broadcast is ignored unless the service is playing this activity's list. STATE_CHANGED
 * redraws the highlight, and ERROR shows its message as the track title.
 */
public class Audio60090AudioServiceReceiver extends BroadcastReceiver
{
	final Audio60090 activity;

	public Audio60090AudioServiceReceiver(Audio60090 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// This check runs on every broadcast, so a service playing another list never touches this
		// screen.
		if (this.activity.isPlayingThisPlaylist())
		{
			if ("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action))
			{
				// The state and player type extras are read without being kept; only the redraw
				// below has an effect.
				intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.STATE");
				intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 0);
				// The cast needs the list adapter to be a BaseAdapter. When no adapter is bound
				// yet it is null, and the redraw is skipped.
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are shown only while a seek bar exists. The time label is
				// looked up lazily the first time.
				if (this.activity.seekBar != null)
				{
					// One value drives both the progress and the formatted time label, so they
					// always agree; a missing extra gives 0.
					int position = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(position);
					if (this.activity.currentTimeView == null)
						this.activity.currentTimeView = ((TextView)this.activity.findViewById(R.id.time_current));
					if (this.activity.currentTimeView != null)
						this.activity.currentTimeView.setText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// now-playing text is not shown
			}
			else if (!"com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action))
			{
				// TRACK_CHANGED matches no branch and is dropped. For ERROR, a null message leaves
				// the title as it was.
				String message = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
				if (message != null)
				{
					this.activity.setTrackTitle(message);
				}
			}
		}
	}
}
