/*
 * Checks the Audio60097 screen end to end on a Host from Start, comparing against fixed English
 * texts and titles instead of resource lookups. The screen and the service share one playlist
 * object, so index and repeat checks can be made on either side. Setting a default sound is
 * checked all the way into a fake MediaStore row, whose title must match the chosen sound. The
 * tests also cover the refusals when the device has no phone or no storage, the track info dialog
 * with and without cancelling, and how rotation and leaving affect playback.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;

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

/** The jobs of Audio60097, opened and driven as the start harness runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60097Test {
	/**
	 * Extra key prefix for SetRingtoneService intents, joined with names such as "AUDIO_ITEM".
	 */
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio60097> controller;
	private Audio60097 activity;
	private SoundboardService service;

	@Before
	public void setUp() {
		host = Start.host();
		controller = Start.open(host, Audio60097.class);
		activity = controller.get();
		service = host.service(SoundboardService.class);
	}

	private String title() {
		// Only meaningful while the service has a current item, which every test that calls it
		// sets up with a tap first.
		return service.getCurrentItem().getTitle();
	}

	@Test
	public void opensWithItsOwnSoundsInOrder() {
		String[] titles = {"Low tone", "Middle tone", "High tone"};
		assertEquals(3, activity.getListAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
		}
		// The screen hands its own playlist to the service instead of a copy, so later index
		// checks on the screen reflect the service.
		assertSame(activity.playlist, service.getPlaylist());
	}

	@Test
	public void rowTapPlaysItAndTheButtonsDriveTheService() {
		tap(activity, host, 1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", title());
		assertEquals(1, activity.playlist.getCurrentIndex());
		press(activity, host, R.id.pause);
		assertTrue(service.isPaused());
		press(activity, host, R.id.play);
		assertTrue(service.isPlaying());
		press(activity, host, R.id.next);
		assertEquals("High tone", title());
		press(activity, host, R.id.prev);
		press(activity, host, R.id.prev);
		// Starting from "High tone", two prev presses step back through "Middle tone" to "Low
		// tone", index 0.
		assertEquals("Low tone", title());
		assertEquals(0, activity.playlist.getCurrentIndex());
		press(activity, host, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndIsKeptAcrossRestarts() {
		// The first press turns repeat on for one sound, the second covers all sounds, and the
		// third turns it off again.
		String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(activity, host, R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], activity.playlist.getRepeatMode());
		}
		choose(activity, host, R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The reopened screen replaces the field, so the checked menu item is read from the new
		// instance.
		activity = Start.open(host, Audio60097.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		assertTrue(options(activity).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void contextMenuSetsEachDefaultSoundThroughSetRingtoneService() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			// The item is taken before the context action so the inserted MediaStore row can be
			// compared with it afterwards.
			AudioItem item = activity.playlist.getItem(group - 1);
			context(activity, group, group - 1);
			Intent intent = shadowOf(app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			// Only the sound's URI is compared; the parcelled item is a separate object, so
			// identity cannot be checked.
			assertEquals(item.getUri(), ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).getUri());
			assertEquals("Audio60097", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			host.deliver();
			// The system default for the type now points at a MediaStore row, and that row's TITLE
			// must be the chosen sound's title; try-with-resources closes the cursor.
			try (Cursor entry = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app,
					types[group - 1]), new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
				assertTrue(entry.moveToFirst());
				assertEquals(item.getTitle(), entry.getString(0));
			}
		}
	}

	@Test
	public void noRingtoneWithoutPhoneAndNothingWithoutStorage() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, group 1 is still reached directly here and is refused with a toast
		// instead of starting the service.
		context(activity, 1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(activity, 3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		// Neither refused request started SetRingtoneService.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void contextShareAndActionBarShareSendWhatIsListenedTo() {
		// Group 4 on row 2 shares the long-pressed sound, "High tone", whatever is playing.
		context(activity, 4, 2);
		assertEquals("Listening to High tone", sent(activity));
		tap(activity, host, 0);
		choose(activity, host, R.id.share);
		assertEquals("Listening to Low tone", sent(activity));
	}

	@Test
	public void optionsMenuStopsTellsShowsAboutAndNavigates() {
		tap(activity, host, 0);
		choose(activity, host, R.id.stop);
		assertTrue(service.isStopped());
		choose(activity, host, R.id.goto_current_track);
		assertEquals("No sound is playing.", ShadowToast.getTextOfLatestToast());
		choose(activity, host, R.id.about);
		assertEquals("Version 4.5.1", text(ShadowDialog.getLatestDialog(), R.id.app_version));
		choose(activity, host, R.id.Audio60097);
		assertEquals(Audio60097.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		choose(activity, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		PausedExecutorService background = background();
		// Group 6 on row 1 asks for track info while the background load is held.
		context(activity, 6, 1);
		Audio60097 turned = rotateWhileExpanding(controller, host);
		background.runAll();
		Host.idle();
		assertNull(turned.playlist);
		assertEquals("Middle tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsProgressThenTheSoundsTitleAndDescription() {
		PausedExecutorService background = background();
		context(activity, 6, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Middle tone", text(info, R.id.title_text));
		assertEquals("Short 710 Hz tone", text(info, R.id.description_text));
		// This sound has no artist, so the artist line is hidden instead of left empty.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheFetch() {
		PausedExecutorService background = background();
		context(activity, 6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The cancel happens before the held load runs, so when it does run, no info dialog
		// replaces the progress dialog.
		progress.cancel();
		background.runAll();
		Host.idle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(!progress.isShowing());
	}

	@Test
	public void leavingStopsPlaybackButRotationDoesNot() {
		tap(activity, host, 0);
		// Rotation returns the new instance; playback continues, and the new screen is given the
		// service's playlist object.
		activity = rotate(controller, host);
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist(), activity.playlist);
		// After rotation, leaving by user action stops playback, and a pause after a new tap does
		// the same.
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(activity, host, 1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
	}
}
