/*
 * Drives SetRingtoneService end to end through started intents and checks what it leaves behind: a
 * copied sound file, a MediaProvider row pointing at it and the system default for the chosen
 * type. Each test calls set(), which starts the service, lets the Host deliver it and reads the
 * reply broadcast. The test then inspects the default ringtone URI and queries that URI through
 * the content resolver. It also reads media.rows directly to see rows that were blanked or never
 * inserted.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the intent a screen sends, delivered by the Host. MediaProvider
 * stands in for the device's media provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix for the service's extra keys and reply actions, so S + "RINGTONE_SET" is the action
	 * of a successful reply.
	 */
	private static final String S = "com.ixdenix.toquesparawhatsapp.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Host host = new Host();
	private Playlist playlist;
	private MediaProvider media;

	/** The device's media provider: rows in memory, as many columns as the service writes. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * List index i holds the row with id i + 1; rows are never removed, so ids stay valid
		 * after a delete.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Stores a copy of the values, so later changes to the caller's object leave the row
			// as it was.
			rows.add(new ContentValues(values));
			// The id is the row count after adding, so the first insert returns id 1 and the
			// second id 2, appended to whatever base URI was passed.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		private ContentValues row(Uri uri) {
			// Maps the id back to a list index (id 2 is index 1); an id of 0 or one past the last
			// row throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			ContentValues row = row(uri);
			// Builds a single-row cursor holding only the requested columns; a column the row
			// lacks comes back as null.
			MatrixCursor cursor = new MatrixCursor(projection);
			MatrixCursor.RowBuilder builder = cursor.newRow();
			for (String column : projection) {
				Object value = row.get(column);
				// Boolean flags such as IS_ALARM are stored as Boolean and returned as 1 or 0, so
				// getInt on them reads 1 for true.
				builder.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The MIME type is whatever the service stored in the row.
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		/**
		 * Ignores the URI and selection and matches args[0] against each row's DATA path, so args
		 * must hold at least one element.
		 */
		@Override
		public int delete(Uri uri, String selection, String[] args) {
			int count = 0;
			for (ContentValues row : rows) {
				if (args[0].equals(row.get(MediaStore.MediaColumns.DATA))) {
					// A matching row is blanked rather than removed, keeping later ids and indexes
					// unchanged; every duplicate path is blanked and counted.
					row.put(MediaStore.MediaColumns.DATA, "");
					count++;
				}
			}
			return count;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Updates change nothing and always report zero rows.
			return 0;
		}
	}

	@Before
	public void setUp() {
		// External storage must report mounted; the tests expect the copies under the public
		// ringtone, notification and alarm directories.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the provider under MediaStore's authority, so the service's and the test's
		// resolver calls on MediaStore URIs reach it; the instance is kept for reading rows
		// directly.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// The tests use items 0 and 1, so these resource arrays must hold at least two tracks.
		playlist = new PlaylistBuilder(app).setName("Audio60090/playlist_1").setTracks(app, R.array.Audio60090_track_files,
				R.array.Audio60090_track_titles, R.array.Audio60090_track_descriptions, R.array.Audio60090_track_types).build();
	}

	/** Starts the service as the screens do, has the host run it, and returns the reply's action. */
	private String set(AudioItem item, int type) {
		// Passes the item, its playlist folder and the RingtoneManager type under the keys the
		// service reads.
		app.startService(new Intent(app, SetRingtoneService.class).putExtra(S + "AUDIO_ITEM", item)
				.putExtra(S + "AUDIO_FOLDER", playlist.getFolder()).putExtra(S + "RINGTONE_TYPE", type));
		host.deliver();
		// Takes the most recent broadcast as the reply, so replies to earlier set() calls in the
		// same test are ignored.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent reply = sent.get(sent.size() - 1);
		assertTrue(reply.hasCategory(Intent.CATEGORY_DEFAULT));
		return reply.getAction();
	}

	private byte[] asset(int index) throws IOException {
		// Reads the source asset at folder + "/" + item URI, to compare it byte for byte with the
		// copy.
		try (InputStream in = app.getAssets().open(playlist.getFolder() + "/" + playlist.getItem(index).getUri())) {
			return in.readAllBytes();
		}
	}

	@Test
	public void eachTypeBecomesTheDefaultOfACopyOfTheSound() throws IOException {
		// The three arrays run in parallel: for type t the copy must land in directories[t] and
		// carry the flag flags[t].
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int t = 0; t < 3; t++) {
			// Setting both items for each type also checks that a second sound replaces the first
			// as that type's default.
			for (int index = 0; index < 2; index++) {
				AudioItem item = playlist.getItem(index);
				assertEquals(S + "RINGTONE_SET", set(item, types[t]));
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[t]);
				try (Cursor entry = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
						MediaStore.MediaColumns.TITLE, flags[t]}, null, null, null)) {
					assertTrue(entry.moveToFirst());
					// DATA holds the copy's path; its parent must be the public directory for the
					// type.
					File file = new File(entry.getString(0));
					assertEquals(Environment.getExternalStoragePublicDirectory(directories[t]), file.getParentFile());
					assertArrayEquals(asset(index), Files.readAllBytes(file.toPath()));
					assertEquals(item.getTitle(), entry.getString(1));
					// Column 2 is the type's flag, which query() turns from true into 1.
					assertEquals(1, entry.getInt(2));
				}
			}
		}
	}

	@Test
	public void aMissingAssetIsAnErrorAndKeepsTheDefault() {
		set(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION);
		// The default is captured only after one successful set, so it is a real entry to compare
		// against.
		Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		// A one-track playlist whose only file, none.wav, the test expects to be absent from the
		// assets.
		AudioItem missing = new PlaylistBuilder("Audio60090/playlist_1", "Audio60090/playlist_1").addTracks(
				new String[] {"none.wav"}, new String[] {"None"}, new String[] {""}, new String[] {"ASSET"}).build().getItem(0);
		assertEquals(S + "ERROR", set(missing, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		// Only the row from the first set exists, so the failing call inserted nothing.
		assertEquals(1, media.rows.size());
	}

	@Test
	public void settingASoundAgainReplacesItsEntry() {
		set(playlist.getItem(0), RingtoneManager.TYPE_ALARM);
		set(playlist.getItem(0), RingtoneManager.TYPE_ALARM);
		// The second set deleted by the same path, blanking row 1's DATA.
		assertEquals("", media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		// The new default is id 2, the second insert, under the external audio URI.
		assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2),
				RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
