/*
 * Matches the ringtone service's result actions by comparing strings. The comparisons have no
 * effect on the activity it holds.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR, and unregistered in onStop. The activity
 * reference is final, taken from the constructor.
 */
public class Audio60090SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio60090 activity;

	public Audio60090SetRingtoneReceiver(Audio60090 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// ringtone results are not reported to the user
		String action = intent.getAction();
		// Any action other than these two passes both tests and nothing happens.
		if (!"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action);
		}
	}
}
