package com.ixdenix.toquesparawhatsapp;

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
import android.view.ContextMenu;
import android.view.Surface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The Audio60094 screen opened as the start harness opens it, and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60094Test {
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private SoundboardService service;
	private ActivityController<Audio60094> controller;
	private Audio60094 activity;

	@Before
	public void setUp() {
		host = Start.host();
		service = host.service(SoundboardService.class);
		controller = Start.open(host, Audio60094.class);
		activity = controller.get();
	}

	private void tapRow(int row) {
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.deliver();
	}

	/** The options menu as the screen builds and prepares it. */
	private MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		assertTrue(activity.onOptionsItemSelected(menu().findItem(id)));
		host.deliver();
	}

	/** A context-menu entry as onCreateContextMenu adds it: the group is the action, the id the row. */
	private void context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(activity.onContextItemSelected(item));
	}

	private String sentText() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		String[] titles = activity.getResources().getStringArray(R.array.Audio60094_track_titles);
		ListView list = activity.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void rowTapPlaysItAndTransportButtonsDriveTheService() {
		tapRow(1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().getTitle());
		assertSame(activity.playlist, service.getPlaylist());
		assertEquals(1, activity.playlist.getCurrentIndex());
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("High tone", service.getCurrentItem().getTitle());
		assertEquals(2, activity.playlist.getCurrentIndex());
		click(R.id.prev);
		assertEquals("Middle tone", service.getCurrentItem().getTitle());
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceIsKept() {
		String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		select(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		controller.pause().stop().destroy();
		activity = Start.open(host, Audio60094.class).get();
		assertEquals(RepeatMode.ONE_TRACK, activity.playlist.getRepeatMode());
		assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
		assertFalse(menu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void ringtoneNotificationAndAlarmBecomeTheDefaults() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			context(group, group - 1);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertTrue(AudioItem.isSameItem(activity.playlist.getItem(group - 1),
					intent.getParcelableExtra(S + "AUDIO_ITEM")));
			assertEquals("Audio60094", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
			host.deliver(intent);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
	}

	@Test
	public void withoutStorageOrPhoneASoundIsNotSet() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(2, 0);
		assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(1, 0);
		assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("[2, 3, 4]", contextGroups(1).toString());
	}

	/** The groups onCreateContextMenu adds for a row; each entry's id is the row. */
	private List<Integer> contextGroups(int row) {
		List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ContextMenu.class}, (proxy, method, args) -> {
					if (method.getName().equals("add")) {
						assertEquals(row, args[1]);
						groups.add((Integer) args[0]);
					}
					return null;
				});
		activity.onCreateContextMenu(menu, activity.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		return groups;
	}

	@Test
	public void contextAndActionBarShareSendListeningTo() {
		assertEquals("[1, 2, 3, 4]", contextGroups(0).toString());
		context(4, 0);
		assertEquals("Listening to Low tone", sentText());
		select(R.id.share);
		assertEquals("Listening to Toques", sentText());
		tapRow(2);
		select(R.id.share);
		assertEquals("Listening to High tone", sentText());
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tapRow(0);
		select(R.id.stop);
		assertTrue(service.isStopped());
		select(R.id.goto_current_track);
		assertEquals("No sound is playing.", ShadowToast.getTextOfLatestToast());
		select(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		select(R.id.Audio60094);
		assertEquals(Audio60094.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		select(R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context(6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info != progress && info.isShowing());
		assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Short 480 Hz tone", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheLoad() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		context(6, 1);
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
		tapRow(0);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tapRow(0);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();
		tapRow(0);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		host.deliver();
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist(), controller.get().playlist);
	}
}
