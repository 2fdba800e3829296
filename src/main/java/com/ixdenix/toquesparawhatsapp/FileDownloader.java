/*
 * Started service that holds one running task per remote URI. A start intent begins a download
 * unless that URI is already running, and a CANCEL intent cancels it. The service stops itself
 * when the last download ends, and it cannot be bound.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Service that fetches FROM_URI over HTTP into TO_PATH, one {@link FileDownloadTask} per URI, and
 * answers with FileDownloader broadcasts: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR (with
 * ERROR_MESSAGE). The CANCEL action stops the running download of its FROM_URI.
 */
public class FileDownloader extends Service {

	/**
	 * Running downloads by remote URI
	 */
	private final Map<String, FileDownloadTask> downloads = new HashMap<String, FileDownloadTask>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String uri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
		// A CANCEL for a URI with no running task does nothing.
		if ("com.ixdenix.toquesparawhatsapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			FileDownloadTask task = downloads.get(uri);
			if (task != null) {
				task.cancel(true);
			}
		} else if (uri != null && !downloads.containsKey(uri)) {
			FileDownloadTask task = new FileDownloadTask(this, intent);
			downloads.put(uri, task);
			task.execute();
		}
		// With START_NOT_STICKY the system does not restart the service after killing it, so
		// running downloads are not resumed.
		return START_NOT_STICKY;
	}

	/**
	 * Broadcast the progress of a download: DOWNLOADING, DOWNLOADED, CANCELLED or ERROR. Any but
	 * DOWNLOADING ends it.
	 */
	final void sendReply(String broadcast, FileDownloadTask task, String errorMessage) {
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", task.uri);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH", task.path);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", task.play);
		if (errorMessage != null) {
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.ERROR_MESSAGE", errorMessage);
		}
		// The map is touched only on the main thread, from onStartCommand and the task's
		// callbacks. Removing the URI on an end reply lets a later request for it start afresh.
		if (!"DOWNLOADING".equals(broadcast)) {
			downloads.remove(task.uri);
			if (downloads.isEmpty()) {
				stopSelf();
			}
		}
		sendBroadcast(intent);
	}
}
