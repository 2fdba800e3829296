/*
 * Finishes a save that AudioCacheService started, writing the service's saving, savingFile and
 * pendingFile fields directly. A reply counts only when its FILENAME equals savingFile. The
 * service then broadcasts the outcome again, clears its saving flags and starts any load that was
 * waiting on the save, which is how a cache switch puts its save before its load.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for broadcasts sent by {@link AudioCacheSaver}
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService	service;

	public AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}

	 /* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// saved: load a pending cache if one is scheduled
		if ("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			// Replies for any name other than savingFile are ignored. This matters after a newer
			// saveCache has replaced savingFile.
			if (filename != null && filename.equals(service.savingFile)) {
				service.sendSavedBroadcast(filename);
				// The saving flags are cleared before loadCache runs, so the service is no longer
				// marked as saving when the pending load begins.
				service.saving = false;
				service.savingFile = "";
				// The pending load starts on SAVED, CANCELLED and ERROR alike. A switch therefore
				// goes ahead even when the old cache was not written.
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					// loadCache already clears a matching pendingFile. This clear also covers the
					// case where loadCache started nothing because that file was already loading.
					service.pendingFile = "";
				}
			}
		} else if ("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				// CANCELLED is sent on with the file name, as SAVED is.
				service.sendCancelledBroadcast(filename);
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		} else if ("com.ixdenix.toquesparawhatsapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FILENAME");
			if (filename != null && filename.equals(service.savingFile)) {
				// sendErrorBroadcast is called without the file name, unlike the SAVED and
				// CANCELLED paths.
				service.sendErrorBroadcast();
				service.saving = false;
				service.savingFile = "";
				if (service.pendingFile != null && service.pendingFile.length() > 0) {
					service.loadCache(service.pendingFile);
					service.pendingFile = "";
				}
			}
		}
	}
}
