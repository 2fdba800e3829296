/*
 * Turns every cache broadcast, whatever its action or extras, into a static cache status refresh;
 * the activity field plays no part.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Calls Audio60095.updateCacheStatus for every broadcast it receives.
 */
public class Audio60095AudioCacheServiceReceiver extends BroadcastReceiver {
   Audio60095 activity;

   @Override
   public void onReceive(Context context, Intent intent) {
      Audio60095.updateCacheStatus();
   }
}
