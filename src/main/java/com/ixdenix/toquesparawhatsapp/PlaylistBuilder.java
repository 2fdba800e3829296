/*
 * Setters store one field each and return the builder, so calls chain; fields left unset keep the
 * defaults below. Tracks pile up in items across addTracks calls, so two calls append. The
 * volatile state goes from PENDING to RUNNING on the first addTracks and to DONE on a successful
 * build. cancel() sets CANCELLED at any point, which ends the adding loop before its next item and
 * makes build() give null.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen names the list and hands it its four track arrays by resource id
 * (setTracks); a playlist manager expands a list it was handed with the same arrays as strings
 * (addTracks), both giving item i from entry i of files, titles, descriptions and types. As an
 * expander it can be cancelled from another thread; build() then returns null.
 */
public class PlaylistBuilder {

	/**
	 * Volatile so a cancel() made on another thread is seen by addTracks at its next loop check.
	 */
	private volatile CancelState cancelState = CancelState.PENDING;
	private String id;
	private String name;
	private String description = "";
	private PlaylistSource source = PlaylistSource.MANUAL;
	private String owner = "";
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * build() hands the playlist a copy of this list, so tracks added to the builder afterwards do
	 * not reach a playlist already built.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * A builder for a screen; the id is the name given to setName.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * A builder for a list with the id and name of an existing one.
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The name "folder/list"; the folder is the list's asset folder.
	 */
	public PlaylistBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		this.description = description;
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		this.source = source;
		return this;
	}

	/**
	 * The class name of the screen the list belongs to.
	 */
	public PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * Adds the tracks of the four string-arrays with these resource ids.
	 */
	public PlaylistBuilder setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
				resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
	}

	/**
	 * Adds one track per index held by all four arrays; each type is a TrackType name. Stops
	 * when cancelled.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		// Only the first call moves the state, so a builder already cancelled or built keeps that
		// state.
		if (cancelState == CancelState.PENDING) {
			cancelState = CancelState.RUNNING;
		}
		// Unequal arrays are cut to the shortest: 5 files, 5 titles, 4 descriptions and 5 types
		// give 4 items, and the fifth file is dropped.
		int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
		for (int i = 0; (i < count) && !isCancelled(); i++) {
			// valueOf throws IllegalArgumentException for a type naming no TrackType constant;
			// items added before it stay in the builder.
			items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
		}
		return this;
	}

	/**
	 * Returns the playlist, with no item selected, or null when cancelled or without a name.
	 */
	public Playlist build() {
		// A missing name gives null even with tracks added, and leaves the state unchanged rather
		// than DONE.
		if (isCancelled() || (name == null) || (name.length() == 0)) {
			return null;
		}
		// A cancel() arriving after the check above no longer affects this call, which still
		// returns its playlist.
		cancelState = CancelState.DONE;
		return new Playlist((id != null) ? id : name, name, description, source, owner, shuffleMode, repeatMode,
				new ArrayList<AudioItem>(items));
	}

	/**
	 * Stops adding tracks and makes build() return null; may be called from another thread.
	 */
	public void cancel() {
		cancelState = CancelState.CANCELLED;
	}

	public boolean isCancelled() {
		return cancelState == CancelState.CANCELLED;
	}

	/**
	 * True until tracks are added or the list is built.
	 */
	public boolean isPending() {
		return cancelState == CancelState.PENDING;
	}

	/**
	 * True while tracks are being added and the list is not yet built.
	 */
	public boolean isRunning() {
		return cancelState == CancelState.RUNNING;
	}
}
