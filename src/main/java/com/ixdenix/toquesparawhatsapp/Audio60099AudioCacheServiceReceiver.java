/*
 * Receiver type for cache-related broadcasts on the Audio60099 screen. It holds an activity field
 * but acts on no broadcast.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for audio cache-related broadcasts.
 */
public class Audio60099AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * No constructor sets this field, so it stays null unless code in the package assigns it.
     */
    Audio60099 activity;

    /**
     * Receives a broadcast; nothing is done with it.
     * 
     * @param context the context
     * @param intent the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
