/*
 * Robolectric tests that open Audio60090 through the start harness, act on it with the shared
 * Screens helpers, and check the service, menus, dialogs, toasts and started intents. Each test
 * gets a fresh host and screen from setUp. The playing service is the SoundboardService held by
 * that host, so playback checks read its state rather than the screen's.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The launcher screen's jobs, driven as a user drives them, with the start harness as host. */
@RunWith(RobolectricTestRunner.class)
public class Audio60090Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio60090> controller;
	private Audio60090 screen;
	/**
	 * Typed as AudioService although fetched as SoundboardService, so only AudioService methods
	 * are used here.
	 */
	private AudioService service;

	@Before
	public void setUp() {
		// The host is made first because both the screen and the service are obtained through it.
		host = Start.host();
		controller = Start.open(host, Audio60090.class);
		screen = controller.get();
		service = host.service(SoundboardService.class);
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		// Row order must match the Audio60090_track_titles array one for one.
		String[] titles = app.getResources().getStringArray(R.array.Audio60090_track_titles);
		ListView list = screen.getListView();
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
		}
	}

	@Test
	public void tappingARowPlaysItAndTheTransportButtonsControlIt() {
		// Tapping row 1 makes it current in the playlist and starts playback of that item.
		tap(screen, host, 1);
		assertTrue(service.isPlaying());
		assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, screen.playlist.getCurrentIndex());
		press(screen, host, R.id.pause);
		assertTrue(service.isPaused());
		press(screen, host, R.id.play);
		assertTrue(service.isPlaying());
		// From row 1, next moves to row 2 and prev returns to row 1.
		press(screen, host, R.id.next);
		assertEquals(screen.playlist.getItem(2), service.getCurrentItem());
		press(screen, host, R.id.prev);
		assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
		press(screen, host, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastAndTheChoiceIsKept() {
		String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		// Three presses from the initial OFF state cycle ONE_TRACK, ALL_TRACKS, then back to OFF,
		// each with its own toast.
		for (int i = 0; i < 3; i++) {
			press(screen, host, R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], screen.playlist.getRepeatMode());
		}
		choose(screen, host, R.id.repeat_mode_all);
		// Destroying and reopening shows that the menu choice outlives the activity instance.
		controller.pause().stop().destroy();
		Audio60090 again = Start.open(host, Audio60090.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
		assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void setsTheSoundOfEachTypeOnlyWithStorageMounted() {
		// The MediaProvider from SetRingtoneServiceTest is registered under the MediaStore
		// authority so the ringtone service can store its entries.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Row 0 offers groups 1 to 4: ringtone, notification, alarm and share.
		assertEquals(Arrays.asList(1, 2, 3, 4), contextGroups(screen, 0));
		for (int group = 1; group <= 3; group++) {
			// Group g is chosen on row g - 1, so ringtone uses row 0, notification row 1 and alarm
			// row 2.
			context(screen, group, group - 1);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(screen.playlist.getItem(group - 1), intent.getParcelableExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM"));
			assertEquals("Audio60090", intent.getStringExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", -1));
			// Running the captured intent through the host is what sets the default;
			// getNextStartedService has already taken it off the queue.
			host.deliver(intent);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		// With storage unmounted, the notification choice must only toast; the null check shows
		// that no service was started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(screen, 2, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sharesWhatItIsListeningTo() {
		// Group 4 on row 2 shares that row's title.
		context(screen, 4, 2);
		assertEquals(screen.getString(R.string.listening_to, "High tone"), sent(screen));
		// The action-bar share uses the playing row, here row 0.
		tap(screen, host, 0);
		choose(screen, host, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Low tone"), sent(screen));
	}

	@Test
	public void optionsMenuStopsShowsAboutAndNavigates() {
		tap(screen, host, 0);
		// After a stop, the screen reports no current track.
		choose(screen, host, R.id.stop);
		assertTrue(service.isStopped());
		choose(screen, host, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(screen, host, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", text(about, R.id.app_version));
		// Each navigation item, this screen's own included, must start its screen's activity.
		int[] items = {R.id.Audio60090, R.id.Audio60094, R.id.Audio60095, R.id.Audio60096, R.id.Audio60097, R.id.Audio60099};
		Class<?>[] screens = {Audio60090.class, Audio60094.class, Audio60095.class, Audio60096.class, Audio60097.class, Audio60099.class};
		for (int i = 0; i < items.length; i++) {
			choose(screen, host, items[i]);
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		choose(screen, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		// The paused executor holds the tag load until runAll, so the screen can be rotated while
		// the load is pending.
		PausedExecutorService background = background();
		context(screen, 6, 1);
		// Rotating while the playlist expands leaves the new screen without a playlist, yet the
		// info dialog still shows the item's title.
		Audio60090 turned = rotateWhileExpanding(controller, host);
		// runAll finishes the background work, and Host.idle then lets the main thread handle the
		// result; both are needed before checking the dialog.
		background.runAll();
		Host.idle();
		assertNull(turned.playlist);
		assertEquals("Middle tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = background();
		// Group 6 on row 1 shows a progress dialog while the load is held.
		context(screen, 6, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Middle tone", text(info, R.id.title_text));
		assertEquals(screen.playlist.getItem(1).getDescription(), text(info, R.id.description_text));
	}

	@Test
	public void leavingStopsPlaybackAndRotationDoesNot() {
		// Playback stops both on a plain pause and on user leaving, but a rotation keeps the sound
		// playing and keeps its row index.
		tap(screen, host, 0);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();
		tap(screen, host, 0);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(screen, host, 2);
		Audio60090 turned = rotate(controller, host);
		assertTrue(service.isPlaying());
		assertEquals(2, turned.playlist.getCurrentIndex());
	}
}
