package com.ixdenix.toquesparawhatsapp;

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
import android.view.Surface;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The jobs of Audio60097, opened and driven as the start harness runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio60097Test {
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

	private void tap(int row) {
		ListView list = activity.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.deliver();
	}

	/** The options menu as the screen makes and prepares it. */
	private Menu menu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void select(int id) {
		activity.onOptionsItemSelected(menu().findItem(id));
		host.deliver();
	}

	private void context(int group, int row) {
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private String title() {
		return service.getCurrentItem().getTitle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsOwnSoundsInOrder() {
		String[] titles = {"Low tone", "Middle tone", "High tone"};
		assertEquals(3, activity.getListAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], ((AudioItem) activity.getListAdapter().getItem(i)).getTitle());
		}
		assertSame(activity.playlist, service.getPlaylist());
	}

	@Test
	public void rowTapPlaysItAndTheButtonsDriveTheService() {
		tap(1);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", title());
		assertEquals(1, activity.playlist.getCurrentIndex());
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.play);
		assertTrue(service.isPlaying());
		click(R.id.next);
		assertEquals("High tone", title());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Low tone", title());
		assertEquals(0, activity.playlist.getCurrentIndex());
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatCyclesWithToastsAndIsKeptAcrossRestarts() {
		String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
		RepeatMode[] modes = {RepeatMode.ONE_TRACK, RepeatMode.ALL_TRACKS, RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat_box);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], activity.playlist.getRepeatMode());
		}
		select(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		activity = Start.open(host, Audio60097.class).get();
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void contextMenuSetsEachDefaultSoundThroughSetRingtoneService() {
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int group = 1; group <= 3; group++) {
			AudioItem item = activity.playlist.getItem(group - 1);
			context(group, group - 1);
			Intent intent = shadowOf(app).peekNextStartedService();
			assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
			assertEquals(item.getUri(), ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).getUri());
			assertEquals("Audio60097", intent.getStringExtra(S + "AUDIO_FOLDER"));
			assertEquals(types[group - 1], intent.getIntExtra(S + "RINGTONE_TYPE", -1));
			host.deliver();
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
		context(1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		context(3, 0);
		assertEquals("Unable to set the alarm sound: no external storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void contextShareAndActionBarShareSendWhatIsListenedTo() {
		context(4, 2);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to High tone", send.getStringExtra(Intent.EXTRA_TEXT));
		tap(0);
		select(R.id.share);
		assertEquals("Listening to Low tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuStopsTellsShowsAboutAndNavigates() {
		tap(0);
		select(R.id.stop);
		assertTrue(service.isStopped());
		select(R.id.goto_current_track);
		assertEquals("No sound is playing.", ShadowToast.getTextOfLatestToast());
		select(R.id.about);
		assertEquals("Version 4.5.1", text(ShadowDialog.getLatestDialog(), R.id.app_version));
		select(R.id.Audio60097);
		assertEquals(Audio60097.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		select(R.id.Market50977);
		assertEquals("market://details?id=com.ixdenix.toquesparawhatsapp", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void trackInfoShowsProgressThenTheSoundsTitleAndDescription() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context(6, 1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		Host.idle();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Middle tone", text(info, R.id.title_text));
		assertEquals("Short 710 Hz tone", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogDropsTheFetch() {
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		context(6, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		progress.cancel();
		background.runAll();
		Host.idle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertTrue(!progress.isShowing());
	}

	@Test
	public void leavingStopsPlaybackButRotationDoesNot() {
		tap(0);
		shadowOf(app.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		activity = controller.recreate().get();
		host.deliver();
		assertTrue(service.isPlaying());
		assertSame(service.getPlaylist(), activity.playlist);
		controller.userLeaving();
		host.deliver();
		assertTrue(service.isStopped());
		tap(1);
		controller.pause();
		host.deliver();
		assertTrue(service.isStopped());
	}
}
