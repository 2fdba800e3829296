/*
 * Drives the Audio60096 screen under Robolectric through the shared Screens helpers and checks
 * that its list, transport buttons, repeat control, context and options menus, track info dialog
 * and lifecycle act on the SoundboardService. Every test begins in setUp, which builds a Host,
 * opens the screen on it through Start and takes the service from that same Host, so what the
 * screen does shows up on the service the test inspects. Where a started service or queued work
 * has to run before an assertion, the test calls host.deliver or Host.idle first. Tests that need
 * to see the progress dialog hold the background work in a paused executor and release it with
 * runAll.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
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

/** The jobs of Audio60096, opened and driven as the start harness runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60096Test {
	/**
	 * Prefix of the extra keys sent to SetRingtoneService; each key is this prefix plus the
	 * extra's name, e.g. S + "RINGTONE_TYPE".
	 */
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio60096> controller;
	private Audio60096 activity;
	private AudioService service;

	@Before
	public void setUp() {
		// The screen and the service come from one Host, so a button pressed on the screen can be
		// checked on the service.
		host = Start.host();
		controller = Start.open(host, Audio60096.class);
		activity = controller.get();
		service = host.service(SoundboardService.class);
	}

	/**
	 * Expected titles come from the screen's own string array, so these checks follow the
	 * resources instead of fixed text; row 0 is the first sound in the list.
	 */
	private String title(int row) {
		return app.getResources().getStringArray(R.array.Audio60096_track_titles)[row];
	}

	@Test
	public void opensWithItsOwnSoundsInOrder() {
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int row = 0; row < 3; row++) {
			// The adapter's items are AudioItem objects, and their order must match the order of
			// the title array.
			assertEquals(title(row), ((AudioItem) list.getAdapter().getItem(row)).getTitle());
		}
		assertEquals("Audio60096", activity.playlist.getFolder());
	}

	@Test
	public void rowTapPlaysAndTransportButtonsDriveTheService() {
		// Tapping row 1 both plays it and marks index 1 as current in the playlist, which the next
		// two assertions check.
		tap(activity, host, 1);
		assertTrue(service.isPlaying());
		assertSame(activity.playlist.getItem(1), service.getCurrentItem());
		assertTrue(activity.playlist.isCurrentIndex(1));
		press(activity, host, R.id.pause);
		assertTrue(service.isPaused());
		press(activity, host, R.id.play);
		assertTrue(service.isPlaying());
		press(activity, host, R.id.next);
		assertSame(activity.playlist.getItem(2), service.getCurrentItem());
		// From row 2, two prev presses step back 2 → 1 → 0, so the service ends on the first item
		// and the playlist index follows it.
		press(activity, host, R.id.prev);
		press(activity, host, R.id.prev);
		assertSame(activity.playlist.getItem(0), service.getCurrentItem());
		assertTrue(activity.playlist.isCurrentIndex(0));
		press(activity, host, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceIsKept() {
		// The screen starts with repeat off, so three presses of the repeat box go ONE_TRACK,
		// ALL_TRACKS, then back to OFF; toasts[i] and modes[i] belong to press i.
		String[] toasts = {activity.getString(R.string.repeating_current_song), activity.getString(R.string.repeating_all_songs),
				activity.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(activity, host, R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], activity.playlist.getRepeatMode());
		}
		// The menu item sets the mode directly instead of cycling it, and the service gets the
		// same mode as the screen.
		choose(activity, host, R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// A second screen opened on the same Host must read the chosen mode back, both into its
		// playlist and as the checked menu item.
		Audio60096 again = Start.open(host, Audio60096.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
		assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void setAsSoundStartsSetRingtoneServiceWhichSetsTheDefault() {
		// A fake MediaStore provider gives SetRingtoneService somewhere to insert rows; media.rows
		// ends with one row for each of the three sounds that were set.
		SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		// Context groups 1, 2 and 3 map to ringtone, notification and alarm through types[group -
		// 1], and each group is used on the row with the same index; group 2, for example, sets
		// row 1 as the notification sound.
		for (int group = 1; group <= 3; group++) {
			context(activity, group, group - 1);
			// The started intent is peeked without being run; host.deliver then runs the service,
			// which sets the system default checked next.
			Intent intent = shadowOf(app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			assertEquals("Audio60096", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(title(group - 1), ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).getTitle());
			host.deliver();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		assertEquals(3, media.rows.size());

		// With storage unmounted, the alarm group shows a toast naming the alarm sound and starts
		// no service.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(activity, 3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void ringtoneIsOfferedOnlyWithTelephony() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		// With a GSM phone, the context menu for row 0 offers group 1 (ringtone) along with groups
		// 2 to 4; without a phone, only 2 to 4 remain.
		assertEquals(Arrays.asList(1, 2, 3, 4), contextGroups(activity, 0));
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList(2, 3, 4), contextGroups(activity, 0));
	}

	@Test
	public void shareSendsTheListeningToText() {
		// Group 4 shares the long-pressed row, here row 2, while the action bar share sends
		// whatever is playing, here the tapped row 0.
		context(activity, 4, 2);
		assertEquals(activity.getString(R.string.listening_to, title(2)), sent(activity));

		tap(activity, host, 0);
		choose(activity, host, R.id.share);
		assertEquals(activity.getString(R.string.listening_to, title(0)), sent(activity));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(activity, host, 0);
		choose(activity, host, R.id.stop);
		assertTrue(service.isStopped());
		// After stop there is no current track, so going to it shows a toast instead of moving the
		// list.
		choose(activity, host, R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(activity, host, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", text(about, R.id.app_version));
		// The menu items named after a screen start that activity, and the market item starts an
		// intent whose data is the app's store page.
		choose(activity, host, R.id.Audio60096);
		assertEquals(Audio60096.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		choose(activity, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		// Holds the track info load, so it is still pending when the screen is rotated.
		PausedExecutorService background = background();
		context(activity, 6, 1);
		// The rotated instance still has a null playlist after the load completes, yet the info
		// dialog shows row 1's title from the item chosen before rotation.
		Audio60096 turned = rotateWhileExpanding(controller, host);
		background.runAll();
		Host.idle();
		assertNull(turned.playlist);
		assertEquals(title(1), text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = background();
		context(activity, 6, 1);
		// Group 6 is track info; while the load is held, a progress dialog is what shows.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title(1), text(info, R.id.title_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio60096_track_descriptions)[1], text(info, R.id.description_text));
		// A finished load clears loadTask, so a later info request starts a new one.
		assertNull(activity.loadTask);
	}

	@Test
	public void cancelledTrackInfoShowsNothingAndAMissingSoundShowsItsOwnText() {
		PausedExecutorService background = background();
		context(activity, 6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling before the background work runs means no info dialog follows: the progress
		// dialog stays the latest one, and loadTask is still cleared.
		progress.cancel();
		Host.idle();
		background.runAll();
		Host.idle();
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(activity.loadTask);

		// showDialog(3) is called directly with an item whose sound file is not shipped; the
		// dialog still shows that item's own title and description.
		activity.trackInfoItem = new AudioItem("none.wav", "Gone", "Not shipped", TrackType.ASSET);
		activity.showDialog(3);
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Gone", text(info, R.id.title_text));
		assertEquals("Not shipped", text(info, R.id.description_text));
	}

	@Test
	public void leavingStopsPlaybackAndRotationDoesNot() {
		tap(activity, host, 0);
		// Leaving the screen by user action stops playback, and so does a plain pause on the
		// second tap; resume readies the screen for the rotation part.
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());

		tap(activity, host, 1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();

		tap(activity, host, 2);
		// Rotation builds a new instance, but the service keeps playing row 2, and the new
		// screen's playlist agrees on the current item.
		assertFalse(rotate(controller, host) == activity);
		assertTrue(service.isPlaying());
		assertSame(activity.playlist.getItem(2), service.getCurrentItem());
	}
}
