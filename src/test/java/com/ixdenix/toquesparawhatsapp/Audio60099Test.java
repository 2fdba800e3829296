package com.ixdenix.toquesparawhatsapp;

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
import android.view.Menu;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio60099, run through the screen as the start harness opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60099Test {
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
		titles = screen.getResources().getStringArray(R.array.Audio60099_track_titles);
	}

	private void tapRow(int row) {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	private void press(int button) {
		screen.findViewById(button).performClick();
		host.deliver();
	}

	private String playing() {
		return service.isPlaying() ? service.getCurrentItem().getTitle() : null;
	}

	/** The options menu as the window has a screen build and prepare it. */
	private static Menu menu(Audio60099 screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Selects an item of the options menu the screen built. */
	private boolean option(int id) {
		boolean handled = screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(screen).findItem(id));
		host.deliver();
		return handled;
	}

	/** Selects a context-menu item of a row: its group is the operation, its id the row. */
	private boolean context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int row = 0; row < 3; row++) {
			assertEquals(titles[row], ((TextView) list.getChildAt(row).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void rowTapPlaysItAndTheButtonsControlPlayback() {
		tapRow(1);
		assertEquals(titles[1], playing());
		assertEquals(1, screen.playlist.getCurrentIndex());
		assertEquals(PlaylistAdapter.CURRENT_ROW_COLOR, ((android.graphics.drawable.ColorDrawable)
				screen.getListView().getChildAt(1).getBackground()).getColor());
		press(R.id.pause);
		assertTrue(service.isPaused());
		press(R.id.play);
		assertEquals(titles[1], playing());
		press(R.id.stop);
		assertTrue(service.isStopped());
		press(R.id.prev);
		assertEquals(titles[0], playing());
		press(R.id.next);
		assertEquals(titles[1], playing());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceOutlivesTheScreen() {
		String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], screen.playlist.getRepeatMode());
		}
		assertTrue(option(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.pause().stop().destroy();

		ActivityController<Audio60099> again = Start.open(host, Audio60099.class);
		assertEquals(RepeatMode.ALL_TRACKS, again.get().playlist.getRepeatMode());
		Menu menu = menu(again.get());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void ringtoneNotificationAndAlarmSetTheDefault() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			assertTrue(context(group, 2));
			Intent intent = shadowOf(screen.getApplication()).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(titles[2], ((AudioItem) intent.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).getTitle());
			assertEquals("Audio60099", intent.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
			host.deliver();
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]) != null);
		}
	}

	@Test
	public void ringtoneIsRefusedWithoutStorageOrTelephony() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(3, 0);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		context(1, 0);
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void shareSendsTheListeningToText() {
		context(4, 2);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, titles[2]), sent.getStringExtra(Intent.EXTRA_TEXT));
		tapRow(0);
		assertTrue(option(R.id.share));
		sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(screen.getString(R.string.listening_to, titles[0]), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tapRow(0);
		assertTrue(option(R.id.stop));
		assertTrue(service.isStopped());
		assertTrue(option(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertTrue(option(R.id.about));
		assertEquals("Version 4.5.1",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_version)).getText().toString());
		assertTrue(option(R.id.Audio60099));
		assertEquals(Audio60099.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(option(R.id.Market50977));
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp",
				shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		assertTrue(context(6, 1));
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof AlertDialog && info.isShowing());
		assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(screen.getResources().getStringArray(R.array.Audio60099_track_descriptions)[1],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void leavingStopsPlaybackAndRotatingDoesNot() {
		tapRow(2);
		WindowManager windows = (WindowManager) screen.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		host.deliver();
		assertEquals(titles[2], playing());
		screen = controller.get();
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
	}
}
