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
 * This class displays the main Audio60097 list and handles all user interaction while
 * the list is showing.
 */
public class Audio60097 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugEnabled = true;

	/**
	 * Static, so every instance shares one styler; onCreate asks it for the "classic" style.
	 */
	private static ActionBarStyler actionBarStyler = new ActionBarStyler();
	/**
	 * -1 means the theme has not been resolved yet; onCreate resolves it once through
	 * AudioUtils.getThemeId, and the same id is reused for the action bar in onStart and for the
	 * app name in share texts.
	 */
	int themeId = -1;

	/**
	 * Starts as STREAM and is re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * Set in onCreateOptionsMenu only when needRefreshAction is true, otherwise null, so both
	 * progress methods check it before use.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Survives recreation under the bundle key StartProgressWhenActionReady, so a spinner
	 * requested before the menu existed is still shown after a rotation.
	 */
	private boolean progressPending;
	/**
	 * True when the playlist can be expanded; it decides whether the refresh item stays in the
	 * options menu.
	 */
	private boolean needRefreshAction;

	/**
	 * Cancelled with interruption and cleared in onStop.
	 */
	private PlaylistLoadTask loadTask;
	Playlist playlist;
	boolean cacheServiceBound;
	AudioCacheStore audioCache;

	/**
	 * Last text passed to showStatusText; saved as StatusText and shown again in onCreate.
	 */
	private String statusText;

	TextView timeCurrentView;
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;

	/**
	 * A single Toast is reused so a quick series of repeat-mode changes replaces the text instead
	 * of queuing several toasts.
	 */
	private Toast toast = null;

	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set before each bindService call so onStart does not bind a second time while a bind is
	 * pending; onStop clears it together with serviceBound after unbinding.
	 */
	private boolean bindRequested = false;

	private Audio60097AudioServiceReceiver audioServiceReceiver;
	private Audio60097SetRingtoneReceiver setRingtoneReceiver;
	private Audio60097PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * These feature flags start as true and decide which context-menu and options-menu entries
	 * appear and whether their actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Cleared in onCreate and again by bindPlaylistAdapter after it has been checked there, so it
	 * triggers at most one automatic play per binding.
	 */
	boolean pendingAutoPlay;

	/**
	 * Added to each list position to get the playlist index, in item clicks and in both
	 * context-menu methods.
	 */
	private int listOffset;
	/**
	 * Taken from the bundle in onRestoreInstanceState and applied, then cleared, in onResume,
	 * which runs after the list has been filled.
	 */
	private Parcelable listState;

	boolean blinkVisible = false;

	/**
	 * Set by onRetainNonConfigurationInstance, which runs between onStop and onDestroy during a
	 * configuration change, and reset at the end of onPause; onDestroy and onUserLeaveHint skip
	 * stopping playback while it is true.
	 */
	private boolean configChanging;

	/**
	 * Saved as PlaylistIsExpandable; onRestart and onStop only reload or save the playlist when it
	 * is true.
	 */
	private boolean playlistExpandable;

	/**
	 * Created with the activity, so posted runnables run on the main thread; onPrepareDialog posts
	 * its error toasts through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation seen at creation; onPause compares it with the current rotation to tell a rotation
	 * from leaving the screen.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection5(this);

	private ServiceConnection cacheConnection = new PlaylistServiceConnection(this);

	AudioCacheService audioCacheService;

	/**
	 * Context-menu group ids: the group selects the action, while the item id carries the list
	 * position, which onContextItemSelected turns back into a playlist index.
	 */
	private static final int CONTEXT_MENU_RING          = 1;
	private static final int CONTEXT_MENU_NOTIFY        = 2;
	private static final int CONTEXT_MENU_ALARM         = 3;
	private static final int CONTEXT_MENU_SHARE         = 4;
	private static final int CONTEXT_MENU_SHOWINFO      = 6;
	private static final int CONTEXT_MENU_FETCH_PLAY    = 11;
	private static final int CONTEXT_MENU_FETCH         = 12;
	private static final int CONTEXT_MENU_CANCEL_FETCH  = 13;
	private static final int CONTEXT_MENU_PLAY          = 14;
	private static final int CONTEXT_MENU_PLAY_AS_PODCAST = 15;
	private static final int CONTEXT_MENU_PAUSE         = 16;
	private static final int CONTEXT_MENU_STOP          = 17;
	private static final int CONTEXT_MENU_RESET         = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED = 19;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACKINFO = 2;
	static final int DIALOG_PROGRESS = 3;
	/**
	 * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to reach
	 * the info text views and the scroll view.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's scroll view, saved as TrackInfoScrollY so the dialog can
	 * return to it after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; saved as GettingTrackInfo so a recreated screen can start
	 * the fetch again when the progress dialog is prepared.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata fetch; cancelled and cleared in onDestroy, or cleared when opening an asset
	 * fails.
	 */
	TrackInfoLoadTask fetchTask;

	private PlaylistObserver playlistObserver  =
        new PlaylistObserver(new PlaylistObserverListener(this));

	Runnable updateProgressRunnable = new UpdateProgressRunnable(this);

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; with no
	 * manager at all the device is treated as a phone. The ringtone menu entry and setting a
	 * ringtone both depend on it.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	/**
	 * Decides whether prev and next go to the service or just move the local playlist index.
	 */
	final boolean isServicePlayingPlaylist() {
		return (audioService != null && playlist != null
					   && playlist.isSamePlaylist( audioService.getPlaylist()));
	}

	// True if the cache service holds a downloaded file for the given URI.
	boolean isCached(String uri) {
		// A null or empty URI, or an unbound cache service, counts as not cached without touching
		// the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * With an active service, the text is the now-playing text, unless it is empty or the no_track
	 * string, followed by the URI of a remote current item. Without one, it describes the
	 * playlist's current item. Otherwise it falls back to listening_to with the app name, so the
	 * shared text is never empty.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;

		String eventText = "";

		if (audioService != null && audioService.isActive()) {
			String nowPlayingText = audioService.getNowPlayingText();
			if (nowPlayingText != null
			 && nowPlayingText.length() > 0
			 && !nowPlayingText.equals(getString(R.string.no_track))) {
				eventText = getString(R.string.listening_to, nowPlayingText);
			}

	        AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isRemote()) {
				// The space is only added when a now-playing text was kept, so a remote item alone
				// shares just its URI.
				if (eventText.length() > 0) {
					eventText += " ";
				}
				eventText += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentItem = playlist.getCurrentItem();
			eventText = describeTrack(currentItem);
		}

		if (eventText.length() == 0) {
			eventText = getString(R.string.listening_to, AudioUtils.getAppName(this, themeId));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, eventText);
		return shareIntent;
	}

	/**
	 * Before onCreateOptionsMenu has created the refresh item, the request is remembered in
	 * progressPending and replayed once the menu exists.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also clears progressPending, so a spinner cancelled before the menu existed is not shown
	 * when the menu is built.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Reads REPEAT_MODE from the preferences file also written by setRepeatMode, with OFF as the
	 * default. valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
	 * constant. The playlist, service and OFF fallbacks are reached only if getSharedPreferences
	 * returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			String repeatTypeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(repeatTypeName);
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

	final ShuffleMode getShuffleMode() {
		ShuffleMode mode = ShuffleMode.SEQUENTIAL;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service and the playlist when they exist, then stores its name under
	 * REPEAT_MODE so getRepeatMode and later playlists pick it up. The toast appears only for a
	 * non-empty statusText; the options menu passes null and so changes the mode silently.
	 */
	private void setRepeatMode(RepeatMode mode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.ixdenix.toquesparawhatsapp.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode right after this call already
				// sees the new value.
				editor.commit();
			}
		}

	 	if (statusText != null && statusText.length() > 0) {
	 		if (statusText != null && statusText.length() > 0) {
				// The toast is created lazily with an empty text and then re-texted on each use.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null) {
					toast.setText(statusText);
					toast.show();
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title "Intro",
	 * artist "Band", album "Live" gives "Intro (Band, Live)"; title "Intro" with only album "Live"
	 * gives "Intro (Live)". Remote items get " " plus their URI appended. With no title the URI
	 * alone is used, and a text that is not empty is wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem currentItem) {
		String statusText = "";
		if (currentItem != null) {
			String title = currentItem.getTitle();
			if (title != null && title.length() > 0) {
				String artist = currentItem.getArtist();
				String album = currentItem.getAlbum();
				String year = currentItem.getYear();

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				statusText = title;
				// The bracket is only opened when at least one of artist, album and year is
				// present, so a bare title gets no empty "()".
				if (hasArtist || hasAlbum || hasYear) {
					statusText += " (";
					if (hasArtist) {
						statusText += artist;
						if (hasAlbum) {
							statusText += ", " + album;
						}
						if (hasYear) {
							statusText += ", " + year;
						}
					} else {
						if (hasAlbum) {
							statusText += album;
							if (hasYear) {
								statusText += ", " + year;
							}
						} else if (hasYear) {
							statusText += year;
						}
					}
					statusText += ")";
				}

				if (currentItem.isRemote()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += currentItem.getUri();
				}
			} else {
				String url = currentItem.getUri();
				if (url != null && url.length() > 0) {
					statusText = currentItem.getUri();
				}
			}
		}

		// Callers test for "" to choose their own fallback text.
		return (statusText.length() > 0) ? getString(R.string.listening_to, statusText) : "";
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other value throws
	 * IllegalArgumentException, and the only callers pass the three handled constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

    	return typeName;
	}

	/**
	 * position is a playlist index with listOffset already applied. The actual work happens in
	 * SetRingtoneService, and its outcome arrives as a broadcast for Audio60097SetRingtoneReceiver.
	 */
	private void setRingtone(int position, int ringtoneType) {
		// Checked first, before the playlist, so a device without mounted external storage gets a
		// message naming the requested sound type.
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// An index outside the playlist becomes null and leads to the could-not-get-item toast
			// instead of an exception.
			AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
			if (item != null) {
				// The live-stream check comes before the telephony check, so a live stream on a
				// wifi-only device gets the live-stream message.
				if (item.getTrackType().isLiveStream()) {
					// Can't use live stream as ringtone. Show a message.
					String typeName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// Can't set ringtone if user has a wifi-only device
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// Start a service to set the ringtone.
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra(
									"com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_ITEM",
									item);

						// The folder is passed along because the item's URI is relative to it, as
						// onPrepareDialog also shows when it builds the asset path.
						setRingtoneIntent.putExtra(
									"com.ixdenix.toquesparawhatsapp.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());

						setRingtoneIntent.putExtra(
								"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

					startService(setRingtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily because playTrack and onStop drop the cached reference, forcing
	 * a fresh lookup on the next call.
	 */
	void showStatusText(String statusText) {
		this.statusText = statusText;

		if (trackTitleView == null) {
			trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis goes along
	 * as the allowed age, DAY_IN_MILLIS from onRestart and either that or 0 from onCreate.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent(
			"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.LOAD",
			null,
			this,
			Audio60097_PlaylistManager.class);
		loadIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60097_playlist.json");
		loadIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Builds a named playlist with no tracks, with the current shuffle and repeat modes and this
	 * class as owner, and places it in the manager's static slot before starting the EXPAND
	 * action. The intent carries the four resource array ids and asks for the expanded list to be
	 * saved to the same JSON file. The spinner is shown until something calls
	 * hideProgressIndicator.
	 */
	final void expandPlaylist() {
	    Intent expandIntent = new Intent(
	    		"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.EXPAND",
	    		null,
	    		getApplicationContext(),
	    		Audio60097_PlaylistManager.class);

		Playlist currentPlaylist =	new PlaylistBuilder(this)
	    	.setName("Audio60097/playlist_458314_454869_60097")
	    	.setSource(PlaylistSource.MANUAL)
	    	.setShuffleMode(getShuffleMode())
	    	.setRepeatMode(getRepeatMode())
	    	.setOwner(getClass().getName())
	    	.build();

		// If building fails, the user is told and the existing playlist is bound again, so the
		// list does not stay empty.
		if (currentPlaylist != null) {
			Audio60097_PlaylistManager.setCurrentPlaylist(currentPlaylist);

			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILES_RES_ID",
								  R.array.Audio60097_track_files);

			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TITLES_RES_ID",
								  R.array.Audio60097_track_titles);

			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								  R.array.Audio60097_track_descriptions);

			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								  R.array.Audio60097_track_types);

			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60097_playlist.json");
			expandIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(expandIntent);
			showProgressIndicator();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindPlaylistAdapter(getListView());
		}
	}

	/**
	 * The static slot must be filled before startService, because the intent carries only the file
	 * name and the service picks the playlist up from there.
	 */
	final void savePlaylist() {
	    Intent saveIntent = new Intent(
	    		"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.action.SAVE",
				null,
				this,
				Audio60097_PlaylistManager.class);

	    saveIntent.putExtra("com.ixdenix.toquesparawhatsapp.PlaylistManager.extra.FILENAME", "Audio60097_playlist.json");
	    Audio60097_PlaylistManager.setCurrentPlaylist(playlist);
	    startService(saveIntent);
	}

	/**
	 * Binds the playlist to the list adapter and restores the saved list position.
	 *
	 * @param listView
	 */
	void bindPlaylistAdapter(ListView listView) {
		if (listView != null) {
			if (this.getListAdapter() == null) {
		        PlaylistAdapter adapter = new PlaylistAdapter(
		        	this,
		        	playlist,
		        	R.layout.audio_list_row_audio60097);

		        setListAdapter(adapter);
			} else {
		        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		        if (adapter != null) {
		        	adapter.setPlaylist(playlist);
		        }
			}

			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				int listIndex = sp.getInt("listIndex", 0);
				int listTop = sp.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
				// Autoplay starts track 0 only if the service is stopped, or paused on a different
				// playlist; a pause on this same playlist is left alone so the user can resume it.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	// Hands the new playlist to the service, carrying over the service's current track.
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only if it points at the playing item in the new
					// playlist.
					// Otherwise the item is looked up in the new playlist, first by identity and
					// then by URI. -1 means it was not found.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// Example: the service is at index 3 playing item A, but the new playlist has
					// item B at 3 and A at 5. The check fails, indexOf finds 5 and the new
					// playlist moves to 5; if indexOf gives -1, the URI lookup is tried next.
					if (serviceIndex == -1 || !AudioItem.isSameItem(newPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							serviceIndex = -1;
						}
					}

					// A -1 from both lookups leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new playlist takes over the listener the service already uses before it is
				// handed to the service and applied.
				newPlaylist.setListener(audioService.getListener());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.applyChanges();
		}
	}

	/**
	 * index is a playlist index, but the item is read from the list adapter at that same index, so
	 * the two must line up. Nothing is sent if the item or the service is missing. If the service
	 * is not bound yet, the play intent is also used to bind it, and bindRequested blocks a
	 * duplicate bind in onStart.
	 */
	final void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);

		if (item != null && audioService != null) {
			// Set the playlist for the service.
			audioService.setPlaylist(playlist);

			// Prepare the queue for the playlist.
			audioService.applyChanges();
			// Turned off before the explicit play intent, so playback starts because of the intent
			// carrying the index.
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

			playIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX", index);
			startService(playIntent);

			// Request that the activity bind to the player service.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Performs startup logic.
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// The layout must be set before getListView and findViewById below, because they search
    	// it.
    	setContentView(R.layout.audio_list);

		if (themeId == -1) {
			themeId = AudioUtils.getThemeId(this);
		}

		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			AudioUtils.styleActionBar(actionBar, false, actionBarStyler.getStyle(this, "classic"));
			AudioUtils.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		this.registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BitmapHelper.setImage(
					backgroundImage,
					getResources(),
					R.drawable.audio60097_background_image);
		}

		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7F333333);
		}

		// True when the bundle shows a track-info fetch or the info dialog was in progress.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrack != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingAutoPlay = false;

		// While the playlist manager is already loading or expanding, no new request is made; that
		// request's result is awaited, and only the flags and spinner are set up.
		if (!Audio60097_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio60097_track_types, R.array.Audio60097_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored.
				long cutoffMillis = (!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(cutoffMillis);
			} else {
				// When not expandable, the playlist is built synchronously from the resource
				// arrays and bound at once, with no service round trip.
				playlist = new PlaylistBuilder(this)
					   .setName("Audio60097/playlist_458314_454869_60097")
					   .setTracks(
							   this,
							   R.array.Audio60097_track_files,
							   R.array.Audio60097_track_titles,
							   R.array.Audio60097_track_descriptions,
							   R.array.Audio60097_track_types
							   )
							   .setSource(PlaylistSource.MANUAL)
							   .setShuffleMode(getShuffleMode())
							   .setRepeatMode(getRepeatMode())
							   .setOwner(getClass().getName())
							   .build();
				bindPlaylistAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				// Only for a fresh start; after recreation both flags were already restored from
				// the bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio60097_track_types, R.array.Audio60097_track_files);
			}

			if (Audio60097_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		// Makes the volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeHelper.applyTheme(this);

		// Recorded so onPause can tell whether the screen was left because of a rotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Audio60097_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		AudioUtils.updateActionBar(this.getSupportActionBar(), themeId);
		playerType = PodcastPreferences.getPlaybackSource(this);

		// Binds to the soundboard service with the START action and player type 1; the connection
		// object receives the bound service.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			// Bind to the audio service.
			Intent playIntent = new Intent(
				"com.ixdenix.toquesparawhatsapp.soundboard.action.START",
				null,
				this,
				SoundboardService.class);

			playIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE", 1);
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, keeping registrations paired across start and stop cycles.
		if (audioServiceReceiver == null) {
			// Register a receiver to get broadcasts from the audio service.
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.broadcast.ERROR");
			audioServiceFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio60097AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Register a receiver to get broadcasts from the set-ringtone service.
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.ixdenix.toquesparawhatsapp.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio60097SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		// Load, save and expand results, and their errors, from the playlist manager arrive here.
		if (playlistManagerReceiver == null) {
			// Register a receiver to get broadcasts from the playlist manager.
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.ixdenix.toquesparawhatsapp.Audio60097.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(
					Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio60097PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResume(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The tracker is told before the superclass call here, while onResume calls the superclass
		// first.
		ActivityTracker.onPause(this);
		super.onPause();

		if (audioService != null && audioService.isPlaying()) {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				int rotation = display.getRotation();
				// An unchanged rotation means the screen is being left rather than rotated, so
				// playback is stopped; after a rotation the display already reports the new value
				// and playback continues.
				if (lastRotation == rotation) {
					// Orientation hasn't changed.
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(stopIntent);
				}
			}
		}

		// Saved on every pause so bindPlaylistAdapter can scroll back to the same row later.
		saveListPosition();

		// Reset here because onRetainNonConfigurationInstance only runs later in a configuration
		// change, after onStop.
		configChanging = false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();

	    // The playlist is not saved while the manager is already saving or expanding, so two
	    // writes to the same file are not started.
	    if (playlistExpandable && !Audio60097_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
	    }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views forces fresh lookups after restart, since the views may belong
		// to a new layout.
		trackTitleView = null;
		seekBar = null;

		hideProgressIndicator();

		ActivityTracker.onStop(this);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// configChanging is true only during a configuration change, so a rotation does not stop
		// playback here.
		if (audioService != null && ! configChanging && audioService.isPlaying()) {
			Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());

			startService(stopIntent);
		}

		if (fetchTask != null) {
			fetchTask.cancel(true);
	    	fetchTask = null;
		}

		// Cleared together with the fetch task, so a later prepare of the progress dialog does not
		// restart a fetch for this instance.
		pendingTrack = null;

		audioService = null;

		if (backgroundImage != null) {
			// Both the image and the background are cleared so the large background bitmap is no
			// longer referenced by the view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state of the list.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is showing; otherwise the last
        // stored trackInfoScrollY stays in the field and is not written.
        if (showingTrackInfo && trackInfoView != null) {
    		View scrollView = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }

        outState.putString("TrackInfoTitle",       trackInfoTitle);
		outState.putString("TrackInfoAlbum",       trackInfoAlbum);
		outState.putString("TrackInfoArtist",      trackInfoArtist);
		outState.putString("TrackInfoYear",        trackInfoYear);
		outState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction",   needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Restore the state of the list
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * listTop is the pixel offset of the first visible row. Example: row 5 scrolled 20 pixels up
	 * gives listIndex 5 and listTop -20, and setSelectionFromTop(5, -20) later restores exactly
	 * that view. An empty list stores 0 as its offset.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int listTop = (itemView == null) ? 0 : itemView.getTop();

		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
		    if (ed != null) {
			    ed.putInt("listIndex", listIndex);
			    ed.putInt("listTop",   listTop);
		        ed.commit();
		    }
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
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
	public Object onRetainNonConfigurationInstance() {
		// Marks the destruction that follows as a configuration change, so onDestroy keeps
		// playing.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		// Called when the user leaves with the home key; playback stops unless a configuration
		// change is under way.
		if (audioService != null && ! configChanging && audioService.isPlaying()) {
			Intent intent = new Intent(
				audioService.getStopAction(),
				null,
				this,
				audioService.getClass());

			startService(intent);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu,
	 * android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// Get menuInfo for list item
		AdapterView.AdapterContextMenuInfo info =
			(AdapterView.AdapterContextMenuInfo) menuInfo;

		// The header and entries are only added for a valid playlist index, so a row outside the
		// playlist gets an empty menu.
		int current = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(current)) {
			AudioItem item = playlist.getItem(current);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				// Each entry's item id is the raw list position; listOffset is added again in
				// onContextItemSelected.
				menu.add(CONTEXT_MENU_RING, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFY, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Handle item selection
		boolean result = true;

		// The item id is the list position stored by onCreateContextMenu; a -1 id goes straight to
		// the base class.
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;

			switch (item.getGroupId()) {
				case CONTEXT_MENU_RING:
					if (ringtoneEnabled) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;

				case CONTEXT_MENU_NOTIFY:
					if (notificationEnabled) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;

				case CONTEXT_MENU_ALARM:
					if (alarmEnabled) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;

				case CONTEXT_MENU_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							// The share text is built the same way as for the current track,
							// falling back to listening_to with the app name when the item has
							// neither title nor URI.
							AudioItem current = playlist.getItem(position);
							if (current != null) {
								String eventText = describeTrack(current);
								if (eventText.length() == 0) {
									eventText = getString(R.string.listening_to, AudioUtils.getAppName(this, themeId));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, eventText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

	    		case CONTEXT_MENU_SHOWINFO:
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							trackItem.getTrackType().isLiveStream();
							// Showing the progress dialog triggers onPrepareDialog, which starts
							// the fetch for pendingTrack.
							pendingTrack = trackItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;

	    		case CONTEXT_MENU_FETCH_PLAY:
	    			if (playlist != null) {
	    				AudioItem current = playlist.getItem(position);
	    				if (current != null && current.isDownloadable() && !current.getTrackType().isLiveStream()) {
	    					// With a bound cache service the download is asked for directly, with
	    					// the third argument true where the intent path sets AUTOPLAY true;
	    					// without one, the same request goes to AudioCacheService as a
	    					// DOWNLOAD intent.
	    					if (audioCacheService != null) {
	    						audioCacheService.download(current.getUri(), false, true);
	    					} else {
								Intent fetchIntent = new Intent(
										"com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								fetchIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", current.getUri());
								fetchIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", true);
								startService(fetchIntent);
	    					}
	    				}
	    			}
	    			break;

	    		case CONTEXT_MENU_FETCH:
	    			if (playlist != null) {
	    				AudioItem current = playlist.getItem(position);
	    				// Same as fetch-and-play, but with the third argument and AUTOPLAY false,
	    				// so the file is only downloaded.
	    				if (current != null && current.isDownloadable() && !current.getTrackType().isLiveStream()) {
	    					if (audioCacheService != null) {
	    						audioCacheService.download(current.getUri(), false, false);
	    					} else {
								Intent fetchIntent = new Intent(
										"com.ixdenix.toquesparawhatsapp.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								fetchIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", current.getUri());
								fetchIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.AUTOPLAY", false);
								startService(fetchIntent);
	    					}
	    				}
	    			}
	    			break;

	    		case CONTEXT_MENU_CANCEL_FETCH:
	    			if (playlist != null && audioCacheService != null) {
	    				AudioItem current = playlist.getItem(position);
	    				if (current != null) {
	    					audioCacheService.cancelDownload(current.getUri());
	    				}
	    			}
	    			break;

	    		case CONTEXT_MENU_PLAY:
					playTrack(position);
					break;

	    		case CONTEXT_MENU_PLAY_AS_PODCAST:
					playTrack(position);
					break;

	    		case CONTEXT_MENU_PAUSE:
	    			// Pause and stop act only when the service plays this playlist and the chosen
	    			// row is its current track; for any other row nothing happens.
	    			if (audioService != null && playlist != null
	    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    				audioService.applyChanges();
	    				audioService.setAutoStart(false);
	    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	    			}
	    			break;

	    		case CONTEXT_MENU_STOP:
	    			if (audioService != null && playlist != null
	    					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    				audioService.applyChanges();
	    				audioService.setAutoStart(false);
	    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	    			}
	    			break;

	    		case CONTEXT_MENU_RESET:
	    			if (audioService != null && playlist != null) {
	    				boolean updated;
	    				// If the row is the playing track, the player is released before its
	    				// stored progress is set to 0; for any other row only the progress is
	    				// reset, and only with a bound cache service. The list is redrawn only
	    				// when something changed.
	    				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
	    					// The track is playing: stop it first.
	    					audioService.applyChanges();
	    					audioService.setAutoStart(false);
	    					audioService.release();
	    					if (audioCacheService != null) {
	    						audioCacheService.setProgress(playlist.getItemUri(position), 0);
	    					}
	    					updated = true;
	    				} else if (audioCacheService != null) {
	    					audioCacheService.setProgress(playlist.getItemUri(position), 0);
	    					updated = true;
	    				} else {
	    					updated = false;
	    				}

	    				if (updated) {
	    					BaseAdapter adapter = (BaseAdapter)getListAdapter();
	    					if (adapter != null) {
	    						adapter.notifyDataSetChanged();
	    					}
	    				}
	    			}
	    			break;

	    		case CONTEXT_MENU_DELETE_CACHED:
	    			if (playlist != null) {
	    				AudioItem current = playlist.getItem(position);
	    				if (current != null) {
	    					if (audioCacheService != null) {
	    						audioCacheService.deleteCached(current.getUri());
	    					} else {
	    						Intent deleteIntent = new Intent(
	    								"com.ixdenix.toquesparawhatsapp.AudioCache.action.DELETE",
	    								null,
	    								getApplicationContext(),
	    								AudioCacheService.class);
	    						deleteIntent.putExtra("com.ixdenix.toquesparawhatsapp.extra.FROM_URI", current.getUri());
	    						startService(deleteIntent);
	    					}
	    				}
	    			}
	    			break;

	    		default:
	    			result = super.onContextItemSelected(item);
	    	}
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// The share provider gets its intent now, so it reflects the track playing when the menu
		// is built.
		MenuInflater menuInflater = getSupportMenuInflater();

        menuInflater.inflate(R.menu.soundboard_list_options_menu, optionsMenu);

        if (shareMenuEnabled) {
	        MenuItem shareItem = optionsMenu.findItem(R.id.share);
	        if (shareItem != null) {
		        ShareActionProvider provider =
		        		(ShareActionProvider)shareItem.getActionProvider();

		        if (provider != null) {
		            provider.setShareHistoryFileName("share_history.xml");

		            provider.setShareIntent(createShareIntent());
		        }
	        }
        } else {
        	optionsMenu.removeItem(R.id.share);
        }

		// Add the items from the defaults menu
		menuInflater.inflate(R.menu.default_options_menu, optionsMenu);

		// The refresh item is kept only for expandable playlists; a spinner requested earlier is
		// shown now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(optionsMenu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if (subMenu != null) {
    			// Checks the submenu entry matching the stored mode; OFF and any other value check
    			// repeat_mode_off.
    			RepeatMode mode = getRepeatMode();

    			int checkId = R.id.repeat_mode_off;
    			switch (mode) {
    				case ONE_TRACK:
    					checkId = R.id.repeat_mode_single;
    					break;

    				case ALL_TRACKS:
    					checkId = R.id.repeat_mode_all;
    					break;

    				default:
    					break;
    			}

    			item = subMenu.findItem(checkId);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends the playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.applyChanges();
					Intent playIntent =	new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
					playIntent.putExtra(
						"com.ixdenix.toquesparawhatsapp.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);

					playIntent.putExtra(
						"com.ixdenix.toquesparawhatsapp.extra.PLAYER_TYPE",
						1);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
						startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service plays a different playlist or none, prev and next only move
				// this playlist's index and redraw the list without starting playback.
				if (isServicePlayingPlaylist()) {
					Intent previousIntent =	new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
						startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent nextIntent =	new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
						startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
		      } else if (id == R.id.indicator_shuffle_box) {
		    	  String statusText = null;
					ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						shuffleMode = ShuffleMode.SHUFFLE;
						statusText = getString(R.string.audio_shuffle_is_on);
					} else {
						shuffleMode = ShuffleMode.SEQUENTIAL;
						statusText = getString(R.string.audio_shuffle_is_off);
					}
		      } else if (id == R.id.indicator_repeat_box) {
					// Each tap moves the mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to
					// OFF, with a toast naming the new mode.
					RepeatMode repeatMode = getRepeatMode();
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

						default:
							break;
					}
		      }
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		if (itemId == R.id.stop) {
			// Stop button.
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// The position is saved first, because expanding rebinds the list and restores it from
			// preferences.
			saveListPosition();
			expandPlaylist();
			handled = true;
		} else if (itemId == R.id.share) {
			startActivity(createShareIntent());
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		} else if (itemId == R.id.shuffle_mode_off) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		} else if (itemId == R.id.repeat_mode_off) {
	    	// Set repeat mode to off.
			if (playlist != null) {
    			// The repeat entries only count as handled when a playlist exists; otherwise the
    			// item falls through to the handlers below.
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
	    	// Set repeat mode to repeat single track.
			if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
	    	// Set repeat mode to repeat all tracks.
			if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
			}
		} else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		// Otherwise try the shared menu handler, then the base class implementation.
		return handled || AudioUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
			case DIALOG_TRACKINFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent because the view is placed into the dialog; the
				// reference is kept for onPrepareDialog.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new OkClickListener(this))
	                    .setOnCancelListener(new TrackInfoCancelListener(this));

				dialog = builder.create();
				break;

			case DIALOG_ABOUT:
				dialog = AboutDialogHelper.createAboutDialog(this);
				break;

			case DIALOG_PROGRESS:
				// Cancelling this dialog goes to ProgressCancelListener, which receives this
				// activity.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(new ProgressCancelListener(this));
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACKINFO:
				// Each field is shown with its heading and divider only when it is non-empty, and
				// all three views are hidden otherwise; a missing title shows the
				// track_has_no_title text instead.
				if (showingTrackInfo && trackInfoView != null) {
			    	TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			    	if (titleText != null) {
			    		String titleDisplay = null;
			    		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			    			titleDisplay = trackInfoTitle;
			    		} else {
			    			titleDisplay = getString(R.string.track_has_no_title);
			    		}
			    		titleText.setText(titleDisplay);
			    	}

			    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    		if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			    		if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
			    		if (artistText != null) {
			    			artistText.setText(trackInfoArtist);
			    			artistText.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			    		if (artistLine != null) artistLine.setVisibility(View.GONE);
			    		if (artistText != null) artistText.setVisibility(View.GONE);
			    	}

			    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    	View albumLine = trackInfoView.findViewById(R.id.album_line);
			    	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    		if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
			    		if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
			    		if (albumText != null) {
			    			albumText.setText(trackInfoAlbum);
			    			albumText.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (albumHeading != null) albumHeading.setVisibility(View.GONE);
			    		if (albumLine != null) albumLine.setVisibility(View.GONE);
			    		if (albumText != null) albumText.setVisibility(View.GONE);
			    	}

			    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    	View yearLine = trackInfoView.findViewById(R.id.year_line);
			    	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    		if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
			    		if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
			    		if (yearText != null) {
			    			yearText.setText(trackInfoYear);
			    			yearText.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (yearHeading != null) yearHeading.setVisibility(View.GONE);
			    		if (yearLine != null) yearLine.setVisibility(View.GONE);
			    		if (yearText != null) yearText.setVisibility(View.GONE);
			    	}

			    	View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    	View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    	TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
			    		if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
			    		if (shoutcastText != null) {
			    			shoutcastText.setText(trackInfoShoutcast);
			    			shoutcastText.setVisibility(View.VISIBLE);
			    		}
			    	} else {
			    		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
			    		if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
			    		if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			    	}


			    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    		if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
			    		if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
			    		if (descriptionText != null) {
			    			descriptionText.setText(trackInfoDescription);
			    			descriptionText.setVisibility(View.VISIBLE);

			    	    	ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    	    	if (scrollView != null) {
								// Posted so it runs after the scroll view has been laid out with
								// the new text.
								scrollView.post(new ScrollRunnable(this, scrollView));
			    	    	}
			    		}
			    	} else {
			    		if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
			    		if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
			    		if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			    	}
				}
				break;

			case DIALOG_PROGRESS:
				// Live streams are read from their URI by RemoteTrackLoader, bundled assets by
				// MetadataRetrievalTask from an opened asset descriptor, and other tracks by
				// LocalTrackLoader from their URI; each stores itself in fetchTask so onDestroy
				// can cancel it.
				if (pendingTrack != null) {
					if (pendingTrack.getTrackType().isLiveStream()) {
						final AudioItem item = pendingTrack;

						RemoteLoadListener listener = new RemoteLoadListener(this, item);
						RemoteTrackLoader loader = new RemoteTrackLoader(listener);
						fetchTask = loader;
						loader.execute(new String[] { item.getUri() });
					} else {
						final AudioItem item = pendingTrack;

						TrackInfoListener listener = new TrackInfoListener(this, item);
						if (item.isAsset()) {
							MetadataRetrievalTask assetLoader = new MetadataRetrievalTask(listener);
							fetchTask = assetLoader;
							try {
								String uri = item.getUri();
								// Null until a restarted screen has its playlist back; the asset is then not found.
								String folder = (playlist != null) ? playlist.getFolder() : null;
								// An item URI is relative to the playlist folder; with folder
								// "sounds" and URI "a.mp3" the asset opened is "sounds/a.mp3".
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}

								assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException e) {
								// On failure both fetch fields are cleared so no later prepare
								// retries, and the error message is posted rather than shown
								// during dialog preparation.
								e.printStackTrace();
								fetchTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new MetadataErrorRunnable(this, item));
								}
							}
						} else {
							LocalTrackLoader loader = new LocalTrackLoader(listener);
							fetchTask = loader;
							loader.execute(new String[] { item.getUri() });
						}
					}
				} else {
					// A progress dialog with no pending track, for example one restored without a
					// fetch, is answered through TrackInfoErrorToast.
					if (handler != null) {
						// Posted so the toast runs after dialog preparation has finished.
						handler.post(new TrackInfoErrorToast(this));
					}
				}
				break;

			default:
		}
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// The list position is turned into a playlist index; a negative index is not played, but
		// the base class still receives the click.
		int index = position + listOffset;

		if (index >= 0) {
			playTrack(index);
		}

		super.onListItemClick(lv, v, position, id);
	}
}
