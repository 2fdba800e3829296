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
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;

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
import java.util.Arrays;
import java.util.List;

/** The jobs of Audio60096, opened and driven as the start harness runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60096Test {
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private ActivityController<Audio60096> controller;
	private Audio60096 activity;
	private AudioService service;

	@Before
	public void setUp() {
		host = Start.host();
		controller = Start.open(host, Audio60096.class);
		activity = controller.get();
		service = host.service(SoundboardService.class);
	}

	private ListView list() {
		return activity.getListView();
	}

	/** Taps a row, as the user does, and lets the service play it. */
	private void tap(int row) {
		list().performItemClick(list().getChildAt(row), row, row);
		host.deliver();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.deliver();
	}

	/** The options menu as the screen builds and prepares it. */
	private static Menu menu(Audio60096 screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks an item of the options menu. */
	private boolean option(int id) {
		boolean handled = activity.onOptionsItemSelected(menu(activity).findItem(id));
		host.deliver();
		return handled;
	}

	private void context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private String title(int row) {
		return app.getResources().getStringArray(R.array.Audio60096_track_titles)[row];
	}

	@Test
	public void opensWithItsOwnSoundsInOrder() {
		assertEquals(3, list().getAdapter().getCount());
		for (int row = 0; row < 3; row++) {
			assertEquals(title(row), ((AudioItem) list().getAdapter().getItem(row)).getTitle());
		}
		assertEquals("Audio60096", activity.playlist.getFolder());
	}

	@Test
	public void rowTapPlaysAndTransportButtonsDriveTheService() {
		tap(1);
		assertTrue(service.isPlaying());
		assertSame(activity.playlist.getItem(1), service.getCurrentItem());
		assertTrue(activity.playlist.isCurrentIndex(1));
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertSame(activity.playlist.getItem(2), service.getCurrentItem());
		click(R.id.prev);
		click(R.id.prev);
		assertSame(activity.playlist.getItem(0), service.getCurrentItem());
		assertTrue(activity.playlist.isCurrentIndex(0));
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndTheChoiceIsKept() {
		String[] toasts = {activity.getString(R.string.repeating_current_song), activity.getString(R.string.repeating_all_songs),
				activity.getString(R.string.repeat_is_off)};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], activity.playlist.getRepeatMode());
		}
		assertTrue(option(R.id.repeat_mode_all));
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());

		Audio60096 again = Start.open(host, Audio60096.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
		assertTrue(menu(again).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void setAsSoundStartsSetRingtoneServiceWhichSetsTheDefault() {
		SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			context(group, group - 1);
			Intent intent = shadowOf(app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			assertEquals("Audio60096", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(title(group - 1), ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).getTitle());
			host.deliver();
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
		}
		assertEquals(3, media.rows.size());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	/** The groups the row's context menu offers. */
	private List<Integer> contextGroups() {
		List<Integer> groups = new ArrayList<>();
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
				(proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						groups.add((Integer) args[0]);
					}
					return null;
				});
		activity.onCreateContextMenu(menu, list(), new AdapterContextMenuInfo(null, 0, 0));
		return groups;
	}

	@Test
	public void ringtoneIsOfferedOnlyWithTelephony() {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		assertEquals(Arrays.asList(1, 2, 3, 4), contextGroups());
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals(Arrays.asList(2, 3, 4), contextGroups());
	}

	@Test
	public void shareSendsTheListeningToText() {
		context(4, 2);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, title(2)), sent.getStringExtra(Intent.EXTRA_TEXT));

		tap(0);
		assertTrue(option(R.id.share));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, title(0)), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsGoesToTrackShowsAboutAndNavigates() {
		tap(0);
		assertTrue(option(R.id.stop));
		assertTrue(service.isStopped());
		assertTrue(option(R.id.goto_current_track));
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		assertTrue(option(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Version 4.5.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertTrue(option(R.id.Audio60096));
		assertEquals(Audio60096.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(option(R.id.Market50977));
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTitleAndDescription() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context(6, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals(title(1), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(app.getResources().getStringArray(R.array.Audio60096_track_descriptions)[1],
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertNull(activity.loadTask);
	}

	@Test
	public void cancelledTrackInfoShowsNothingAndAMissingSoundShowsItsOwnText() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		context(6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		Host.idle();
		background.runAll();
		Host.idle();
		assertFalse(progress.isShowing());
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertNull(activity.loadTask);

		activity.trackInfoItem = new AudioItem("none.wav", "Gone", "Not shipped", TrackType.ASSET);
		activity.showDialog(3);
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Not shipped", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void leavingStopsPlaybackAndRotationDoesNot() {
		tap(0);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());

		tap(1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
		controller.resume();

		tap(2);
		WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		host.deliver();
		assertTrue(service.isPlaying());
		assertSame(activity.playlist.getItem(2), service.getCurrentItem());
		assertFalse(controller.get() == activity);
	}
}
