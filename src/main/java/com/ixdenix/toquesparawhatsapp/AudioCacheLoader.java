/*
 * Runs on the IntentService worker thread, one intent at a time, so the file read does not block
 * the sender. The reply always echoes FILENAME, which AudioCacheLoaderReceiver compares against
 * loadingFile before it accepts the result.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the file FILENAME in app storage, and answers with an AudioCacheLoader
 * LOADED broadcast that carries it as AUDIO_CACHE, or ERROR. With no file yet (first run) the map
 * is empty.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
		Intent reply = new Intent("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.LOADED");
		try {
			AudioCacheMap cache = new AudioCacheMap();
			File file = getFileStreamPath(filename);
			if (file.exists()) {
				// The whole file is read into one array sized from its length; readFully throws
				// EOFException, an IOException, if the stream ends before the array is full.
				byte[] data = new byte[(int) file.length()];
				DataInputStream in = new DataInputStream(new FileInputStream(file));
				try {
					in.readFully(data);
				} finally {
					in.close();
				}
				// A parse failure, or an unknown state name that makes valueOf throw
				// IllegalArgumentException, lands in the catch and turns the reply into ERROR.
				cache = AudioCacheMap.fromJson(new String(data, "UTF-8"));
			}
			reply.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUDIO_CACHE", cache);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// On ERROR the reply never gets AUDIO_CACHE, because the putExtra above is skipped
			// when anything before it throws.
			reply.setAction("com.ixdenix.toquesparawhatsapp.AudioCacheLoader.broadcast.ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME", filename);
		sendBroadcast(reply);
	}
}
