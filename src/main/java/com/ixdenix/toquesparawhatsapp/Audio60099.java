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
 * List activity for one soundboard playlist. List rows map to playlist indices by adding
 * playlistOffset. The activity binds to SoundboardService and registers three broadcast receivers
 * in onStart, and releases all of them in onStop. While a playlist load is pending, playlist stays
 * null.
 */
public class Audio60099 extends SherlockListActivity implements View.OnClickListener {
    private static boolean debugMode = true;
    
    /**
     * The theme provider.
     */
    private static ActionBarStyler actionBarStyler = new ActionBarStyler();

    /**
     * The current theme ID.
     */
    int themeId = -1;

    /**
     * The type of player (local vs. stream).
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;

    /**
     * Whether the activity is showing track information.
     */
    boolean showingTrackInfo;
    
    /**
     * The text view used for displaying status information.
     */
    private TextView titleView;
    
    /**
     * The text view used for displaying the current element's play time.
     */
    TextView currentTimeView;

    /**
     * The seek bar.
     */
    SeekBar seekBar;
    
    /**
     * A toast to display status information.
     */
    private Toast statusToast = null;

    /**
     * The track information view.
     */
    private View trackInfoView;
    
    /**
     * The scroll Y coordinate for the track info view.
     */
    int trackInfoScrollY;
    
    /**
     * The track title, used for current state.
     */
    String trackInfoTitle;
    
    /**
     * The album, used for current state.
     */
    String trackInfoAlbum;
    
    /**
     * The track artist, used for current state.
     */
    String trackInfoArtist;
    
    /**
     * The track year, used for current state.
     */
    String trackInfoYear;
    
    /**
     * The track shoutcast attribute, used for current state.
     */
    String trackInfoShoutcast;
    
    /**
     * The track description, used for current state.
     */
    String trackInfoDescription;
    
    /**
     * The pending track info.
     */
    AudioItem pendingTrackInfoItem;
    
    /**
     * The asynchronous task for retrieving track information.
     */
    TrackInfoLoadTask trackInfoTask;
    
    /**
     * The playlist.
     */
    Playlist playlist;
    
    /**
     * A background task, cancelled when the activity stops.
     */
    private BackgroundTask loadTask;

    BackgroundTask pendingTask;
    
    /**
     * Whether playback may need to start when the list view is next updated.
     */
    boolean pendingAutoPlay;
    
    /**
     * Whether the activity instance is to be retained 
     * due to a runtime reconfiguration (e.g. screen rotation).
     */
    private boolean retainedInstance;
    
    /**
     * The parcelable for the list view state.
     */
    private Parcelable listState;
    
    /**
     * The refresh action menu item.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Whether we have a pending progress request.
     */
    private boolean progressPending;
    
    /**
     * Whether the playlist can be refreshed when the user taps the Refresh action.
     */
    private boolean needRefreshAction;
    
    /**
     * Whether the playlist can be expanded.
     */
    private boolean playlistExpandable;
    
    boolean playlistLoading = false;
    
    /**
     * The handler for running UI-related runnables. 
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * The initial rotation.
     */
    private int initialRotation = -1;
    
    /**
     * The file used for storing the playlist. 
     */
    private static final String PLAYLIST_FILENAME = "Audio60099_playlist.json";
    
    /**
     * The background image view.
     */
    private ImageView backgroundImage;

    /**
     * The current playlist offset.
     */
    private int playlistOffset;

    /**
     * The audio service.
     */
    AudioService audioService;

    boolean cacheServiceBound;
    
    /**
     * The audio cache service.
     */
    AudioCacheService audioCacheService;
    
    /**
     * The status text.
     */
    private String statusText;

    /**
     * The connection to the audio service.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection4(this);
    
    private ServiceConnection cacheConnection;

    private AudioCacheStore audioCache;

    Runnable refreshRunnable;

    /**
     * Whether the playback service is bound.
     */
    boolean serviceBound = false;

    /**
     * Whether we requested a bind to the service.
     */
    private boolean bindRequested = false;
    
    /**
     * Whether the ringtone option is enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    
    /**
     * Whether the notification sound option is enabled.
     */
    private boolean notificationMenuEnabled = true;
    
    /**
     * Whether the alarm sound option is enabled.
     */
    private boolean alarmMenuEnabled = true;
    
    /**
     * Whether the share option is enabled.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Whether the share action is enabled.
     */
    private boolean shareActionEnabled = true;

    /**
     * The AudioService receiver.
     */
    private Audio60099AudioServiceReceiver audioServiceReceiver;

    /**
     * The SetRingtoneService receiver.
     */
    private Audio60099SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The playlist manager receiver.
     */
    private Audio60099PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Whether the telephony feature is supported.
     * 
     * @return Whether the telephony feature is supported
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so the ringtone option is not
        // hidden in that case. Only PHONE_TYPE_NONE returns false.
        if (tm == null) return true;
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Builds the track label for the specified playlist item.
     * 
     * @param item the audio item
     * 
     * @return The track label
     */
    private String buildTrackLabel(AudioItem item) {
        // A label that is not empty is formatted with listening_to; an empty one, as for a null
        // item, stays empty.
        String trackLabel = "";
        if (item != null) {
            trackLabel = item.getTitle();
            if ((trackLabel != null) && (trackLabel.length() > 0)) {
                // get the album, artist(s), and year (if any) 
                boolean gotAlbum = false;
                boolean gotArtists = false;
                boolean gotDate = false;
                String album = item.getAlbum();
                if ((album != null) && (album.length() > 0)) {
                    gotAlbum = true;
                }
                String artist = item.getArtist();
                if ((artist != null) && (artist.length() > 0)) {
                    gotArtists = true;
                }
                String year = item.getYear();
                if ((year != null) && (year.length() > 0)) {
                    gotDate = true;
                }
                
                // if we got anything in addition to the track title,
                // add the information to the track label
                if (gotAlbum || gotArtists || gotDate) {
                    // Only the non-empty parts go in the parentheses, in the order album, artist,
                    // year. For example, title "Song" with album "A" and year "1999" gives "Song
                    // (A, 1999)", and with only an artist "B" it gives "Song (B)".
                    trackLabel += " (";
                    if (gotAlbum) {
                        trackLabel += album;
                        if (gotArtists) {
                            trackLabel += ", " + artist;
                        }
                        if (gotDate) {
                            trackLabel += ", " + year;
                        }
                    } else if (gotArtists) {
                        trackLabel += artist;
                        if (gotDate) {
                            trackLabel += ", " + year;
                        }
                    } else if (gotDate) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                
                // add the source, if any
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.getUri();
                }
            } else {
                // Without a title, album, artist and year are ignored and the label is just the
                // source, or empty when there is none.
                String source = item.getUri();
                if ((source == null) || (source.length() <= 0)) {
                    trackLabel = "";
                } else {
                    trackLabel = item.getUri();
                }
            }
        }
        return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
    }
    
    /**
     * Sets the ringtone of the specified type.
     * 
     * @param index the index
     * @param type the ringtone type
     */
    private void setRingtone(int index, int type) {
        // check if the external storage volume is mounted
        String state = Environment.getExternalStorageState(); 
        // Each check shows a long toast and returns, in this order: storage mounted, playlist
        // present, valid index, not live, telephony for TYPE_RINGTONE. Only when all pass is
        // SetRingtoneService started. The type must be one of the three handled by
        // getRingtoneTypeName, because the storage and live toasts call it and it throws for any
        // other value.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, 
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)
                ),
                Toast.LENGTH_LONG).show();
            return;
        }
        
        // check if a playlist is defined
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        
        // check if the item at the specified index is valid
        AudioItem item = playlist.isValidIndex(index) ? 
            playlist.getItem(index) :
            null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        
        // check if the item is live; if so, do not allow the ringtone to be changed
        if (item.getTrackType().isLiveStream()) {
            Toast.makeText(this,
                    getString(
                        R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // check if a telephone is part of the phone, and we're setting the ringtone
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {            
            Toast.makeText(
                this, 
                R.string.unable_to_set_ringtone_on_wifi, 
                Toast.LENGTH_LONG).show();
            
            // bail
            return;
        }

        // create and launch the service intent
        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        // The item, the asset folder and the type travel as extras. setRingtoneReceiver listens
        // for the service's RINGTONE_SET and ERROR broadcasts.
        serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER",
                playlist.getFolder());
        serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Shows the playlist in the list view and restores the saved list position.
     * 
     * @param listView the list view
     */
    void updateListView(ListView listView) {
        // The adapter is created on the first call; later calls only swap its playlist. Afterwards
        // the position stored by saveListPosition is applied; with nothing stored, index 0 and
        // offset 0 show the top of the list.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60099));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // The sync runs once per request and pendingAutoPlay is cleared whether or not
            // playback started. Because && binds tighter than ||, a pending play always starts
            // track 0, and a pending start does so only for a different playlist.
            if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }
   
    /**
     * Called when the list view first starts.
     * 
     * @param savedInstanceState the saved instance state, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The content view must exist before getListView and findViewById. The
        // theme id must be resolved before the action bar is styled. Saved state must be read
        // before the playlist decision, because the track info fields choose the load's maximum
        // age.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // resolve the theme, if not done yet
        if (themeId == -1) {
            // -1 means not resolved yet. The value lives only as long as this instance.
            themeId = AudioUtils.getThemeId(this);
        }
        
        // apply any additional styling to the action bar
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // set the base theme
            AudioUtils.styleActionBar(bar, false, actionBarStyler.getStyle(this, "classic"));

            // check if we need to set a custom background
            AudioUtils.applyTheme(this, bar, themeId);
        }

        // we use a context menu for track operations, so register this view with it
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        // set the background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BitmapHelper.setImage(backgroundImage, 
                getResources(), 
                R.drawable.audio60099_background_image);
        }
        
        // apply frosting to the background image
        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null) {
            // ARGB colour: alpha 0x7f (127 of 255, about half opacity) over a dark gray, laid over
            // the background image.
            backgroundFrosting.setBackgroundColor(0x7f333333);
        }
        
        // check if we need to restore the activity state
        if (savedInstanceState != null) {
            // yup
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState. A missing key yields
            // false, null or 0.
            pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Reapplies the last status text shown before the activity was recreated.
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // we don't need to synchronize the playlist, yet
        pendingAutoPlay = false;

        // check if we're in the middle of playlist loading; if so, then just
        // leave the playlist field set to null (which is a "loading" indicator),
        // and let the playlist receiver initialize it when the loading completes
        if (!Audio60099_PlaylistManager.isLoading(this)) {
            // is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, 
                    R.array.Audio60099_track_types,
                    R.array.Audio60099_track_files);
            
            // check the playlist type
            if (playlistExpandable) { 
                // yup; load the playlist
                needRefreshAction = true;
                // A zero maximum age, used while track info is shown or pending, forces a fresh
                // load. Otherwise stored data up to one day old (86,400,000 ms) is accepted.
                long maxAgeMillisecs = (showingTrackInfo || (pendingTrackInfoItem != null)) ?
                        0 :
                        (DateUtils.DAY_IN_MILLIS);
                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
                // in PlaylistManagerReceiver; until then playlist stays null.
                loadPlaylist(maxAgeMillisecs);
            } else { 
                // nope; load the static playlist now          
                playlist = new PlaylistBuilder(this).
                    setName("Audio60099/playlist_458314_454869_60099").
                    setTracks(this, 
                        R.array.Audio60099_track_files,
                        R.array.Audio60099_track_titles,
                        R.array.Audio60099_track_descriptions,
                        R.array.Audio60099_track_types).
                    setSource(PlaylistSource.MANUAL).
                    setShuffleMode(getShuffleMode()).
                    setRepeatMode(getRepeatMode()).
                    setOwner(getClass().getName()).
                    build();
                // The static playlist is complete at this point, so the list is filled here rather
                // than by the receiver.
                updateListView(listView);
            }
        } else {
            // playlist loading pending; if there is no saved state, inspect the
            // playlist to determine if we should show the Refresh action
            if (savedInstanceState == null) {
                // Only without saved state; otherwise the flags restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio60099_track_types,
                        R.array.Audio60099_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // if an expansion is pending, then put up a progress window
            if (Audio60099_PlaylistManager.isExpanding(this)) {
                // If the refresh item does not exist yet, showProgress only records the request
                // and onCreateOptionsMenu shows it later.
                showProgress();
            }
        }
        
        // set volume controls so that pressing the Volume buttons controls
        // the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // tell the activity tracker that we're entering the layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
        ActivityTracker.onCreate(this, layout);
        
        // if a theme is defined, apply it
        ThemeHelper.applyTheme(this);

        // determine the initial orientation
        final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // initialRotation is compared in onPause to tell a rotation apart from leaving the screen.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Called to create the context menu for a list item.
     * 
     * @param menu the context menu
     * @param view the view
     * @param menuInfo the menu info
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu item ids carry the list position, not the playlist index; onContextItemSelected
        // adds playlistOffset again. Group ids 1 to 4 pick the operation and must match the cases
        // there. The cast assumes the menu is registered only for the list view. No items are
        // added when the index is outside the playlist.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + playlistOffset;
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Hidden without telephony, matching the refusal in setRingtone.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Playback is stopped only when the instance is not kept for a configuration change.
        // retainedInstance is set in onRetainNonConfigurationInstance, which runs before
        // onDestroy.
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if ((audioService != null) && !retainedInstance) {
            // if media playback is continuing, stop playback 
            if (audioService.isActive()) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
        // Cancelling here keeps a finished lookup from calling back into a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // Dropping both drawables releases the background bitmap together with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Called when a list item is clicked.
     * 
     * @param l the list view
     * @param v the current item 
     * @param position the position of the item that was clicked
     * @param id the row ID
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // attempt to play the track at the specified index
        int index = position + playlistOffset;
        // Negative indices are ignored.
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Called when the activity is being stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        // Only expandable playlists are saved, and never while a save is already running.
        if (playlistExpandable) {
            // save the potentially modified playlist
            if (!Audio60099_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        
        // cancel any running task to prevent memory leaks
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // unbind from the services, if we are still bound to them
        if (serviceBound) {
            // bindRequested is cleared along with serviceBound so that the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // unregister the AudioService receiver
        if (audioServiceReceiver != null) {
            // Every receiver registered in onStart is unregistered here and its field set to null.
            // Unregistering the same receiver twice throws IllegalArgumentException, and the null
            // lets onStart register a fresh one.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        // stop listening for ringtone set events

        if(setRingtoneReceiver != null){

            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // stop listening for playlist loaded events
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // clear the current views
        titleView = null;
        seekBar = null;
    
        // lose the wait cursor (if hung around)
        hideProgress();
        // tell the activity tracker that we're leaving
        ActivityTracker.onStop(this);
    }
    
    /**
     * Called just before the activity becomes the background activity.
     */
    @Override
    protected void onUserLeaveHint() {
        // Runs when the user leaves on purpose, e.g. with Home, and stops active playback unless
        // the instance is retained.
        if ((audioService != null) && !retainedInstance) {
            // if an audio track is currently playing, stop 
            // playback unless we are retaining the activity instance
            if (audioService.isActive()) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        }
    }
    
    /**
     * Called when the activity is no longer visible.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The same rotation as at creation means this pause was not caused by rotating, so active
        // playback is stopped. After a rotation, the new instance compares against its own
        // starting rotation.
        if ((audioService != null) && audioService.isActive()) {
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            if (display != null) {
                if (initialRotation == display.getRotation()) {         
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);                
                }
            }
        }
        // Saved on every pause; updateListView restores it.
        saveListPosition();
        // Cleared on each pause. During a configuration change, onRetainNonConfigurationInstance
        // runs after this and sets the flag again before onDestroy reads it.
        retainedInstance = false;  
    }
       
    /**
     * Called when the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);

        // apply the theme
        AudioUtils.updateActionBar(getSupportActionBar(), themeId);

        // bind to the soundboard service
        playerType = PodcastPreferences.getPlaybackSource(this); 
        // bindRequested prevents a second bind while the first is still connecting. Both flags are
        // cleared in onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.ixdenix.toquesparawhatsapp.soundboard.action.START",  
                null,
                this,
                SoundboardService.class);
            bindIntent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 
                    1);
            // The service is created if needed; the connection result arrives through
            // audioServiceConnection.
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // register an AudioService receiver, if we don't already have one
        if (audioServiceReceiver == null) {
            // These five actions must match the strings AudioServiceReceiver compares against.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio60099AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // listen for ringtone sets

        if(setRingtoneReceiver == null){

            // These two actions must match those checked in SetRingtoneReceiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio60099SetRingtoneReceiver(this);

            if(setRingtoneReceiver != null){

                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // register a receiver to listen for playlist loaded events, if we don't
        // already have one
        if (playlistManagerReceiver == null) {
            // These five actions must match the strings PlaylistManagerReceiver compares against.
            IntentFilter intentFilter = new IntentFilter(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_LOADED");            
            intentFilter.addAction(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio60099PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Called when the activity is first restored.
     * 
     * Note: onResume() is always invoked after onRestoreInstanceState, so we treat this behavior
     * as though we are being restored.
     * 
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list view and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    /**
     * Called when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();        
        // Applied once and then cleared, so a later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Called on restart.
     * This is only called when the activity is stopped, not when it is paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. EXPANDED reruns the expansion, SAVED reloads with a
        // one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Audio60099_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity instance is retained across a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Tells onDestroy and onUserLeaveHint that this instance is being replaced by a
        // configuration change, so playback keeps going.
        retainedInstance = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Called when the activity is being destroyed, but will later be restored.
     * We use this to save the current activity state.
     * 
     * @param savedInstanceState the bundle used for storing the activity state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Also stored in the field, so onResume reapplies the same state if the activity resumes
        // without being recreated.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // Written only while a lookup is pending; onCreate then reads null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken only from a showing dialog. Otherwise the key is not written
        // and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Keys must match the reads in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Called when the user presses the Back key.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Called when a context menu item is selected.
     * The group ID identifies the operation, the item ID the list position.
     * 
     * @param item the menu item that was selected
     * 
     * @return True to handle the event completely, otherwise false
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position set in onCreateContextMenu, and -1 means the item
        // carries no position. Groups: 1–3 ringtone, notification and alarm; 4 share; 6 track
        // info; 11/12 download with or without autoplay; 13 cancel download; 14/15 play; 16 pause;
        // 17 stop; 18 clear progress; 19 delete cached file.
        boolean handled = false;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int index = itemId + playlistOffset;
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // The enabled flags are checked here as well as when the menu is built.
                    if (ringtoneMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String trackLabel = buildTrackLabel(selectedItem);
                                if (trackLabel.length() == 0) {
                                    trackLabel = getString(
                                        R.string.listening_to, 
                                        AudioUtils.getAppName(this, themeId)
                                    );
                                }
                                // Only the text label is shared, as plain text; no audio file is
                                // attached.
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
                            } else {
                                Toast.makeText(
                                    this, 
                                    R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // show the track information
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.getTrackType().isLiveStream();
                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to start the lookup.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // download the item, playing it when ready
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Only cacheable, non-live items are downloaded. Without a connected
                            // cache service, a DOWNLOAD intent with AUTOPLAY true starts the
                            // service instead.
                            if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.getUri(), false, true);
                                } else {
                                    // audio cache service not started; start it at this point
                                    Intent intent = new Intent(
                                        "com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD",  
                                        null,
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                    intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", 
                                        selectedItem.getUri());
                                    intent.putExtra(
                                        "com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY",
                                        true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    // download the item without playing it
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Same as group 11, but with AUTOPLAY false.
                            if (selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.getUri(), false, false);
                                } else {
                                    // audio cache service not started; start it at this point
                                    Intent intent = new Intent(
                                        "com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD",  
                                        null,
                                        getApplicationContext(), 
                                        AudioCacheService.class);
                                    intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", 
                                        selectedItem.getUri());
                                    intent.putExtra(
                                        "com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY",
                                        false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel the download
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Needs a connected cache service; otherwise nothing happens.
                            audioCacheService.cancelDownload(selectedItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    // check if a playlist is defined and that it is the current one;
                    // if not, do nothing
                    if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        // Acts only when this playlist is the service's and the index is its
                        // current track. The service is reset and autostart turned off before the
                        // pause intent.
                        audioService.applyChanges();
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    // check if a playlist is defined and that it is the current one;
                    // if not, do nothing
                    if ((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.applyChanges();
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18:
                    // clear the cached progress of the item
                    boolean gotItemToRefresh = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                            audioService.applyChanges();
                            audioService.setAutoStart(false);
                            // For the current track, playback state and queue are cleared, then
                            // the cached progress is set to 0. For other tracks only the progress
                            // is cleared, and only with the cache service connected.
                            audioService.release();
                            gotItemToRefresh = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                gotItemToRefresh = true;
                            }
                        }
                        if (gotItemToRefresh) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                // Rows are redrawn so the cleared progress shows.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // delete the cached file
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Without a connected cache service, a DELETE intent starts the
                                // service to do it.
                                audioCacheService.deleteCached(selectedItem.getUri());
                            } else {
                                // audio cache service not started; start it at this point
                                Intent intent = new Intent(
                                    "com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), 
                                    AudioCacheService.class);
                                intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", 
                                    selectedItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass.
                    handled = false;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Called to create the options menu.
     * 
     * @param menu The menu to create
     * 
     * @return a true value to have the menu displayed, otherwise false
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The soundboard menu is inflated before the default menu, and refresh is looked up after
        // the second inflate.
        MenuInflater inflater = getSupportMenuInflater();

        // show the repeat, shuffle, and autoplay menu options
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // set up the share action, if enabled; otherwise, remove the share option
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // The share intent is built from the current track when the menu is created and
                // stays fixed until the menu is created again.
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // show the default options (settings and such)
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is shown now.
            if (progressPending) {
                showProgress();
            }
        } else {
            refreshMenuItem = null;
            // With refreshMenuItem null, showProgress only records the request.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Called when the menu is prepared.
     * 
     * @param menu the options menu
     * 
     * @return true to display the menu, false to suppress it
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The mode comes from shared preferences through getRepeatMode, so the check mark reflects
        // the stored value.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        // do nothing
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when a menu item is selected.
     * 
     * @param item the item that was selected
     * 
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items not handled here go to AudioUtils.handleMenuItem, then to the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                // check if an audio service is defined; if so, stop it
                // from playing
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // save the current position and expand the playlist
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;               
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Ignored without a playlist; a null status means no toast.
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        } // switch
        if (!handled) {
            handled = AudioUtils.handleMenuItem(this, item);
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Called to create a dialog.
     * 0 is the about dialog, 2 the track info dialog, 3 the track info progress dialog.
     * 
     * @param id the dialog ID
     * 
     * @return the dialog to display
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // check the dialog constant
        Dialog dialog = null;
        // Dialog ids: 0 about, 2 track info, 3 progress while track info loads. Each dialog is
        // created once per id and reused; onPrepareDialog fills in what changes per showing.
        switch (id) {
            case 0:
                dialog = AboutDialogHelper.createAboutDialog(this);
                break;
            case 2:
                // Kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, 
                    null);
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(
                        android.R.string.ok, 
                        new TrackInfoOkListener(this)).
                    setOnCancelListener(
                        new Audio60099TrackInfoCancelListener(this)).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                    getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
     
                // set the progress listener, so that the user can cancel the
                // request via the Back key
                progressDialog.setOnCancelListener(new Audio60099ProgressCancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to prepare a dialog.
     * 
     * @param id the dialog ID
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field (artist, album, year, shoutcast, description) shows its heading,
        // line and text only when non-empty. Otherwise all three are GONE, so no empty section
        // remains.
        if (id == 2) {
            // Content is filled only while showingTrackInfo is true.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText!= null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll to the top runs after the new text has been
                            // laid out.
                            sv.post(new ScrollToTopRunnable(this, sv));
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Id 3 starts the lookup: live sources go to RemoteTrackLoader, asset items (isAsset)
            // to MetadataRetrievalTask, and other sources to LocalTrackLoader. trackInfoTask holds
            // the running task so onDestroy can cancel it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // get track info for live streams
                    pendingTrackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    RemoteTrackLoader loader = new RemoteTrackLoader(callback);
                    trackInfoTask = loader;
                    loader.execute(item.getUri());
                } else {
                    pendingTrackInfoItem = item;
                    TrackLoadCallback callback = new TrackLoadCallback(this, item);
                    if (item.isAsset()) {
                        MetadataRetrievalTask loader = new MetadataRetrievalTask(callback);
                        trackInfoTask = loader;
                        try {
                            String fileName = item.getUri();
                            // Null until a restarted screen has its playlist back; the asset is
                            // then not found.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // The asset path is folder/source, e.g. folder "sounds" and source
                            // "a.mp3" give "sounds/a.mp3". A null or empty folder uses the source
                            // alone.
                            if ((folder != null) && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);                    
                            loader.execute(fd);
                        } catch (IOException exception) {
                            // On failure, the pending state is cleared and the error is reported
                            // through a runnable posted to the main handler.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new TrackLoadErrorRunnable(this, item));
                            }
                        }
                    } else {
                        LocalTrackLoader loader = new LocalTrackLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(item.getUri());
                    }
                }
            } else {
                if (mainHandler != null) {
                    // With no pending item, TrackInfoErrorToast reports it on the main handler.
                    mainHandler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Saves the current list position.
     */
    private void saveListPosition() {
        // save the current list position
        int index = getListView().getFirstVisiblePosition();
        // Stores the first visible row and its pixel offset from the top, which is negative when
        // that row is partly scrolled off (e.g. index 5, top -20). With no rows, the offset is 0.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // commit writes synchronously, so the values are stored before the activity goes
                // away.
                editor.commit();
            }
        }
    }
    
    /**
     * Whether the current playlist is the same as the one playing;
     * e.g. does it have the same file names?
     */
    final boolean isCurrentPlaylistPlaying() {
        // False whenever the service is not connected or no playlist is loaded.
        return (audioService != null) && (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows the progress indicator.
     */
    private void showProgress() {
        // check if the menu item is defined
        if (refreshMenuItem != null) {
            // it is; start the progress indicator
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            // progressPending is saved in the bundle and consumed by onCreateOptionsMenu, so a
            // request made before the menu exists is not lost.
            progressPending = false;
        } else {
            // not defined yet; defer progress indication until later
            progressPending = true;
        }
    }

    /**
     * Hides the progress indicator.
     */
    final void hideProgress() {
        // Also clears a deferred request so the spinner does not appear later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }
    
    /**
     * Loads the playlist.
     * 
     * @param maxAgeMillisecs the maximum age for the data in milliseconds
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The load runs in Audio60099_PlaylistManager; PlaylistManagerReceiver handles its reply.
        Intent intent = new Intent(
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.LOAD",
            null,
            this,
            Audio60099_PlaylistManager.class);
        intent.putExtra(
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        intent.putExtra(
            "com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            maxAgeMillisecs);
        startService(intent);
    }
    
    /**
     * Saves the playlist.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
            "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.SAVE",
            null,
            this,
            Audio60099_PlaylistManager.class);
        intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The playlist goes through the manager's static slot because the intent carries only the
        // file name.
        Audio60099_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist.
     */
    final void expandPlaylist() {
        // formulate the intent and pass it off to the service
        Intent intent = new Intent(
                "com.ixdenix.toquesparawhatsapp.Audio60099.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio60099_PlaylistManager.class);
        // The new playlist has only a name, modes and tag. The track resource arrays are passed to
        // the service as ids instead of being read here.
        Playlist newPlaylist = new PlaylistBuilder(this).
            setName("Audio60099/playlist_458314_454869_60099").
            setSource(PlaylistSource.MANUAL).
            setShuffleMode(getShuffleMode()).
            setRepeatMode(getRepeatMode()).
            setOwner(getClass().getName()).
            build();
        if (newPlaylist != null) {
            Audio60099_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio60099_track_files); 
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio60099_track_titles);
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio60099_track_descriptions);
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio60099_track_types);
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", 
                PLAYLIST_FILENAME);
            intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
            startService(intent);
            // Hidden again on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
            showProgress();
        } else {
            // a playlist failed to be specified; output a toast
            Toast.makeText(
                this, 
                R.string.unable_to_expand_playlist, 
                Toast.LENGTH_LONG).show();
            
            // show the playlist as it is
            updateListView(getListView());
        }
    }

    /**
     * Gets the current shuffle mode.
     * 
     * @return the shuffle mode
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode =
                ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Gets the current repeat mode.
     * 
     * @return the repeat mode
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        // Stored under REPEAT_MODE in the same named preferences file that setRepeatMode writes,
        // defaulting to OFF. The stored text must be a RepeatMode name, or valueOf throws
        // IllegalArgumentException.
        SharedPreferences prefs = getSharedPreferences(
                "com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", 
                RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Sets the repeat mode and notifies the user of the status.
     * 
     * @param repeatMode the repeat mode
     * @param status the status to display (can be null)
     */
    private void setRepeatMode(RepeatMode repeatMode, String status) {
        // inform the AudioService of the change
        if (audioService != null) {
            // Service, playlist and preferences are all updated so getRepeatMode, which reads
            // preferences first, agrees with playback.
            audioService.setRepeatMode(repeatMode);
        }
        
        // update the playlist
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        
        // update our internal state
        SharedPreferences prefs = getSharedPreferences(
                "com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // check if we have a status message to display
        if ((status != null) && (status.length() > 0)) {
            // One toast is reused, so quick taps replace its text instead of queuing toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }
    
    /**
     * Sets the text view to display status information.
     * 
     * @param text the text to display
     */
    void setTitleText(String text) {
        // Stored even when no view exists yet; it is saved in the bundle and reapplied in
        // onCreate.
        statusText = text;
        if (titleView == null) {
            // titleView is set to null in onStop and playTrack, so it is looked up again here.
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    } 

    /**
     * Whether a cached file exists for the specified source.
     * 
     * @param uri the source
     * 
     * @return true if the cached file exists
     */
    boolean isCached(String uri) {
        // False without a cache service or with a null or empty uri; otherwise it checks whether
        // the cache file exists.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
            new File(audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * Gets the type name associated with a ringtone type constant.
     * 
     * @param type the ringtone type
     * 
     * @return the corresponding type name
     */
    private String getRingtoneTypeName(int type) {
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
                // Only the three RingtoneManager types are accepted.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }
    
    /**
     * Play the track at the specified position.
     * 
     * @param position the position
     */
    final void playTrack(int position) {
        // make the track the current one
        if (playlist != null) {
            // The playlist's current index changes even when the service is not connected.
            playlist.setCurrentIndex(position);
        }
        
        // get the track at the specified position
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item == null) return;
        
        if (audioService != null) {
            // update the service's idea of the playlist
            audioService.setPlaylist(playlist);
            
            // reset the service for the new track
            audioService.applyChanges();
            // The service gets this playlist and is reset before the play intent, so TRACK_INDEX
            // refers to this playlist.
            audioService.setAutoStart(false);
            
            // announce the new track
            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
            intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", position);
            startService(intent);
            // Looked up again on the next setTitleText.
            titleView = null;

            // bind to the service, if we are not already bound
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    
    /**
     * Creates a share intent.
     * 
     * @return the intent
     */
    private Intent createShareIntent() {
        String trackLabel = "";
        // Prefers the service's current track: listening_to with the track name (skipped when it
        // equals no_track), then its source. Without a service track, the playlist's current item
        // is used. With neither, the default name is used.
        if ((audioService != null) && audioService.isActive()) {
            String title = audioService.getNowPlayingText();
            if ((title != null) && (title.length() > 0) && 
                !title.equals(getString(R.string.no_track))) {
                trackLabel = getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if ((item != null) && item.isRemote()) {
                if (trackLabel.length() > 0) {
                    trackLabel += " ";
                }
                trackLabel += item.getUri();
            }
        } else {
            // -1 means the playlist has no current item.
            if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                trackLabel = buildTrackLabel(playlist.getCurrentItem());
            }
        }
        if (trackLabel.length() == 0) {
            trackLabel = getString(
                R.string.listening_to, 
                AudioUtils.getAppName(this, themeId)
            );
        }
    
        // create the intent
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
        return shareIntent;
    }
    
    /**
     * Called when a button is clicked.
     * 
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // check if an audio service is defined; if so, play the current track
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.applyChanges();
                Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
                // Uses the playlist's current index, or 0 without a playlist.
                intent.putExtra(
                    "com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", 
                    (playlist != null)? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 
                        1);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is the one playing, the service moves to the previous track.
            // Otherwise only the playlist's selection moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    this,
                    audioService.getClass());
                    startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Same rule as prev, in the other direction, with a MANUAL advance.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    this,
                    audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            String status = null;
            ShuffleMode mode = 
                getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                ShuffleMode.SHUFFLE :
                ShuffleMode.SEQUENTIAL;

            status = (mode == ShuffleMode.SHUFFLE) ?
                getString(R.string.audio_shuffle_is_on) :
                getString(R.string.audio_shuffle_is_off);           
        } else if (id == R.id.indicator_repeat_box) {
            // get the current repeat mode and rotate it to the next one:
            //   OFF -> ONE -> ALL
            RepeatMode repeatMode = getRepeatMode();
            // Each step also updates the service, playlist and preferences, and shows a toast.
            switch (repeatMode) {
                case OFF:
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
}
