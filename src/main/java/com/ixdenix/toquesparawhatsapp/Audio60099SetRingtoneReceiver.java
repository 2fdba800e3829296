/*
 * Compares the action of each broadcast from SetRingtoneService against its RINGTONE_SET and ERROR
 * action strings. The constant string is the receiver of equals, so a broadcast with a null action
 * matches neither branch and raises no NullPointerException.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The broadcast receiver for messages delivered from the
 * SetRingtoneService.
 */
public class Audio60099SetRingtoneReceiver  extends BroadcastReceiver{

    /***
     * The activity.
     */
    final Audio60099 activity;

    /**
     * Called to create the broadcast receiver.
     *
     * @param activity the activity for which this receiver is created
     */
    public Audio60099SetRingtoneReceiver(Audio60099 activity) {
        // The field is final, so each receiver is tied to the one Audio60099 passed in for its
        // whole life, and another activity needs a receiver of its own.
        this.activity = activity;
    }

    /**
     * Receives a broadcast.
     *
     * @param context the context
     * @param intent  the broadcast
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // process the broadcast action
        final String action = intent.getAction();

        // Registered in onStart for RINGTONE_SET and ERROR and unregistered in onStop. Both
        // actions, and any other, are accepted without changing the UI, so SetRingtoneService
        // results are not shown by this activity.
        if ("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // nothing to do
        }
        else if("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR".equals(action)){
            // nothing to do
        }
    }
}
