/*
 * Runs playlist work as an Android IntentService: LOAD, EXPAND and SAVE intents are handled one at
 * a time on its worker thread, while CANCEL takes effect earlier, in onStartCommand. Loading reads
 * a PlaylistFile, checks its age and turns it into a Playlist; expanding rebuilds the shared
 * static current playlist with tracks from four string-array resources; saving writes a Playlist
 * through a PlaylistFile. Each step records its PlaylistStatus both in a field and in private
 * shared preferences, where the static helpers read it back from any context. Results go out as
 * broadcasts carrying the filename, the playlist id or the status name.
 */
package com.ixdenix.toquesparawhatsapp;

import static com.ixdenix.toquesparawhatsapp.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class implements the loading, expanding and saving of playlists. The current
 * playlist is kept as a static reference in this class.
 * @see PlaylistBuilder
 */
public class Audio60094_PlaylistManager extends IntentService {
    // Status of the PlaylistManager.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist used across all instances of the manager.
    private static Playlist currentPlaylist;

    // Set to true when a cancel action has been received.
    private volatile boolean cancelRequested;

    // An internal object for loading and saving a playlist. Gets stopped by setting
    // its cancel state to CANCELLED.
    private volatile PlaylistFile playlistFile;

    // An internal object for expanding a playlist. Gets stopped by calling cancel().
    private volatile PlaylistBuilder expander;

    /**
     * Shared by every caller; it stays null until it is set here or a load or expand succeeds, and
     * an EXPAND while it is null ends in ERROR_EXPANDING.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is mapped back
     * with valueOf, which throws IllegalArgumentException for a name that matches no
     * PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = UNKNOWN;
        // The preferences name must match the one in setStatus, or this
        // always reads UNKNOWN.
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            String resultAsString = sharedPreferences.getString("STATUS", UNKNOWN.name());
            result = PlaylistStatus.valueOf(resultAsString);
        }
        return result;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they reflect the
     * last setStatus call made by any instance of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == EXPANDING);
    }

    /**
     * For example, a stored EXPANDING makes isExpanding, isLoadingOrExpanding and
     * isSavingOrExpanding all return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    public Audio60094_PlaylistManager() {
        // The name passed to super is used by IntentService to name its worker thread.
        super("Audio60094_PlaylistManager");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; a null intent or an unknown
     * action does nothing and leaves the status unchanged.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is fully handled in onStartCommand before the intent is queued, so nothing is
            // left to do when it arrives here.
            if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore.
            } else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPANDING is stored before the null check, so isExpanding reports true for the
                // whole build.
                setStatus(EXPANDING);
                // Must ensure that the current playlist is not null in order to expand...
                final Playlist current = currentPlaylist;
                // current is a local copy of the static field, so every later read in this branch
                // sees one playlist even if setCurrentPlaylist runs meanwhile.
                if (current != null) {
                    final String playlistId = current.getId();
                    // A missing extra yields 0, and all four ids are passed to getStringArray
                    // below, so the caller must supply each of them.
                    final int resIdForFiles = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resIdForTitles = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resIdForDescriptions = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resIdForTrackTypes = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Target file for saving after expanding:
                    final String playlistFile = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving happens only when the SAVE_AFTER_EXPANDING flag is true and the name
                    // is not empty; a null name still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(playlistFile)
                            && intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist playlist = null;
                    // A cancel that arrived before this point skips the build, so playlist stays
                    // null.
                    if (cancelRequested) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.getId());

                    } else {
                        // Start expanding the playlist...
                        // Prepare parameters.
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that a CANCEL handled in onStartCommand, or
                            // onDestroy, can call cancel() on it while build() runs.
                            expander = new PlaylistBuilder(current.getId(), current.getName());
                            if (expander != null) {
                                // The new playlist keeps the id, name, description, source,
                                // shuffle mode, owner and repeat mode of the current one and takes
                                // only its tracks from these arrays.
                                final String[] files = resources.getStringArray(resIdForFiles);
                                final String[] titles = resources.getStringArray(resIdForTitles);
                                final String[] descriptions = resources.getStringArray(resIdForDescriptions);
                                final String[] trackTypesAsString = resources.getStringArray(resIdForTrackTypes);
                                // Build new playlist with all new parameters.
                                playlist = expander.setDescription(current.getDescription())      // Keep the same description.
                                        .setSource(current.getSource())  // Keep the same source.
                                        .setShuffleMode(current.getShuffleMode()).setOwner(current.getOwner())  // Keep the same shuffle mode and owner.
                                        .setRepeatMode(current.getRepeatMode())  // Keep the same repeat mode.
                                        .addTracks(files, titles, descriptions,          // Pass new resources.
                                                trackTypesAsString)
                                        .build();
                            }
                        }
                    }

                    // A cancel raised during build() takes priority over any result: even a
                    // non-null playlist is dropped, and currentPlaylist keeps the old one.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {
                        setStatus(EXPANDED);
                        // Broadcast a message informing that this playlist has been created:
                        if (playlist != null) {
                            Intent intentreply = new Intent();
                            intentreply.setAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intentreply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before sendBroadcast, so a receiver
                            // that calls getCurrentPlaylist finds the expanded one.
                            currentPlaylist = playlist;
                            intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(intentreply);
                        }

                        // Save the playlist if requested:
                        if (saveAfterExpanding) {
                            // savePlaylist overwrites the status with SAVING and then SAVED or
                            // ERROR_SAVING, so EXPANDED is not the final stored status when a save
                            // was asked for.
                            savePlaylist(playlist, playlistFile);
                        }

                    } else if (!cancelRequested) {  // A cancel before the build was reported above.
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to identify, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LOADING);

                final String fileName = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME");
                // Playlists older than the maximum age (one day = 86400000 millisecs
                // by default) are treated as stale:
                final long maxAgeMilliseconds = intent.getLongExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty name reports ERROR_LOADING without any read; a max age of 0 or
                // less turns the age check in loadPlaylist off.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Any of three signals discards the loaded playlist: the CANCEL flag, a
                    // cancelled PlaylistFile, or an expander left cancelled by an earlier EXPAND
                    // on this instance.
                    if (cancelRequested
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Playlist has been loaded.
                            Intent intentreply = new Intent();
                            intentreply.setAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intentreply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers can read the loaded playlist
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(intentreply);
                        }

                    } else {
                        // Broadcast an error message as it was not possible to retrieve
                        // an updated playlist.
                        Intent intentreply = new Intent();
                        intentreply.setAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intentreply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH if toPlaylist gave null.
                        intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS", status.name());
                        intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(intentreply);
                    }

                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; when it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                final String fileName = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs when the service stops, and stops any load or expand still marked pending or running; a
     * save is left to finish.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {  // Cannot stop saving after its saving process has started.
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelState = CancelState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
     * CANCEL can reach work already running on the worker thread through the volatile flag and
     * fields. The CANCEL intent is still passed to super and queued, where onHandleIntent ignores
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Can cancel the action in progress:
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only for a readable file within the age limit; in every other case it
     * returns null and leaves the reason in status. The clock is read before the file, so the time
     * spent reading is not counted in the age.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL or onDestroy can set its cancel state while read
        // runs.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    // Nothing to load: the caller reports a cancel; a failure is reported here.
                    if (playlistFile.isFailed()) {
                        setStatus(ERROR_LOADING);
                    }
                } else {
                    final long fileAgeInMillisecs = (currentTimeMillis - playlistFile.timestamp);
                    // With the default one-day limit, a file stamped 90000000 ms before now is
                    // 3600000 ms too old and becomes STALE; a timestamp in the future gives a
                    // negative age and is STALE too.
                    if (maxAgeMilliseconds > 0 && (fileAgeInMillisecs < 0 || fileAgeInMillisecs > maxAgeMilliseconds)) {
                        // Playlist is too old: do not load.
                        setStatus(STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass and the compiler rejects the reverse order; any other I/O error
                // becomes ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes only with a non-null playlist and a non-empty name; any other input skips the write
     * and goes straight to ERROR_SAVING and an error broadcast with the given name. A write
     * IOException ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // Broadcast a message informing that the playlist has been saved
        // (or that an error has occured):
        boolean success = (playlist != null && fileName != null && !"".equals(fileName));
        if (success) {
            setStatus(SAVING);
            // Kept in the field, but onDestroy does not cancel it while the status is SAVING.
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, fileName);
                    // SAVED is stored before the broadcast, so a receiver that calls readStatus
                    // sees it.
                    setStatus(SAVED);
                    // Broadcast that this file has been saved (with the given path):
                    Intent intentreply = new Intent();
                    intentreply.setAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intentreply.addCategory(Intent.CATEGORY_DEFAULT);
                    intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", fileName);
                    sendBroadcast(intentreply);

                } catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
            } else {
                return;
            }
        }
        if (!success) {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Writes the field first, then the preferences with commit, which writes synchronously, so
     * readStatus sees the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Always sends the current status name, and adds the filename or playlist id only when it is
     * not null; each caller passes whichever one identifies the failed work.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent intentreply = new Intent();
        intentreply.setAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.ERROR");
        intentreply.addCategory(Intent.CATEGORY_DEFAULT);
        intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intentreply.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intentreply);
    }
}
