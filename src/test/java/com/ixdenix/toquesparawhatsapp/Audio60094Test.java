/*
 * Robolectric tests for Audio60094. Each starts from a fresh harness host, the host's
 * SoundboardService and a screen opened through that host. Helpers from Screens perform taps,
 * button presses, menu choices and rotations, and the expected texts are the English strings the
 * screen should produce.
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
import android.widget.TextView;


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

/** The Audio60094 screen opened as the start harness opens it, and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60094Test {
	/**
	 * Prefix shared by the extra keys checked on the ringtone intent.
	 */
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private SoundboardService service;
	private ActivityController<Audio60094> controller;
	private Audio60094 activity;

	@Before
	public void setUp() {
		// The service comes from the same host that opens the screen, so playback checks watch the
		// instance the screen drives.
		host = Start.host();
		service = host.service(SoundboardService.class);
		controller = Start.open(host, Audio60094.class);
		activity = controller.get();
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		String[] titles = activity.getResources().getStringArray(R.array.Audio60094_track_titles);
		ListView list = activity.getListView();
		// Exactly three rows, each title matched both in the adapter and in the drawn row's title
		// view.
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void rowTapPlaysItAndTransportButtonsDriveTheService() {
		tap(activity, host, 1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().getTitle());
		// The screen's playlist and the service's playlist must be the same object, not copies.
		assertSame(activity.playlist, service.getPlaylist());
		assertEquals(1, activity.playlist.getCurrentIndex());
		press(activity, host, R.id.pause);
		assertTrue(service.isPaused());
		press(activity, host, R.id.play);
		assertTrue(service.isPlaying());
		// Next from row 1 moves to row 2; prev brings row 1 back.
		press(activity, host, R.id.next);
		assertEquals("High tone", service.getCurrentItem().getTitle());
		assertEquals(2, activity.playlist.getCurrentIndex());
		press(activity, host, R.id.prev);
		assertEquals("Middle tone", service.getCurrentItem().getTitle());
		press(activity, host, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceIsKept() {
		String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		// Each press moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with the matching
		// toast, and updates the service.
		for (int i = 0; i < 3; i++) {
			press(activity, host, R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		// Choosing single repeat from the menu must reach the service and survive a full destroy
		// and reopen, with only that menu item checked.
		choose(activity, host, R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		controller.pause().stop().destroy();
		activity = Start.open(host, Audio60094.class).get();
		assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
		assertTrue(options(activity).findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(options(activity).findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void ringtoneNotificationAndAlarmBecomeTheDefaults() {
		// The registered media provider gives the delivered service a MediaStore to write into.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			context(activity, group, group - 1);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			// The parcelled item must match row g - 1 by AudioItem.isSameItem.
			assertTrue(AudioItem.isSameItem(activity.playlist.getItem(group - 1),
					intent.getParcelableExtra(S + "AUDIO_ITEM")));
			assertEquals("Audio60094", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			// The default starts unset, so the later non-null check shows that delivery set it.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
			host.deliver(intent);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
	}

	@Test
	public void withoutStorageOrPhoneASoundIsNotSet() {
		// With storage unmounted, choosing notification only toasts and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(activity, 2, 0);
		assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A device with no phone radio refuses the ringtone with its own toast and drops group 1
		// from the menu, leaving [2, 3, 4].
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(activity, 1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("[2, 3, 4]", contextGroups(activity, 1).toString());
	}

	@Test
	public void contextAndActionBarShareSendListeningTo() {
		// Group 4 shares the row's title; the action-bar share with nothing playing falls back to
		// the app name.
		assertEquals("[1, 2, 3, 4]", contextGroups(activity, 0).toString());
		context(activity, 4, 0);
		assertEquals("Listening to Low tone", sent(activity));
		choose(activity, host, R.id.share);
		assertEquals("Listening to Toques", sent(activity));
		// Once row 2 plays, the action-bar share names it.
		tap(activity, host, 2);
		choose(activity, host, R.id.share);
		assertEquals("Listening to High tone", sent(activity));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(activity, host, 0);
		// After a stop, go-to-current finds no playing sound and only toasts.
		choose(activity, host, R.id.stop);
		assertTrue(service.isStopped());
		choose(activity, host, R.id.goto_current_track);
		assertEquals("No sound is playing.", ShadowToast.getTextOfLatestToast());
		choose(activity, host, R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", text(about, R.id.app_version));
		// Picking this screen's own navigation item still starts a new Audio60094 activity; the
		// store item starts an activity carrying the store link.
		choose(activity, host, R.id.Audio60094);
		assertEquals(Audio60094.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		choose(activity, host, R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		// The background executor is paused, so the progress dialog stays up until runAll releases
		// the load.
		PausedExecutorService background = background();
		context(activity, 6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		// The info dialog must be a new dialog, not the progress one reused.
		assertTrue(info != progress && info.isShowing());
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("Short 480 Hz tone", text(info, R.id.description_text));
	}

	@Test
	public void rotationWhileTrackInfoLoadsAndThePlaylistIsExpandingShowsThePlainInfo() {
		PausedExecutorService background = background();
		context(activity, 6, 0);
		// Rotating mid-load while the playlist expands leaves the new screen with no playlist, but
		// the title still arrives.
		Audio60094 turned = rotateWhileExpanding(controller, host);
		background.runAll();
		Host.idle();
		assertNull(turned.playlist);
		assertEquals("Low tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLoad() {
		// Cancelling the progress dialog must drop the load: after the work runs, no newer dialog
		// appears and trackInfoTask is null.
		PausedExecutorService background = background();
		context(activity, 6, 1);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		background.runAll();
		Host.idle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertFalse(progress.isShowing());
		assertNull(activity.trackInfoTask);
	}

	@Test
	public void leavingStopsPlaybackAndRotationDoesNot() {
		// User leaving and pause each stop playback. Resume then a tap plays again, and a rotation
		// keeps playing with the service's playlist handed to the new screen.
		tap(activity, host, 0);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(activity, host, 0);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();
		tap(activity, host, 0);
		Audio60094 turned = rotate(controller, host);
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist(), turned.playlist);
	}
}
