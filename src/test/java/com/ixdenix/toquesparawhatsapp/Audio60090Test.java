package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Surface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The launcher screen's jobs, driven as a user drives them, with the start harness as host. */
@RunWith(RobolectricTestRunner.class)
public class Audio60090Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio60090> controller;
	private Audio60090 screen;
	private AudioService service;

	@Before
	public void setUp() {
		host = Start.host();
		controller = Start.open(host, Audio60090.class);
		screen = controller.get();
		service = host.service(SoundboardService.class);
	}

	private void tap(int row) {
		ListView list = screen.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	private void press(int button) {
		screen.findViewById(button).performClick();
		host.deliver();
	}

	/** The options menu as the screen builds and prepares it when the user opens it. */
	private static Menu options(Audio60090 screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks an item of the options menu (or of its submenus). */
	private void choose(int id) {
		screen.onOptionsItemSelected(options(screen).findItem(id));
		host.deliver();
	}

	/** Long-presses a row and picks the context item of the group. */
	private void longPress(int row, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				screen.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	private String sent() {
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, chooser.getAction());
		return chooser.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensShowingItsSoundsInOrder() {
		String[] titles = app.getResources().getStringArray(R.array.Audio60090_track_titles);
		ListView list = screen.getListView();
		assertEquals(titles.length, list.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) list.getAdapter().getItem(i)).getTitle());
		}
	}

	@Test
	public void tappingARowPlaysItAndTheTransportButtonsControlIt() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
		assertEquals(1, screen.playlist.getCurrentIndex());
		press(R.id.pause);
		assertTrue(service.isPaused());
		press(R.id.play);
		assertTrue(service.isPlaying());
		press(R.id.next);
		assertEquals(screen.playlist.getItem(2), service.getCurrentItem());
		press(R.id.prev);
		assertEquals(screen.playlist.getItem(1), service.getCurrentItem());
		press(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastAndTheChoiceIsKept() {
		String[] toasts = {screen.getString(R.string.repeating_current_song), screen.getString(R.string.repeating_all_songs),
				screen.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			press(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], screen.playlist.getRepeatMode());
		}
		choose(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		Audio60090 again = Start.open(host, Audio60090.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
		assertTrue(options(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void setsTheSoundOfEachTypeOnlyWithStorageMounted() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			longPress(group - 1, group);
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(screen.playlist.getItem(group - 1), intent.getParcelableExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM"));
			assertEquals("Audio60090", intent.getStringExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", -1));
			host.deliver(intent);
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		longPress(0, 2);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void sharesWhatItIsListeningTo() {
		longPress(2, 4);
		assertEquals(screen.getString(R.string.listening_to, "High tone"), sent());
		tap(0);
		choose(R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Low tone"), sent());
	}

	@Test
	public void optionsMenuStopsShowsAboutAndNavigates() {
		tap(0);
		choose(R.id.stop);
		assertTrue(service.isStopped());
		choose(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		choose(R.id.about);
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		int[] items = {R.id.Audio60090, R.id.Audio60094, R.id.Audio60095, R.id.Audio60096, R.id.Audio60097, R.id.Audio60099};
		Class<?>[] screens = {Audio60090.class, Audio60094.class, Audio60095.class, Audio60096.class, Audio60097.class, Audio60099.class};
		for (int i = 0; i < items.length; i++) {
			choose(items[i]);
			assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		}
		choose(R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		RoboMenuItem item = new RoboMenuItem(1);
		item.setGroupId(6);
		screen.onContextItemSelected(item);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		background.runAll();
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Middle tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(screen.playlist.getItem(1).getDescription(), ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void leavingStopsPlaybackAndRotationDoesNot() {
		tap(0);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();
		tap(0);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(2);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(screen.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		host.deliver();
		assertTrue(service.isPlaying());
		assertEquals(2, controller.get().playlist.getCurrentIndex());
	}
}
