/*
 * Runs each track-info loader as an AsyncTask whose background work waits in a paused executor, so
 * a test decides when it runs. finish() runs that work and then the main looper, where the
 * callback stores its value in result. Tags come from ShadowMediaMetadataRetriever, keyed by the
 * exact DataSource the loader will open. A local HTTP server serves the stream statistics page.
 * The last test cancels after the background work but before the main thread delivers results.
 */
package com.ixdenix.toquesparawhatsapp;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The track-info loaders: tags of a sound file or asset, statistics of a stream, and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Queues AsyncTask background work until runAll() is called.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Written only by the callbacks; stays null while none has run.
	 */
	private Object result;

	@Before
	public void setUp() {
		// Sends every AsyncTask's background work to the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	/** Runs the queued background work, then delivers its result on the main thread. */
	private void finish() {
		background.runAll();
		// Runs the results that the background work posted to the main thread.
		Host.idle();
	}

	/** A sound file with tags that the decoder (the retriever's shadow) reads for a data source. */
	private File sound() throws Exception {
		File file = folder.newFile();
		// The 64 zero bytes are never parsed; the tags come from the shadow.
		Files.write(file.toPath(), new byte[64]);
		return file;
	}

	private static void tag(DataSource source, String title) {
		// Metadata is keyed by the data source, which must match what the loader passes to the
		// retriever exactly: descriptor, offset 0 and length, or the path.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ixdenix");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Toques");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2013");
	}

	private void assertTags(String title) {
		AudioMetadata metadata = (AudioMetadata) result;
		assertEquals(title, metadata.getTitle());
		assertEquals("Ixdenix", metadata.getArtist());
		assertEquals("Toques", metadata.getAlbum());
		assertEquals("2013", metadata.getYear());
	}

	private AssetFileDescriptor descriptor(File file) throws Exception {
		// Offset 0 and the full length match the DataSource built in the asset test.
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0,
				file.length());
	}

	@Test
	public void metadataRetrievalTaskReadsTheTagsOfAnAsset() throws Exception {
		AssetFileDescriptor afd = descriptor(sound());
		tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, afd.getLength()), "Bell");
		new MetadataRetrievalTask(metadata -> result = metadata).execute(new AssetFileDescriptor[]{afd});
		finish();
		assertTags("Bell");
	}

	@Test
	public void localTrackLoaderReadsTheTagsOfAFile() throws Exception {
		String path = sound().getPath();
		tag(DataSource.toDataSource(path), "Horn");
		new LocalTrackLoader(metadata -> result = metadata).execute(path);
		finish();
		assertTags("Horn");
	}

	@Test
	public void remoteTrackLoaderReadsTheStreamServersStatistics() throws Exception {
		// Port 0 picks a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, while the loader is given /stream, so statistics come back only
		// when the loader requests /7.html on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
					+ "12,1,40,100,9,128,Band - Song, Live</body></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		try {
			new RemoteTrackLoader(stats -> result = stats)
					.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
			finish();
		}
		finally {
			// Stopped in finally, so the port is freed even when the load fails.
			server.stop(0);
		}
		StreamStats stats = (StreamStats) result;
		assertEquals(12, stats.getCurrentListeners());
		assertEquals(1, stats.getStatus());
		assertEquals(40, stats.getPeakListeners());
		assertEquals(100, stats.getMaxListeners());
		assertEquals(9, stats.getUniqueListeners());
		assertEquals(128, stats.getBitrate());
		assertEquals("Band - Song, Live", stats.getSongTitle());

		int silentPort;
		// The socket is closed before use, so nothing listens on silentPort and the connection
		// fails.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			silentPort = socket.getLocalPort();
		}
		new RemoteTrackLoader(s -> result = s).execute("http://127.0.0.1:" + silentPort + "/");
		finish();
		// A failed fetch gives the shared StreamStats.empty() instance, not a new object.
		assertSame(StreamStats.empty(), result);
	}

	@Test
	public void cancelStopsEachLoaderBeforeItsCallback() throws Exception {
		AssetFileDescriptor afd = descriptor(sound());
		MetadataRetrievalTask asset = new MetadataRetrievalTask(metadata -> result = metadata);
		LocalTrackLoader local = new LocalTrackLoader(metadata -> result = metadata);
		RemoteTrackLoader remote = new RemoteTrackLoader(stats -> result = stats);
		asset.execute(new AssetFileDescriptor[]{afd});
		local.execute(sound().getPath());
		// Port 1 on loopback, where the test expects no server.
		remote.execute("http://127.0.0.1:1/");
		// The loads end in the background; their results wait for the main thread when the
		// screen cancels them, as its progress dialog's cancel listener does.
		background.runAll();
		for (TrackInfoLoadTask task : new TrackInfoLoadTask[]{asset, local, remote}) {
			// cancel() after the background work is done means AsyncTask calls onCancelled instead
			// of onPostExecute.
			task.cancel(true);
		}
		Host.idle();
		// Still null, so none of the three callbacks ran.
		assertNull(result);
	}
}
