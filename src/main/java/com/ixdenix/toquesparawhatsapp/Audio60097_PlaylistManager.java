/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file
 * and checks how old it is, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Outcomes are sent as broadcasts, and
 * the static currentPlaylist field carries the playlist between jobs and to callers of
 * getCurrentPlaylist. Every step records its status in a volatile field and in a private
 * SharedPreferences file, so the static is... helpers can poll progress from any context. A CANCEL
 * intent is handled in onStartCommand on the main thread by flagging the running file or builder,
 * which the worker checks after each step.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60097_PlaylistManager extends IntentService {

    /**
     * Returns the playlist last loaded, expanded or set; the field is static, so every instance of
     * this service shares it and it stays after the service stops, and it is null until one of
     * those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Written only by a CANCEL intent on the main thread and read on the worker thread; volatile
     * so the worker sees the write.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast put
     * its name in their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The file object of the running load or save, kept in a field so onStartCommand and onDestroy
     * can mark it cancelled from another thread.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The builder of the running expand, kept in a field so onStartCommand and onDestroy can
     * cancel it.
     */
    private volatile PlaylistBuilder expander;
    private static Playlist currentPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Returns the playlist only when the file reads completely and is fresh enough. Otherwise
     * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING, or still
     * LOADING if the read was cancelled, which the caller reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before the file, so time spent reading is not counted in the
                // age.
                long timeNow = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // A cancelled read sets no status and yields no playlist; one that is both
                // cancelled and failed ends at ERROR_LOADING below.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = timeNow - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less disables the age check, and a negative age,
                    // meaning a timestamp in the future, is also stale. With the default one-day
                    // limit of 86,400,000 ms, a file three hours old has age 10,800,000 and loads
                    // as FRESH, while one 30 hours old has age 108,000,000 and is STALE.
                    if (maxAgeMillis > 0 && (age < 0l || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file counts as NOT_FOUND, not as an error; this catch has to come
                // before the IOException one, since FileNotFoundException extends it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * EXPAND and SAVE both operate on whatever playlist is set here or left by the last finished
     * load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService gives its worker thread this name.
     */
    public Audio60097_PlaylistManager() {
        super("Audio60097_PlaylistManager");
    }

    /**
     * Writes the playlist and sends PLAYLIST_SAVED with the filename; a null playlist, a null or
     * empty filename, or an IOException from the write all lead to ERROR_SAVING and an error
     * broadcast. SAVING is set again here because the EXPAND path arrives with EXPANDED still
     * stored.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                    // The early return keeps the success path out of the failure tail below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // A null filename leaves the FILENAME extra out of the error broadcast.
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a readStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so any broadcast built right after this call carries the new
        // value.
        this.status = status;
        // The preferences file is named after this class, which keeps another manager's stored
        // status apart from this one.
        SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the status saved by setStatus, or UNKNOWN when none is saved; it needs only a
     * ContextWrapper, so activities can check progress without a reference to the service. The
     * saved name must still match a PlaylistStatus constant, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus statusFound = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusFound = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return statusFound;
    }

    /**
     * The STATUS extra comes from the status field, so setStatus has to run before this to report
     * the right reason; a null filename or playlistId leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These checks see only the last stored status, so while the SAVING step that can follow an
     * expand runs, isExpanding returns false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the write is not cut short; a load still pending
        // or running is marked cancelled, which loadPlaylist and the LOAD branch detect through
        // isCancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.cancelState = CancelState.CANCELLED;
        }
        // A pending or running expand is cancelled likewise.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the job begin
                // even if it fails right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME");
                // With no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAge = intent.getLongExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // A cancel overrides any result: a playlist that was read in full is still
                    // dropped and reported as CANCELLED_LOADING if the flag, the file or the
                    // builder shows a cancel.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before sending, so a receiver that
                            // calls getCurrentPlaylist gets the new one; the status remains FRESH
                            // from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The STATUS extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails straight away; when null, the error also has
                    // no FILENAME extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is copied into a local once, so a setCurrentPlaylist call
                // during the build does not alter this expand's input.
                final Playlist playlistBase = currentPlaylist;
                String playlistId = null;
                if (playlistBase != null) {
                    playlistId = playlistBase.getId();
                    // Every id must refer to a string array; with the default 0, getStringArray
                    // finds no resource and throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME");
                    // An empty filename disables saving, whereas a null one still reads the flag
                    // and leaves savePlaylist to report ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before this point skips the build altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBase.getId());
                    } else {
                        if (playlistBase != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder is stored in the field before the arrays are read,
                                // so a CANCEL arriving during the build can reach it.
                                expander = new PlaylistBuilder(playlistBase.getId(), playlistBase.getName());
                                if (expander != null) {
                                    final String files[] = res.getStringArray(filesResId);
                                    final String titles[] = res.getStringArray(titlesResId);
                                    final String descriptions[] = res.getStringArray(descriptionsResId);
                                    final String trackTypes[] = res.getStringArray(trackTypesResId);
                                    // The result takes the base playlist's id, name, description,
                                    // source, owner, shuffle and repeat modes, with tracks taken
                                    // from the four resource arrays.
                                    expandedPlaylist = expander
                                            .setDescription(playlistBase.getDescription())
                                            .setSource(playlistBase.getSource()).setOwner(playlistBase.getOwner())
                                            .setShuffleMode(playlistBase.getShuffleMode())
                                            .setRepeatMode(playlistBase.getRepeatMode())
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // The builder's cancel state is checked ahead of the result, so a build that
                    // completed after being cancelled is still thrown away.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in LOAD, the shared playlist is replaced before the broadcast, so
                            // receivers read the expanded one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // If saving follows, the stored status goes from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING, and a PLAYLIST_SAVED or error broadcast
                        // comes after PLAYLIST_EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {  // A cancel before the build was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, and the error has no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; a null playlist makes savePlaylist
                // report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // the running job right away instead of waiting its turn in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelState = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests that the service stop, which leads to onDestroy; the CANCEL
                // intent is still handed to super, which queues it like any other.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
