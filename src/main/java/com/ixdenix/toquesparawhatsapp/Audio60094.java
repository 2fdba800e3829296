/*
 * Shows a list of audio tracks, plays them through a bound audio service, and offers per-track
 * actions: setting a ringtone, notification or alarm sound, sharing, downloading or deleting
 * cached copies, and viewing track info. The playlist is built directly from resource arrays, or,
 * when those arrays are expandable, a separate playlist manager service loads, expands and saves
 * it and reports back through broadcasts to a receiver registered in onStart. onStop tears down
 * those receivers and the service bind. Playback commands go to the service as intents; the
 * activity owns the playlist, hands it to the service in updatePlaylist, playTrack and onClick,
 * and stops playback when the user leaves the screen by any way other than rotating it. Scroll
 * position, track info and refresh progress are kept in the instance bundle and private
 * preferences, so a recreated screen comes back as it was.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the click listener: onClick dispatches on the clicked view's id for the play,
 * pause, stop, previous, next and repeat controls.
 */
public class Audio60094 extends SherlockListActivity implements View.OnClickListener {

    // Debugging
    private static boolean D = true;
    
    // Shared Preferences
    private static final String K_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's private preferences. saveListPosition writes the first visible row
     * and that row's pixel offset, and updateListView reads both back.
     */
    private static final String K_LIST_TOP = "listTop";
    
    // Instance state keys
    private static final String K_LIST_STATE = "listState";
    /**
     * Instance bundle keys. onSaveInstanceState writes all of them. onCreate reads back all but
     * the list state, which onRestoreInstanceState reads and onResume applies later.
     */
    private static final String K_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Holds the parcelled trackInfoItem and is written only while a lookup is under way. Finding
     * it on restore counts as a pending dialog, which makes onCreate ask for the playlist with a
     * maximum age of 0.
     */
    private static final String K_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String K_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String K_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String K_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String K_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String K_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String K_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String K_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String K_SERVICE_STATUS = "StatusText";
    private static final String K_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String K_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String K_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    // Context menu group IDs
    private static final int CONTEXT_GROUP_RINGTONE_ID = 1;
    /**
     * The group ID tells onContextItemSelected which action to run, and the menu item ID carries
     * the row's list position. onCreateContextMenu adds only the ringtone, notification, alarm and
     * share groups; onContextItemSelected still handles every other group listed here.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_ID = 2;
    private static final int CONTEXT_GROUP_ALARM_ID = 3;
    private static final int CONTEXT_GROUP_SHARE_ID = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO_ID = 6;
    private static final int CONTEXT_GROUP_AUTOPLAY_DOWNLOAD_TRACK_ID = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD_TRACK_ID = 12;
    private static final int CONTEXT_GROUP_START_TRACK_ID = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK_ID = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED_TRACK_ID = 15;
    private static final int CONTEXT_GROUP_PAUSE_CURRENT_TRACK_ID = 16;
    private static final int CONTEXT_GROUP_STOP_CURRENT_TRACK_ID = 17;
    private static final int CONTEXT_GROUP_EJECT_CURRENT_TRACK_ID = 18;
    private static final int CONTEXT_GROUP_REMOVE_DOWNLOADED_TRACK_ID = 19;
    
    // Broadcast receivers
    private Audio60094AudioServiceReceiver audioServiceReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means the receiver is
     * registered.
     */
    private Audio60094SetRingtoneReceiver ringtoneReceiver;
    private Audio60094PlaylistManagerReceiver playlistReceiver;

    // Dialogs
    private static final int ABOUT_DIALOG = 0;
    /**
     * Dialog IDs passed to showDialog. onCreateDialog builds the dialog for an ID, and
     * onPrepareDialog fills it in before it is shown. The two track info IDs are package-visible,
     * unlike the about dialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    
    // Static fields
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();
    
    /**
     * onStop cancels this task with interruption and clears the field.
     */
    private CacheRefreshTaskB cacheRefreshTask;
    
    // Track info dialog fields
    private View trackInfoView;
    /**
     * Text for TRACK_INFO_DIALOG, filled in by onPrepareDialog and saved and restored with the
     * instance state. A null or empty title shows the track_has_no_title text instead. A null or
     * empty value in any other field hides that field's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is set before GETTING_TRACK_INFO_DIALOG is shown,
     * read by onPrepareDialog to choose a loader, and saved only while non-null. It is cleared
     * when an asset cannot be opened and in onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so onDestroy can cancel it with interruption.
     */
    TrackInfoLoadTask trackInfoTask;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is saved only while the info is
     * showing and restored under K_TRACK_INFO_SCROLL_Y, with 0 as the default.
     */
    int trackInfoScrollY;
    
    /**
     * setCurrentTimeText looks this view up lazily. onStop clears seekBar.
     */
    TextView currentTimeView;
    SeekBar seekBar;
    /**
     * Whether BlinkTask shows currentTimeView on its next run; it flips the flag each run.
     */
    boolean blinkVisible;
    /**
     * Cached lookup of the track title view. playTrack and onStop set it to null, so the next
     * setStatusText searches the layout again.
     */
    private TextView titleView;
    /**
     * Saved under K_SERVICE_STATUS. onCreate passes a restored non-null value back through
     * setStatusText.
     */
    private String statusText;
    
    private ImageView backgroundImage;
    /**
     * The refresh action, kept only when onCreateOptionsMenu leaves it in the menu. While it is
     * null, showRefreshProgress records the request in startProgressOnReady instead.
     */
    private MenuItem refreshItem;

    // UI preference fields
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
   
    // Positional information
    private int positionOffset;
    /**
     * The click, context menu and context action paths add positionOffset to each list position
     * before indexing the playlist. lastRotation is the display rotation seen in onCreate, and
     * onPause stops playback only when the rotation is unchanged. If no display was found it stays
     * -1, which matches no rotation value, so onPause then leaves playback running.
     */
    private int lastRotation = -1;
    
    // Activity state
    AudioCacheService cacheService;
    /**
     * When null, the download and delete actions fall back to intents for AudioCacheService. The
     * download cancel, the progress reset and the cached-file check are skipped.
     */
    boolean cacheServiceBound;
    /**
     * List scroll state, stashed by onRestoreInstanceState and applied once in onResume. It is
     * cleared after use so a later resume does not jump back.
     */
    private Parcelable listState;
    /**
     * Whether the playlist manager can expand the track arrays. When true, onStop saves the
     * playlist and onRestart reloads or re-expands it; it is saved with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when refresh progress is requested before the refresh menu item exists.
     * onCreateOptionsMenu then shows the progress, which clears the flag again.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh action in the options menu. onCreate sets it whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Set by onRetainNonConfigurationInstance and cleared in onPause.
     * onRetainNonConfigurationInstance runs between onStop and onDestroy on a configuration
     * change, so onDestroy sees the flag set and leaves playback running.
     */
    private boolean retainingInstance;
    boolean refreshPending = false;
    BackgroundTask pendingTask;
    /**
     * -1 means unresolved. onCreate resolves it once through AudioUtils. It also picks the app
     * name used in the share fallback text and in the action bar update in onStart.
     */
    int themeId = -1;
    
    // Properties set by menu
    Playlist playlist;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;
    /**
     * True while the track info dialog shows its content. It is saved and restored, and a restored
     * true value makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    
    // Other fields
    private Toast toast = null;
    /**
     * bound and bindRequested keep onStart and playTrack from binding twice. onStop clears both
     * after unbinding, so the next onStart binds again.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * onCreate clears this flag and updateListView consumes it, starting a track only when both
     * the playlist and the service exist.
     */
    boolean pendingAutoPlay;
    /**
     * The connected audio service: null until connected, and set to null again in onDestroy. The
     * play, pause and stop controls do nothing while it is null.
     */
    AudioService audioService;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. onPrepareDialog posts its track info fallbacks here.
     */
    private final Handler handler = new Handler();
    /**
     * Each connection object is given this activity. audioConnection serves the bind in onStart,
     * the bind in playTrack and the unbind in onStop.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection2(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    private PlaylistObserver playlistObserver = new PlaylistObserver(
            new BlinkTask(this));
    Runnable progressTask = new ProgressUpdateTask(this);

    /**
     * Builds the share text for one item. A title with artist and year only, such as "Song",
     * becomes "Song (Artist, 2001)". A linked item adds " " and its file name. With no title, the
     * file name alone is used. A description that is not empty passes through
     * R.string.listening_to; an empty one stays empty.
     */
    private String describeItem(AudioItem item) {
        String description = item != null ? item.getTitle() : "";
        if (item != null && description != null && description.length() > 0) {
            String artist = item.getArtist(), album = item.getAlbum(), year = item.getYear();
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The bracketed part lists whichever of artist, album and year are present, in that
            // order, separated by commas. For example, title "Song" with album "Live" and year
            // "1999" but no artist becomes "Song (Live, 1999)". With none of the three, nothing is
            // added.
            if (hasArtist || hasAlbum || hasYear) {
                description += " (";
                if (hasArtist) {
                    description += artist;
                    if (hasAlbum)
                        description += ", " + album;
                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasAlbum) {
                    description += album;
                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasYear)
                    description += year;
                description += ")";
            }
            // Remote items get their URI appended after a space, for example "Song (Live)", a
            // space, and then the URI.
            if (item.isRemote()) {
                if (description.length() > 0)
                    description += " ";
                description += item.getUri();
            }
        }
        else if (item != null) {
            String fileName = item.getUri();
            if (fileName != null && fileName.length() > 0)
                description = item.getUri();
            else
                description = "";
        }
        
        // A null item leaves the description at "", so the method returns an empty string and both
        // share paths fall back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Starts SetRingtoneService for the row at position. It first checks, in order, that external
     * storage is mounted, a playlist exists, the position is valid, the item is not a live stream,
     * and, for ringtones only, that the device has telephony. Each failed check shows a long toast
     * instead. type must be one of the three RingtoneManager types, because getSoundTypeName
     * throws for any other value on the storage and live stream paths.
     */
    private void setAsSound(final int position, int type) {
        // Don't attempt to set the ringtone if we don't have access to
        // external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get the selected item
            AudioItem item = null;
            if (playlist != null) {
                // An invalid position leaves item null, which the could-not-get-selected-item
                // toast below reports.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    // Live streaming items can't be set
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() 
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set ringtone
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        // The service receives the item, the folder of the playlist it comes from,
                        // and the sound type. The ringtone receiver registered in onStart listens
                        // for the service's RINGTONE_SET and ERROR broadcasts.
                        intent.putExtra(
                                "com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra(
                                "com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra(
                                "com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                }
                else {
                    // Error getting selected item
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                // Error -- no playlist
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
        }
    }

    /**
     * Starts a load of the saved playlist file. maxAgeMillis is sent as the maximum age in
     * milliseconds; callers pass 86400000 (one day) or 0. The outcome arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.LOAD", null,
                this, Audio60094_PlaylistManager.class);
        // The save and expand requests pass the same file name.
        intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME",
                "Audio60094_playlist.json");
        intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Binds the playlist to the list. The first call creates a PlaylistAdapter with the row
     * layout, and later calls hand the current playlist to the existing adapter. It then restores
     * the scroll position stored by saveListPosition on the activity's own list view and may start
     * auto-play. A null listView makes the call do nothing.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                final PlaylistAdapter adapter = new PlaylistAdapter(this,
                        playlist, R.layout.audio_list_row_audio60094);
                setListAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // With nothing saved, both values default to 0, which puts row 0 at the top of the
                // list.
                final int index = prefs.getInt(K_LIST_INDEX, 0);
                final int top = prefs.getInt(K_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }
            
            // Auto-play
            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Auto-play starts track 0 if the service is stopped, or if it is paused on
                // another playlist. pendingAutoPlay stays set until both the playlist and the service
                // exist.
                boolean playlistIsActive = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistIsActive))
                    playTrack(0);
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Applies mode to the service and the playlist when they exist. It then stores the enum name
     * under REPEAT_MODE in the same named preferences file that getRepeatMode reads, so the mode
     * is remembered even when neither object exists yet. commit writes before returning.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        
        SharedPreferences prefs = getSharedPreferences(
                "com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", 
                        mode.name());
                editor.commit();
            }
        }
        
        // A null or empty message skips the toast. One Toast object is kept and only its text is
        // replaced, so repeated taps through the repeat cycle reuse it instead of building a new
        // toast each time.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so a status that arrives while the title view is
     * absent is still saved with the instance state.
     */
    void setStatusText(String text) {
        statusText = text;
        
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setStatusText, but the text is kept nowhere else, so it is lost if the
     * view cannot be found.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns false; called when the playback controls may need updating.
     */
    static boolean refreshControls() {
        return false;
    }

    /**
     * Returns false, the auto-start flag handed to the service; called when the service or cache
     * state may have changed.
     */
    static boolean refreshState() {
        return false;
    }

    /**
     * Drops the lost cache service, so the context actions fall back to intents.
     */
    static void onCacheServiceLost(Audio60094 activity) {
        activity.cacheService = null;
    }

    /**
     * Returns true only when the cache service is connected, filename is non-empty, and the path
     * the cache service maps it to exists on disk. The result depends only on that file, not on
     * the service's playback state.
     */
    boolean isPlayingCachedTrack(String filename) {
        boolean playingCachedTrack = false;
        
        if (cacheService != null && filename != null
                && filename.length() > 0) {
            String cachedFilename = cacheService.getPath(filename);
            File cachedFile = new File(cachedFilename);
            if (cachedFile.exists()) {
                playingCachedTrack = true;
            }
        }
        
        return playingCachedTrack;
    }
    
    /**
     * Moves the playlist's current index to position first. Then, only if the adapter has an item
     * there and the service is connected, it hands the playlist to the service and starts it with
     * the play action and the index in TRACK_INDEX. The index move stays even when nothing is
     * started.
     */
    final void playTrack(final int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        final AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.applyChanges();
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            startIntent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Drops the cached title view so the next status update looks it up again.
            titleView = null;
            // Starting the service does not connect the activity to it, so an unbound activity
            // also binds with the same intent. bindRequested keeps onStart from binding a second
            // time while this connection is pending.
            if (!bound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, 
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Update the playlist in the activity and the service
    void updatePlaylist(Playlist newPlaylist) {
        // Does nothing without a connected service and a new playlist. If the service holds a
        // different playlist, the method returns before touching the service. Otherwise, when the
        // service had a playlist, newPlaylist takes over that playlist's listener. Every path that
        // gets this far installs newPlaylist in the service and applies the change.
        if (audioService != null && newPlaylist != null) {
            // See if the audio service's playlist needs to be updated
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // isIdentical compares against the activity's field. The receivers set
                // activity.playlist to newPlaylist before calling, so this is true when the
                // service already holds that object, and then only the playback state is copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Get the current track in the service
                        int currentTrack = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only when newPlaylist holds the
                        // service's current item there. Otherwise the item is looked up in
                        // newPlaylist, first by item and then by file name. A result of -1 leaves
                        // newPlaylist's current index unchanged.
                        if (currentTrack == -1 || !AudioItem.isSameItem(
                                newPlaylist.getItem(currentTrack),
                                audioService.getCurrentItem())) {
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                // Try to look up the track index using the
                                // track itself
                                currentTrack = newPlaylist.indexOf(serviceItem);
                                // For example, suppose the service is on index 3, newPlaylist
                                // holds a different item at 3, and the service's item sits at 5.
                                // indexOf gives 5, so the new playlist moves to 5. If neither the
                                // item nor its URI is found, the result is -1.
                                if (currentTrack == -1) {
                                    // Try to look up the track index using the
                                    // file name
                                    currentTrack = newPlaylist.indexOfUri(
                                            serviceItem.getUri());
                                }
                            }
                            else {
                                currentTrack = -1;
                            }
                        }
                        
                        // Set the current track in the new playlist
                        if (newPlaylist.isValidIndex(currentTrack))
                            newPlaylist.setCurrentIndex(currentTrack);
                    }
                    else {
                        // newPlaylist and servicePlaylist differ, ignore
                        return;
                    }
                }

                // Set the new playlist state
                newPlaylist.setListener(audioService.getListener());
            }
            // Also reached when the service had no playlist; newPlaylist is then installed without
            // taking a listener from it.
            audioService.setPlaylist(newPlaylist);
            audioService.applyChanges();
        }
    }
    
    /**
     * True only when both the service and the playlist exist and the service holds this same
     * playlist. The previous and next controls use it to choose between sending a service command
     * and moving the local index.
     */
    final boolean isPlaylistActive() {
        boolean hasService = audioService != null,
                hasServiceAndPlaylist = hasService && playlist != null;
        boolean isActive = false;
        if (hasServiceAndPlaylist) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isActive;
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toast text. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }

        return name;
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards, then shows refresh progress. The manager receives a fresh playlist carrying the
     * current shuffle and repeat modes; no tracks are added here.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio60094_PlaylistManager.class);
        
        // Use a new playlist object for the playlist manager
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setName("Audio60094/playlist_458314_454869_60094")
                .setSource(PlaylistSource.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        
        // A null build result skips the request, shows an error toast, and redraws the list with
        // the current playlist.
        if (newPlaylist != null) {
            // The playlist travels through the manager's static slot rather than the intent. It is
            // placed there before startService, so it is in place before the request can be
            // handled.
            Audio60094_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio60094_track_files);
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio60094_track_titles);
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio60094_track_descriptions);
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                    R.array.Audio60094_track_types);
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", 
                    "Audio60094_playlist.json");
            intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                    true);
            startService(intent);
            
            showRefreshProgress();
        }
        else {
            // Error -- could not expand playlist
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            
            // Update list with the current playlist
            updateListView(getListView());
        }
    }

    /**
     * Stores the first visible row and the top edge of the first child in pixels, or 0 when no
     * child is laid out. The top is negative when that row is partly scrolled off; for example,
     * row 12 with 30 pixels above the list is saved as 12 and -30.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(K_LIST_INDEX, index);
                editor.putInt(K_LIST_TOP, top);
                editor.commit();
            }
        }
    }
    
    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * request, which names the same JSON file as load and expand. onStop calls it only for an
     * expandable playlist while the manager is neither saving nor expanding.
     */
    final void savePlaylistState() {
        Intent intent = new Intent(
                "com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.action.SAVE", null,
                this, Audio60094_PlaylistManager.class);
        intent.putExtra(
                "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", 
                "Audio60094_playlist.json");
        Audio60094_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the stored enum name, with OFF as the default, so every screen sharing this
     * preferences file sees the same repeat mode. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned. A stored name that is not a RepeatMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString(
                    "REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
            
        return mode;
    }

    /**
     * Returns SEQUENTIAL, which onCreate and expandPlaylist pass to PlaylistBuilder.
     */
    final ShuffleMode getShuffleMode() {
        final ShuffleMode mode;
        mode = ShuffleMode.SEQUENTIAL;
        
        if (mode == null) {
            if (playlist != null)
                return playlist.getShuffleMode();
            else if (audioService != null)
                return audioService.getShuffleMode();
            else
                return ShuffleMode.SEQUENTIAL;
        }
        else {
            return mode;
        }
    }
    
    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; when no manager is
     * returned, the device counts as having telephony. The result decides whether the ringtone
     * entry is offered and whether setting a ringtone is refused.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) 
                getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        
        return hasTelephony;
    }
    
    /**
     * Chooses the share text in this order. First, when the service is active, the service's
     * now-playing text (skipping the no_track placeholder), with a remote current item's URI
     * appended. Otherwise, a description of the playlist's current item. Last, when both give
     * nothing, the listening_to text with the app name for themeId. For example, now-playing text
     * "Song" on a remote item gives the listening_to text for "Song", a space, then the URI.
     */
    private Intent createShareIntent() {
        String text = "";
        if (audioService != null && audioService.isActive()) {
            // Try to get share text from the current track
            String description = audioService.getNowPlayingText();
            if (description != null && description.length() > 0 
                    && !description.equals(
                            getString(R.string.no_track))) {
                text = getString(R.string.listening_to, description);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (text.length() > 0)
                    text += " ";
                text += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            text = describeItem(item);
        }
        
        if (text.length() == 0) {
            // Fall back to the theme name
            text = getString(R.string.listening_to, 
                    AudioUtils.getAppName(this, themeId));
        }
        
        // Create the share intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        
        return intent;
    }

    /**
     * Replaces the refresh action with an indeterminate progress view. refreshItem is null until
     * onCreateOptionsMenu has run, so an earlier request is remembered in startProgressOnReady and
     * applied when the menu is built. The flag is also saved with the instance state, so the
     * request survives recreation.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }
        else {
            // Start the progress once the menu is ready
            startProgressOnReady = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later onCreateOptionsMenu does
     * not restart the progress.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressOnReady = false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, 
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        // ActivityTracker hears of the back press before the default handling finishes the
        // activity.
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            
            if (id == R.id.play) {
                // Play first pushes the activity's playlist into the service, so the service plays
                // this list. It then starts at the playlist's current index, or 0 when there is no
                // playlist. With no service connected, the tap is ignored, as it is for pause and
                // stop.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.applyChanges();
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE",
                            1);
                    startService(startIntent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the command goes to the service. Otherwise
                // only the local current index moves and the adapter is told to redraw; no
                // playback starts.
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    // Activity changes the playlist, so we need to notify the
                    // list adapter
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    // Error -- no playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors previous, with the local move recorded as a manual advance.
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    // Activity changes the playlist, so we need to notify the
                    // list adapter
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    // Error -- no playlist
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    ShuffleMode mode = ShuffleMode.SHUFFLE;
                    String msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                    String msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap cycles the stored mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast for the new mode. For example, a tap in ONE_TRACK switches to
                // ALL_TRACKS and shows repeating_all_songs.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item ID holds the row position from when the menu was built, and positionOffset is added
     * to it here. An ID of -1 or an unknown group goes to the superclass. Every known group
     * returns true, even when a disabled flag or a missing playlist or service makes it do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(
            android.view.MenuItem item) {
        boolean handled = true;
        
        int position = item.getItemId();
        if (position != -1) {
            position += positionOffset;
            switch (item.getGroupId()) {
            case CONTEXT_GROUP_RINGTONE_ID:
                if (ringtoneEnabled)
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION_ID:
                if (notificationEnabled)
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM_ID:
                if (alarmEnabled)
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            // Builds the same kind of text as the share menu action, but for the pressed row
            // rather than the current track, then starts ACTION_SEND with it directly.
            case CONTEXT_GROUP_SHARE_ID:
                if (shareEnabled) {
                    String text;
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null) {
                            text = describeItem(selectedTrack);
                            if (text.length() == 0) {
                                // Fall back to the theme name
                                text = getString(R.string.listening_to,
                                        AudioUtils.getAppName(this, themeId));
                            }

                            // Create the share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            // Error -- could not get selected track
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Error -- no playlist
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case CONTEXT_GROUP_TRACK_INFO_ID:
                // Get track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        // Only records the item and shows the progress dialog. onPrepareDialog for
                        // GETTING_TRACK_INFO_DIALOG reads trackInfoItem and starts the lookup
                        // itself.
                        trackInfoItem = selectedItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            // Downloads rows that are downloadable and not live streams. The download goes through
            // the cache service when it is connected, otherwise through a DOWNLOAD intent carrying
            // the URI and an autoplay flag, which is true in this group and false in the next.
            case CONTEXT_GROUP_AUTOPLAY_DOWNLOAD_TRACK_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                        // Download track
                        if (cacheService != null) {
                            cacheService.download(track.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", track.getUri());
                            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case CONTEXT_GROUP_DOWNLOAD_TRACK_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.getTrackType().isLiveStream()) {
                        // Download track
                        if (cacheService != null) {
                            cacheService.download(track.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", track.getUri());
                            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // This group cancels the row's download, and only when the cache service is connected.
            // Unlike download and delete, it has no intent fallback.
            case CONTEXT_GROUP_START_TRACK_ID:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Cancel the track's download
                        cacheService.cancelDownload(track.getUri());
                    }
                }
                break;
            case CONTEXT_GROUP_PLAY_TRACK_ID:
                // Play selected track
                playTrack(position);
                break;
            // Playing a cached row goes through the same playTrack call as a normal play.
            case CONTEXT_GROUP_PLAY_CACHED_TRACK_ID:
                playTrack(position);
                break;
            // Pause and stop act only when the pressed row is the current track of the playlist
            // the service holds; for any other row they do nothing.
            case CONTEXT_GROUP_PAUSE_CURRENT_TRACK_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Pause the current track
                    audioService.applyChanges();
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), 
                            null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_GROUP_STOP_CURRENT_TRACK_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // Stop audio service
                    audioService.applyChanges();
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass()));
                }
                break;
            // Eject resets the pressed row. If the row is the service's current track, the service
            // is released. When the cache service is connected, the cached progress for the row's
            // URI is also set to 0, whether or not the row was current. The adapter is refreshed
            // only when something was reset.
            case CONTEXT_GROUP_EJECT_CURRENT_TRACK_ID:
                if (audioService != null && playlist != null) {
                    boolean updateCurrentTrackState;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Current track is the selected track, reset it
                        audioService.applyChanges();
                        audioService.setAutoStart(false);
                        audioService.release();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        updateCurrentTrackState = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        updateCurrentTrackState = true;
                    }
                    else {
                        updateCurrentTrackState = false;
                    }
                    
                    if (updateCurrentTrackState) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the row's cached copy through the cache service, or, when it is not
            // connected, with a DELETE intent carrying the URI.
            case CONTEXT_GROUP_REMOVE_DOWNLOADED_TRACK_ID:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Remove downloaded track
                        if (cacheService != null) {
                            cacheService.deleteCached(track.getUri());
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE", 
                                    null, getApplicationContext(), 
                                    AudioCacheService.class);
                            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", track.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    /**
     * Sets up the layout, theme, action bar and background, restores saved state, then obtains the
     * playlist. If the playlist manager is busy, the screen waits for its broadcast. An expandable
     * playlist is loaded from the manager's file. Any other playlist is built from the resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // themeId is resolved only once; a value already set is kept.
        if (themeId == -1) {
            themeId = AudioUtils.getThemeId(this);
        }
        
        // Customize action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            AudioUtils.styleActionBar(actionBar, false, 
                    actionBarStyler.getStyle(this, "classic"));
            AudioUtils.applyTheme(this, actionBar, themeId);
        }
        
        // Set up list view
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // Set background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BitmapHelper.setImage(backgroundImage, getResources(),
                    R.drawable.audio60094_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }
        
        // Restore saved state
        final boolean dialogPending;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(K_SHOWING_TRACK_INFO);
            // A saved trackInfoItem means a lookup was under way. Either that or an open info
            // dialog counts as a pending dialog.
            dialogPending = (trackInfoItem = savedInstanceState.getParcelable(
                    K_GETTING_TRACK_INFO)) != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(K_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(K_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(K_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(K_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(K_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(K_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(K_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(K_SERVICE_STATUS);
            if (statusText != null)
                setStatusText(statusText);
            startProgressOnReady =
                savedInstanceState.getBoolean(K_START_PROGRESS_WHEN_READY);
            needRefreshAction =
                savedInstanceState.getBoolean(K_NEED_REFRESH_ACTION);
            playlistExpandable =
                savedInstanceState.getBoolean(K_PLAYLIST_EXPANDABLE);
        }
        else {
            dialogPending = false;
        }
        
        // While the manager is loading or expanding, no new request is made. The result arrives
        // later through the playlist receiver registered in onStart.
        boolean playlistManagerActive = 
                Audio60094_PlaylistManager.isLoadingOrExpanding(this); 
        // Set up playlist
        pendingAutoPlay = false;
        if (!playlistManagerActive) {
            // Expandable playlists are loaded through the manager instead of being built here, and
            // the refresh action is turned on for them.
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio60094_track_types, 
                    R.array.Audio60094_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, or no cache if a track info dialog is pending
                requestPlaylistLoad(
                        !showingTrackInfo && !dialogPending
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L);
            }
            else {
                // Build the playlist from the track resources
                playlist = new PlaylistBuilder(this)
                    .setName("Audio60094/playlist_458314_454869_60094")
                    .setTracks(this, 
                            R.array.Audio60094_track_files, 
                            R.array.Audio60094_track_titles, 
                            R.array.Audio60094_track_descriptions, 
                            R.array.Audio60094_track_types)
                    .setSource(PlaylistSource.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(this.getClass().getName())
                    .build();
                updateListView(listView);
            }
        }
        else {
            // A fresh start computes the flags here. A restart keeps the values read from the
            // bundle above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio60094_track_types, 
                        R.array.Audio60094_track_files);
            }
            
            // Progress is shown only for an expansion; a load in progress shows none.
            if (Audio60094_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, 
                (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.applyTheme(this);
        
        final WindowManager manager = 
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        if (display != null) {
            // onPause compares against this starting rotation.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Offers actions only for a row that maps to a valid playlist index once positionOffset is
     * added. The item ID stores the unadjusted position, which onContextItemSelected offsets. The
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int position = info.position + positionOffset;
        
        if (playlist != null && playlist.isValidIndex(position)) {

            final AudioItem selectedTrack = playlist.getItem(position);
            
            if (selectedTrack != null)
                menu.setHeaderTitle(selectedTrack.getTitle());
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
    
            if (ringtoneEnabled) {
                if (hasTelephony())
                    menu.add(CONTEXT_GROUP_RINGTONE_ID, info.position, 0,
                            R.string.audio_context_menu_ringtone);
            }
    
            if (notificationEnabled)
                menu.add(CONTEXT_GROUP_NOTIFICATION_ID, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
    
            if (alarmEnabled)
                menu.add(CONTEXT_GROUP_ALARM_ID, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
    
            if (shareEnabled)
                menu.add(CONTEXT_GROUP_SHARE_ID, info.position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset. GETTING_TRACK_INFO_DIALOG is an indeterminate
     * progress dialog whose cancel listener is given this activity. Unknown IDs go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        switch (id) {
        case ABOUT_DIALOG: {
            dialog = AboutDialogHelper.createAboutDialog(this);
            break;
        }
        case TRACK_INFO_DIALOG:
            // Inflate our custom layout
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
            
            // Build the dialog
            AlertDialog.Builder builder = 
                new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                        new PlayerOkListenerB(this))
                .setOnCancelListener(new PlayerCancelListenerB(this));
    
            // Create the dialog
            dialog = builder.create();
            break;
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new TaskCancelListenerB(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * Inflates the list menu, then the default menu. The share provider gets an intent built now,
     * so its text reflects the track at the time the menu is created. The refresh item is kept
     * only when needRefreshAction is set, and any progress request made before the menu existed is
     * applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater mi = getSupportMenuInflater();
        
        mi.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareMenuEnabled) {
            // Set up share action provider
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = 
                        (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        mi.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
                showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops playback unless the activity is being destroyed for a configuration change, cancels
     * any lookup, and drops the service reference and the background drawables. On a configuration
     * change retainingInstance is set, so playback keeps running while the activity is rebuilt.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        
        super.onDestroy();

        if (audioService != null && !retainingInstance
                && audioService.isPlaying()) {
            
            Intent startIntent = new Intent(audioService.getStopAction(), 
                    null, this, audioService.getClass());
            startService(startIntent);
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
            long id) {
        // A tap plays the row. Positions that become negative after the offset are ignored.
        final int adjustedPosition = position + positionOffset;   // Adjust the position
        if (adjustedPosition >= 0)
            playTrack(adjustedPosition);
        
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items left unhandled here go to AudioUtils.handleMenuItem and then to the superclass, in
     * that order. The repeat items count as handled only when a playlist exists, and they then
     * change the mode without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        
        switch (item.getItemId()) {
        case R.id.stop:
        {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        case R.id.refresh:
        {
            saveListPosition();
            expandPlaylist();
            break;
        }
        case R.id.share:
            startActivity(createShareIntent());
            break;
        case R.id.shuffle_mode_on:
        {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off:
        {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }
        case R.id.repeat_mode_off:
            if (playlist != null)
                setRepeatMode(RepeatMode.OFF, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            else
                handled = false;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            }
            else
                handled = false;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        default:
            handled = false;
            break;
        }
        
        return handled || AudioUtils.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // While the service is playing, playback is stopped when the display rotation still equals
        // the one recorded in onCreate. A pause caused by rotation therefore keeps the audio
        // running, while other pauses stop it. If no display is found, nothing is stopped. The
        // list position is saved on every pause, and retainingInstance is reset.
        ActivityTracker.onPause(this);
        super.onPause();
        
        if (audioService != null && audioService.isPlaying()) {
            final WindowManager manager = 
                    (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            final Display display = manager.getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                // Stop playback unless the activity is only being rotated
                if (lastRotation == rotation) {
                    Intent startIntent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
        }
        
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For TRACK_INFO_DIALOG, the stored info is filled in only while showingTrackInfo is set
        // and the view exists. For GETTING_TRACK_INFO_DIALOG, a background lookup starts for
        // trackInfoItem, and a listener built with this activity and the item receives the result.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                
                // Set title text
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }
                
                // Set artist text (if any)
                View heading = trackInfoView.findViewById(R.id.artist_heading),
                        line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider line and text together, or hides
                // all three when the value is null or empty. The album, year, shoutcast and
                // description fields below repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                
                // Set album text (if any)
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Set year text (if any)
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Set Shoutcast text (if any)
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Set description text (if any)
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new ScrollToPositionTaskB(this, 
                                    scrollView));
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Chooses the loader by the kind of item. A live stream goes to RemoteTrackLoader
                // with its URI, an asset goes to MetadataRetrievalTask with an opened file
                // descriptor, and any other local track goes to LocalTrackLoader with its URI.
                if (item.getTrackType().isLiveStream()) {
                    // Stream
                    trackInfoItem = item;
                    MetadataRefreshListener listener = 
                            new MetadataRefreshListener(this, item);
                    RemoteTrackLoader task = new RemoteTrackLoader(listener);
                    trackInfoTask = task;
                    task.execute(new String[] { item.getUri() });
                }
                else {
                    // Local track
                    trackInfoItem = item;
                    LyricsRefreshListener listener = 
                            new LyricsRefreshListener(this, item);
                    if (item.isAsset()) {
                        MetadataRetrievalTask task = new MetadataRetrievalTask(listener);
                        trackInfoTask = task;
                        AssetManager assetManager;
                        try {
                            String filename = item.getUri();
                            // Null until a restarted screen has its playlist back; the asset is
                            // then not found.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // A folder is prefixed as "folder/name"; for example, folder "sounds"
                            // and "a.mp3" give "sounds/a.mp3".
                            if (folder != null && !"".equals(folder))
                                // Add folder to file name
                                filename = folder + "/" + filename;
                            assetManager = getAssets();
                            AssetFileDescriptor afd = 
                                    assetManager.openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new PlainTrackInfoApplier(this, item));
                            }
                        }
                    }
                    else {
                        LocalTrackLoader task = new LocalTrackLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.getUri() });
                    }
                }
            }
            else {
                // Error
                if (handler != null) {
                    // With no item to look up, an error toast task is posted rather than shown
                    // during dialog preparation.
                    handler.post(new PlainTrackInfoErrorToast(this));
                }
            }
        }
    }    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs before the menu is shown and checks the repeat submenu entry for the stored mode.
        // Any mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
        int id;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Acts only for an expandable playlist. A manager status of EXPANDED starts a new
        // expansion, SAVED starts a load that accepts a file up to one day old, and any other
        // status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = 
                    Audio60094_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // One day
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable(K_LIST_STATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Restore list view state
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        ActivityTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Nothing extra is retained. The call only marks that the activity is going away for a
        // configuration change.
        retainingInstance = true;
        
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the lookup item when present, the info dialog's strings and scroll
     * offset, the refresh flags and the status text. onCreate reads these back, except the list
     * state, which onResume applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save list state
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(K_LIST_STATE, listState);
        
        // Save dialog (if any)
        if (trackInfoItem != null)
            outState.putParcelable(K_GETTING_TRACK_INFO, trackInfoItem);
        
        // Save track info state
        outState.putBoolean(K_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info is showing. Otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            
            // Save scroll position
            final View scrollView = 
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(K_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // Save track info strings
        outState.putString(K_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(K_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(K_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(K_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(K_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(K_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        
        // Save whether to start update progress animation once the action bar
        // is up
        outState.putBoolean(K_START_PROGRESS_WHEN_READY,
                startProgressOnReady);
        
        // Save whether the refresh action should be visible
        outState.putBoolean(K_NEED_REFRESH_ACTION, needRefreshAction);
        
        // Save whether the playlist is expandable
        outState.putBoolean(K_PLAYLIST_EXPANDABLE, playlistExpandable);
        
        // Save service status text
        outState.putString(K_SERVICE_STATUS, statusText);
    }
    
    /**
     * Binds to the soundboard service at most once per start, using its START action, then
     * registers the three receivers. onStop undoes both, so each start pairs with one stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        
        AudioUtils.updateActionBar(getSupportActionBar(), themeId);

        // Get preferred playback source
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Connect to audio service
        if (!bound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            // bindRequested is set before binding, so playTrack does not bind again while this
            // connection is pending.
            Intent startIntent = new Intent(
                    "com.ixdenix.toquesparawhatsapp.soundboard.action.START", 
                    null, this, SoundboardService.class);
            startIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 
                    1);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for event broadcasts
        if (audioServiceReceiver == null) {
            // Each filter includes CATEGORY_DEFAULT, so only broadcasts with no category, or with
            // only that category, match.
            IntentFilter filter = new IntentFilter(
                    "com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio60094AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = 
                new IntentFilter("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio60094SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // The playlist receiver hears load, save, expand and error results from the manager,
            // including the results of requests made in onCreate, onRestart and the refresh
            // action.
            IntentFilter filter = new IntentFilter(
                    "com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio60094PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Save playlist state (if it's expandable and the playlist manager is
        // not busy)
        final boolean playlistManagerBusy =
            Audio60094_PlaylistManager.isSavingOrExpanding(this); 
        // The save is skipped while the manager is already saving or expanding, so no save request
        // is started on top of one still in progress.
        if (playlistExpandable && !playlistManagerBusy)
            savePlaylistState();

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        
        if (bound) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        titleView = null;
        seekBar = null;

        // Hiding the progress also clears startProgressOnReady, so a pending progress request is
        // dropped when the screen stops.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves the screen for another task, such as pressing Home. Playback
        // is stopped then, unless a configuration change is retaining the instance.
        if (audioService != null && !retainingInstance
                && audioService.isPlaying()) {
            
            final Intent startIntent = 
                new Intent(audioService.getStopAction(), 
                        null, this, 
                        audioService.getClass());
            startService(startIntent);
        }
    }
}
