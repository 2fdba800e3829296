/*
 * Receiver built for an AudioCacheService that handles the four FileDownloader broadcasts. For a
 * URI held by the current cache map, it records the new state and passes DOWNLOADING, DOWNLOADED
 * and ERROR on to the UI as the service's own broadcasts. A broadcast with a missing, empty or
 * unknown URI changes nothing.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver for broadcasts from {@link FileDownloader} that updates the cache status of the downloaded URI
 */
public class FileDownloaderReceiver extends BroadcastReceiver {
	/**
	 * The cache field of this service is read on every broadcast, so the current map is used even
	 * after a cache switch.
	 */
	final AudioCacheService	service;

	public FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}

	 /* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Actions are compared as full strings: the downloader's broadcast prefix plus the reply
		// name.
		String action = intent.getAction();

		// downloading
		if ("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fileUri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			// URIs without an item in the current map are ignored, for example after a switch to
			// another cache. The receiver is unregistered before cache is nulled in onDestroy.
			if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
				// TO_PATH may be null; it is passed on unchecked.
				String filePath = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH");
				service.cache.setStatus(fileUri, CacheState.DOWNLOADING);
				service.sendDownloadingBroadcast(fileUri, filePath);
			}
		}
		// This is a separate if, not an else. A DOWNLOADING action matches none of the branches
		// below, so it only costs string comparisons.
		if ("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fileUri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
				String filePath = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH");
				// Availability is set before the status changes to DOWNLOADED.
				service.cache.setAvailable(fileUri, true);
				service.cache.setStatus(fileUri, CacheState.DOWNLOADED);
				// AUTOPLAY echoes the flag given when the download was started and defaults to
				// false when absent.
				boolean play = intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
				service.sendDownloadedBroadcast(fileUri, filePath, play);
			}
		} else if ("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
			// find destination url and update status
			String fileUri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
				// A cancelled download sends no UI broadcast; only the stored status changes.
				service.cache.setStatus(fileUri, CacheState.CANCELLED);
			}
		} else if ("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast.ERROR".equals(action)) {
			// Same URI check as the other branches, so an error for a URI dropped from the cache
			// is discarded.
			String fileUri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
			if (fileUri != null && fileUri.length() > 0 && service.cache.hasItem(fileUri)) {
				service.cache.setStatus(fileUri, CacheState.ERROR);
				// When the downloader supplies ERROR_MESSAGE text, it is sent as the FILE extra of
				// the UI ERROR broadcast. Without it, FILE is the empty string.
				String errorMessage = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					service.sendFileErrorBroadcast(errorMessage);
				} else {
					service.sendErrorBroadcast();
				}
			}
		}
	}
}
