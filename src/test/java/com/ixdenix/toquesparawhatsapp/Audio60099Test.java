/*
 * Runs the Audio60099 screen through Screens helpers on a Host from Start and checks what the user
 * would see: the row views, the colour of the current row and the dialogs, as well as the state of
 * the shared SoundboardService. Expected titles and descriptions are read from the screen's
 * resource arrays in setUp. The repeat test fully destroys the first screen before reopening, so
 * the chosen mode has to outlive the instance that set it. The refusal test checks the storage and
 * the telephony refusals one at a time by remounting storage between them.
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
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;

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

/** The jobs of Audio60099, run through the screen as the start harness opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60099Test {
	/**
	 * Prefix for SetRingtoneService extra keys, e.g. RINGTONE + "AUDIO_FOLDER".
	 */
	private static final String RINGTONE = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private Host host;
	private ActivityController<Audio60099> controller;
	private Audio60099 screen;
	private SoundboardService service;
	private String[] titles;

	@Before
	public void setUp() {
		host = Start.host();
		controller = Start.open(host, Audio60099.class);
		screen = controller.get();
		service = host.service(SoundboardService.class);
		// Titles from the screen's array, indexed by row, so titles[2] is the third row.
		titles = screen.getResources().getStringArray(R.array.Audio60099_track_titles);
	}

	private String playing() {
		// Returns null unless the service is playing, so one assertion checks both the playing
		// state and which sound plays.
		return service.isPlaying() ? service.getCurrentItem().getTitle() : null;
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int row = 0; row < 3; row++) {
			// Reads the title from each inflated row view instead of from the adapter item, so
			// this also checks the row layout binding.
			assertEquals(titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void rowTapPlaysItAndTheButtonsControlPlayback() {
		tap(screen, host, 1);
		assertEquals(titles[1], playing());
		assertEquals(1, screen.playlist.getCurrentIndex());
		// The current row is marked by a plain colour background equal to
		// PlaylistAdapter.CURRENT_ROW_COLOR.
		assertEquals(PlaylistAdapter.CURRENT_ROW_COLOR, ((android.graphics.drawable.ColorDrawable)
				screen.getListView().getChildAt(1).getBackground()).getColor());
		press(screen, host, R.id.pause);
		assertTrue(service.isPaused());
		press(screen, host, R.id.play);
		assertEquals(titles[1], playing());
		press(screen, host, R.id.stop);
		assertTrue(service.isStopped());
		// Even after stop, prev from index 1 starts playing index 0, and next goes back to index 1
		// and plays it.
		press(screen, host, R.id.prev);
		assertEquals(titles[0], playing());
		press(screen, host, R.id.next);
		assertEquals(titles[1], playing());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceOutlivesTheScreen() {
		String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(screen, host, R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], screen.playlist.getRepeatMode());
		}
		choose(screen, host, R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The first screen is taken through pause, stop and destroy, so the reopened screen cannot
		// get the mode from a live instance.
		controller.pause().stop().destroy();

		ActivityController<Audio60099> again = Start.open(host, Audio60099.class);
		assertEquals(RepeatMode.ALL_TRACKS, again.get().playlist.getRepeatMode());
		Menu menu = options(again.get());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// Only the chosen repeat item is checked; the off item is not also left checked.
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void ringtoneNotificationAndAlarmSetTheDefault() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			// Each group 1 to 3 is applied to the same row 2, so only the ringtone type differs
			// between the three started intents.
			context(screen, group, 2);
			Intent intent = shadowOf(screen.getApplication()).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[2], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).getTitle());
			assertEquals("Audio60099", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
			host.deliver();
			// After the service runs, each type has a default URI.
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]) != null);
		}
	}

	@Test
	public void ringtoneIsRefusedWithoutStorageOrTelephony() {
		// With storage unmounted, the alarm request is refused with the storage message naming the
		// alarm sound.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(screen, 3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		// Storage is mounted again so that the next refusal can only come from the missing phone.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(screen, 1, 0);
		// Without a phone, a ringtone request shows the wifi message instead of starting the
		// service.
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// Neither refusal started SetRingtoneService.
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void shareSendsTheListeningToText() {
		context(screen, 4, 2);
		assertEquals(screen.getString(R.string.listening_to, titles[2]), sent(screen));
		// The action bar share follows the playing row, here row 0, not the row last long-pressed.
		tap(screen, host, 0);
		choose(screen, host, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, titles[0]), sent(screen));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(screen, host, 0);
		choose(screen, host, R.id.stop);
		assertTrue(service.isStopped());
		choose(screen, host, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(screen, host, R.id.about);
		assertEquals("Version 4.5.1", text(ShadowDialog.getLatestDialog(), R.id.app_version));
		choose(screen, host, R.id.Audio60099);
		assertEquals(Audio60099.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		choose(screen, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp",
				shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		// Keeps the row 1 info load pending through the rotation so it completes on the new
		// instance.
		PausedExecutorService background = background();
		context(screen, 6, 1);
		Audio60099 turned = rotateWhileExpanding(controller, host);
		background.runAll();
		Host.idle();
		assertNull(turned.playlist);
		assertEquals(titles[1], text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = background();
		context(screen, 6, 1);
		// The main thread is idled first, so the progress dialog is really on screen before the
		// held work is released.
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// Once loaded, the info is an AlertDialog replacing the progress dialog, filled from the
		// title and description arrays at index 1.
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals(titles[1], text(info, R.id.title_text));
		assertEquals(screen.getResources().getStringArray(R.array.Audio60099_track_descriptions)[1], text(info, R.id.description_text));
	}

	@Test
	public void leavingStopsPlaybackAndRotatingDoesNot() {
		tap(screen, host, 2);
		// Rotation keeps row 2 playing; only the pause afterwards stops it.
		screen = rotate(controller, host);
		assertEquals(titles[2], playing());
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
	}
}
