/*
 * Exercises SoundboardService as a bound and started service and checks its state, its broadcasts
 * and its media players. setUp binds the service, keeps the AudioService from the binder and
 * registers a receiver that records every broadcast. It also records the ShadowMediaPlayer of each
 * player created, then hands the service a three-track playlist. Tests send play, pause, stop,
 * next and previous actions through start(). They advance the main looper with play() so tracks
 * reach their end, then read the last broadcast of each kind.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SoundboardService bound and started as a screen does it, with the Host playing the device's part
 * (binder, started intents, a 300 ms duration for every data source).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String P = "com.ixdenix.toquesparawhatsapp.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	/**
	 * Every matching broadcast in arrival order; last() scans it for the latest of one action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One shadow per MediaPlayer, in creation order; its size tells how many players the service
	 * created, e.g. 2 after a track repeats.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	/**
	 * Set only when the connection callback runs, so it is null until Host.idle() in setUp.
	 */
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		Host.playableMedia();
		// Registered before binding, so even the service's first player is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		host.bindable(SoundboardService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent filter must contain every category of a broadcast, so without DEFAULT the
		// replies, which carry that category, would not be received.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// PLAYER_TYPE 1 here is what the STATE_CHANGED broadcasts must echo back.
		Intent bind = new Intent(P + "soundboard.action.START", null, app, SoundboardService.class).putExtra(P + "extra.PLAYER_TYPE", 1);
		app.bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = (AudioService) ((ServiceBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Lets the queued connection callback run, so service is set before hand() uses it.
		Host.idle();
		// Tracks sit at indices 0 to 2.
		playlist = hand(build("tone1.wav", "tone2.wav", "tone3.wav"));
	}

	private static Playlist build(String... files) {
		String[] titles = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Titles follow the index, not the file name, so "tone2.wav" is "Tone 1"; the titles
			// also serve as the descriptions.
			titles[i] = "Tone " + i;
			types[i] = "ASSET";
		}
		return new PlaylistBuilder("list", "Audio60090/list").addTracks(files, titles, titles, types).build();
	}

	/** What a screen does before it starts the service: setPlaylist, apply, no auto-start. */
	private Playlist hand(Playlist list) {
		service.setPlaylist(list);
		service.applyChanges();
		// Ends with auto-start off, so playback begins only when a test sends an action.
		service.setAutoStart(false);
		return list;
	}

	private void start(String action, int index) {
		// TRACK_INDEX is -1 for actions that do not pick a track.
		app.startService(new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index));
		host.deliver();
	}

	private static void play(int milliseconds) {
		// Advancing the main looper clock lets playback progress and completion callbacks run; 300
		// ms ends a track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	private Intent last(String name) {
		Intent found = null;
		for (Intent intent : broadcasts) {
			// Keeps overwriting, so the result is the latest broadcast of that action, or null
			// when there is none.
			found = intent.getAction().equals(P + "broadcast." + name) ? intent : found;
		}
		return found;
	}

	private int current() {
		return playlist.indexOf(service.getCurrentItem());
	}

	@Test
	public void playWithTrackIndexPlaysThatTrack() {
		start(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertSame(playlist.getItem(1), service.getCurrentItem());
		assertEquals("Tone 1", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		Intent state = last("STATE_CHANGED");
		assertEquals("PLAYING", state.getStringExtra(P + "extra.STATE"));
		assertEquals(1, state.getIntExtra(P + "extra.PLAYER_TYPE", 0));
		assertTrue(state.hasCategory(Intent.CATEGORY_DEFAULT));
		assertTrue(last("TRACK_CHANGED") != null && last("NOW_PLAYING_TEXT_CHANGED") != null);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void pauseThenPlayResumesAndStopReleases() {
		start(service.getPlayAction(), 0);
		// 100 ms of playback, so the paused position must be at least 100.
		play(100);
		start(service.getPauseAction(), -1);
		assertTrue(service.isPaused() && !service.isPlaying() && service.isActive());
		assertEquals("PAUSED", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
		int position = service.getPosition();
		assertTrue(position >= 100);
		start(service.getPlayAction(), playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Resuming continues from the paused position on the same player rather than creating a
		// second one.
		assertTrue(service.getPosition() >= position);
		assertEquals(1, players.size());
		start(service.getStopAction(), -1);
		assertTrue(service.isStopped() && !service.isPaused() && !service.isActive());
		assertNull(service.getCurrentItem());
		assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
		// After stop the position reads -1 and the player is released (END).
		assertEquals(-1, service.getPosition());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
	}

	@Test
	public void aTrackEndingFollowsTheRepeatMode() {
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK: track 1 ends after 300 ms and starts again on a new player, so two players
		// exist and the index stays at 1.
		start(service.getPlayAction(), 1);
		play(300);
		assertTrue(service.isPlaying());
		assertEquals(1, current());
		assertEquals(2, players.size());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS: the last track, 2, ends and wraps to 0.
		start(service.getPlayAction(), 2);
		play(300);
		assertTrue(service.isPlaying());
		assertEquals(0, current());
		service.setRepeatMode(RepeatMode.OFF);
		// OFF: track 1 ends and moves to 2; when 2 ends the service stops, but the playlist index
		// stays at 2.
		start(service.getPlayAction(), 1);
		play(300);
		assertEquals(2, current());
		play(300);
		assertTrue(service.isStopped());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void nextAndPreviousMoveUnderTheRepeatMode() {
		start(service.getPlayAction(), 2);
		// With repeat off, next on the last track stays at 2.
		start(service.getNextAction(), -1);
		assertEquals(2, current());
		start(service.getPreviousAction(), -1);
		assertEquals(1, current());
		assertTrue(service.isPlaying());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		assertEquals(RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
		// Under ALL_TRACKS, 1 goes to 2 and then wraps to 0; previous from 0 wraps back to 2.
		start(service.getNextAction(), -1);
		start(service.getNextAction(), -1);
		assertEquals(0, current());
		start(service.getPreviousAction(), -1);
		assertEquals(2, current());
	}

	@Test
	public void aNewListThatHoldsTheTrackKeepsItPlaying() {
		start(service.getPlayAction(), 1);
		Playlist fresh = build("tone1.wav", "tone2.wav", "tone3.wav");
		// The listener is moved to the new list before it is handed over.
		fresh.setListener(service.getListener());
		playlist = hand(fresh);
		assertSame(fresh, service.getPlaylist());
		// The new list holds the same track, so its index becomes 1 and the existing player keeps
		// playing.
		assertEquals(1, fresh.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(1, players.size());
		start(service.getNextAction(), -1);
		assertEquals(2, fresh.getCurrentIndex());
		assertSame(fresh.getItem(2), service.getCurrentItem());
	}

	@Test
	public void aNewListWithoutTheTrackStopsIt() {
		start(service.getPlayAction(), 1);
		// The new list lacks tone2.wav, the playing track, so the service stops and releases the
		// player.
		hand(build("tone1.wav", "tone3.wav"));
		assertTrue(service.isStopped());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void aMissingAssetGivesAnErrorAndLeavesTheServiceStopped() {
		start(service.getPlayAction(), 0);
		// gone.wav is index 1 and so carries the title "Tone 1", which the error message quotes.
		hand(build("tone1.wav", "gone.wav"));
		start(service.getPlayAction(), 1);
		assertEquals("Unable to play Tone 1", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals("STOPPED", last("STATE_CHANGED").getStringExtra(P + "extra.STATE"));
	}
}
