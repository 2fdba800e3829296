/*
 * Receiver type for cache service broadcasts on the Audio60097 screen.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Its onReceive ignores every intent it is given.
 */
public class Audio60097AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * No constructor sets this field, so it stays null unless code in the package assigns it.
	 */
	Audio60097 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
