/*
 * Receiver bound to an Audio60096 activity for the set-ringtone service's results. onReceive reads
 * the action and compares it with the two service action strings, and it never touches the
 * activity.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. onReceive takes no
 * action on either of them.
 */
public class Audio60096SetRingtoneReceiver extends BroadcastReceiver {
 /**
  * Stored by the constructor; onReceive never reads it.
  */
 final Audio60096 activity;

 public Audio60096SetRingtoneReceiver(Audio60096 activity) {
  super();
  this.activity = activity;
 }

 @Override
 public void onReceive(Context context, Intent intent) {
  String action = intent.getAction();
  if (!"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
   "com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action);
  }
 }
}
