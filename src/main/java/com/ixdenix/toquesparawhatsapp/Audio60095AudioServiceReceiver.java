/*
 * Passes audio service broadcasts to Audio60095's instance state and static update methods. The
 * activity passed in supplies the playing check, the adapter, the seek bar and the status text.
 * updateSeekBar and updateNowPlaying are static calls that need no instance. Action strings are
 * compared in turn, and only the first match runs.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the list, seek bar, time text and status text from audio service broadcasts registered
 * in onStart.
 */
public class Audio60095AudioServiceReceiver extends BroadcastReceiver {
   final Audio60095 activity;

   public Audio60095AudioServiceReceiver(Audio60095 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // All broadcasts are ignored unless the service is playing this activity's playlist.
      if(this.activity.isServicePlayingPlaylist()) {
         if("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED".equals(action)) {
            // Both extras are read and dropped; a redraw of all rows is the only effect of a state
            // change.
            intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.STATE");
            intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 0);
            // The cast needs a BaseAdapter; with no adapter bound the redraw is skipped.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar is null after onStop. The same position sets the progress and,
            // formatted, the current time text.
            if(this.activity.seekBar != null) {
               int position = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.extra.SEEK_POSITION", 0);
               this.activity.seekBar.setProgress(position);
               // A missing extra gives position 0, which sets progress 0 and the formatted time of
               // 0.
               Audio60095.setCurrentTimeText(this.activity, Audio60095.formatTime(position));
            } else {
               // Without a seek bar the position extra is ignored, and the static updateSeekBar
               // runs instead.
               Audio60095.updateSeekBar();
            }
         } else if("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // No extras are read here; updateNowPlaying takes no arguments.
            Audio60095.updateNowPlaying();
         } else if(!"com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED".equals(action)
               && "com.ixdenix.toquesparawhatsapp.broadcast.ERROR".equals(action)) {
            // TRACK_CHANGED matches nothing, and an ERROR without a message shows nothing.
            String errorMessage = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Audio60095.showStatusText(this.activity, errorMessage);
            }
         }
      }

   }
}
