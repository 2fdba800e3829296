package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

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

/** The Audio60095 screen opened as the start command opens it, and driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60095Test {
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
		titles = screen.getResources().getStringArray(R.array.Audio60095_track_titles);
	}

	private void tap(int row) {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	private void press(int id) {
		screen.findViewById(id).performClick();
		host.deliver();
	}

	/** The options menu as the screen builds and prepares it. */
	private static Menu menu(Audio60095 activity) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private boolean option(int id) {
		boolean handled = screen.onOptionsItemSelected(menu(screen).findItem(id));
		host.deliver();
		return handled;
	}

	/** Long-presses the row and picks the context menu entry at the given place. */
	private void longPress(int row, int entry) {
		ListView list = screen.getListView();
		assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
		Host.idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		entries.performItemClick(entries.getChildAt(entry), entry, entry);
		Host.idle();
	}

	private String sent() {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensShowingItsOwnSoundsInOrder() {
		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
	}

	@Test
	public void tappedRowPlaysAndTransportButtonsControlIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		assertTrue(screen.currentPlaylist.isCurrentIndex(1));
		press(R.id.pause);
		assertTrue(service.isPaused());
		press(R.id.play);
		assertTrue(service.isPlaying());
		press(R.id.next);
		assertEquals(titles[2], service.getCurrentItem().getTitle());
		assertTrue(screen.currentPlaylist.isCurrentIndex(2));
		press(R.id.prev);
		assertEquals(titles[1], service.getCurrentItem().getTitle());
		press(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastAndIsKeptAcrossRestarts() {
		int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(R.id.indicator_repeat_box);
			assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], service.getRepeatMode());
		}
		assertTrue(option(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		controller.pause().stop().destroy();
		Audio60095 again = Start.open(host, Audio60095.class).get();
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(RepeatMode.ALL_TRACKS, again.currentPlaylist.getRepeatMode());
	}

	@Test
	public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int entry = 0; entry < 3; entry++) {
			longPress(2, entry);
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
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		longPress(0, 1);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen.getApplication()).peekNextStartedService());
	}

	@Test
	public void withoutPhoneRadioRingtoneIsNotOffered() {
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		longPress(0, 0);
		assertEquals(3, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		Intent intent = shadowOf(screen.getApplication()).getNextStartedService();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, intent.getIntExtra(S + "RINGTONE_TYPE", -1));
	}

	@Test
	public void contextMenuAndActionBarShareWhatIsListenedTo() {
		longPress(0, 3);
		assertEquals(screen.getString(R.string.listening_to, titles[0]), sent());
		assertTrue(option(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sent());
		tap(2);
		assertTrue(option(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, titles[2]), sent());
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(0);
		assertTrue(option(R.id.stop));
		assertTrue(service.isStopped());
		assertTrue(option(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertTrue(option(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertTrue(option(R.id.Audio60095));
		assertEquals(Audio60095.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(option(R.id.Market50977));
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RoboMenuItem info = new RoboMenuItem(1);
		info.setGroupId(6);
		assertTrue(screen.onContextItemSelected(info));
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background.runAll();
		Host.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
		assertEquals(titles[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(screen.getResources().getStringArray(R.array.Audio60095_track_descriptions)[1],
				((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void leavingStopsPlaybackButRotationDoesNot() {
		tap(0);
		shadowOf(screen.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		host.deliver();
		assertTrue(service.isPlaying());
		screen = controller.get();
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		assertFalse(service.isPlaying());
	}
}
