/*
 * Relays playback service broadcasts to the Audio60096 screen. State changes redraw the list
 * through its adapter, position changes move the seek bar and the current-time text, and error
 * broadcasts change the status text. The receiver reads and writes the activity's seekBar and
 * currentTimeView fields directly, so those views are shared with the activity.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Reacts only while the activity's playlist is the one loaded in the service. Broadcasts about any
 * other playlist are ignored.
 */
public class Audio60096AudioServiceReceiver extends BroadcastReceiver {
 final Audio60096 activity;

 public Audio60096AudioServiceReceiver(Audio60096 activity) {
  super();
  this.activity = activity;
 }
 
 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  
  if (activity.isPlayingPlaylist()) {
   if ("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action)) {
    intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.STATE");
    
    intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 0);
    // The cast requires the list adapter to be a BaseAdapter; a null adapter skips the refresh.
    BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
    if (listAdapter != null) {
     listAdapter.notifyDataSetChanged();
    }
   }
   else if ("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action)) {
    // Position updates are dropped while seekBar is null, which includes every moment after
    // onStop. The time view is looked up lazily.
    if (activity.seekBar != null) {
     // A missing SEEK_POSITION extra gives 0, so the bar moves to its start.
     int position = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
     activity.seekBar.setProgress(position);
     
     String formattedTime = TimeFormatter.format(position);

     if (activity.currentTimeView == null) {
      // findViewById returns null when the layout has no such view. The field then stays null and
      // the lookup runs again on the next position update.
      activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
     }

     if (activity.currentTimeView != null) {
      activity.currentTimeView.setText(formattedTime);
     }
    }
   }
   else if (!"com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED".equals(action)
     && "com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action)) {
    // A non-null error message replaces the status title.
    String message = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
    // A TRACK_CHANGED broadcast matches none of the branches, so it changes nothing.
    if (message != null) {
     activity.setStatusText(message);
    }
   }
  }

 }
}
