/*
 * Tests the playlist model without the services. PlaylistBuilder builds each screen's list from
 * four resource arrays, and Playlist moves its current index according to the repeat mode and
 * answers lookups and comparisons. AudioItem passes through a Parcel. PlaylistFile writes a list
 * to app storage and reads it back; it throws or yields nothing when the file is missing or broken
 * or the read was cancelled. Resources are named by screen prefix, the same way the managers name
 * them.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private int array(String screen, String kind) {
		// getIdentifier returns 0 for an unknown name.
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private Playlist build(String screen) {
		return new PlaylistBuilder(app).setName(screen + "/playlist_1").setTracks(app, array(screen, "files"),
				array(screen, "titles"), array(screen, "descriptions"), array(screen, "types")).build();
	}

	@Test
	public void setTracksBuildsEachScreensAssetTracksAsExpandDoes() throws IOException {
		Resources res = app.getResources();
		for (String screen : new String[] {"Audio60090", "Audio60094", "Audio60095", "Audio60096", "Audio60097", "Audio60099"}) {
			Playlist list = build(screen);
			String[] files = res.getStringArray(array(screen, "files"));
			String[] titles = res.getStringArray(array(screen, "titles"));
			// Starts from the list's id and name and feeds in the raw string arrays, which is what
			// EXPAND does with the same resources.
			Playlist expanded = new PlaylistBuilder(list.getId(), list.getName()).addTracks(files, titles,
					res.getStringArray(array(screen, "descriptions")), res.getStringArray(array(screen, "types"))).build();
			assertTrue(list.size() >= 3);
			assertTrue(list.isEquivalent(expanded));
			// These arrays hold asset tracks only, and isExpandable reports false for them.
			assertFalse(Playlist.isExpandable(app, array(screen, "types"), array(screen, "files")));
			// For a name such as "Audio60090/playlist_1", the folder is the part before the slash.
			assertEquals(screen, list.getFolder());
			for (int i = 0; i < list.size(); i++) {
				AudioItem item = list.getItem(i);
				assertEquals(files[i], item.getUri());
				assertEquals(titles[i], item.getTitle());
				assertTrue(item.isAsset() && !item.getTrackType().isLiveStream() && !item.isDownloadable());
				// Each asset opens at folder/uri with a nonzero length, so the arrays and the
				// asset tree agree.
				assertTrue(app.getAssets().openFd(list.getFolder() + "/" + item.getUri()).getLength() > 0);
			}
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = build("Audio60090");
		// An array, so the anonymous Runnable can change the count.
		final int[] changes = {0};
		list.setListener(new PlaylistObserver(new Runnable() {
			public void run() {
				changes[0]++;
			}
		}));
		// A fresh list has no current item, so the first next lands on index 0.
		assertTrue(list.next(AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		// OFF and ONE_TRACK both stop at the ends: previous from 0 and next from the last index,
		// 2, return false.
		for (RepeatMode mode : new RepeatMode[] {RepeatMode.OFF, RepeatMode.ONE_TRACK}) {
			list.setRepeatMode(mode);
			list.setCurrentIndex(0);
			assertFalse(list.previous());
			list.setCurrentIndex(2);
			assertFalse(list.next(AdvanceReason.MANUAL));
			assertTrue(list.previous());
			assertEquals(1, list.getCurrentIndex());
		}
		// ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous from 0 to 2.
		list.setRepeatMode(RepeatMode.ALL_TRACKS);
		list.setCurrentIndex(2);
		assertTrue(list.next(AdvanceReason.MANUAL));
		assertEquals(0, list.getCurrentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.getCurrentIndex());
		assertTrue(list.isCurrentIndex(2) && AudioItem.isSameItem(list.getItem(2), list.getCurrentItem()));
		// 9 equals the number of calls that moved the index: the first next; the set to 2 and
		// previous in the OFF pass; the set to 0, set to 2 and previous in the ONE_TRACK pass; and
		// the set to 2, next and previous at the end.
		assertEquals(9, changes[0]);
	}

	@Test
	public void lookupsAndComparisons() {
		Playlist list = build("Audio60094");
		Playlist other = build("Audio60094");
		// Items match by content, so another build's item 2 is found at index 2 here.
		assertEquals(2, list.indexOf(other.getItem(2)));
		assertEquals(1, list.indexOfUri(list.getItemUri(1)));
		assertEquals(-1, list.indexOf(AudioItem.empty()));
		assertEquals(-1, list.indexOfUri("none.wav"));
		// An index past the end gives null rather than an exception.
		assertNull(list.getItem(3));
		assertNull(list.getCurrentItem());
		// Two builds of one screen are the same playlist and equivalent, yet not identical; a list
		// is identical to itself.
		assertTrue(list.isSamePlaylist(other) && list.isEquivalent(other) && !list.isIdentical(other));
		assertTrue(list.isIdentical(list));
		assertFalse(list.isSamePlaylist(null));
		assertFalse(list.isSamePlaylist(build("Audio60095")));
		Playlist fewer = new PlaylistBuilder(list.getId(), list.getName()).addTracks(new String[] {"tone1.wav"},
				new String[] {"Low tone"}, new String[] {"Short 480 Hz tone"}, new String[] {"ASSET"}).build();
		// The same id and name make it the same playlist, while the fewer tracks keep it from
		// being equivalent.
		assertTrue(list.isSamePlaylist(fewer) && !list.isEquivalent(fewer));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = build("Audio60095").getItem(1);
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		// Rewinds so the read starts at the written data.
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		// The read gives a distinct object that isSameItem still matches.
		assertTrue(copy != item && AudioItem.isSameItem(item, copy));
	}

	@Test
	public void savedFileLoadsAsTheSameListWithItsTimestamp() throws IOException {
		Playlist list = build("Audio60096");
		list.setRepeatMode(RepeatMode.ALL_TRACKS);
		list.setShuffleMode(ShuffleMode.SHUFFLE);
		list.setCurrentIndex(1);
		long before = System.currentTimeMillis();
		PlaylistFile saved = new PlaylistFile(list);
		saved.write(app, "test_playlist.json");
		// The timestamp is taken no earlier than before, and a finished write is neither running
		// nor failed.
		assertTrue(saved.timestamp >= before && !saved.isRunning() && !saved.isFailed());

		PlaylistFile file = new PlaylistFile();
		// A new PlaylistFile reports pending until it is read or written.
		assertTrue(file.isPending());
		file.read(app, "test_playlist.json");
		Playlist loaded = file.toPlaylist(app);
		assertEquals(saved.timestamp, file.timestamp);
		assertTrue(loaded.isEquivalent(list));
		assertEquals(list.getName(), loaded.getName());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(ShuffleMode.SHUFFLE, loaded.getShuffleMode());
		assertEquals(1, loaded.getCurrentIndex());

		PlaylistFile cancelled = new PlaylistFile();
		// Marked cancelled before reading, so read ends cancelled and toPlaylist returns null even
		// though the file is valid.
		cancelled.cancelState = CancelState.CANCELLED;
		cancelled.read(app, "test_playlist.json");
		assertTrue(cancelled.isCancelled());
		assertNull(cancelled.toPlaylist(app));
	}

	@Test
	public void readFailsForAMissingOrBrokenFile() throws IOException {
		try {
			new PlaylistFile().read(app, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected) {
		}
		FileOutputStream out = app.openFileOutput("broken.json", 0);
		// The text stops after a number, so it is not complete JSON.
		out.write("{\"timestamp\":1".getBytes("UTF-8"));
		out.close();
		PlaylistFile file = new PlaylistFile();
		try {
			file.read(app, "broken.json");
			fail();
		}
		catch (IOException expected) {
			// The failure is also kept in the object's own state.
			assertTrue(file.isFailed());
		}
	}

	@Test
	public void cancelledExpanderBuildsNothing() {
		// This constructor takes an id and a name, here the same string.
		PlaylistBuilder expander = new PlaylistBuilder("Audio60097/playlist_1", "Audio60097/playlist_1");
		assertTrue(expander.isPending());
		expander.cancel();
		assertTrue(expander.isCancelled());
		// After cancel, tracks are still accepted, but build returns null.
		assertNull(expander.addTracks(new String[] {"a"}, new String[] {"b"}, new String[] {"c"}, new String[] {"ASSET"}).build());
		// A builder given only a context, with nothing set, also builds null.
		assertNull(new PlaylistBuilder(app).build());
	}
}
