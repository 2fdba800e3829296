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
 * Lists the tracks of the Audio60095 playlist and controls their playback.
 */
public class Audio60095 extends SherlockListActivity implements View.OnClickListener {

	private static boolean debugEnabled = true;
	
	/**
	 * Background task that is cancelled when the activity stops.
	 */
	private CacheRefreshTask2 cacheRefreshTask;
	
	AudioCacheStore audioCache;
	
	/**
	 * {@link ActionBarStyler} object for this activity.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	
	/**
	 * Receives broadcasts from the audio service.
	 */
	private Audio60095AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Receives broadcasts from the set ringtone service.
	 */
	private Audio60095SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Receives broadcasts from the playlist manager service.
	 */
	private Audio60095PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * The index of the current theme, or -1 if it has not been read yet.
	 */
	int themeIndex = -1;
	
	/**
	 * The source of audio data for playback.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	
	/**
	 * The most recently displayed {@link Toast} object, used for displaying repeat mode changes.
	 */
	private Toast toast = null;
	
	/**
	 * The {@link AudioItem} whose track info is being loaded.
	 */
	AudioItem pendingItem;
	
	/**
	 * The task that is currently loading information to display in the track info dialog, or null if one is not running.
	 */
	TrackInfoLoadTask infoLoadTask;	
	
	/**
	 * The playlist of tracks shown by this activity.
	 */
	Playlist currentPlaylist;
	
	/**
	 * Whether the playlist is expandable and therefore loaded and saved by the playlist manager service.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Set when the first track should be started once the list adapter is refreshed.
	 */
	boolean pendingAutoPlay;
	
	/**
	 * Whether the instance is being retained during a configuration change.
	 */
	private boolean retainingInstance;
	
	/**
	 * The saved state of the list of tracks.
	 */
	private Parcelable listState;
	
	/**
	 * The Refresh {@link MenuItem}, so an indeterminate progress view may be applied during playlist loading and saving.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Flag indicating that we should show a progress view on the action bar when the refresh action is shown.
	 */
	private boolean progressPending;
	
	/**
	 * Flag indicating that the refresh action is shown in the options menu.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Offset added to list positions to get the playlist index.
	 */
	private int listOffset;
	
	/**
	 * Flag indicating that the track info dialog is currently displayed to the user.
	 */
	boolean showingTrackInfo;
	
	/**
	 * The view of the track info dialog.
	 */
	private View trackInfoView;
	
	/**
	 * The scroll position of the track info dialog.
	 */
	int trackInfoScrollY;
	
	/**
	 * Track info dialog fields. They are saved and restored with the instance state so the dialog
	 * can be redrawn after recreation. A null or empty field hides its row in onPrepareDialog.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoDescription;	
	
	/**
	 * The seek bar showing the playback position.
	 */
	SeekBar seekBar;
	
	/**
	 * {@link TextView} displaying the amount of time the current track has played.
	 */
	TextView currentTimeView;
	
	/**
	 * {@link TextView} displaying the status text.
	 */
	private TextView titleView;
	
	/**
	 * {@link ImageView} displaying the background image.
	 */
	private ImageView backgroundImage;
	
	/**
	 * Last text passed to setStatusText. It is kept so onSaveInstanceState can store it and
	 * onCreate can show it again.
	 */
	private String statusText;
	
	/**
	 * The service for audio playback.
	 */
	AudioService audioService;
	
	boolean cacheServiceBound;
	
	/**
	 * The service for audio caching.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Context menu permissions. A false flag hides the item in onCreateContextMenu and makes
	 * onContextItemSelected ignore that group.
	 */
	private boolean ringtoneAllowed = true;
	
	private boolean notificationAllowed = true;
	
	private boolean alarmAllowed = true;
	
	private boolean shareAllowed = true;
	
	/**
	 * When false, the share item is removed from the options menu.
	 */
	private boolean shareMenuVisible = true;
	
	boolean blinkVisible = false;
	
	/**
	 * Created together with the activity, so runnables posted from onPrepareDialog run after that
	 * call has returned.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Whether the playback service is bound.
	 */
	boolean serviceBound = false;
	
	/**
	 * Whether binding to the playback service has been requested.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Connection to the playback service.
	 */
	private ServiceConnection serviceConnection = new AudioServiceConnectionB(this);
	
	/**
	 * Connection to the cache service.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnectionB(this);
	
	/**
	 * Updates the playback progress.
	 */
	Runnable updateRunnable = new Audio60095ProgressRunnable(this);
	
	private PlaylistObserver playlistObserver = new PlaylistObserver(new Audio60095BlinkRunnable(this));
	
	/**
	 * The display rotation from when this activity was created. Playback is only stopped in {@link #onPause()} while the rotation is unchanged.
	 */
	private int displayRotation = -1;
	
	/**
	 * Formats a playback time for display.
	 */
	static String formatTime(int time) {
		return TimeFormatter.format(time);
	}
	
	/**
	 * Formats the {@code listening_to} resource string with information about the passed audio track.
	 * 
	 * @param item the audio track
	 * 
	 * @return The formatted information about the audio track.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Example: title "Song", album "A", no artist, year "2001" gives "Song (A, 2001)". A web
		// link then appends a space and the URI.
		String nowPlayingText = "";
		
		if (item != null) {
			nowPlayingText = item.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses appear only when at least one of album, artist or year is
				// present. Separators go only between present fields.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist)
							nowPlayingText += ", " + artist;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear)
							nowPlayingText += ", " + year;
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			} else {
				// Without a title, the URI stands in alone and album, artist and year are not
				// shown. A null item leaves the text empty.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
					nowPlayingText = item.getUri();
				else
					nowPlayingText = "";
			}
		}
		// Only a text that is not empty is wrapped in listening_to.
		if (nowPlayingText.length() > 0)
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}
	
	/**
	 * Called from {@link #onContextItemSelected(android.view.MenuItem)} to start the {@link SetRingtoneService}.
	 * 
	 * @param selectedIndex Index of the item selected by the user.
	 * @param ringtoneType The ringtone type to set. Valid values are {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION},
	 * and {@link RingtoneManager#TYPE_ALARM}. 
	 */
	private void startSetRingtone(int selectedIndex, int ringtoneType) {
		// Setting a sound needs mounted external storage. Otherwise only a toast naming the sound
		// type is shown.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;

			if (currentPlaylist != null) {
				// An out-of-range index leaves item null, which leads to the "could not get
				// selected item" toast.
				if (currentPlaylist.isValidIndex(selectedIndex))
					item = currentPlaylist.getItem(selectedIndex);
				if (item != null) {
					// Live streams cannot be set as any sound type.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The outcome comes back as a RINGTONE_SET or ERROR broadcast to
						// ringtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.getFolder());
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads an existing {@link Playlist} object from storage using the playlist manager service.
	 * 
	 * @param maxAgeMillis the maximum playlist age in milliseconds
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// playlistReceiver. PLAYLIST_NOT_LOADED makes it call expandPlaylist.
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.action.LOAD", null, this, Audio60095_PlaylistManager.class);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60095_playlist.json");
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(intent);
	}
	
	/**
	 * Convenience method to refresh the list adapter when needed.
	 */
	private void refreshListAdapter(ListView listView) {
		if (listView != null) {
			// The adapter is created once. Later refreshes hand the new playlist to the existing
			// adapter.
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, currentPlaylist, R.layout.audio_list_row_audio60095);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();
				if (listAdapter != null)
					listAdapter.setPlaylist(currentPlaylist);
			}
			
			//restore the previous index & top position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// These values are written by saveListPosition. The defaults 0, 0 mean the top of
				// the list.
				int listIndex = prefs.getInt("listIndex", 0); 
				int listTop = prefs.getInt("listTop", 0);
				
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Auto start runs at most once. It needs an idle service or one playing a different
			// playlist, so a track of this playlist that is already playing is not restarted.
			if (pendingAutoPlay && currentPlaylist != null && audioService != null) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPlaying() && !samePlaylist))
					playTrack(0);
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Refreshes the list adapter of the passed activity.
	 */
	static void refreshList(Audio60095 activity, ListView listView) {
		activity.refreshListAdapter(listView);
	}
	
	/**
	 * Sets the repeat mode of the audio service and the playlist, and stores it in the preferences.
	 * 
	 * @param mode the repeat mode enum value
	 * @param toastMessage the message to place in a toast notification to the user, or null for none
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		// The service and the playlist are each updated only if present. The preference is always
		// written so getRepeatMode returns this mode later.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (currentPlaylist != null)
			currentPlaylist.setRepeatMode(mode);
		
		// Same preferences file and key that getRepeatMode reads. The mode is stored by enum name,
		// so renaming a RepeatMode constant makes valueOf throw on the stored value.
		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			// One Toast is reused, so quick successive mode changes replace the shown text instead
			// of queueing toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			} 
		}
	}
	
	/**
	 * Stores the text for onSaveInstanceState and shows it. The view is looked up again whenever
	 * titleView was cleared by onStop or playTrack.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * Returns false; called when playback controls may need updating.
	 */
	static boolean updateSeekBar() {
		return false;
	}
	
	/**
	 * Checks whether the audio cache service holds a cached file for the passed URI.
	 */
	static boolean isCached(Audio60095 activity, String uri) {
		// The order of checks keeps getPath from being called without a service or with
		// a null or empty URI.
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Starts the {@link AudioService} and instructs it to play track <code>position</code> of the currently selected playlist.
	 * 
	 * @param position the index of the audio track that is selected by the user
	 */
	final void playTrack(int position) {
		// Position is used both as playlist index and as adapter position. List callers add
		// listOffset first.
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(position);
		
		// The list adapter must already be set; getItem is called on it without a null check.
		AudioItem currentItem = (AudioItem)getListAdapter().getItem(position);
		if (currentItem != null) {
			// Without a connected service nothing starts, but the current index set above is kept.
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.applyChanges();
				// Auto resume is switched off before starting, for every track the user picks
				// here.
				audioService.setAutoStart(false);
				
				// The play action is sent with startService, so the service keeps running after
				// this activity unbinds.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Cleared so setStatusText looks the view up again.
				titleView = null;
				
				// bindRequested is set before binding, so onStart does not bind a second time
				// while the connection is pending.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Hands the passed playlist to the audio service, keeping the service's current track selected if the playlists match.
	 */
	static void syncServicePlaylist(Audio60095 activity, Playlist playlist) {
		// Nothing happens without a service or a playlist. With no playlist in the service, the
		// new one is simply handed over.
		if (activity.audioService != null && playlist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service already holds this activity's playlist object, no track is
				// remapped. Otherwise the service's current track is located in the new playlist.
				if (!servicePlaylist.isIdentical(activity.currentPlaylist)) {
					// The service is playing an unrelated playlist, so it keeps it and receives
					// nothing.
					if (!servicePlaylist.isSamePlaylist(playlist))
						return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if it points, in the new playlist, at the
					// item the service reports as current. Otherwise the item is searched by
					// equality, then by URI.
					if (index == -1 || !AudioItem.isSameItem(playlist.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1)
								index = playlist.indexOfUri(item.getUri());
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's current index
					// unchanged.
					if (playlist.isValidIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The service's saved playlist state is applied to the new playlist before the
				// service receives it.
				playlist.setListener(activity.audioService.getListener());
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.applyChanges();
		}
	}
	
	/**
	 * Returns false; called when the now playing text changes.
	 */
	static boolean updateNowPlaying() {
		return false;
	}
	
	/**
	 * Gets a friendly name for the passed audio type.
	 * 
	 * @param type The ringtone type (e.g. RingtoneManager.TYPE_RINGTONE) to resolve.
	 * @return A friendly name for the passed type.
	 * @throws IllegalArgumentException if the type is not one of the supported types
	 */
	private String describeRingtoneType(int type) {
		String typeString = "";
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}
	
	/**
	 * Returns false; called when the cache state may have changed.
	 */
	static boolean updateCacheStatus() {
		return false;
	}
	
	static AudioItem clearPendingItem(Audio60095 activity) {
		activity.pendingItem = null;
		return null;
	}
	
	/**
	 * Returns false; called after a playlist has been loaded.
	 */
	static boolean updateTrackList() {
		return false;
	}
	
	static int resetTrackInfoScroll(Audio60095 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}
	
	/**
	 * Expands the playlist using the playlist manager service.
	 */
	final void expandPlaylist() {
		// The manager reads the track resource arrays, builds the playlist and is asked to save it
		// under the file name that loadPlaylist reads. It answers with PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60095_PlaylistManager.class);
		
		Playlist playlist = new PlaylistBuilder(this).setName("Audio60095/playlist_458314_454869_60095").setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (playlist != null) {
			// The manager takes the playlist from this static slot, not from the intent.
			Audio60095_PlaylistManager.setCurrentPlaylist(playlist);
			
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60095_track_files);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60095_track_titles);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60095_track_descriptions);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60095_track_types);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60095_playlist.json");
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			// The progress view is removed on PLAYLIST_EXPANDED or on an ERROR with status
			// ERROR_EXPANDING.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// When the build fails, the list still shows whatever playlist is current.
			refreshListAdapter(getListView());
		}
	}
	
	static TrackInfoLoadTask clearInfoLoadTask(Audio60095 activity) {
		activity.infoLoadTask = null;
		return null;
	}
	
	/**
	 * Shortcut method to load the current {@link RepeatMode} for the currently loaded playlist.
	 * 
	 * @return the current {@link RepeatMode} for the currently loaded playlist.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", Context.MODE_PRIVATE);
		// A stored name takes precedence, and OFF is used when none is stored. valueOf throws
		// IllegalArgumentException on an unknown name.
		if (prefs != null)
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		// Reached only when the preferences object is null, because valueOf never returns null.
		if (repeatMode == null) {
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Shortcut method to load the current {@link ShuffleMode} for the currently loaded playlist.
	 * 
	 * @return the current {@link ShuffleMode} for the currently loaded playlist.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.getShuffleMode();
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Saves the current top-most visible item in the list and offset.
	 */
	private void saveListPosition() {
		// Index plus pixel offset of the first visible row, so a partly scrolled row is restored
		// exactly. Example: row 5 scrolled up by 20 px stores listIndex 5 and listTop -20.
		int listIndex = getListView().getFirstVisiblePosition();
		View firstVisible = getListView().getChildAt(0);
		// An empty list has no child, so offset 0 is stored.
		int top = (firstVisible == null) ? 0 : firstVisible.getTop();
		
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", top);
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the text of the current time view, looking the view up if needed.
	 */
	static void setCurrentTimeText(Audio60095 activity, String text) {
		if (activity.currentTimeView == null)
			activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
		if (activity.currentTimeView != null)
			activity.currentTimeView.setText(text);
	}
	
	/**
	 * Shows the passed text as the status text of the activity.
	 */
	static void showStatusText(Audio60095 activity, String text) {
		activity.setStatusText(text);
	}
	
	/**
	 * Test if an {@link AudioService} object is running and has been initialized with the currently loaded {@link Playlist} object.
	 * 
	 * @return true if the audio service holds this {@link #currentPlaylist}, false in any other case.
	 */
	final boolean isServicePlayingPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Check if the device has a phone radio.
	 * 
	 * @return true if the device is a phone or the telephony service is unavailable, false otherwise.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone capable. The ringtone option is hidden only
		// when the device reports no phone type.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}	
	
	/**
	 * Creates a plain text share intent describing the track that is playing or selected.
	 * 
	 * @return the share intent
	 */
	private Intent createShareIntent() {
		String nowPlayingText = "";
		
		// The service's now playing text is preferred. The no_track placeholder is never shared.
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.getUri();
				}
			}
		} else {
			// Without now playing info from the service, the playlist's selected item is described
			// instead, if one is selected.
			if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				nowPlayingText = buildNowPlayingText(currentPlaylist.getCurrentItem());
		}
		
		// The check is on the text built so far; the branches above can leave it empty.
		if (nowPlayingText.length() == 0) //use the application name as a fallback value
			nowPlayingText = getString(R.string.listening_to, AudioUtils.getAppName(this, themeIndex));
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		
		return shareIntent;
	}	
	
	/**
	 * Replaces the refresh {@link MenuItem} with an indeterminate progress view, or sets a flag to do so once it is visible.
	 */
	private void showRefreshProgress() {
		// The menu item exists only after onCreateOptionsMenu. Before that, the request is kept in
		// progressPending and replayed there.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Removes the indeterminate progress view from the refresh {@link MenuItem}.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		progressPending = false;
	}	
	
	/**
	 * Saves the current {@link Playlist} object to storage using the playlist manager service.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.action.SAVE", null, this, Audio60095_PlaylistManager.class);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60095_playlist.json");
		// As in expandPlaylist, the playlist reaches the manager through its static slot before
		// the service is started.
		Audio60095_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		
		startService(intent);
	}	
	
	static void playFirstTrack(Audio60095 activity) {
		activity.playTrack(0);
	}
	
	static boolean clearAutoStart(Audio60095 activity) {
		activity.pendingAutoPlay = false;
		return false;
	}
	
	static AudioCacheStore clearAudioCache(Audio60095 activity) {
		activity.audioCache = null;
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}	
	
	/**
	 * Called when the user clicks a button or view with a valid ID.
	 * 
	 * @param view {@link View} object that the user clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			// Plays the playlist's current index, or index 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.applyChanges();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, it moves tracks itself. Otherwise only
				// the list selection moves and nothing plays.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode mode;
				ShuffleMode currentMode = getShuffleMode();
				
				String message;
				if (currentMode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				String message = "";
				
				RepeatMode mode;
				RepeatMode currentMode = getRepeatMode();
				// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (currentMode) {
				case OFF:
					mode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
				case ONE_TRACK:
					mode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
				case ALL_TRACKS:
					mode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
				default:
					return;
				}
				
				setRepeatMode(mode, message);
			}
		}
	}	
	
	/**
	 * Called when a context menu item is selected.
	 * 
	 * @param item the context menu item that the user selected.
	 * 
	 * @return true if the context menu item is handled.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success;
		
		// The item ID carries the list position given in onCreateContextMenu, and the group ID
		// selects the action.
		int position = item.getItemId();
		if (position != -1) {
			// Converts the list position to a playlist index, matching onCreateContextMenu.
			position += listOffset; //account for our listOffset
			switch (item.getGroupId()) {
			case 1: //set as ringtone
				if (ringtoneAllowed)
					startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: //set as notification sound
				if (this.notificationAllowed)
					startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: //set as alarm sound
				if (alarmAllowed)
					startSetRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4: //share
				if (this.shareAllowed) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						AudioItem selectedItem = currentPlaylist.getItem(position); 
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0)
								shareText = getString(R.string.listening_to, AudioUtils.getAppName(this, themeIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 6: //track info
				if (currentPlaylist != null) {
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						this.pendingItem = selectedItem;
						// Dialog 3 is the progress dialog. onPrepareDialog starts loading the info
						// for pendingItem.
						showDialog(3);
					}
				}
				break;
			case 11: //download and play
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						// With the cache service connected, the download is requested directly.
						// Otherwise an intent starts the cache service with the same URI and
						// autoplay flag.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12: //download without playing
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: //cancel download
				if (currentPlaylist != null && audioCacheService != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.getUri());
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16: //pause
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track.
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.applyChanges();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: //stop
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.applyChanges();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: //restart
				if (audioService != null && currentPlaylist != null) {
					boolean changed;
					// The current track is reset in the player. For any track the cached playback
					// position is set to 0 when the cache service is connected.
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.applyChanges();
						audioService.setAutoStart(false);
						audioService.release();
						if (audioCacheService != null)
							audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(currentPlaylist.getItemUri(position), 0);
						changed = true;
					} else
						changed = false;
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: //delete download
				if (currentPlaylist != null) {
					AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Every listed group reports true, even when a permission flag or null check skipped
			// the action.
			success = true;
		} else
			success = super.onContextItemSelected(item);
		
		return success;
	}
	
	/**
	 * Called when the activity is starting.
	 * 
	 * @param savedInstanceState {@link Bundle} object containing the activity's previous state, or null if it has no previous state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// -1 marks the theme index as not read yet, so it is read only once per instance.
		if (themeIndex == -1)
			themeIndex = AudioUtils.getThemeId(this);
		
		//update the ActionBar to reflect the current theme
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			AudioUtils.styleActionBar(actionBar, false, actionBarStyler.getStyle(this, "classic"));
			AudioUtils.applyTheme(this, actionBar, themeIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			BitmapHelper.setImage(backgroundImage, getResources(), R.drawable.audio60095_background_image);
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		// A dark grey ARGB colour with partial alpha, laid over the background image.
		if (backgroundFrosting != null)
			backgroundFrosting.setBackgroundColor(0x7F333333);
		
		//check for a saved instance state
		boolean checkTrackInfo = false;
		// Restores the track info dialog, status text and refresh flags from before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			checkTrackInfo = pendingItem != null || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			
			// If progress was requested before the menu existed, onCreateOptionsMenu shows it once
			// the refresh item is back.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;
		
		// While the manager is already loading or expanding, no new request is sent. Its broadcast
		// delivers the playlist.
		if (!Audio60095_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60095_track_types, R.array.Audio60095_track_files);
			// Max age 0 is passed while track info is shown or pending.
			if (playlistExpandable) {
				needRefreshAction = true;
				//a stored playlist is used for up to one day, unless track info is being shown
				loadPlaylist(!showingTrackInfo && !checkTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				currentPlaylist = new PlaylistBuilder(this).setName("Audio60095/playlist_458314_454869_60095")
					.setTracks(this, R.array.Audio60095_track_files, R.array.Audio60095_track_titles, R.array.Audio60095_track_descriptions,
					R.array.Audio60095_track_types).setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				
				//set the adapter for the list of Audio items
				refreshListAdapter(listView);
			}
		} else {
			// Only on a fresh start; after recreation these flags come from the bundle.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio60095_track_types, R.array.Audio60095_track_files);
			
			if (Audio60095_PlaylistManager.isSavingOrExpanding(this))
				showRefreshProgress();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC); //make the device's volume buttons control media volume
		
		ActivityTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.applyTheme(this);
		
		// The rotation is recorded so onPause can tell a rotation from leaving the activity.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
	}	
	
	/**
	 * Called when a context menu for the list is about to appear.
	 * 
	 * @param menu The menu for the context menu.
	 * @param view The view to which the context menu is appearing.
	 * @param menuInfo Information about the item selected for which the context menu is to be shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// info.position without listOffset becomes the item ID. onContextItemSelected adds
		// listOffset back.
		int position = info.position + listOffset; //account for our listOffset
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(position)) {
				AudioItem selectedItem = currentPlaylist.getItem(position);
				if (selectedItem != null)
					menu.setHeaderTitle(selectedItem.getTitle()); //track title
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				
				// The ringtone item is hidden on devices that report no phone type.
				if (ringtoneAllowed && isPhoneCapable())
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}	
	
	/**
	 * Called when the activity needs a dialog box to be created.
	 * 
	 * @param id 0 for the about dialog, 2 for the track info dialog, 3 for the track info progress dialog.
	 * 
	 * @return the dialog that was created.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		
		if (id == 0)
			dialog = AboutDialogHelper.createAboutDialog(this); 
		else if (id == 2) {
			inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new Audio60095DialogClickListener(this))
			.setOnCancelListener(new Audio60095DialogCancelListener(this))
			.create();
		}
		else if (id == 3) {
			// The cancel listener belongs to the info loading started in onPrepareDialog.
			dialog = new ProgressDialog(this);
			((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
			((ProgressDialog)dialog).setIndeterminate(true);
			((ProgressDialog)dialog).setOnCancelListener(new Audio60095TaskCancelListener(this));
		}
		else
			dialog = super.onCreateDialog(id);
	    
	    return dialog;
	}
	
	/**
	 * Initializes the contents of the activity's standard options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		//add the primary options menu
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		//add the secondary menu
		inflater.inflate(R.menu.default_options_menu, menu);
		
		if (needRefreshAction) {
			// refreshMenuItem stays null whenever the refresh item is removed, which makes
			// showRefreshProgress defer.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				//the refresh MenuItem was not available earlier, so show the progress now
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}	
	
	/**
	 * Performs the final cleanup before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		
		super.onDestroy();
		
		if (audioService != null) {
			// During a configuration change playback continues. Otherwise the service is stopped
			// if it is playing.
			if (!retainingInstance)
				if (audioService.isPlaying()) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
		}
		
		if (infoLoadTask != null) {
			// The load task is cancelled so it does not report to a destroyed activity.
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		if (backgroundImage != null) {
			// Drops the background drawables so the bitmap is not held by this view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}	
	
	/**
	 * Called when a list item is clicked.
	 * 
	 * @param listView the listView where the click happened
	 * @param view the view that was clicked within the listView
	 * @param position the position of the view in the list
	 * @param id the row id of the item that was clicked
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Negative track indexes are ignored.
		int trackIndex = position + listOffset; //account for our listOffset
		
		if (trackIndex >= 0)
			playTrack(trackIndex);
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Called when an options menu {@link MenuItem} is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			success = true;
			break;
		case R.id.refresh:
			// The position is saved before expanding so refreshListAdapter can restore it when the
			// new playlist arrives.
			this.saveListPosition();
			expandPlaylist();
			success = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			success = true;
			break;
		case R.id.shuffle_mode_on:
			success = false;
			break;
		case R.id.shuffle_mode_off:
			success = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat items succeed only with a playlist. Otherwise they fall through to AudioUtils
			// and the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			} else
				success = false;
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			} else
				success = false;
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			} else
				success = false;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
			break;
		default:
			success = false;
		}
		
		// Unhandled items go to AudioUtils first, then to the superclass.
		return success || AudioUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Stops playback when the activity is paused without a change of display rotation, and saves the list position.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		if (audioService != null) {
			if (audioService.isPlaying()) {
				Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int currentOrientation = display.getRotation();
					// The same rotation as at creation means the activity is leaving, so playback
					// stops. A changed rotation keeps it playing.
					if (displayRotation == currentOrientation)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
		}
		saveListPosition();
		// Cleared here. onRetainNonConfigurationInstance sets it again after onStop during a
		// configuration change, before onDestroy reads it.
		retainingInstance = false;
	}	
	
	/**
	 * Called when a {@link Dialog} created by {@link #onCreateDialog(int)} is about to be shown.
	 * 
	 * @param id the dialog id
	 * @param dialog the dialog
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Fields are filled only while showingTrackInfo. Each optional field hides its
			// heading, line and text when null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String trackTitle;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackTitle = trackInfoTitle; 
					} else {
						trackTitle = getString(R.string.track_has_no_title);
					}
					titleText.setText(trackTitle);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted, so the saved scroll position is applied after the new text
							// has been laid out.
							scrollView.post(new Audio60095ScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams are loaded remotely by URI. Assets are opened as file descriptors under
			// the playlist folder. Other items are loaded locally by URI.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					pendingItem = item;
					MetadataRefreshListenerB listener = new MetadataRefreshListenerB(this, item);
					RemoteTrackLoader remoteTrackLoader = new RemoteTrackLoader(listener);
					infoLoadTask = remoteTrackLoader;
					remoteTrackLoader.execute(new String[] { item.getUri() });
				}
				else {
					pendingItem = item;
					Audio60095TrackDetailsCallback listener = new Audio60095TrackDetailsCallback(this, item);
					if (item.isAsset()) {
						MetadataRetrievalTask task = new MetadataRetrievalTask(listener);
						infoLoadTask = task;
						
						try {
							String filename = item.getUri();
							// Null until a restarted screen has its playlist back; the asset is then not found.
							String assetFolder = (currentPlaylist != null) ? currentPlaylist.getFolder() : null;
							// Example: folder "Audio60095" and file "a.mp3" give
							// "Audio60095/a.mp3". A null or empty folder uses the file name alone.
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							infoLoadTask = null;
							pendingItem = null;
							
							if (handler != null)
								handler.post(new Audio60095OfflineTrackInfoRunnable(this, item));
						}
					} else {
						LocalTrackLoader task = new LocalTrackLoader(listener);
						infoLoadTask = task;
						task.execute(new String[] { item.getUri() });
					} 
				}
			} else {
				// Without a pending item there is nothing to load, so the failure runnable is
				// posted.
				if (handler != null)
					handler.post(new Audio60095UnableToGetTrackInfoRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the repeat mode item that matches the current repeat mode.
	 * 
	 * @param menu the options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				RepeatMode repeatMode = getRepeatMode(); 
				// OFF, and any mode not listed below, checks the off item.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = submenu.findItem(itemId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}	
	
	/**
	 * Reloads or expands an expandable playlist according to the status stored by the playlist manager.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			// EXPANDED expands again and SAVED loads a playlist up to one day old. Any other
			// status leaves the playlist as it is.
			PlaylistStatus playlistStatus = Audio60095_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Applied in onResume and then dropped, so it is used only once.
		listState = savedInstanceState.getParcelable("listState");
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	/**
	 * Marks the instance as retained during a configuration change.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}	
	
	/**
	 * Saves the list state, the track info dialog state and the refresh state.
	 * 
	 * @param savedInstanceState bundle in which to place the saved state.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// pendingItem is saved only when set. onCreate treats its presence as a pending track info
		// request.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while the dialog is showing.
		// Otherwise the last stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);	
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			} 
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}	
	
	/**
	 * Binds the playback service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		
		AudioUtils.updateActionBar(getSupportActionBar(), themeIndex);
		
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		
		//bind to the playback service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	
		// Receivers are registered here and unregistered in onStop, so broadcasts are handled only
		// while started. The null checks prevent double registration.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Audio60095AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				this.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new Audio60095SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				this.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixdenix.toquesparawhatsapp.Audio60095.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Audio60095PlaylistManagerReceiver(this);
			if (playlistReceiver != null)
				this.registerReceiver(playlistReceiver, intentFilter);
		}
	}	
	
	/**
	 * Saves an expandable playlist, unbinds the playback service and unregisters the broadcast receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
        
		// An expandable playlist is saved on stop, but not while the manager is busy.
		if (playlistExpandable && !Audio60095_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		// The flags are reset so the next onStart binds again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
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
		
		// The views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
    	
		// This also clears progressPending, so pending progress is not replayed after a restart.
		hideRefreshProgress();
		
		ActivityTracker.onStop(this);
	}	
	
	/**
	 * Stops playback when the user leaves the activity, unless the instance is retained for a configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {
		// Same stop rule as in onDestroy: a retained instance keeps playing.
		if (audioService != null && !retainingInstance && audioService.isPlaying()) {
			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
	}
}
