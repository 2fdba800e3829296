/*
 * AsyncTask that reads tags with MediaMetadataRetriever on a worker thread and delivers them
 * through MetadataListener on the main thread. Only paths[0] is read.
 */
package com.ixdenix.toquesparawhatsapp;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a sound file, given by its path, in the background and hands them to the
 * listener. A file that cannot be read gives AudioMetadata.empty().
 */
final class LocalTrackLoader extends AsyncTask<String, Void, AudioMetadata> implements BackgroundTask {

	private final MetadataListener listener;

	LocalTrackLoader(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A missing path argument, a null path or an unreadable file throws a RuntimeException
			// here and yields empty metadata.
			retriever.setDataSource(paths[0]);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (artist == null) {
				// Falls back to the album artist when the file has no artist tag; with both
				// absent, artist stays null.
				artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			}
			return new MetadataBuilder()
					.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(artist)
					.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			return AudioMetadata.empty();
		}
		finally {
			try {
				// The retriever is released on every path, success or failure.
				retriever.release();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		// Not called after cancel(), so a cancelled load tells the listener nothing.
		listener.onMetadataResult(metadata);
	}
}
