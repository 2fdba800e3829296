/*
 * Keeps playback state in three fields that move together: player is null exactly when the service
 * is stopped, currentItem is set whenever a player exists, and paused tells playing from paused.
 * Commands arrive through onStartCommand and become calls to play, start or release; only start
 * and release create or drop the player, and both end by broadcasting the new state. The playlist
 * is held by reference and owns the selection and the repeat and shuffle modes; this service moves
 * that selection and hears of changes through a PlaylistObserver that calls run. Subclasses supply
 * only the action prefix.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: asset tracks from "folder/uri" in the app's
 * assets, other tracks from their URI. Screens bind it for its state and hand it their playlist,
 * then start it with the action strings it gives (play with TRACK_INDEX, pause, stop, previous,
 * next). It reports every change with a broadcast in category DEFAULT: STATE_CHANGED (STATE,
 * PLAYER_TYPE), POSITION_CHANGED (SEEK_POSITION), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and
 * ERROR (ERROR_MESSAGE). Stopped, it holds no player and no current item.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnCompletionListener, Runnable {

	private static final String PREFIX = "com.ixdenix.toquesparawhatsapp.";

	/**
	 * Start of the action strings, e.g. "...soundboard.action."
	 */
	private final String actionPrefix;

	/**
	 * Told of every selection change of the playlist this service plays
	 */
	private final PlaylistObserver listener = new PlaylistObserver(this);

	/**
	 * Held by reference; setPlaylist detaches this service's listener from an old list, and
	 * applyChanges attaches it to the new one.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private boolean paused;
	private boolean autoStart;

	/**
	 * PLAYER_TYPE of the last bind or play intent; sent back with STATE_CHANGED
	 */
	private int playerType = 1;

	/**
	 * Each subclass passes its own prefix, so services of different subclasses answer to different
	 * action strings.
	 */
	protected AudioService(String actionPrefix) {
		this.actionPrefix = actionPrefix;
	}

	/**
	 * All five action getters append a fixed word to actionPrefix, so onStartCommand matches
	 * exactly the strings these return.
	 */
	public String getPlayAction() {
		return actionPrefix + "PLAY";
	}

	public String getPauseAction() {
		return actionPrefix + "PAUSE";
	}

	public String getStopAction() {
		return actionPrefix + "STOP";
	}

	public String getPreviousAction() {
		return actionPrefix + "PREVIOUS";
	}

	public String getNextAction() {
		return actionPrefix + "NEXT";
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A bind with no PLAYER_TYPE extra keeps the previous value, since that value is the
		// default passed to getIntExtra.
		playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
			// A missing TRACK_INDEX arrives as -1, which play reads as the list's selection.
			play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// Pausing a paused or stopped service does nothing and sends no broadcast.
			if (isPlaying()) {
				player.pause();
				paused = true;
				sendStateBroadcasts();
			}
		} else if (getStopAction().equals(action)) {
			release();
		} else if (getPreviousAction().equals(action)) {
			// The new selection is started only when previous() returns true; otherwise the
			// service stays as it was.
			if ((playlist != null) && playlist.previous()) {
				start(playlist.getCurrentItem());
			}
		} else if (getNextAction().equals(action)) {
			// MANUAL is passed here, while onCompletion passes TRACK_ENDED for the same step.
			if ((playlist != null) && playlist.next(AdvanceReason.MANUAL)) {
				start(playlist.getCurrentItem());
			}
		}
		// START_NOT_STICKY means the system does not recreate the service to redeliver commands if
		// its process is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releasing first frees the MediaPlayer and sends the stopped-state broadcasts before the
		// service goes away.
		release();
		super.onDestroy();
	}

	/**
	 * The playlist this service plays, or null before a screen hands it one.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Takes the playlist; {@link #applyChanges()} then fits the service's state to it.
	 */
	public void setPlaylist(Playlist playlist) {
		// The old list loses its listener only when a different list is taken; handing over the
		// same list again keeps it.
		if ((this.playlist != null) && (this.playlist != playlist)) {
			this.playlist.setListener(null);
		}
		// The new list gets no listener here; that waits for applyChanges.
		this.playlist = playlist;
	}

	/**
	 * Fits the state to the playlist last set: the list gets this service's listener, and the
	 * current track goes on playing when the list holds it (the list's selection moves to it);
	 * otherwise playback stops. With auto-start set, a stopped service plays the list's selection.
	 */
	public void applyChanges() {
		if (playlist != null) {
			playlist.setListener(listener);
		}
		// Nothing is needed when stopped, or when the list's selection is already the playing
		// track.
		if ((currentItem != null) && ((playlist == null) || !AudioItem.isSameItem(playlist.getCurrentItem(), currentItem))) {
			// Example: if the playing track sits at index 4 of the new list, the selection moves
			// to 4 and playback goes on; if it is absent, indexOf gives -1 and playback stops.
			int index = (playlist != null) ? playlist.indexOf(currentItem) : -1;
			if (index != -1) {
				playlist.setCurrentIndex(index);
			} else {
				release();
			}
		}
		// This runs after the release above, so with autoStart set, a list that dropped the
		// playing track starts its own selection at once.
		if (autoStart && isStopped() && (playlist != null) && (playlist.getCurrentItem() != null)) {
			start(playlist.getCurrentItem());
		}
	}

	/**
	 * Whether applyChanges starts playing a stopped service.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * The listener the service hands each playlist it takes; a screen gives it to a new list
	 * before handing that over.
	 */
	public PlaylistObserver getListener() {
		return listener;
	}

	/**
	 * Run by the listener when the selection of the service's playlist changes.
	 */
	@Override
	public void run() {
		sendBroadcast(broadcast("TRACK_CHANGED"));
	}

	public RepeatMode getRepeatMode() {
		// With no playlist the repeat mode is OFF, so onCompletion then releases the player.
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	/**
	 * The service repeats as its playlist does.
	 */
	public void setRepeatMode(RepeatMode repeatMode) {
		// Without a playlist the mode is dropped, because there is nowhere to keep it.
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	public ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The track playing or paused, or null when stopped.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The current track's title, or the no_track text when stopped.
	 */
	public String getNowPlayingText() {
		return (currentItem != null) ? currentItem.getTitle() : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return (player != null) && !paused;
	}

	public boolean isPaused() {
		return (player != null) && paused;
	}

	public boolean isStopped() {
		return player == null;
	}

	/**
	 * True while a track is playing or paused.
	 */
	public boolean isActive() {
		return player != null;
	}

	/**
	 * True while a remote track plays from its URI.
	 */
	public boolean isStreaming() {
		// currentItem cannot be null here: isPlaying needs a player, and start sets currentItem
		// whenever it creates one.
		return isPlaying() && currentItem.isRemote();
	}

	/**
	 * Position in the current track in milliseconds, or -1 when stopped.
	 */
	public int getPosition() {
		return (player != null) ? player.getCurrentPosition() : -1;
	}

	/**
	 * Stops playback and releases the player.
	 */
	public void release() {
		// Does nothing when already stopped, so no repeated stopped broadcasts go out.
		if (player != null) {
			player.release();
			// All three fields are reset together so that the state getters agree the service is
			// stopped.
			player = null;
			currentItem = null;
			paused = false;
			// The text broadcast goes first; the state broadcasts then report STOPPED with
			// position 0.
			sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
			sendStateBroadcasts();
		}
	}

	/**
	 * After a track ends: ONE_TRACK plays it again, ALL_TRACKS goes on to the next and wraps, and
	 * OFF goes on to the next and stops after the last.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		RepeatMode repeatMode = getRepeatMode();
		if (repeatMode == RepeatMode.ONE_TRACK) {
			// ONE_TRACK replays currentItem without moving the playlist's selection.
			start(currentItem);
		} else if ((playlist != null) && (playlist.next(AdvanceReason.TRACK_ENDED) || (repeatMode == RepeatMode.ALL_TRACKS))) {
			start(playlist.getCurrentItem());
		} else {
			release();
		}
	}

	/**
	 * Plays the track at the index (-1: the list's selection, or the first track); resumes it when
	 * it is the paused track, and leaves it playing when it plays already.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index == -1) {
			// Example: a current index of -1 becomes 0, and a current index of 3 stays 3.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		// When getItem gives null, nothing changes, not even the selection.
		if (item == null) {
			return;
		}
		// The selection moves before playback, so the list points at this track even if opening it
		// fails.
		playlist.setCurrentIndex(index);
		// For the same track with a player, a paused track resumes and a playing one is left
		// alone, not restarted from its beginning.
		if ((player != null) && AudioItem.isSameItem(item, currentItem)) {
			if (paused) {
				player.start();
				paused = false;
				sendStateBroadcasts();
			}
		} else {
			start(item);
		}
	}

	/**
	 * Plays the item from its start in a new player. When it cannot be opened, the service stops
	 * and sends ERROR.
	 */
	private void start(AudioItem item) {
		if (player != null) {
			// The old player is released but not set to null, since the next line replaces it.
			player.release();
		}
		player = new MediaPlayer();
		// currentItem and paused are set before the source is opened, so the release in the catch
		// below finds a player and resets them.
		currentItem = item;
		paused = false;
		try {
			player.setOnCompletionListener(this);
			if (item.isAsset()) {
				String folder = playlist.getFolder();
				// Example: folder "sounds" and uri "a.ogg" open the asset "sounds/a.ogg"; with a
				// null or empty folder the uri alone is the asset path.
				AssetFileDescriptor afd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.getUri() : item.getUri());
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// Closed once setDataSource has returned or thrown, so the descriptor does not
					// stay open either way.
					afd.close();
				}
			} else {
				player.setDataSource(item.getUri());
			}
			// prepare() blocks until the source is ready, which for a remote URI includes network
			// time.
			player.prepare();
			player.start();
		} catch (IOException e) {
			// release sends the stopped broadcasts before ERROR, so receivers see the stop first.
			release();
			sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, item.getTitle())));
			return;
		}
		sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
		sendStateBroadcasts();
	}

	/**
	 * Sends STATE_CHANGED with the state's name (as CacheState names it) and the player type, then
	 * POSITION_CHANGED with the position (0 when stopped).
	 */
	private void sendStateBroadcasts() {
		// STREAMING is tested before PLAYING because a streaming track also counts as playing;
		// paused can only be true while a player exists, since release and start both reset it.
		CacheState state = isStreaming() ? CacheState.STREAMING : (isPlaying() ? CacheState.PLAYING : (paused ? CacheState.PAUSED : CacheState.STOPPED));
		sendBroadcast(broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
		sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", Math.max(getPosition(), 0)));
	}

	private static Intent broadcast(String name) {
		// Example: the name STATE_CHANGED becomes
		// com.ixdenix.toquesparawhatsapp.broadcast.STATE_CHANGED.
		Intent intent = new Intent(PREFIX + "broadcast." + name);
		// Every broadcast carries category DEFAULT, so a receiver's intent filter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
