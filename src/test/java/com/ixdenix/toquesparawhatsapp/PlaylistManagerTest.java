/*
 * Drives the Audio60090 playlist manager service through its intents. Each test puts a playlist
 * into the manager's static slot, starts SAVE, LOAD, EXPAND or CANCEL intents and lets the Host
 * deliver them. It then compares the broadcasts that one receiver caught, and the static status
 * afterwards. The receiver is registered in setUp and logs each broadcast as its last action
 * segment plus any STATUS extra. The two cancel tests run a delivery on a worker thread and hold
 * it at a known point, so CANCEL arrives while that work is under way.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.Audio60090_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio60090_PlaylistManager's save, load rules, cancel and status statics, each request started as
 * the screen starts it and delivered by the Host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix shared by action, broadcast and extra names. Actions and broadcasts add the screen
	 * name; extras do not.
	 */
	private static final String P = "com.ixdenix.toquesparawhatsapp.";
	private static final String FILE = "Audio60090_playlist.json";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Filled on the main looper, so it is only complete after a deliver or an idle.
	 */
	private final List<String> events = new ArrayList<>();
	private Playlist tracks;

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(P + "Audio60090.PlaylistManager.broadcast." + broadcast);
		}
		// A filter must list every category a broadcast carries. With DEFAULT listed, broadcasts
		// that carry that category match, and broadcasts without it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				// For example, a broadcast ending in ERROR with status ERROR_SAVING is logged as
				// "ERROR ERROR_SAVING".
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ((status == null) ? "" : " " + status));
			}
		}, filter);
		// The reference list, built from the same four arrays an EXPAND of this screen reads.
		tracks = new PlaylistBuilder(app).setName("Audio60090/playlist_1").setTracks(app, R.array.Audio60090_track_files,
				R.array.Audio60090_track_titles, R.array.Audio60090_track_descriptions, R.array.Audio60090_track_types).build();
	}

	private static Intent start(String action, String fileName) {
		// An explicit intent to the manager class, which Host.deliver needs to find the service.
		Intent intent = new Intent(P + "Audio60090.PlaylistManager.action." + action, null, RuntimeEnvironment.getApplication(), Audio60090_PlaylistManager.class);
		return intent.putExtra(P + "PlaylistManager.extra.FILENAME", fileName);
	}

	private void load(long maxAge) {
		// The age limit is in milliseconds; 86400000 is one day.
		app.startService(start("LOAD", FILE).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
		host.deliver();
	}

	/** Saves the tracks through the manager and returns the file's JSON. */
	private JSONObject saved() throws Exception {
		setPlaylist(tracks);
		app.startService(start("SAVE", FILE));
		host.deliver();
		// Clearing drops this helper's PLAYLIST_SAVED, so a test's log starts with its own steps.
		events.clear();
		return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), StandardCharsets.UTF_8));
	}

	private void rewrite(String text) throws Exception {
		// Writes the file directly, bypassing the manager, to give LOAD a chosen timestamp or
		// broken content.
		Files.write(new File(app.getFilesDir(), FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void saveWritesTheHandedPlaylistThatLoadReadsBack() throws Exception {
		setPlaylist(tracks);
		app.startService(start("SAVE", FILE));
		host.deliver();
		assertEquals(Arrays.asList("PLAYLIST_SAVED"), events);
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
		// Emptying the slot shows that the playlist found later came from the file.
		setPlaylist(null);
		load(86400000L);
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), events);
		assertTrue(tracks.isEquivalent(getPlaylist()));
	}

	@Test
	public void withoutAHandedPlaylistSaveAndExpandEndInErrors() {
		setPlaylist(null);
		app.startService(start("SAVE", FILE));
		// Both intents are queued before deliver, so they run in start order and the log follows
		// that order.
		app.startService(start("EXPAND", FILE).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
		host.deliver();
		assertEquals(Arrays.asList("ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING"), events);
		// Neither failed request wrote a file, although EXPAND asked to save afterwards.
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}

	@Test
	public void loadRefusesStaleFutureMissingAndBrokenFiles() throws Exception {
		JSONObject json = saved();
		long now = System.currentTimeMillis();
		// Two days old against a one-day limit gives STALE.
		rewrite(json.put("timestamp", now - 2 * 86400000L).toString());
		load(86400000L);
		// A timestamp an hour ahead is refused as STALE too, not taken as fresh.
		rewrite(json.put("timestamp", now + 3600000L).toString());
		load(86400000L);
		// An age limit of 0 takes a file of any age.
		rewrite(json.put("timestamp", now - 2 * 86400000L).toString());
		setPlaylist(null);
		load(0);
		assertTrue(tracks.isEquivalent(getPlaylist()));
		// Truncated JSON means the file exists but cannot be parsed, which gives ERROR_LOADING
		// rather than NOT_FOUND.
		rewrite("{\"timestamp\":");
		load(0);
		assertTrue(new File(app.getFilesDir(), FILE).delete());
		load(0);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED",
				"PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_NOT_LOADED NOT_FOUND"), events);
		assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));
		assertFalse(isActive(app) || isSaved(app) || isExpanding(app));
	}

	@Test
	public void cancelStopsARunningLoadWhileTheStaticsSayLoading() throws Exception {
		byte[] content = saved().toString().getBytes(StandardCharsets.UTF_8);
		File pipe = new File(app.getFilesDir(), "pipe.json");
		// A named pipe makes the manager's read block until the test writes, which keeps the LOAD
		// in progress.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		setPlaylist(null);
		Audio60090_PlaylistManager manager = host.service(Audio60090_PlaylistManager.class);
		// The LOAD runs on its own thread because its read blocks on the pipe.
		Thread worker = new Thread(() -> host.deliver(start("LOAD", pipe.getName())));
		worker.start();
		// Opening a pipe's writing end returns once the manager has opened it to read.
		try (FileOutputStream out = new FileOutputStream(pipe)) {
			// These checks run while the worker is blocked in the read, so they see the statics
			// set for a running LOAD.
			assertEquals(PlaylistStatus.LOADING, getStatus(app));
			assertTrue(isActive(app));
			assertFalse(isExpanding(app) || isSaved(app));
			// CANCEL goes straight to onStartCommand on the test thread, the way a second request
			// reaches a running service. Data is written only after it, so the read ends after the
			// cancel.
			manager.onStartCommand(start("CANCEL", null), 0, 1);
			out.write(content);
		}
		worker.join();
		// Broadcasts sent from the worker wait on the main looper until this idle.
		Host.idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), events);
		// The content that was read is discarded and the slot stays null.
		assertNull(getPlaylist());
		assertFalse(isActive(app));
	}

	@Test
	public void cancelStopsARunningExpansionWhileTheStaticsSayExpanding() throws Exception {
		// building opens once the worker reaches getDescription; resume lets it go on.
		final CountDownLatch building = new CountDownLatch(1);
		final CountDownLatch resume = new CountDownLatch(1);
		// The manager reads the description once its builder is set; the test holds it there.
		Playlist base = new Playlist("id", "Audio60090/playlist_1", "", PlaylistSource.MANUAL, "", ShuffleMode.SEQUENTIAL,
				RepeatMode.OFF, new ArrayList<AudioItem>()) {
			@Override
			public String getDescription() {
				building.countDown();
				try {
					resume.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.getDescription();
			}
		};
		setPlaylist(base);
		Audio60090_PlaylistManager manager = host.service(Audio60090_PlaylistManager.class);
		Intent expand = start("EXPAND", FILE).putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
				.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio60090_track_files)
				.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60090_track_titles)
				.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60090_track_descriptions)
				.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60090_track_types);
		Thread worker = new Thread(() -> host.deliver(expand));
		worker.start();
		// From here the worker is held mid-expansion with its builder set, so the cancel reaches
		// that builder.
		building.await();
		assertEquals(PlaylistStatus.EXPANDING, getStatus(app));
		// With SAVE_AFTER_EXPANDING set, the statics report the save as part of the running
		// request.
		assertTrue(isExpanding(app) && isActive(app) && isSaved(app));
		// The cancel lands before resume, so the expansion finds it when it continues.
		manager.onStartCommand(start("CANCEL", null), 0, 1);
		resume.countDown();
		worker.join();
		Host.idle();
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
		// The same base object stays in the slot and no file is written, so a cancelled expansion
		// leaves no partial result.
		assertSame(base, getPlaylist());
		assertFalse(new File(app.getFilesDir(), FILE).exists());
	}
}
