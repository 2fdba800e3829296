/*
 * Shows one soundboard's tracks as a list and drives a bound audio service and a playlist manager
 * service through intents. onCreate either builds the playlist straight from resource arrays or,
 * when those arrays call for expansion, asks the playlist manager to load or expand it. The
 * manager's answers come back as broadcasts to receivers that onStart registers and onStop
 * removes, and updatePlaylistView then fills the list. List clicks, the transport buttons and the
 * context menu send action intents to the service class of the bound audioService, the ringtone
 * service or the cache service. Playback is stopped when the screen is left, except across a
 * rotation or a retained configuration change, and the list position and playlist are saved on the
 * way out.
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

public class Audio60096 extends SherlockListActivity implements View.OnClickListener {
	private static boolean DEBUG = true;
	/**
	 * -1 means the theme has not been read yet. onCreate fills it from AudioUtils.getThemeId, and
	 * it is then passed to theming and to the app name used in share text.
	 */
	int colorIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	
	/**
	 * Static, so all instances share one styler; onCreate asks it for the "classic" style.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();

	private ImageView backgroundImage;
	
	private TextView titleView;
	/**
	 * Looked up lazily by setCurrentTimeText the first time a time is shown.
	 */
	TextView currentTimeView;
	/**
	 * Kept and reused, so repeated repeat-mode taps replace the visible text instead of queueing
	 * one toast per tap.
	 */
	private Toast toast = null;

	/**
	 * True when the resource arrays say the playlist must be expanded by the playlist manager. It
	 * decides whether onStop saves and onRestart reloads, and it survives recreation through the
	 * saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showProgress runs before the options menu exists. onCreateOptionsMenu then shows
	 * the spinner once the refresh item is available.
	 */
	private boolean progressPending;
	/**
	 * Set by onRetainNonConfigurationInstance during a configuration change, so onDestroy and
	 * onUserLeaveHint do not stop playback. onPause clears it, and the retain call comes after
	 * onPause, so the flag is only true between that call and onDestroy.
	 */
	private boolean retaining;
	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState;
	/**
	 * Null until the menu is created, and null whenever the refresh item was removed; showProgress
	 * and hideProgress test it.
	 */
	private MenuItem refreshItem;

	/**
	 * Last text given to setStatusText, kept so onSaveInstanceState can store it and onCreate can
	 * show it again.
	 */
	private String statusText;

	/**
	 * Scroll offset of the track-info dialog, written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;
	/**
	 * Track whose details are being fetched. It is set before showDialog(3), cleared when loading
	 * fails and in onDestroy. If it is still set when state is saved, the next onCreate loads the
	 * playlist with an age limit of 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * Metadata task started in onPrepareDialog; onDestroy cancels it.
	 */
	TrackInfoLoadTask loadTask;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * Null until onCreate builds it or the playlist manager delivers it, so nearly every use
	 * checks it first.
	 */
	Playlist playlist;
	BackgroundTask pendingTask;
	/**
	 * These four flags are true and are not changed anywhere in this class. They gate the context
	 * menu entries and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	
	/**
	 * Null until the player service connects, and set to null again in onDestroy. Each use here is
	 * guarded by a null check, directly or through isPlayingPlaylist.
	 */
	AudioService audioService;
	/**
	 * serviceBound says a binding is live. connectionRequested stops onStart from binding a second
	 * time while a bind is pending. onStop resets both after unbinding.
	 */
	boolean serviceBound = false;
	private boolean connectionRequested = false;
	
	SeekBar seekBar;
	
	/**
	 * Added to list positions to get playlist indices. It is not assigned in this class, so it
	 * stays 0 and list rows map one to one onto tracks.
	 */
	private int playlistOffset;
	
	boolean cacheServiceBound;
	boolean blinkVisible = false;
	AudioCacheService cacheService;
	private Audio60096AudioServiceReceiver audioServiceReceiver;
	private Audio60096SetRingtoneReceiver ringtoneReceiver;
	private Audio60096PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity on the main thread, so the fallback runnables posted in
	 * onPrepareDialog run on the UI thread after the dialog has been prepared.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate. onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int lastRotation = -1;

	/**
	 * The same connection object is used for every bindService call and for unbindService in
	 * onStop, which Android needs to match the binding.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection3(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection2(this);
	
	private PlaylistObserver playlistObserver = new PlaylistObserver(new Audio60096BlinkRunnable(this));
	Runnable updateRunnable = new Audio60096ProgressRunnable(this);
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private BackgroundTask infoTask;

	/**
	 * When true, the next updatePlaylistView starts track 0. onCreate resets it to false.
	 */
	boolean pendingAutoPlay;
	
	/**
	 * Builds the "listening to" text as "title (album, artist, year)", keeping only the non-empty
	 * parts. For example, title "Song", artist "Band", year "2001" and no album gives "Song (Band,
	 * 2001)". With no title the path is used instead. An empty message stays empty; any other is
	 * wrapped in the format string.
	 */
	private String describeTrack(AudioItem item) {
		String message = "";

		// A null item, or one with neither title nor URI, yields "" rather than a wrapped empty
		// message.
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {

				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if (haveAlbum || haveArtist || haveYear) {
					message = message + title + " (";
					
					if (haveAlbum) {
						message = message + album;
						if (haveArtist) {
							message = message + ", " + artist;
						}
						if (haveYear) {
							message = message + ", " + year;
						}
					}
					else if (haveArtist) {
						message = message + artist;
						if (haveYear) {
							message = message + ", " + year;
						}
					}
					else if (haveYear) {
						message = message + year;
					}
					
					message = message + ")";
				}
				else {
					message = message + title;
				}
				
				// Remote tracks get a space and their URI after the description, so the text names
				// where the track lives.
				if (item.isRemote()) {
					if (message.length() > 0) message += " ";
					message += item.getUri();
				}

			} else {
				// Without a title the bare URI is used with no parentheses. This branch does not
				// append the URI a second time for remote tracks.
				String fileName = item.getUri();
				if (fileName != null && fileName.length() > 0) {
					message = item.getUri();
				}
			}
		}
		return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, the track
	 * not a live stream, and telephony present when the type is a ringtone. Each failure shows its
	 * own toast. On success the work is handed to SetRingtoneService, and its outcome comes back
	 * as RINGTONE_SET or ERROR to the receiver registered in onStart. The type must be one of
	 * RingtoneManager's ringtone, notification or alarm constants, because typeLabel throws on any
	 * other value.
	 */
	private void setTrackAs(int position,int type) {
		String ext = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(ext)) {
			if (playlist != null) {
				// The index is checked first, so an out-of-range position gives the "could not get
				// selected item" toast instead of reaching getItem.
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,typeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item goes as a Parcelable extra, together with the playlist folder
						// and the sound type.
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						setRingtoneIntent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillisecs. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * Audio60096PlaylistManagerReceiver. The file name must match the one used by savePlaylist
	 * and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.action.LOAD", null, this, Audio60096_PlaylistManager.class);
		// The same file name is used by savePlaylist and expandPlaylist, so load, save and expand
		// all work on one stored playlist.
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60096_playlist.json");
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls only give the existing adapter the current
	 * playlist. It then restores the scroll position that saveListPosition stored and handles a
	 * pending auto-play. A null list view does nothing.
	 */
	void updatePlaylistView(ListView soundList) {
		
		if (soundList != null) {
			PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
			
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60096);
				setListAdapter(listAdapter);
			}
			else {
				listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file. The keys match saveListPosition, and the
			// 0, 0 defaults put the first row at the top.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				ListView listView = getListView();
				listView.setSelectionFromTop(listIndex, listTop);
			}
			
			// Auto-play starts track 0 only when the service is stopped, or is playing some other
			// playlist. The flag is cleared either way, so it acts at most once.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPlaying() && !playingPlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * False without a cache service or with a null or empty URI. Otherwise it checks whether a
	 * file exists at the path the cache service maps the URI to.
	 */
	boolean isTrackCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String typeLabel(int type) {
		String label;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * The playlist goes through a static setter, not an intent extra. It is set before
	 * startService, so it is in place when the service handles the SAVE action.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.action.SAVE", null, this, Audio60096_PlaylistManager.class);
		intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60096_playlist.json");
		Audio60096_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and to the playlist when they exist, then stores its name
	 * under REPEAT_MODE in the file getRepeatMode reads. commit writes it synchronously. A null or
	 * empty message, as from the options menu, changes the mode without a toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.setRepeatMode(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null) {
			if (message != null && message.length() > 0) {
				// The toast is created once with empty text and reused for later messages.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * statusText is kept even when no title view exists yet. The view is looked up again after
	 * playTrack or onStop set titleView back to null.
	 */
	void setStatusText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(text);
	}

	/**
	 * Shows a playback time in the time label (not the title), looked up on first use.
	 */
	static void setCurrentTimeText(Audio60096 activity, String time) {
		if (activity.currentTimeView == null) activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
		if (activity.currentTimeView != null) activity.currentTimeView.setText(time);
	}

	/**
	 * The screen looks up no seek bar, so there is nothing to refresh; returns false.
	 */
	static boolean refreshSeekBar() {
		return false;
	}

	/**
	 * The auto-start flag handed to the service on binding: false, as the screen never starts a
	 * track by itself.
	 */
	static boolean refreshPlaybackState() {
		return false;
	}

	final void playTrack(int position) {
		
		// The playlist cursor moves even when no service is bound, so the list highlight follows
		// the tap.
		if (playlist != null) playlist.setCurrentIndex(position);
		
		// position is used as an adapter index here, so a list adapter must already be set.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		
		if (item != null) {
			
			if (audioService != null) {
				// The service gets this playlist and its pending changes before the play intent,
				// so TRACK_INDEX refers to this playlist.
				audioService.setPlaylist(playlist);
	
				audioService.applyChanges();
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(),null,this, audioService.getClass());
				intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX",position);
				startService(intent);
				// Forces setStatusText to look the title view up again on its next call.
				titleView = null;
				
				// Binds with the same play intent when no binding is live, and marks the request
				// so onStart does not bind again.
				if (!serviceBound) {
					connectionRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Builds the share text with this priority: while the service is active, its now-playing text
	 * (skipping the "no track" placeholder) plus the URI for a remote track; otherwise the
	 * playlist's current item through describeTrack; otherwise "listening to" with the app name.
	 * For example, with nothing playing and a current index of -1, the text names the app.
	 */
	private Intent createShareIntent() {
		String status = "";
		
		if (audioService != null && audioService.isActive()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to,trackTitle);
			}
			
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (status.length() > 0) status += " ";
				status += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem item = playlist.getCurrentItem();
			status = describeTrack(item);
		}
		
		if (status.length() == 0) {
			status = getString(R.string.listening_to,AudioUtils.getAppName(this,colorIndex));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, status);		

		return shareIntent;
	}

	/**
	 * If the menu is not built yet, it only records the request. onCreateOptionsMenu calls this
	 * again when the refresh item exists.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Also clears any pending request, so a later menu creation does not bring the spinner back.
	 */
	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * True only when a service is bound and it holds the same playlist as this screen. The prev
	 * and next buttons use it to choose between a service action and a local cursor move.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Reports available unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager also
	 * counts as available.
	 */
	private boolean isTelephonyAvailable() {
		boolean available = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			available = false;
		}
		return available;
	}

	/**
	 * Gives the shuffle mode used when building the playlist in onCreate and expandPlaylist, and
	 * the one the shuffle box reads.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.getShuffleMode();
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}

	/**
	 * Builds a playlist shell with a name, modes and owner but no tracks, and publishes it through
	 * the static setter. The intent passes the resource array IDs so the manager can fill the
	 * shell and, with SAVE_AFTER_EXPANDING, store it in the shared JSON file. The local variable
	 * shadows the field, so the field keeps its old playlist until the manager answers by
	 * broadcast. The refresh spinner is shown while that happens.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60096_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(this)
						.setName("Audio60096/playlist_458314_454869_60096")
						.setSource(PlaylistSource.MANUAL)
						.setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(this.getClass().getName())
						.build();
						
		if (playlist != null) {
			Audio60096_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60096_track_files);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60096_track_titles);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60096_track_descriptions);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60096_track_types);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60096_playlist.json");
			intent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		}
		else {
			// Without a shell, the list is redrawn from the existing playlist field.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updatePlaylistView(getListView());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * The preference is read first, defaulting to OFF's name. valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode name. The fallback chain
	 * runs only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			if (playlist != null) repeatMode = playlist.getRepeatMode();
			else if (audioService != null) repeatMode = audioService.getRepeatMode();
			else repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top edge. For example, if row 5 is
	 * first and scrolled 20 px above the list top, it stores 5 and -20, and setSelectionFromTop in
	 * updatePlaylistView reproduces that exactly.
	 */
	private void saveListPosition() {
		ListView listView = getListView();
		int listIndex = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				editor.commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// ActivityTracker is told before the default back handling finishes the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Dispatches the on-screen controls by view id. Play, pause and stop need a bound service.
	 * Prev and next go to the service only while it plays this playlist; otherwise they move the
	 * local cursor. The repeat box cycles through the repeat modes.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {

				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyChanges();
					Intent intent = new Intent(audioService.getPlayAction(),null,this, audioService.getClass());
					// If a playlist exists, its current index replaces the default 0, and that
					// index may be -1 when nothing has been selected yet.
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX",trackIndex);
					// PLAYER_TYPE 1 matches the value onStart sends when it binds.
					intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE",1);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),null,this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),null,this, audioService.getClass()));
				}
				else if (playlist != null) {
					// The cursor moves locally, and notifyDataSetChanged redraws the rows so the
					// highlight follows it.
					playlist.previous();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),null,this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}					
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode shuffleMode = getShuffleMode();
				ShuffleMode newMode;
				final String message;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					message = getString(R.string.audio_shuffle_is_on);
					newMode = ShuffleMode.SHUFFLE;
				}
				else {
					message = getString(R.string.audio_shuffle_is_off);
					newMode = ShuffleMode.SEQUENTIAL;
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				final String message;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step stores the new
				// mode and shows a toast naming it.
				switch (repeatMode) {
				case OFF:
					repeatMode = RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					repeatMode = RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					repeatMode = RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					setRepeatMode(repeatMode, message);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * onCreateContextMenu stores the list position as the item ID and the action as the group ID.
	 * playlistOffset turns the position into a playlist index. Groups with no case, and an item ID
	 * of -1, go to the superclass; every handled group returns true even when its allowed flag or
	 * a null check made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		int position = item.getItemId();
		if (position != -1) {
			int i = playlistOffset + position;
			int type;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					type = RingtoneManager.TYPE_RINGTONE;
					setTrackAs(i, type);
				}
				break;
			case 2:
				if (notificationAllowed) {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAs(i, type);
				}
				break;
			case 3:
				if (alarmAllowed) {
					type = RingtoneManager.TYPE_ALARM;
					setTrackAs(i, type);
				}
				break;
			case 4:
				// Shares one chosen track as plain text. An empty description falls back to
				// "listening to" with the app name.
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String trackTitle = describeTrack(audioItem);
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to,AudioUtils.getAppName(this,colorIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
				
			// Both branches set the flag, so any track opens progress dialog 3. onPrepareDialog
			// then starts the loader for trackInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						boolean gettingTrackInfo;
						
						if (audioItem.getTrackType().isLiveStream()) {
							gettingTrackInfo = true;
						}
						else {
							gettingTrackInfo = true;
						}
						
						if (gettingTrackInfo) {
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

			// Groups 11 and 12 differ only in the autoplay flag: true here, false in 12. Live
			// streams and tracks that are not downloadable are skipped. With no bound cache
			// service, the download is requested by intent instead.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isDownloadable()) {

						if (!audioItem.getTrackType().isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.getUri(),false,true);
							}
							else {
								Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12:
			
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null && audioItem.isDownloadable()) {

						if (!audioItem.getTrackType().isLiveStream()) {

							if (cacheService != null) {
								cacheService.download(audioItem.getUri(),false,false);
							}
							else {
								Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			// Cancelling a download needs the bound cache service; there is no intent fallback
			// here.
			case 13:
				
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			
			case 14:
				playTrack(i);
				break;
			
			case 15:
				playTrack(i);
				break;
				
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.applyChanges();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(),null,this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
					audioService.applyChanges();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
				}
				break;
			
			// Resets the stored progress of the chosen track to 0. If the track is the one loaded
			// in the service, the player is released first. Rows are redrawn only when something
			// was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reload = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
						audioService.applyChanges();
						audioService.setAutoStart(false);
						audioService.release();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(i),0);
						}
						reload = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(i),0);
						reload = true;
					}
					
					if (reload) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}					
					}
				}
				break;
			
			// Deletes the cached copy through the bound cache service, or by a DELETE intent when
			// none is bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem != null) {

						if (cacheService != null) {
							cacheService.deleteCached(audioItem.getUri());
						}
						else {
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
			handled = true;
		}
		else {
			handled = super.onContextItemSelected(item);			
		}

		return handled;
	}

	/**
	 * The order matters. Layout and theme come first. Then saved dialog and progress state are
	 * restored, because the playlist branch below reads showingTrackInfo and trackInfoItem.
	 * Finally the playlist is either loaded, built from arrays, or left to a manager job that is
	 * already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// A recreated instance starts at -1 again, so the theme is read on every create.
		if (colorIndex == -1) {
			colorIndex = AudioUtils.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			AudioUtils.styleActionBar(actionBar, false, actionBarStyler.getStyle(this, "classic"));
			AudioUtils.applyTheme(this, actionBar, colorIndex);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapHelper.setImage(backgroundImage,getResources(), R.drawable.audio60096_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the restored status text back into the title.
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		pendingAutoPlay = false;

		// With no manager job running, an expandable playlist is loaded from the stored JSON with
		// an age limit of one day. The limit is 0 when the track-info dialog was showing or a
		// track's details were being fetched. Otherwise the playlist is built straight from the
		// resource arrays and shown at once.
		if (!Audio60096_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,R.array.Audio60096_track_types,R.array.Audio60096_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo) maxAgeMillisecs = 0;

				if (savedInstanceState != null) {
					boolean showingOrGettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
					if (trackInfoItem != null) {
						showingOrGettingInfo = true;
					}
					if (showingOrGettingInfo) maxAgeMillisecs = 0;				
				}

				loadPlaylist(maxAgeMillisecs);
			}
			else {
				playlist = new PlaylistBuilder(this)
								.setName("Audio60096/playlist_458314_454869_60096")
								.setTracks(this,R.array.Audio60096_track_files,R.array.Audio60096_track_titles,R.array.Audio60096_track_descriptions,R.array.Audio60096_track_types)
								.setSource(PlaylistSource.MANUAL)
								.setShuffleMode(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(this.getClass().getName())
								.build();
				
				updatePlaylistView(listView);
			}
		}
		else {

			// A fresh start while the manager is busy still has to work out the flags, since no
			// saved state provides them. The result arrives by broadcast once onStart has
			// registered the receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,R.array.Audio60096_track_types,R.array.Audio60096_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio60096_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onCreate(this,(LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.applyTheme(this);
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// The rotation at creation time is the baseline for onPause.
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Adds actions only for a valid track. The list position becomes the item ID, and groups 1 to
	 * 4 select ringtone, notification, alarm and share. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int trackIndex = playlistOffset + info.position;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isTelephonyAvailable()) {
				menu.add(1,info.position,0,R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2,info.position,0,R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3,info.position,0,R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4,info.position,0,R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dialog 0 is the about box. Dialog 2 is the track-info view, kept in trackInfoView so
	 * onPrepareDialog can fill it. Dialog 3 is a cancelable spinner shown while details load.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		View view;

		switch (id) {
		case 0:
			dialog = AboutDialogHelper.createAboutDialog(this);
			break;
		case 2:
			view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(view)
								.setPositiveButton(android.R.string.ok,
									new Audio60096DialogClickListener(this))
					.setOnCancelListener(new Audio60096DialogCancelListener(this));
			
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio60096TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share intent is built once here, so its text reflects the playback state at the time the
	 * menu was created. The refresh item is kept only when needRefreshAction is set, and a spinner
	 * requested earlier is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");

					Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		
		// Playback stops unless the activity is being kept through a configuration change. The
		// metadata task is cancelled, references are dropped, and the background image's drawables
		// are released.
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		if (audioService != null) {
			if (!retaining && audioService.isActive()) {
				startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
			}
		}

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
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
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		int trackIndex = playlistOffset + position;
		
		// Negative indices are ignored; others start playback of that track.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled here go to AudioUtils.handleMenuItem and then to the superclass. Repeat
	 * items act only when a playlist exists. Refresh saves the list position first, so
	 * updatePlaylistView can restore it after expansion.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
			}
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			handled = true;
			
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else handled = false;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		if (!handled) {
			if (AudioUtils.handleMenuItem(this, item)) {
				handled = true;
			}
			else if (!handled) {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		// When playback is active and the rotation is unchanged, the service is stopped. The list
		// position is always saved, and retaining is cleared.
		ActivityTracker.onPause(this);
		super.onPause();
		if (audioService != null) {
			if (audioService.isActive()) {
				WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				if (display != null) {
					final int rotation = display.getRotation();
					// A rotation change keeps playback running.
					if (lastRotation == rotation) {
						startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
					}
				}
			}
		}

		saveListPosition();
		retaining = false;
	}

	/**
	 * Dialog 2 copies the fetched fields into the view. Each empty field hides its heading, line
	 * and text, and a missing title shows a placeholder. Dialog 3 starts the loader that matches
	 * the track kind and stores it in loadTask. Failures are reported through runnables posted to
	 * the handler, so they run after the dialog has been prepared.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}				

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll position is applied after the dialog's layout
							// pass.
							scrollView.post(
								new Audio60096ScrollToPositionRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are read from their URI by the remote loader.
				if (item.getTrackType().isLiveStream()) {
					trackInfoItem = item;	
					Audio60096StreamMetadataCallback callback = new Audio60096StreamMetadataCallback(this,item);
					RemoteTrackLoader remoteTrackLoader = new RemoteTrackLoader(callback);
					loadTask = remoteTrackLoader;
					remoteTrackLoader.execute(item.getUri());
				}
				else {
					trackInfoItem = item;
					Audio60096TrackDetailsCallback callback = new Audio60096TrackDetailsCallback(this,item);
					
					// Assets are opened as file descriptors, with the path prefixed by the
					// playlist folder when there is one. For example, folder "sounds" and URI
					// "a.mp3" give "sounds/a.mp3".
					if (item.isAsset()) {
						MetadataRetrievalTask metaDataTask = new MetadataRetrievalTask(callback);
						loadTask = metaDataTask;
						try {
							String path = item.getUri();
							// Null until a restarted screen has its playlist back; the asset is then not found.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							metaDataTask.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Audio60096OfflineTrackInfoRunnable(this, item));
							}
						}
					}
					else {
						// Any other track is read by the local loader from its URI.
						LocalTrackLoader localTrackLoader = new LocalTrackLoader(callback);
						loadTask = localTrackLoader;
						localTrackLoader.execute(item.getUri());
					}
				}
			}
			else if (handler != null) {
				// No item to describe, so the failure runnable is posted.
				handler.post(new Audio60096UnableToGetTrackInfoRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu item that matches the stored repeat mode. The default label falls
		// through to OFF.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
			if (repeatModeSubMenu != null) {
				final RepeatMode repeatMode = getRepeatMode();
				int itemId;
				switch (repeatMode) {
				default:
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
	
				MenuItem modeItem = repeatModeSubMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}			
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		// Only expandable playlists are refreshed here. EXPANDED status re-runs the expansion,
		// SAVED reloads with a one-day limit, and any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus playlistStatus = Audio60096_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillisecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Held until onResume, when the list view is ready to take it.
		listState = state.getParcelable("listState");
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

	@Override
	public Object onRetainNonConfigurationInstance() {
		retaining = true;
		return super.onRetainNonConfigurationInstance(); 
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those onCreate reads. The fetched item is stored only when present, and
		// the dialog scroll only while the dialog shows.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText",statusText);
	}

	/**
	 * Binds to SoundboardService with PLAYER_TYPE 1 unless a binding is live or already requested.
	 * Each receiver is registered only when its field is null, and onStop unregisters it and nulls
	 * the field again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		AudioUtils.updateActionBar(getSupportActionBar(), colorIndex);

		playerType = PodcastPreferences.getPlaybackSource(this);
		
		if (!serviceBound && !connectionRequested) {
			connectionRequested = true;
			Intent intent = new Intent("com.ixdenix.toquesparawhatsapp.soundboard.action.START",null,this, SoundboardService.class);
			intent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60096AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio60096SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60096.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio60096PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. It then
	 * cancels the info task, unbinds the player and unregisters all receivers, and finally drops
	 * view references and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio60096_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			connectionRequested = false;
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
		hideProgress();
		
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		// Stops playback when the user leaves the screen on purpose, unless the activity is being
		// retained through a configuration change.
		if (audioService != null) {
			if (!retaining && audioService.isActive()) {
				startService(new Intent(audioService.getStopAction(),null,this, audioService.getClass()));
			}
		}
	}
}
