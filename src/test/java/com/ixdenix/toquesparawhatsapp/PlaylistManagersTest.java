/*
 * Runs the same two checks against every playlist manager, one per screen, through JUnit
 * parameters. Each row gives the screen prefix and the names of that manager's static setter,
 * getter and status reader, which differ between Audio60090 and the others. The constructor turns
 * those names into Method objects, and every call on the manager goes through them with a null
 * target. Intent, broadcast and resource names are all built from the prefix, so one test body
 * reaches each manager's own actions and arrays.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each of the six playlist managers, started as its screen starts it, expands its screen's arrays
 * into the playlist the screen handed over, saves it, and loads it back.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String P = "com.ixdenix.toquesparawhatsapp.";

	/**
	 * "{0}" labels each run with its screen prefix.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio60090", "setPlaylist", "getPlaylist", "getStatus"},
				{"Audio60094", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
				{"Audio60095", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
				{"Audio60096", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
				{"Audio60097", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"},
				{"Audio60099", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus"}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private final List<String> events = new ArrayList<>();
	private final String screen;
	private final Class<?> manager;
	private final Method setter;
	private final Method getter;
	private final Method status;

	public PlaylistManagersTest(String screen, String setter, String getter, String status) throws ReflectiveOperationException {
		this.screen = screen;
		// The manager class is found by name: the package prefix, the screen, then
		// "_PlaylistManager".
		manager = Class.forName(P + screen + "_PlaylistManager");
		this.setter = manager.getDeclaredMethod(setter, Playlist.class);
		this.getter = manager.getDeclaredMethod(getter);
		// The status reader takes a ContextWrapper, and the Application passed later is one.
		this.status = manager.getDeclaredMethod(status, android.content.ContextWrapper.class);
	}

	private int array(String kind) {
		// Looks up, for example, Audio60094_track_files by name; getIdentifier returns 0 for an
		// unknown name.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private Intent start(String action) {
		Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
		intent.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
		return intent;
	}

	/** Records each broadcast (with its STATUS, if any) and the manager's playlist at that time. */
	private List<Playlist> listen(String... broadcasts) {
		IntentFilter filter = new IntentFilter();
		for (String broadcast : broadcasts) {
			filter.addAction(P + screen + ".PlaylistManager.broadcast." + broadcast);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Entry i is the playlist the getter held when broadcast i arrived, so it pairs with
		// events.get(i).
		final List<Playlist> received = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(P + "PlaylistManager.extra.STATUS");
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + ((status == null) ? "" : " " + status));
				received.add(playlist());
			}
		}, filter);
		return received;
	}

	private Intent expand() {
		Intent expand = start("EXPAND");
		expand.putExtra(P + "PlaylistManager.extra.FILES_RES_ID", array("files"));
		expand.putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", array("titles"));
		expand.putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", array("descriptions"));
		expand.putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", array("types"));
		return expand.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsItsArraysSavesAndLoadsThemBack() throws Exception {
		List<Playlist> received = listen("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED");
		String name = screen + "/playlist_1";
		// The handed playlist has a name, ALL_TRACKS repeat and an owner but no tracks. EXPAND
		// must add the tracks and keep the rest.
		setter.invoke(null, new PlaylistBuilder(app).setName(name).setRepeatMode(RepeatMode.ALL_TRACKS).setOwner(P + screen).build());

		app.startService(expand());
		host.deliver();
		// One deliver covers the EXPAND and the save it starts.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		Playlist expanded = received.get(0);
		assertTrue(expanded.isEquivalent(new PlaylistBuilder(app).setName(name).setTracks(app, array("files"),
				array("titles"), array("descriptions"), array("types")).build()));
		assertEquals(RepeatMode.ALL_TRACKS, expanded.getRepeatMode());
		assertEquals(P + screen, expanded.getOwner());

		// The cast makes reflection receive one null argument rather than a null argument array.
		setter.invoke(null, (Playlist) null);
		app.startService(start("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
		host.deliver();
		// Index 2, because the expansion and the save already logged two events.
		assertEquals("PLAYLIST_LOADED", events.get(2));
		// When PLAYLIST_LOADED arrived, the loaded playlist was already in the slot.
		assertSame(playlist(), received.get(2));
		// The loaded playlist is a new object, equivalent to the expanded one.
		assertNotSame(expanded, playlist());
		assertTrue(expanded.isEquivalent(playlist()));
		assertEquals(P + screen, playlist().getOwner());
		assertEquals(PlaylistStatus.FRESH, status.invoke(null, app));
	}

	@Test
	public void anExpansionQueuedBehindACancelEndsCancelledOnce() throws Exception {
		listen("PLAYLIST_EXPANDED", "ERROR");
		Playlist base = new PlaylistBuilder(app).setName(screen + "/playlist_1").build();
		setter.invoke(null, base);
		// CANCEL reaches the service before the EXPAND is delivered, so the expansion starts with
		// the cancel pending.
		host.service(manager.asSubclass(Service.class)).onStartCommand(start("CANCEL"), 0, 1);
		host.deliver(expand());
		Host.idle();
		// One error and no PLAYLIST_EXPANDED: the pending cancel ends the queued expansion exactly
		// once.
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), events);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status.invoke(null, app));
		assertSame(base, playlist());
	}

	private Playlist playlist() {
		try {
			// The getter is static, so the target is null.
			return (Playlist) getter.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
