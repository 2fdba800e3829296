/*
 * Result receiver for SetRingtoneService bound to one Audio60094. The action is compared with the
 * two result names, and these comparisons are all it does.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the SetRingtone service.
 * 
 */
public class Audio60094SetRingtoneReceiver extends BroadcastReceiver {
	final Audio60094 activity;

	public Audio60094SetRingtoneReceiver(Audio60094 activity) {
		this.activity = activity;
	}

	/**
	 * Registered for RINGTONE_SET and ERROR from SetRingtoneService; neither action changes the
	 * activity's state.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		// Any action besides these two passes both tests with no effect.
		if (!"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action);
		}
	}
}
