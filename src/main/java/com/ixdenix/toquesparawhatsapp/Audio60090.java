/*
 * Shows the app's bundled sounds as a list and lets the user play them, set one as ringtone,
 * notification or alarm sound, or share it. Playback runs in a bound audio service. Each play,
 * pause, stop, next and previous command is sent to it with startService. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio60090_PlaylistManager,
 * whose results come back as broadcasts to receivers registered in onStart and removed in onStop.
 * Playback is stopped when the user leaves the screen, but not when the screen is only rotated or
 * recreated. Track metadata is fetched by background loaders behind a progress dialog and then
 * shown in a track-info dialog.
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
 * This version of AudioPlayer can play streaming audio or audio files stored
 * locally on the device's SD card. It keeps track of the currently-playing audio
 * with a highlight-bar.
 *
 * @see AudioService
 */
public class Audio60090 extends SherlockListActivity implements View.OnClickListener {
	private static boolean DEBUG = true;
	/**
	 * Static, so one styler is shared by every instance of this activity.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * -1 means no theme has been picked yet; onCreate resolves it from AudioUtils.getThemeId.
	 */
	int themeStyle = -1;
	private static final int ABOUT_DIALOG = 0;
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_PROGRESS_DIALOG = 3;
	/**
	 * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	TextView currentTimeView;
	SeekBar seekBar;
	private TextView titleView;
	private Toast toast = null;
	private CacheRefreshTask cacheRefreshTask;
	AudioService audioService;
	/**
	 * Used by bindService in onStart and playTrackAt, and by unbindService in onStop.
	 */
	private ServiceConnection playerConnection = new AudioServiceConnection(this);
	AudioCacheService audioCacheService;
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * onStop unbinds the player connection only while this is true, then clears it together with
	 * bindRequested.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is sent, so a second onStart before the connection reports back does
	 * not bind twice.
	 */
	private boolean bindRequested = false;
	private ImageView backgroundImage;
	private View trackInfoView;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared at the end of onPause. While it is set,
	 * onDestroy and onUserLeaveHint leave playback running.
	 */
	private boolean configurationChanging;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then dropped after it is
	 * applied once.
	 */
	private Parcelable listState;
	private Audio60090AudioServiceReceiver audioServiceReceiver;
	private Audio60090SetRingtoneReceiver ringtoneReceiver;
	private Audio60090PlaylistManagerReceiver playlistReceiver;
	/**
	 * These permission flags gate both building and handling the context-menu entries; all start
	 * true.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	Playlist playlist;
	/**
	 * True when the tracks come from an expanded, saved playlist file rather than a list built
	 * directly from resources. It decides whether onRestart and onStop talk to the playlist
	 * manager.
	 */
	private boolean playlistExpandable;
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; onPause compares against it to tell a
	 * rotation apart from leaving the screen.
	 */
	private int rotationAtStart = -1;
	/**
	 * Null until onCreateOptionsMenu finds the refresh action, and also null when that action is
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	boolean showingTrackInfo;
	/**
	 * Records that a progress wheel was asked for before the refresh item existed;
	 * onCreateOptionsMenu honours it later.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh action; only expandable playlists need one.
	 */
	private boolean needRefreshAction;
	AudioCacheStore audioCache;
	boolean blinkVisible = false;
	boolean cacheServiceBound;
	/**
	 * The trackInfo fields hold the metadata shown by the track-info dialog. They survive
	 * recreation through onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Set before TRACK_PROGRESS_DIALOG is shown, because
	 * onPrepareDialog reads it to start the loader.
	 */
	AudioItem pendingItem;
	/**
	 * Added to adapter positions to turn them into playlist indexes, both in the context menu and
	 * in list clicks.
	 */
	private int listOffset;
	/**
	 * Running metadata loader, kept so onDestroy can cancel it.
	 */
	TrackInfoLoadTask pendingLoader;
	/**
	 * Last text given to setTrackTitle, saved so the title can be shown again after recreation.
	 */
	private String statusText;
	/**
	 * Cleared in onCreate and consumed by bindListAdapter, which may start playback from the first
	 * track.
	 */
	boolean pendingAutoPlay;
	
	private PlaylistObserver playlistObserver = new PlaylistObserver(new BlinkRunnable(this));
	Runnable updateTask = new ProgressUpdater(this);
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		if (v != null) {
			//get the ID of the view clicked, to figure out which one it was
			int id = v.getId();
			// Hands the service this screen's playlist before playing, so play always starts from
			// the list shown here, at its current index or 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyChanges();
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
					startService(startIntent);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// isPlayingThisPlaylist is true only when audioService is non-null, so the service
				// call below cannot see a null service.
				boolean fromSelectedList = isPlayingThisPlaylist();
				if (fromSelectedList) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					//we're not playing this list right now, so just move the list selection
					if (playlist != null) {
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
			}
			else if (id == R.id.next) {
				boolean fromSelectedList = isPlayingThisPlaylist();
				if (fromSelectedList) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					//we're not playing this list right now, so just advance in the list selection
					if (playlist != null) {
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
			}
			else if (id == R.id.indicator_shuffle_box) {
				//the new shuffle mode is worked out but not applied
				ShuffleMode shuffleMode = getShuffleMode();
				String msg;
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
				// a toast for the new mode.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result;
		final int pos = item.getItemId();
		// -1 means the item carries no row position, so the framework handles it.
		if (pos != -1) {
			result = true;
			switch (item.getGroupId()) {
				// Groups 1 to 3 hand over to setItemAsSound, which checks storage, live streams
				// and telephony before setting the sound.
				case 1:
					if (ringtoneAllowed) {
						setItemAsSound(listOffset + pos, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationAllowed) {
						setItemAsSound(listOffset + pos, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmAllowed) {
						setItemAsSound(listOffset + pos, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Shares the item as plain text; when describeItem returns "", the app name is
				// shared instead.
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listOffset + pos);
							if (audioItem != null) {
								String listeningString = describeItem(audioItem);
								if (listeningString.length() == 0) {
									String appName = AudioUtils.getAppName(this, themeStyle);
									listeningString = getString(R.string.listening_to, appName);
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningString);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only records the item and opens the progress dialog; onPrepareDialog starts the
				// loader that fetches the metadata.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listOffset + pos);
						if (audioItem != null) {
							audioItem.getTrackType().isLiveStream();
							pendingItem = audioItem;
							showDialog(TRACK_PROGRESS_DIALOG);
						}
					}
					break;
				// Groups 11 and 12 differ only in the autoplay flag: true here, false in 12. Live
				// streams and non-downloadable items are skipped. When the cache service is not
				// bound, the download goes out as an intent to AudioCacheService instead.
				case 11:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(listOffset + pos);
						if ((audio != null) && audio.isDownloadable() && !audio.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audio.getUri(), false, true);
							}
							else {
								Intent serviceIntent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audio.getUri());
								serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(listOffset + pos);
						if ((audio != null) && audio.isDownloadable() && !audio.getTrackType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audio.getUri(), false, false);
							}
							else {
								Intent serviceIntent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audio.getUri());
								serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				// A download can be cancelled only through a bound cache service; with none bound
				// nothing happens.
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audio = playlist.getItem(listOffset + pos);
						if (audio != null) {
							audioCacheService.cancelDownload(audio.getUri());
						}
					}
					break;
				case 14:
					playTrackAt(listOffset + pos);
					break;
				case 15:
					playTrackAt(listOffset + pos);
					break;
				// Groups 16 and 17 act only when the long-pressed row is the current track of the
				// playlist the service holds. Auto-start is turned off first so the service does
				// not resume on its own.
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean fromSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (fromSelectedList && (playlist.isCurrentIndex(listOffset + pos))) {
							audioService.applyChanges();
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean fromSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
						if (fromSelectedList && (playlist.isCurrentIndex(listOffset + pos))) {
							audioService.applyChanges();
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Resets the saved playback progress of the row to 0. If that row is the track in
				// use, the player is released first. The list is refreshed only when a reset was
				// actually made, which needs a bound cache service.
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean fromSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean deleteSuccess;
						if (fromSelectedList && (playlist.isCurrentIndex(listOffset + pos))) {
							audioService.applyChanges();
							audioService.setAutoStart(false);
							audioService.release();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(listOffset + pos), 0);
							}
							deleteSuccess = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(listOffset + pos), 0);
							deleteSuccess = true;
						}
						else {
							deleteSuccess = false;
						}
						if (deleteSuccess) {
							BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound cache service or through a DELETE
				// intent when none is bound.
				case 19:
					if (playlist != null) {
						AudioItem audio = playlist.getItem(listOffset + pos);
						if (audio != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audio.getUri());
							}
							else {
								Intent serviceIntent = new Intent("com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", audio.getUri());
								startService(serviceIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The theme is resolved once per instance; a value set before onCreate is kept.
		if (themeStyle == -1) {
			themeStyle = AudioUtils.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			AudioUtils.styleActionBar(actionBar, false, actionBarStyler.getStyle(this, "classic"));
			AudioUtils.applyTheme(this, actionBar, themeStyle);
		}
		final ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapHelper.setImage(backgroundImage, getResources(), R.drawable.audio60090_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour with alpha 0x7f, so the frosting lays a roughly half-transparent grey
			// over the background image.
			frosting.setBackgroundColor(0x7f333333);
		}

		// Restores the track-info dialog contents, the pending metadata request and the
		// refresh-action state from before recreation.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;
		// When the playlist manager is idle, this screen decides how to get its tracks. When it is
		// busy, its result will arrive later by broadcast.
		if (!Audio60090_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60090_track_types, R.array.Audio60090_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				//while track info is being shown, accept a saved playlist of any age
				long maxAge = 0;
				if (!showingTrackInfo && pendingItem == null) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				// Loading is asynchronous; the playlist arrives by broadcast to playlistReceiver,
				// so no adapter is bound here.
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that cannot be expanded is built at once from the resource arrays, so
				// the list can be bound right away.
				playlist = new PlaylistBuilder(this).setName("Audio60090/playlist_458314_454869_60090").setTracks(this, R.array.Audio60090_track_files, R.array.Audio60090_track_titles, R.array.Audio60090_track_descriptions, R.array.Audio60090_track_types).setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
				bindListAdapter(listView);
			}
		}
		else {
			// After recreation the saved flags are kept; only a fresh start recomputes whether a
			// refresh action is needed.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio60090_track_types, R.array.Audio60090_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio60090_PlaylistManager.isExpanding(this)) {
				//playlist is being expanded
				showRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		final LinearLayout contentArea = (LinearLayout) findViewById(R.id.contentLayout);
		ActivityTracker.onCreate(this, contentArea);
		ThemeHelper.applyTheme(this);
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Recorded so onPause can tell a rotation, which keeps playing, from leaving the
			// screen, which stops playback.
			rotationAtStart = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// position is the playlist index used for lookups, while the menu items below store the
		// raw adapter position as their id, because onContextItemSelected adds listOffset itself.
		int position = info.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs telephony; notification and alarm entries depend
				// only on their own flags.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case ABOUT_DIALOG:
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;
			case TRACK_INFO_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				// OK and cancel both go to listener objects built with this activity.
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new PlayerOkListener(this)).setOnCancelListener(new PlayerCancelListener(this)).create();
				break;
			// Indeterminate spinner; cancelling it goes to TaskCancelListener.
			case TRACK_PROGRESS_DIALOG:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new TaskCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (shareMenuEnabled) {
			//set up a rich share menu item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					final Intent shareIntent = buildShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// needRefreshAction decides whether the refresh item stays. A progress wheel requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Builds the share text for one item, for example title "Song", artist "Band", album "Live"
	 * gives "Song (Band, Live)". Remote items get a space and their URI appended. Without a title
	 * only the URI is used, or "" if there is none. A text that is not empty is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String listeningToString = "";
		if (item != null) {
			listeningToString = item.getTitle();
			if ((listeningToString != null) && (listeningToString.length() > 0)) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// With a title "Song" and only a year "2001" this gives "Song (2001)". With artist
				// "Band" and year "2001" it gives "Song (Band, 2001)".
				if (haveArtist || haveAlbum || haveYear) {
					listeningToString += " (";
					if (haveArtist) {
						listeningToString += artist;
						if (haveAlbum) {
							listeningToString += ", ";
							listeningToString += album;
						}
						if (haveYear) {
							listeningToString += ", ";
							listeningToString += year;
						}
					}
					else if (haveAlbum) {
						listeningToString += album;
						if (haveYear) {
							listeningToString += ", ";
							listeningToString += year;
						}
					}
					else if (haveYear) {
						listeningToString += year;
					}
					listeningToString += ")";
				}
				// The URI is appended only to remote items, and only after a non-empty title.
				if (item.isRemote()) {
					if (listeningToString.length() > 0) {
						listeningToString += " ";
					}
					listeningToString += item.getUri();
				}
			}
			else {
				listeningToString = item.getUri();
				if ((listeningToString != null) && (listeningToString.length() > 0)) {
					listeningToString = item.getUri();
				}
				else {
					listeningToString = "";
				}
			}
		}
		// The text is wrapped in listening_to here, so callers must not wrap it again.
		return (listeningToString.length() > 0) ? getString(R.string.listening_to, listeningToString) : "";
	}
	
	private Intent buildShareIntent() {
		String listeningToString = "";
		// First choice is the service's now-playing text, unless it is empty or equals the
		// no_track string. The URI of a remote current item is appended.
		if ((audioService != null) && audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
				listeningToString = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isRemote()) {
				if (listeningToString.length() > 0) {
					listeningToString += " ";
				}
				listeningToString += item.getUri();
			}
		}
		else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			listeningToString = describeItem(playlist.getCurrentItem());
		}
		if (listeningToString.length() == 0) {
			String appName = AudioUtils.getAppName(this, themeStyle);
			listeningToString = getString(R.string.listening_to, appName);
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToString);
		return shareIntent;
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		//if the service is playing, and we're NOT simply switching orientation,
		// tell it to shut down
		if ((audioService != null) && (!configurationChanging)) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		// The loader is cancelled first so it does not deliver into a dead activity. The
		// references are then dropped.
		pendingItem = null;
		audioService = null;
		if (backgroundImage != null) {
			// Clears both image and background so the view no longer refers to the decoded bitmap.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Starts playback of the selected track
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int pos = listOffset + position;
		// A negative index is ignored rather than passed to playTrackAt.
		if (pos >= 0) {
			playTrackAt(pos);
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			processed = true;
		}
		else if (id == R.id.refresh) {
			// The list position is saved first, so bindListAdapter can restore the scroll once the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			processed = true;
		}
		else if (id == R.id.share) {
			startActivity(buildShareIntent());
			processed = true;
		}
		else if (id == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			processed = false;
		}
		else if (id == R.id.shuffle_mode_off) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
			processed = false;
		}
		else if (id == R.id.repeat_mode_off) {
			// Repeat-mode items count as handled only when a playlist exists; otherwise they also
			// fall through.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
			else {
				processed = false;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
			else {
				processed = false;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
			else {
				processed = false;
			}
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
		}
		else {
			processed = false;
		}
		// Items not handled here go first to the shared AudioUtils handler, then to the framework.
		if (!processed) {
			processed = AudioUtils.handleMenuItem(this, item);
			if (!processed) {
				processed = super.onOptionsItemSelected(item);
			}
		}
		return processed;
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
		
		// Stops playback on pause only when rotation is unchanged since onCreate. A changed
		// rotation is taken as recreation, and playback continues.
		if (audioService != null) {
			//if the service is playing, and this isn't simply a rotation change
			if (audioService.isPlaying()) {
				Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int rotation = display.getRotation();
					if (rotationAtStart == rotation) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
		}
		saveListPosition();
		// Cleared here so a later real exit is not mistaken for a configuration change.
		configurationChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Every metadata field has a heading, a divider line and a text view. Each trio is
			// shown when its value is non-empty and hidden with GONE otherwise, so empty fields
			// take no space.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty title still shows a placeholder instead of being hidden.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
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
							// Posted rather than run now, so the scroll is applied after the
							// dialog has been laid out.
							scrollView.post(new ScrollToPositionTask(this, scrollView));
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
		else if (id == TRACK_PROGRESS_DIALOG) {
			AudioItem item = pendingItem;
			if (item != null) {
				// Live streams are read from their URI by RemoteTrackLoader. Other items are read
				// from assets or from a local file.
				if (item.getTrackType().isLiveStream()) {
					pendingItem = item;
					final AudioInfoListener listener = new AudioInfoListener(this, item);
					final RemoteTrackLoader loader = new RemoteTrackLoader(listener);
					pendingLoader = loader;
					loader.execute(new String[]{item.getUri()});
				}
				else {
					pendingItem = item;
					final MetadataCallback callback = new MetadataCallback(this, item);
					if (item.isAsset()) {
						final MetadataRetrievalTask task = new MetadataRetrievalTask(callback);
						pendingLoader = task;
						try {
							String strAudioUri = item.getUri();
							// Null until a restarted screen has its playlist back; the asset is then not found.
							String strFolderUri = (playlist != null) ? playlist.getFolder() : null;
							// The asset path is folder plus "/" plus URI, for example folder
							// "sounds" and URI "a.mp3" give "sounds/a.mp3". With no folder the URI
							// is used alone.
							String strAssetPath = strFolderUri != null && !"".equals(strFolderUri) ? strFolderUri + "/" + strAudioUri : strAudioUri;
							final AssetFileDescriptor afd = getAssets().openFd(strAssetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingLoader = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoApplier(this, item));
							}
						}
					}
					else {
						final LocalTrackLoader loader = new LocalTrackLoader(callback);
						pendingLoader = loader;
						loader.execute(new String[]{item.getUri()});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new TrackInfoErrorToast(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Defaults to the OFF entry, so the submenu always has one checked item matching
		// getRepeatMode.
		int itemId = R.id.repeat_mode_off;
		MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are managed by the playlist manager. EXPANDED re-runs
		// expansion, and SAVED reloads a file no older than one day.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio60090_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				//load the saved playlist
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Applied in onResume, once the adapter may hold rows, then cleared so it is not applied
		// again.
		if (this.listState != null) {
			// set saved state into component
			getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Called only on a configuration change. The flag it sets keeps onDestroy and
		// onUserLeaveHint from stopping playback.
		configurationChanging = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save instance state
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read live only while it is showing; otherwise the last
		// value stays in the field.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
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
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);
		final ActionBar actionBar = getSupportActionBar();
		AudioUtils.updateActionBar(actionBar, themeStyle);
		playerType = PodcastPreferences.getPlaybackSource(this);
		// Binds once per start. PLAYER_TYPE 1 matches the value sent with play commands in
		// onClick.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// Bind to Service
			final Intent bindIntent = new Intent("com.ixdenix.toquesparawhatsapp.soundboard.action.START", null, this, SoundboardService.class);
			bindIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when null. onStop unregisters and nulls
		// them, so registrations never pile up.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio60090AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio60090SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio60090PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist unless the manager reports it is already saved.
		if (playlistExpandable) {
			if (!Audio60090_PlaylistManager.isSaved(this)) {
				//this activity will handle saving of the playlist to the app's private storage
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (serviceBound) {
			// Detach our existing connection.
			unbindService(playerConnection);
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
		// Cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		//stop playback when the user leaves the activity, unless it is only being recreated
		if ((audioService != null) && !configurationChanging) {
			if (audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}
	
	private void setItemAsSound(int position, int type) {
		// Setting a sound needs external storage
		boolean proceed;
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony for ringtones. Only then is SetRingtoneService started with the item, its
		// folder and the type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			proceed = true;
		}
		else {
			proceed = false;
			// getRingtoneTypeName throws for any type other than ringtone, notification or alarm,
			// so callers pass only RingtoneManager's three constants.
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
		if (proceed) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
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
	}
	
	/**
	 * Return whether the given URI has a cached copy on storage
	 */
	static boolean isCached(Audio60090 activity, String uri) {
		// False when no cache service is bound or the URI is null or empty; otherwise checks the
		// file at the path the service maps the URI to.
		return (activity.audioCacheService != null) && (uri != null) && (uri.length() > 0) && new File(activity.audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * Returns false; called when the playback controls may need updating.
	 */
	static boolean refreshControls() {
		return false;
	}
	
	/**
	 * Returns false; called when the playback or cache state may have changed.
	 */
	static boolean refreshState() {
		return false;
	}
	
	/**
	 * Forgets the track-info loader once it has finished or been cancelled.
	 */
	static void clearInfoTask(Audio60090 activity) {
		activity.pendingLoader = null;
	}
	
	/**
	 * Forgets the item whose track info was being fetched.
	 */
	static void finishInfoLoading(Audio60090 activity) {
		activity.pendingItem = null;
	}
	
	/**
	 * New track info opens scrolled to the top.
	 */
	static void resetTrackInfoScroll(Audio60090 activity) {
		activity.trackInfoScrollY = 0;
	}
	
	/**
	 * Forgets the cache service once its connection is lost.
	 */
	static void onCacheServiceLost(Audio60090 activity) {
		activity.audioCache = null;
	}
	
	/**
	 * Shows the text in the current-time view, looking the view up the first time.
	 */
	static void setCurrentTimeText(Audio60090 activity, String text) {
		if (activity.currentTimeView == null) {
			activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
		}
		if (activity.currentTimeView != null) {
			activity.currentTimeView.setText(text);
		}
	}
	
	/**
	 * Hand the given playlist to the audio service, keeping the current track where possible
	 */
	static void syncServicePlaylist(Audio60090 activity, Playlist newPlaylist) {
		// Gives the service the new playlist. If the service holds a different list, that list is
		// left alone and nothing changes. For the same list, the service's current track is
		// carried over: its old index is kept while the new list's item there matches, otherwise
		// the track is found by item, then by URI. When the service holds no playlist, the new one
		// is simply set.
		if ((activity.audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = activity.audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Identical to the activity's own list means nothing needs remapping, and only the
				// listener is carried over. For example, the service is at index 3, but item 3 of
				// the new list differs: indexOf, then indexOfUri, find its new index. If both give
				// -1, the new list keeps its own current index.
				Playlist.isDebugEnabled();
				if (!currentPlaylist.isIdentical(activity.playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.isSameItem(newPlaylist.getItem(currentIndex), activity.audioService.getCurrentItem())) {
						//find the new index for the old current item
						AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The service's listener moves to the new playlist before it replaces the old one,
				// so the service keeps getting its events.
				newPlaylist.setListener(activity.audioService.getListener());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.applyChanges();
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		final SharedPreferences preferences = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			// Stored as the enum name with OFF as default; valueOf throws IllegalArgumentException
			// on an unknown stored name.
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks apply only when no preferences object is returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Applies the mode to the service and the playlist, then persists it under REPEAT_MODE so
	 * getRepeatMode returns it next time. commit writes synchronously.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences preferences = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				// One Toast is reused, so quick repeated taps replace its text instead of queueing
				// several toasts.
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
	
	private void saveListPosition() {
		// Saves the first visible row and its top pixel offset. For example, row 12 scrolled 30 px
		// past the top stores 12 and -30, and bindListAdapter restores it with
		// setSelectionFromTop(12, -30).
		final int position = this.getListView().getFirstVisiblePosition();
		View v = this.getListView().getChildAt(0);
		final int offset = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", position);
				editor.putInt("listTop", offset);
				editor.commit();
			}
		}
	}
	
	void setTrackTitle(String title) {
		// statusText is kept even when the view is missing, so it can be saved and shown after
		// recreation.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private String getRingtoneTypeName(int type) {
		String desc;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				desc = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				desc = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				desc = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return desc;
	}
	
	/**
	 * Expand the tracks stored as resources with the application, and use the resulting
	 * playlist as the active playlist.
	 */
	final void expandPlaylist() {
		final Intent managerIntent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio60090_PlaylistManager.class);
		// The playlist is built with no tracks. The manager fills it from the resource arrays
		// passed below, saves it to the JSON file, and reports back by broadcast.
		Playlist playlist = new PlaylistBuilder(this).setName("Audio60090/playlist_458314_454869_60090").setSource(PlaylistSource.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
		if (playlist != null) {
			Audio60090_PlaylistManager.setPlaylist(playlist);
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio60090_track_files);
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio60090_track_titles);
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio60090_track_descriptions);
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio60090_track_types);
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60090_playlist.json");
			managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(managerIntent);
			// The progress wheel runs until hideRefreshProgress is called, at the latest in
			// onStop.
			showRefreshProgress();
		}
		else {
			// If no playlist could be built, the list is bound with whatever playlist this screen
			// already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * Save the current playlist
	 */
	final void savePlaylist() {
		final Intent managerIntent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.action.SAVE", null, this, Audio60090_PlaylistManager.class);
		managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60090_playlist.json");
		// The playlist goes to the manager through a static setter; only the filename travels in
		// the intent.
		Audio60090_PlaylistManager.setPlaylist(playlist);
		startService(managerIntent);
	}
	
	/**
	 * Load the saved playlist, if it is not older than the given age
	 */
	private void loadPlaylist(long maxAge) {
		final Intent managerIntent = new Intent("com.ixdenix.toquesparawhatsapp.Audio60090.PlaylistManager.action.LOAD", null, this, Audio60090_PlaylistManager.class);
		managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60090_playlist.json");
		// The age limit travels as an extra; onCreate and onRestart pass one day or 0.
		managerIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}
	
	/**
	 * Return whether this device can handle telephony (cellular), based on reported phone type
	 * By this, we mean that ringtones can be set.
	 *
	 * @return false if the device reports no phone type
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only a reported PHONE_TYPE_NONE returns
		// false.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	final boolean isPlayingThisPlaylist() {
		// True when the service holds the same playlist as this screen, whether or not it is
		// playing.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Play the track at the considered index in the active playlist
	 *
	 * @param index the index to play
	 */
	final void playTrackAt(int index) {
		if (playlist != null) {
			// The current index is set before the service gets the list, so playback and the
			// highlight bar agree.
			playlist.setCurrentIndex(index);
		}
		// The item is read from the adapter at the playlist index; nothing plays if there is no
		// item.
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.applyChanges();
				// Auto-start is turned off; the explicit play intent carries the track index
				// instead.
				audioService.setAutoStart(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", index);
				startService(startIntent);
				// Dropped so setTrackTitle looks the title view up again.
				titleView = null;
				// If the service was found but not bound, it is bound again with the play intent.
				if (!serviceBound) {
					bindRequested = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
	
	/**
	 * Show the progress wheel in the activity's refresh action
	 */
	private void showRefreshProgress() {
		// With no refresh item yet, the request is remembered in progressPending, and
		// onCreateOptionsMenu shows the wheel later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}
	
	/**
	 * Hide the progress wheel from the activity's refresh action
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// Cleared even without a refresh item, so a pending request is not shown later.
		progressPending = false;
	}
	
	void bindListAdapter(final ListView listView) {
		// The adapter is created the first time; after that only its playlist is swapped. The
		// scroll position saved by saveListPosition is restored. When pendingAutoPlay is set,
		// playback starts from track 0 if the service is stopped, or paused on another list, and
		// the flag is then cleared.
		if (listView != null) {
			// setPlaylist on the existing adapter keeps the ListView's adapter object, so only its
			// data changes.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio60090));
			}
			else {
				PlaylistAdapter theAdapter = (PlaylistAdapter) getListAdapter();
				if (theAdapter != null) {
					theAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, offset);
			}
			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				final boolean selectedListActive = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play does not interrupt playback: it starts track 0 only when the service
				// is stopped, or paused on a different playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !selectedListActive)) {
					//start playback from the top
					playTrackAt(0);
				}
				pendingAutoPlay = false;
			}
		}
	}
}
