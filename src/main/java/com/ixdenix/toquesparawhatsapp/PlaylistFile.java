/*
 * read() collects the file's bytes, parses them as JSON and rebuilds the playlist through
 * PlaylistBuilder, then restores its current index. write() turns the playlist's fields and tracks
 * into one JSON object and replaces the file. Both move cancelState through start() and finish(),
 * and mark it FAILED before passing an error on as IOException. The keys written by write() are
 * the ones parse() requires, so a change on one side needs the same change on the other.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A playlist as a JSON file in the app's private storage, with the time it was saved. A playlist
 * manager reads or writes it on its worker thread and may set cancelState to CANCELLED from the
 * main thread; a read then stops and leaves no playlist.
 */
public class PlaylistFile {

	/**
	 * Time the file was written, in milliseconds since the epoch.
	 */
	long timestamp;

	/**
	 * PENDING until read or write starts, then RUNNING, and DONE or FAILED at the end, unless a
	 * manager set CANCELLED.
	 */
	volatile CancelState cancelState = CancelState.PENDING;

	/**
	 * Given to the writing constructor or set by parse(); null until then.
	 */
	private Playlist playlist;

	/**
	 * A file to read.
	 */
	public PlaylistFile() {
	}

	/**
	 * A file to write the playlist to.
	 */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the named file; throws FileNotFoundException when there is none, and IOException when
	 * it cannot be read or parsed.
	 */
	public void read(Context context, String fileName) throws IOException {
		start();
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[4096];
				// Cancel is checked between 4096-byte chunks, so reading stops within one chunk of
				// a cancel and the bytes gathered are dropped.
				for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
					text.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			// A cancelled read skips parsing, and finish() then leaves CANCELLED in place.
			if (!isCancelled()) {
				parse(new JSONObject(text.toString("UTF-8")));
			}
			finish();
		}
		catch (JSONException e) {
			// Parse errors leave as IOException with the JSONException as cause, so callers catch
			// one type.
			cancelState = CancelState.FAILED;
			throw new IOException(e);
		}
		catch (IOException e) {
			// Also covers FileNotFoundException from openFileInput, rethrown as is, so callers can
			// still tell a missing file apart.
			cancelState = CancelState.FAILED;
			throw e;
		}
	}

	private void parse(JSONObject json) throws JSONException {
		timestamp = json.getLong("timestamp");
		JSONArray tracks = json.getJSONArray("tracks");
		// All four arrays get the same length, so addTracks drops no track.
		String[] files = new String[tracks.length()];
		String[] titles = new String[files.length];
		String[] descriptions = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			JSONObject track = tracks.getJSONObject(i);
			files[i] = track.getString("uri");
			titles[i] = track.getString("title");
			descriptions[i] = track.getString("description");
			types[i] = track.getString("type");
		}
		try {
			playlist = new PlaylistBuilder(json.getString("id"), json.getString("name"))
					.setDescription(json.getString("description"))
					.setSource(PlaylistSource.valueOf(json.getString("source")))
					.setOwner(json.getString("owner"))
					.setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")))
					.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
					.addTracks(files, titles, descriptions, types)
					.build();
		}
		catch (IllegalArgumentException e) {
			// An unknown source, mode or track type name rejected by valueOf becomes a
			// JSONException and so a failed read.
			throw new JSONException(e.getMessage());
		}
		// build() gives null for an empty name; then no index is restored and the read ends DONE
		// with no playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(json.getInt("currentIndex"));
		}
	}

	/**
	 * Writes the playlist to the named file, stamped with the current time.
	 */
	public void write(Context context, String fileName) throws IOException {
		start();
		try {
			JSONArray tracks = new JSONArray();
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
						.put("description", item.getDescription()).put("type", item.getTrackType().name()));
			}
			// One time value goes into the file and into the field, so after write() timestamp
			// equals what reading this file would give.
			long now = System.currentTimeMillis();
			JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.getId())
					.put("name", playlist.getName()).put("description", playlist.getDescription())
					.put("source", playlist.getSource().name()).put("owner", playlist.getOwner())
					.put("shuffleMode", playlist.getShuffleMode().name())
					.put("repeatMode", playlist.getRepeatMode().name())
					.put("currentIndex", playlist.getCurrentIndex()).put("tracks", tracks);
			// MODE_PRIVATE overwrites any earlier file of this name instead of appending.
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			}
			finally {
				out.close();
			}
			// Set only once the bytes are written and closed, so a failed write keeps the earlier
			// timestamp.
			timestamp = now;
			finish();
		}
		catch (JSONException e) {
			cancelState = CancelState.FAILED;
			throw new IOException(e);
		}
		catch (IOException e) {
			cancelState = CancelState.FAILED;
			throw e;
		}
	}

	/**
	 * The playlist read, or null when none was read (missing, failed or cancelled).
	 */
	public Playlist toPlaylist(Context context) {
		return isCancelled() ? null : playlist;
	}

	private void start() {
		// A cancel made before start() is kept, since only PENDING becomes RUNNING.
		if (cancelState == CancelState.PENDING) {
			cancelState = CancelState.RUNNING;
		}
	}

	private void finish() {
		if (cancelState == CancelState.RUNNING) {
			cancelState = CancelState.DONE;
		}
	}

	public boolean isCancelled() {
		return cancelState == CancelState.CANCELLED;
	}

	public boolean isFailed() {
		return cancelState == CancelState.FAILED;
	}

	public boolean isPending() {
		return cancelState == CancelState.PENDING;
	}

	public boolean isRunning() {
		return cancelState == CancelState.RUNNING;
	}
}
