/*
 * Receiver type for cache service broadcasts on the Audio60096 screen.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service events; onReceive ignores every intent.
 */
public class Audio60096AudioCacheServiceReceiver extends BroadcastReceiver {
 /**
  * No constructor assigns this field, so it stays null unless code in the package sets it.
  */
 Audio60096 activity;

 @Override
 public void onReceive(Context context, Intent intent) {
  // Cache broadcasts need no handling here.
 }
}
