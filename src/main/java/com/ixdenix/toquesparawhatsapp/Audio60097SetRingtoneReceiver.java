/*
 * Gives the Audio60097 screen a receiver for set-ringtone results. It keeps the activity reference
 * but neither reads nor changes it.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts. Both
 * actions are matched without any further action.
 */
public class Audio60097SetRingtoneReceiver extends BroadcastReceiver {
	/**
	 * Assigned once in the constructor.
	 */
	final Audio60097 activity;

	public Audio60097SetRingtoneReceiver(
			Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action string matches neither branch and is ignored as well.
		String action = intent.getAction();

		if ("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
