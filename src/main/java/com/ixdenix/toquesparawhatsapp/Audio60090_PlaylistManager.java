/*
 * Background service behind the Audio60090 playlist screen. Callers start it with an action
 * intent, and onHandleIntent sends it to expand, load or savePlaylist. Each step records a
 * PlaylistStatus, both in a volatile field and in shared preferences, before the result is
 * broadcast. Replies are built by reply and broadcastError under one broadcast prefix, and the
 * screen's receiver reads the resulting playlist from the static slot. The volatile fields are
 * shared: CANCEL and onDestroy write them on the main thread, and the worker thread reads them
 * between steps.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of Audio60090, one request at a time on the IntentService
 * worker thread, and broadcasts each outcome. CANCEL is acted on in onStartCommand, on the main
 * thread, so it reaches the request already running. The playlist is handed over and read back
 * through the static getPlaylist and setPlaylist; the status is kept in the preferences.
 */
public class Audio60090_PlaylistManager extends IntentService {

	/**
	 * One name serves as the preferences file and as the prefix of actions and broadcasts, so the
	 * senders and the screen's receiver must use the same string.
	 */
	private static final String PREFERENCES = "com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager";
	private static final String ACTION = PREFERENCES + ".action.";
	private static final String BROADCAST = PREFERENCES + ".broadcast.";
	/**
	 * Extra keys use a prefix without the screen name; it matches the STATUS key that the screen
	 * receivers read.
	 */
	private static final String EXTRA = "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.";

	/**
	 * The playlist handed over by the screen, replaced by each one loaded or expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the stored status for this instance. broadcastError and the NOT_LOADED reply send
	 * its name, so it must be set before either runs.
	 */
	private volatile PlaylistStatus status = UNKNOWN;

	/**
	 * Set by CANCEL and never cleared, so later requests of this instance end cancelled too.
	 */
	private volatile boolean cancelRequested;

	/**
	 * The file being read or written; CANCEL sets its cancel state to CANCELLED.
	 */
	private volatile PlaylistFile playlistFile;

	/**
	 * The builder of an expansion; CANCEL calls its cancel().
	 */
	private volatile PlaylistBuilder expander;

	public Audio60090_PlaylistManager() {
		super("Audio60090_PlaylistManager");
	}

	/**
	 * Static, so the value outlives any one service instance and is seen by every caller in the
	 * process.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The last stored status, or UNKNOWN when none was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// name; setStatus only ever stores enum names.
		return PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	/**
	 * True while loading or expanding.
	 */
	static boolean isActive(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == LOADING) || (status == EXPANDING);
	}

	/**
	 * True while saving or expanding (an expansion ends in a save).
	 */
	static boolean isSaved(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == SAVING) || (status == EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does no work and leaves the stored status as it was.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// Read once for every action. It is null when the extra is absent, and load and
		// savePlaylist both treat null as an error.
		final String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		if ((ACTION + "EXPAND").equals(action)) {
			// The status is stored before the work starts, so isActive and isExpanding report true
			// while the expansion runs.
			setStatus(EXPANDING);
			expand(intent, fileName);
		}
		else if ((ACTION + "LOAD").equals(action)) {
			// Without a MAX_AGE_MILLISECS extra the limit is one day, so a file written 25 hours
			// earlier counts as stale.
			setStatus(LOADING);
			// 0 or less turns the age check off.
			load(fileName, intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
		}
		else if ((ACTION + "SAVE").equals(action)) {
			setStatus(SAVING);
			// Saves whatever the static slot holds at this moment; an empty slot ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		}
		// CANCEL was acted on in onStartCommand.
	}

	/**
	 * Builds the current playlist anew from the four arrays of the intent, broadcasts
	 * PLAYLIST_EXPANDED and, when asked to and the file name is not empty, saves it.
	 */
	private void expand(Intent intent, String fileName) {
		// Read once into a local, so the id, name, modes and owner copied below all come from the
		// same playlist even if setPlaylist is called meanwhile.
		final Playlist current = currentPlaylist;
		if (current == null) {
			setStatus(ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Saving is off by default; it needs both the flag and a file name that is not empty.
		final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
		Playlist playlist = null;
		if (!cancelRequested) {
			// A missing array id is 0, for which getStringArray throws Resources.NotFoundException.
			Resources resources = getResources();
			// Kept in the field before building, so a CANCEL on the main thread can reach the
			// running build through expander.cancel().
			expander = new PlaylistBuilder(current.getId(), current.getName());
			playlist = expander.setDescription(current.getDescription()).setSource(current.getSource())
					.setShuffleMode(current.getShuffleMode()).setRepeatMode(current.getRepeatMode()).setOwner(current.getOwner())
					.addTracks(resources.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0)),
							resources.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0)),
							resources.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0)),
							resources.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0)))
					.build();
		}
		// A cancel before or during the build wins over its result.
		if (cancelRequested || expander.isCancelled()) {
			setStatus(CANCELLED_EXPANDING);
			broadcastError(null, current.getId());
		}
		else if (playlist != null) {
			// EXPANDED is stored before the reply; a save that follows moves the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			setStatus(EXPANDED);
			// Set before the broadcast, so receivers read the expanded playlist.
			currentPlaylist = playlist;
			Intent reply = reply("PLAYLIST_EXPANDED");
			reply.putExtra(EXTRA + "PLAYLIST_ID", playlist.getId());
			sendBroadcast(reply);
			// The save runs on the same worker thread after sendBroadcast, so PLAYLIST_EXPANDED is
			// always sent before PLAYLIST_SAVED.
			if (saveAfterExpanding) {
				savePlaylist(playlist, fileName);
			}
		}
		else {
			// Reached when build() returned null and no cancel was seen.
			setStatus(ERROR_EXPANDING);
			broadcastError(null, current.getId());
		}
	}

	/**
	 * Reads the file and broadcasts PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED with the reason as
	 * STATUS (STALE, NOT_FOUND or ERROR_LOADING). A cancel during the read wins over its result.
	 */
	private void load(String fileName, long maxAgeMillisecs) {
		// An absent or empty name fails at once with ERROR_LOADING, before any read.
		if ((fileName == null) || "".equals(fileName)) {
			setStatus(ERROR_LOADING);
			broadcastError(fileName, null);
			return;
		}
		// loadPlaylist always replaces playlistFile, so the cancel test below looks at this
		// request's file.
		final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
		if (cancelRequested || playlistFile.isCancelled()) {
			setStatus(CANCELLED_LOADING);
			broadcastError(fileName, null);
		}
		else if (playlist != null) {
			// Only a fresh read replaces the static slot; a stale, missing or failed file leaves
			// the previous playlist there.
			currentPlaylist = playlist;
			Intent reply = reply("PLAYLIST_LOADED");
			reply.putExtra(EXTRA + "FILENAME", fileName);
			sendBroadcast(reply);
		}
		else {
			Intent reply = reply("PLAYLIST_NOT_LOADED");
			// loadPlaylist left the reason in status, so the receiver can tell STALE from
			// NOT_FOUND or ERROR_LOADING.
			reply.putExtra(EXTRA + "STATUS", status.name());
			reply.putExtra(EXTRA + "FILENAME", fileName);
			sendBroadcast(reply);
		}
	}

	/**
	 * Returns the playlist when the file was read and is no older than the limit (the age of a
	 * file stamped in the future counts as stale); otherwise null, with the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		try {
			// The time is taken before the read, so a slow read does not add to the file's age.
			final long now = System.currentTimeMillis();
			playlistFile.read(this, fileName);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				final long age = now - playlistFile.timestamp;
				// With the one-day default of 86,400,000 ms, a file stamped 25 hours ago has age
				// 90,000,000 and is STALE. A file stamped 10 minutes ahead has a negative age and
				// is also STALE. A limit of 0 skips both tests.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(STALE);
				}
				else {
					// toPlaylist runs only for a fresh file, and FRESH is stored only after it
					// returns.
					playlist = playlistFile.toPlaylist(this);
					setStatus(FRESH);
				}
			}
			else if (playlistFile.isFailed()) {
				// A read that was cancelled but not failed sets no status here; load then reports
				// it as CANCELLED_LOADING.
				setStatus(ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its parent IOException, so a missing file is
			// told apart from a read error.
			setStatus(NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED; without a playlist or a file name, or
	 * when writing fails, ERROR with status ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A missing playlist, or a null or empty file name, skips writing and falls through to the
		// error below.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(SAVING);
			// Replacing playlistFile lets a CANCEL during the write mark this file; onDestroy
			// leaves it alone while the status is SAVING.
			playlistFile = new PlaylistFile(playlist);
			try {
				playlistFile.write(this, fileName);
				setStatus(SAVED);
				Intent reply = reply("PLAYLIST_SAVED");
				reply.putExtra(EXTRA + "FILENAME", fileName);
				sendBroadcast(reply);
				// Returning here keeps the success path from reaching the ERROR_SAVING lines.
				return;
			}
			catch (IOException e) {
				// A failed write also falls through to ERROR_SAVING once the trace is printed.
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Stores the status; commit() writes at once, so getStatus sees it when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
	}

	private static Intent reply(String broadcast) {
		Intent reply = new Intent(BROADCAST + broadcast);
		// Every reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
		// match.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		return reply;
	}

	/**
	 * Broadcasts ERROR with the current status, and the file name and playlist id when not null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent reply = reply("ERROR");
		// The status name tells the receiver which step failed; ERROR_EXPANDING, for example,
		// makes the screen's receiver hide its progress.
		reply.putExtra(EXTRA + "STATUS", status.name());
		if (fileName != null) {
			reply.putExtra(EXTRA + "FILENAME", fileName);
		}
		if (playlistId != null) {
			reply.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
		}
		sendBroadcast(reply);
	}

	/**
	 * Cancels a load or an expansion still running; a save is left to finish.
	 */
	@Override
	public void onDestroy() {
		// isPending and isRunning are checked so that a read or write that has already finished is
		// never marked cancelled.
		if ((status != SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.cancelState = CancelState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		// The cancel marks are set before super.onDestroy shuts down the worker.
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION + "CANCEL").equals(intent.getAction())) {
			// The flag is set first, so a request that has not yet made its file or builder still
			// sees the cancel when it checks.
			cancelRequested = true;
			if (playlistFile != null) {
				playlistFile.cancelState = CancelState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() takes no start id, so it asks for the service to stop even with other
			// requests queued.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent matches none of its
		// branches for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
