/*
 * Handles each save intent on the IntentService worker thread, one at a time, writing the map's
 * JSON text as UTF-8 bytes. Its reply echoes FILENAME so AudioCacheSaverReceiver can match it
 * against the save it is waiting for.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map of each intent to the file FILENAME in app storage, and answers with
 * an AudioCacheSaver SAVED or ERROR broadcast that echoes FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.ixdenix.toquesparawhatsapp.extra.AUDIO_CACHE");
		Intent reply = new Intent("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.SAVED");
		try {
			// MODE_PRIVATE replaces any earlier contents of the file, so each save writes the
			// whole map and not only its changes.
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(cache.toJson().getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			// Failing to open or write, or failing to build the JSON, turns the reply into ERROR;
			// FILENAME is still added below.
			reply.setAction("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
