/*
 * Takes one path, and the Boolean result reaches the callback on the main thread.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background, then hands the outcome to its {@link PlayCallback}.
 */
public class FileOpenTask extends AsyncTask<String, Void, Boolean> {
	private final PlayCallback callback;

	public FileOpenTask(PlayCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// True when the delete worked or the file was already gone; false only when the file still
		// exists.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
