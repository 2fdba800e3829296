/*
 * Work runs on AsyncTask's worker thread; onPostExecute hands the result to the listener on the
 * main thread. Every error is printed and becomes the empty result, so the listener never gets
 * null.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches, in the background, the statistics of the SHOUTcast server that serves a stream URL
 * and hands them to the listener. The server's "/7.html" page holds one line,
 * "current listeners,status,peak listeners,max listeners,unique listeners,bitrate,song title",
 * inside an HTML body. A server that does not answer, or answers otherwise, gives
 * StreamStats.empty().
 */
final class RemoteTrackLoader extends AsyncTask<String, Void, StreamStats> implements BackgroundTask {

	private final StreamStatsListener listener;

	RemoteTrackLoader(StreamStatsListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStats doInBackground(String... urls) {
		try {
			// Resolving the absolute path against the stream URL keeps its scheme, host and port
			// and drops its path, so a stream on port 8000 at /stream is asked for /7.html on port
			// 8000.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// The server sends its stream instead of the page to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				while ((count = in.read(buffer)) != -1) {
					page.write(buffer, 0, count);
				}
				// Tags are stripped and at most seven fields are cut, so commas in the song stay
				// in the last: "3,1,10,100,2,128,A, B" gives song "A, B".
				String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
				if (fields.length == 7) {
					// A field that is not a whole number throws NumberFormatException, caught
					// below as a RuntimeException.
					return new StreamStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
							Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
							Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
				}
			}
			finally {
				connection.disconnect();
			}
		}
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return StreamStats.empty();
	}

	@Override
	protected void onPostExecute(StreamStats stats) {
		listener.onStatsResult(stats);
	}
}
