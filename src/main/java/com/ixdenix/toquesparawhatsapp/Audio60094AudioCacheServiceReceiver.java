/*
 * Receiver object for audio cache events. onReceive returns at once, and this class neither sets
 * nor reads the activity field.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives audio cache broadcasts and takes no action on them.
 */
public class Audio60094AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio60094 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cache service broadcasts are not handled
	}
}
