/*
 * Robolectric tests for Audio60095 that read their expected titles from the
 * Audio60095_track_titles array rather than literals, so they follow resource changes. Each test
 * gets a fresh host, screen and host service in setUp, and uses Screens helpers to tap, press,
 * choose menu items and rotate.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Audio60095 screen opened as the start command opens it, and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60095Test {
	/**
	 * Extra-key prefix for the intents sent to SetRingtoneService.
	 */
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private Host host;
	private ActivityController<Audio60095> controller;
	private Audio60095 screen;
	private AudioService service;
	private String[] titles;

	@Before
	public void setUp() {
		host = Start.host();
		controller = Start.open(host, Audio60095.class);
		screen = controller.get();
		service = host.service(SoundboardService.class);
		// Loaded once per test and shared by every assertion on row titles.
		titles = screen.getResources().getStringArray(R.array.Audio60095_track_titles);
	}

	@Test
	public void opensShowingItsOwnSoundsInOrder() {
		ListView list = screen.getListView();
		// Three rows, compared both by adapter item and by the title view drawn for each.
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void tappedRowPlaysAndTransportButtonsControlIt() {
		tap(screen, host, 1);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		// The screen tracks the playing row through currentPlaylist.isCurrentIndex.
		assertTrue(screen.currentPlaylist.isCurrentIndex(1));
		press(screen, host, R.id.pause);
		assertTrue(service.isPaused());
		press(screen, host, R.id.play);
		assertTrue(service.isPlaying());
		// Next moves from row 1 to row 2, and prev goes back to row 1.
		press(screen, host, R.id.next);
		assertEquals(titles[2], service.getCurrentItem().getTitle());
		assertTrue(screen.currentPlaylist.isCurrentIndex(2));
		press(screen, host, R.id.prev);
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		press(screen, host, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastAndIsKeptAcrossRestarts() {
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		// Starting at OFF, three presses step through ONE_TRACK, ALL_TRACKS and OFF, each toasting
		// and updating the service.
		for (int i = 0; i < 3; i++) {
			press(screen, host, R.id.indicator_repeat_box);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		// The menu choice of repeat-all must reach the service and still be checked and applied
		// after destroy and reopen.
		choose(screen, host, R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.pause().stop().destroy();
		Audio60095 again = Start.open(host, Audio60095.class).get();
		assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(RepeatMode.ALL_TRACKS, again.currentPlaylist.getRepeatMode());
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
		// Registers the test media provider so the ringtone service has a MediaStore to write to.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Row 2 offers all four groups; groups 1 to 3 are each applied to row 2 in turn.
		assertEquals(Arrays.asList(1, 2, 3, 4), contextGroups(screen, 2));
		for (int entry = 0; entry < 3; entry++) {
			context(screen, entry + 1, 2);
			// peekNextStartedService leaves the intent queued, and the following default-URI check
			// depends on host.deliver() having run it.
			Intent intent = shadowOf(screen.getApplication()).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[2], ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).getTitle());
			assertEquals("Audio60095", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[entry], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			host.deliver();
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[entry]) != null);
		}
	}

	@Test
	public void withoutExternalStorageSettingASoundOnlyToasts() {
		// Unmounted storage makes the notification choice toast and start no service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(screen, 2, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void withoutPhoneRadioRingtoneIsNotOffered() {
		// With no phone radio, the ringtone group is left out of the menu.
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList(2, 3, 4), contextGroups(screen, 0));
	}

	@Test
	public void contextMenuAndActionBarShareWhatIsListenedTo() {
		// Group 4 shares row 0's title; the action-bar share with nothing playing names the app,
		// and after row 2 is tapped it names that row.
		context(screen, 4, 0);
		assertEquals(screen.getString(R.string.listening_to, titles[0]), sent(screen));
		choose(screen, host, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent(screen));
		tap(screen, host, 2);
		choose(screen, host, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, titles[2]), sent(screen));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(screen, host, 0);
		// After a stop, go-to-current only toasts that no track is current.
		choose(screen, host, R.id.stop);
		assertTrue(service.isStopped());
		choose(screen, host, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(screen, host, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", text(about, R.id.app_version));
		// Choosing its own item restarts Audio60095; the store item opens the store link.
		choose(screen, host, R.id.Audio60095);
		assertEquals(Audio60095.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		choose(screen, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		PausedExecutorService background = background();
		// Group 6 on row 1 starts a held track-info load; rotating while the playlist expands
		// leaves currentPlaylist null, yet the title still shows.
		context(screen, 6, 1);
		Audio60095 turned = rotateWhileExpanding(controller, host);
		background.runAll();
		Host.idle();
		assertNull(turned.currentPlaylist);
		assertEquals(titles[1], text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = background();
		context(screen, 6, 1);
		// Idling the main thread alone does not finish the load, since the background executor is
		// paused; the progress dialog stays up.
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background.runAll();
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The finished load replaces the progress dialog with an AlertDialog holding row 1's title
		// and description from the resource arrays.
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(titles[1], text(dialog, R.id.title_text));
		assertEquals(screen.getResources().getStringArray(R.array.Audio60095_track_descriptions)[1], text(dialog, R.id.description_text));
	}

	@Test
	public void leavingStopsPlaybackButRotationDoesNot() {
		// Playback survives a rotation but stops on user leaving and again on pause.
		tap(screen, host, 0);
		screen = rotate(controller, host);
		assertTrue(service.isPlaying());
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(screen, host, 1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		assertFalse(service.isPlaying());
	}
}
