/*
 * Holds a fixed item list together with mutable selection, repeat and shuffle state in volatile
 * fields. previous and next compute a target index and commit it through select and
 * setCurrentIndex, so the observer hears of every real move. Sameness is tested three ways:
 * isIdentical compares the object, isSamePlaylist the id, and isEquivalent the id plus the items.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

/**
 * An ordered list of AudioItems with a current index (-1 when no item is selected) and the repeat
 * and shuffle modes. Its name is "folder/list", and the folder is the asset folder its asset
 * tracks are played from. Built by {@link PlaylistBuilder}; saved and loaded by
 * {@link PlaylistFile}.
 */
public class Playlist {

	private final String id;
	private final String name;
	private final String description;
	private final PlaylistSource source;
	private final String owner;
	/**
	 * The caller's list is stored without a copy, so later changes to it show through; nothing
	 * here modifies it.
	 */
	private final List<AudioItem> items;
	/**
	 * Volatile, so a write on one thread is seen by reads on others without locking.
	 */
	private volatile int currentIndex = -1;
	private volatile RepeatMode repeatMode;
	private volatile ShuffleMode shuffleMode;
	private volatile PlaylistObserver listener;

	Playlist(String id, String name, String description, PlaylistSource source, String owner,
			ShuffleMode shuffleMode, RepeatMode repeatMode, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.source = source;
		this.owner = owner;
		this.shuffleMode = shuffleMode;
		this.repeatMode = repeatMode;
		this.items = items;
	}

	/**
	 * Returns true when a track of the arrays is not an asset: such a list is expanded and kept
	 * in a file by the screen's playlist manager, while an asset-only list is built at once.
	 */
	public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		// Only indexes present in both arrays are checked, and extra entries of the longer one are
		// ignored. Each type must name a TrackType constant, or valueOf throws
		// IllegalArgumentException.
		for (int i = 0; i < Math.min(types.length, files.length); i++) {
			if (TrackType.valueOf(types[i]) != TrackType.ASSET) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Debug checks are off in this build.
	 */
	public static boolean isDebugEnabled() {
		return false;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public PlaylistSource getSource() {
		return source;
	}

	/**
	 * Class name of the screen that built the list.
	 */
	public String getOwner() {
		return owner;
	}

	/**
	 * The part of the name before its last "/", or "" when there is none.
	 */
	public String getFolder() {
		int slash = name.lastIndexOf('/');
		// "sounds/list" gives "sounds", "a/b/c" gives "a/b", and "list" gives "".
		return (slash < 0) ? "" : name.substring(0, slash);
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/**
	 * Returns null for an index outside the list.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The URI of the item at the index, or null for an index outside the list.
	 */
	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).getUri() : null;
	}

	/**
	 * Index of the first item that is the same item (see {@link AudioItem#isSameItem}), or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameItem(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first item with that URI, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getUri().equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Selects the index (-1 for none) and tells the listener when it changed.
	 */
	public void setCurrentIndex(int index) {
		// Setting the same index again does nothing and fires no event.
		if (index != currentIndex) {
			currentIndex = index;
			// Read into a local once, so a concurrent setListener(null) cannot slip in between the
			// null check and the call.
			PlaylistObserver observer = listener;
			if (observer != null) {
				observer.onSelectionChanged();
			}
		}
	}

	public boolean isCurrentIndex(int index) {
		// With nothing selected, currentIndex is -1, so -1 is excluded to keep that state from
		// counting as a match.
		return (index != -1) && (index == currentIndex);
	}

	/**
	 * The selected item, or null when none is selected.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Selects the previous item. Before the first item the selection wraps to the last under
	 * ALL_TRACKS and stays otherwise; with none selected it goes to the last under ALL_TRACKS and
	 * to the first otherwise. Returns whether the selection moved.
	 */
	public boolean previous() {
		// Example with 5 items: current 3 gives 2. Current 0 gives 4 under ALL_TRACKS and 0
		// otherwise, which select rejects as no move. With none selected (-1), it gives 4 or 0.
		int index = (currentIndex > 0) ? currentIndex - 1 : ((repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0);
		return select(index);
	}

	/**
	 * Selects the next item (the first when none is selected). After the last item the selection
	 * wraps to the first under ALL_TRACKS and stays under OFF and ONE_TRACK, which repeats a track
	 * and not the list. Returns whether the selection moved.
	 */
	public boolean next(AdvanceReason reason) {
		// Example with 5 items: none selected (-1) gives 0. Current 4 gives 0 under ALL_TRACKS and
		// 4 otherwise, which select rejects. An empty list gives 0 or -1, both invalid, so nothing
		// moves.
		int index = (currentIndex < items.size() - 1) ? currentIndex + 1 : ((repeatMode == RepeatMode.ALL_TRACKS) ? 0 : currentIndex);
		return select(index);
	}

	private boolean select(int index) {
		// Invalid targets, including any index of an empty list, and the current index itself
		// return false without touching state.
		if (!isValidIndex(index) || (index == currentIndex)) {
			return false;
		}
		setCurrentIndex(index);
		return true;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	/**
	 * Sets the observer told of every change of the current index (the audio service hands its
	 * own to each new playlist it takes).
	 */
	public void setListener(PlaylistObserver listener) {
		this.listener = listener;
	}

	/**
	 * True when the other list is the same list (same id), whatever its items and selection;
	 * false for null.
	 */
	public boolean isSamePlaylist(Playlist other) {
		// Items and selection are not compared, so a list rebuilt under the same id still matches.
		return (other != null) && id.equals(other.id);
	}

	/**
	 * True only for this very object.
	 */
	public boolean isIdentical(Object other) {
		return this == other;
	}

	/**
	 * True when the other list is the same list and holds the same items in the same order.
	 */
	public boolean isEquivalent(Playlist other) {
		// Size is checked first, so the loop never reads past the shorter list.
		if (!isSamePlaylist(other) || (other.items.size() != items.size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}
}
