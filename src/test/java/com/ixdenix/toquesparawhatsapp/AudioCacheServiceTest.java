/*
 * Runs AudioCacheService through the intents the screens send and through its public calls,
 * against a local HTTP server that plays the remote side. Each download sends an eight-byte body
 * in two halves, with a counter of requests and a record of the last Accept header. A slow path
 * holds the second half until the test releases a latch, so a download can be cancelled while it
 * is running. Background tasks normally run inline; the cancel test swaps in a real thread, and
 * the save/load test uses a second Host to show that a saved cache file is enough to rebuild the
 * entries.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService's jobs through its intents and public calls, with FileDownloader, the saver and
 * the loader run by the Host, and the remote side a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Package prefix for names: actions are P + "AudioCache.action." + name, extras P + "extra." +
	 * name and broadcasts P + "AudioCache.broadcast." + name.
	 */
	private static final String P = "com.ixdenix.toquesparawhatsapp.";
	/**
	 * Body served for every path; reply writes it as two four-byte halves so that slow.wav can
	 * pause between them.
	 */
	private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Holds a slow reply between its halves; tearDown counts it down so that no server thread
	 * stays blocked after a test.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Counts requests on every path, so a download served from the cache leaves it unchanged.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * Written by the server thread and read by the test thread, hence volatile; it keeps only the
	 * last request's Accept header.
	 */
	private volatile String accept;
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Background tasks run at once on the calling thread, unless a test says otherwise.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system pick a free port; url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> reply(exchange, "audio/wav", false));
		server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", false));
		server.createContext("/slow.wav", exchange -> reply(exchange, "audio/wav", true));
		server.start();
		service = host.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/** Sends the body in two parts; a slow reply waits for the test's release between them. */
	private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
		requests.incrementAndGet();
		accept = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		// A length of 0 makes the response chunked, so the slow reply can stream without a fixed
		// size, while the others declare all eight bytes.
		exchange.sendResponseHeaders(200, slow ? 0 : TONE.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(TONE, 0, 4);
			body.flush();
			if (slow) {
				// Waits at most ten seconds, then sends the rest anyway, so a test that never
				// releases the latch still ends.
				release.await(10, TimeUnit.SECONDS);
			}
			body.write(TONE, 4, 4);
		} catch (InterruptedException e) {
			// The handler can only throw IOException, so an interrupt is wrapped in one.
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts AudioCacheService with the action and one extra, as the screens do, and runs it. */
	private void start(Host on, String action, String extra, String value) {
		// Builds, e.g., action P + "AudioCache.action.DOWNLOAD" with the extra P +
		// "extra.FROM_URI" set to the URL.
		app.startService(new Intent(app, AudioCacheService.class).setAction(P + "AudioCache.action." + action)
				.putExtra(P + "extra." + extra, value));
		// Delivered on the Host that was passed in, so a second Host can drive its own service.
		on.deliver();
	}

	/** The AudioCache broadcasts sent so far, but STATUS_CHANGE, by action name. */
	private List<Intent> sent(String... actions) {
		List<Intent> result = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// Matches on the suffix after the broadcast prefix; for example, "DOWNLOADED" matches
			// P + "AudioCache.broadcast.DOWNLOADED".
			if (Arrays.asList(actions).contains(intent.getAction().replace(P + "AudioCache.broadcast.", ""))) {
				result.add(intent);
			}
		}
		return result;
	}

	private String download(String path) {
		String uri = url(path);
		start(host, "DOWNLOAD", "FROM_URI", uri);
		return uri;
	}

	@Test
	public void downloadStoresTheFileInTheCacheAndBroadcastsItsPath() throws IOException {
		String uri = download("/tone.wav");

		// The download reports DOWNLOADING and then DOWNLOADED, with the stored path and the
		// source URI on the second broadcast.
		List<Intent> sent = sent("DOWNLOADING", "DOWNLOADED");
		assertEquals(2, sent.size());
		assertEquals(P + "AudioCache.broadcast.DOWNLOADING", sent.get(0).getAction());
		String path = sent.get(1).getStringExtra(P + "extra.TO_PATH");
		assertEquals(uri, sent.get(1).getStringExtra(P + "extra.FROM_URI"));
		// The request asks for audio only, which the HTML case later relies on.
		assertEquals("audio/*", accept);
		assertTrue(service.isCached(uri));
		assertEquals(path, service.getPath(uri));
		// The stored file sits directly in the cache directory and holds all eight bytes, both
		// halves joined.
		assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
		assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
	}

	@Test
	public void downloadAgainIsAlreadyInCacheAndHtmlIsRefused() {
		String uri = download("/tone.wav");
		download("/tone.wav");
		// The second download of the same URL is answered from the cache, so the server still saw
		// one request and ALREADY_IN_CACHE carries the existing path.
		assertEquals(1, requests.get());
		assertEquals(1, sent("ALREADY_IN_CACHE").size());
		assertEquals(service.getPath(uri), sent("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));

		// An HTML reply is refused: status ERROR, not cached, and the cache directory still holds
		// only the first file.
		String page = download("/page");
		assertEquals(1, sent("ERROR").size());
		assertEquals(CacheState.ERROR, service.getStatus(page));
		assertFalse(service.isCached(page));
		assertEquals(1, new File(service.getCacheDirectory()).list().length);
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws InterruptedException {
		// A real worker thread lets the download block mid-body while the test thread cancels it.
		ExecutorService background = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(background);
		String uri = download("/slow.wav");
		// Only the first half has arrived, so the entry is still downloading.
		assertEquals(CacheState.DOWNLOADING, service.getStatus(uri));

		// Order matters: the cancel is delivered before the server is released, then the worker is
		// allowed to finish, and idling runs the main-thread completion last.
		service.cancelDownload(uri);
		host.deliver();
		release.countDown();
		background.shutdown();
		assertTrue(background.awaitTermination(10, TimeUnit.SECONDS));
		Host.idle();

		assertEquals(CacheState.CANCELLED, service.getStatus(uri));
		assertFalse(service.isCached(uri));
		// The partly written file is removed, and no DOWNLOADED broadcast was sent.
		assertEquals(0, new File(service.getCacheDirectory()).list().length);
		assertEquals(0, sent("DOWNLOADED").size());
		// The final broadcast is a STATUS_CHANGE carrying the state name "CANCELLED".
		Intent last = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(P + "AudioCache.broadcast.STATUS_CHANGE", last.getAction());
		assertEquals("CANCELLED", last.getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void savedCacheIsLoadedByANewServiceAndSwitchCacheKeepsFilesApart() {
		String uri = download("/tone.wav");
		// Saves the entries to a.dat, after which the first service is destroyed.
		start(host, "SAVE_CACHE", "FILENAME", "a.dat");
		assertEquals(1, sent("SAVED").size());
		service.onDestroy();

		// A second Host and service start empty and read the entries back from a.dat.
		Host next = new Host();
		AudioCacheService fresh = next.service(AudioCacheService.class);
		start(next, "LOAD_CACHE", "FILENAME", "a.dat");
		assertTrue(fresh.isCached(uri));
		assertEquals(fresh.getCacheDirectory(), new File(fresh.getPath(uri)).getParent());

		// Switching to b.dat leaves the URL unknown, and switching back to a.dat brings the cached
		// entry back.
		fresh.switchCache("b.dat");
		next.deliver();
		assertFalse(fresh.hasItem(uri));
		fresh.switchCache("a.dat");
		next.deliver();
		assertTrue(fresh.isCached(uri));
	}

	@Test
	public void deleteRemovesTheCachedCopy() {
		String uri = download("/tone.wav");
		String path = service.getPath(uri);
		start(host, "DELETE", "FROM_URI", uri);

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(uri));
		assertEquals(1, sent("DELETED").size());
		assertEquals(path, sent("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void storeCreatesEntriesOnFirstStatusAndCachedIsTheAvailableFlag() {
		// Uses the map on its own: an unknown key has no entry, an empty path and the NONE state.
		AudioCacheMap map = new AudioCacheMap();
		List<CacheState> told = new ArrayList<>();
		map.setListener((uri, state) -> told.add(state));
		assertFalse(map.hasItem("u"));
		assertEquals("", map.getPath("u"));
		assertEquals(CacheState.NONE, map.getItem("u").getState());

		map.setStatus("u", CacheState.DOWNLOADED);
		// Setting the same status twice notifies the listener once, and the first status creates
		// the entry.
		map.setStatus("u", CacheState.DOWNLOADED);
		assertTrue(map.hasItem("u"));
		// DOWNLOADED alone is not enough; the entry counts as cached only after it is marked
		// available and given a path from getNewPath.
		assertFalse(map.isCached("u"));
		assertEquals(Arrays.asList(CacheState.DOWNLOADED), told);
		map.setAvailable("u", true);
		map.setPath("u", map.getNewPath("u"));
		assertTrue(map.isCached("u"));
		assertTrue(map.getItem("u").isAvailable());

		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// The parcel is rewound to position 0 before it is read, so the copy keeps path, state and
		// the cached flag.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertTrue(copy.isCached("u"));
		assertEquals(map.getPath("u"), copy.getPath("u"));
		assertEquals(CacheState.DOWNLOADED, copy.getStatus("u"));
	}

	@Test
	public void withoutWritableStorageNothingIsDownloadedOrDeleted() {
		String uri = download("/tone.wav");
		// Once storage is read-only, download returns false without sending a request, and a
		// delete leaves the cached file in place.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(service.download(url("/page"), false, false));
		start(host, "DELETE", "FROM_URI", uri);
		assertEquals(1, requests.get());
		assertTrue(new File(service.getPath(uri)).exists());
	}
}
