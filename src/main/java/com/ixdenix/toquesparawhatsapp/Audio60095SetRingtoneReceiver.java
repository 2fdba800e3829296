/*
 * Broadcast receiver tied to an Audio60095 activity for set-ringtone results. It reads the action
 * and compares it with the RINGTONE_SET and ERROR strings, and neither comparison changes the
 * activity.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the RINGTONE_SET and ERROR broadcasts of the set ringtone service registered in onStart.
 */
public class Audio60095SetRingtoneReceiver extends BroadcastReceiver {
   /**
    * Set once by the constructor; onReceive never reads it.
    */
   final Audio60095 activity;

   public Audio60095SetRingtoneReceiver(Audio60095 activity) {
      super();
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(!"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action);
      }
   }
}
