/*
 * An AsyncTask built from the start intent's extras. onPreExecute reports DOWNLOADING,
 * doInBackground streams the response into path plus ".tmp" and renames it onto path, and
 * onPostExecute or onCancelled reports the end. Every reply goes through FileDownloader.sendReply
 * on the main thread and carries uri, path and play back to the listeners.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Intent;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * One download of {@link FileDownloader}. It fetches the URI with the Accept header into a
 * temporary file beside the target path and renames it once complete, so the target path only
 * ever holds a whole file. Its result is null on success, or the error message.
 */
final class FileDownloadTask extends AsyncTask<Void, Void, String> {
	private final FileDownloader downloader;
	final String uri;
	final String path;
	final boolean play;
	private final String accept;
	private final List<String> unacceptableTypes;

	FileDownloadTask(FileDownloader downloader, Intent intent) {
		this.downloader = downloader;
		uri = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI");
		path = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.TO_PATH");
		// AUTOPLAY defaults to false and is only carried through to the replies; the task plays
		// nothing.
		play = intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
		accept = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.extra.ACCEPT_HEADER");
		unacceptableTypes = intent.getStringArrayListExtra("com.ixdenix.toquesparawhatsapp.extra.UNACCEPTABLE_MIME_TYPES");
	}

	@Override
	protected void onPreExecute() {
		downloader.sendReply("DOWNLOADING", this, null);
	}

	@Override
	protected String doInBackground(Void... params) {
		File temp = new File(path + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any status other than 200 fails without reading the body, for example with "HTTP 404
			// Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
			}
			String type = connection.getContentType();
			if (type != null && unacceptableTypes != null
					&& unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				return "Unacceptable content type " + type;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Cancellation is checked before each 8 KB read, so a cancel stops the copy at the
				// next chunk.
				while (!isCancelled() && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancelled download skips the rename, and AsyncTask then calls onCancelled rather
			// than onPostExecute.
			if (!isCancelled() && !temp.renameTo(new File(path))) {
				return "Unable to write " + path;
			}
			return null;
		} catch (IOException e) {
			// Network and file errors come back as their exception text instead of being thrown.
			return e.toString();
		} finally {
			// Gone already after a successful rename; otherwise a partial file is dropped.
			temp.delete();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String errorMessage) {
		downloader.sendReply(errorMessage == null ? "DOWNLOADED" : "ERROR", this, errorMessage);
	}

	@Override
	protected void onCancelled() {
		downloader.sendReply("CANCELLED", this, null);
	}
}
