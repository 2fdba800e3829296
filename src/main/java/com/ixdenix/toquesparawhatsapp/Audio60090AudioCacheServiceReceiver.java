/*
 * Receiver for audio cache events that drops every intent. Its onReceive reads neither the
 * context, the intent nor the activity field.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The activity field is package-visible and is not set by this class.
 */
public class Audio60090AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio60090 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// cache broadcasts are currently ignored
	}
}
