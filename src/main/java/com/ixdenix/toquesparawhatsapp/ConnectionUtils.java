/*
 * Static checks on the external storage state, read fresh on each call, with no context needed.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.Environment;

/**
 * Context-free checks that the audio cache can be used. They look at the external storage, on
 * which the cache directory lies (see {@link AudioCacheMap#getCacheDirectory()}).
 */
public final class ConnectionUtils {

	/**
	 * Whether cached files can be read: external storage is mounted, writable or read-only
	 */
	public static boolean isStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Read-only media counts as readable but not writable. Any other state, such as shared or
		// removed, makes both checks false.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Whether files can be downloaded into the cache or deleted from it: external storage is
	 * mounted writable
	 */
	public static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
