/*
 * An immutable value type: four final fields set once in the constructor, with isSameItem as its
 * field-by-field equality, since equals is not overridden. The three kind tests all come from
 * trackType: ASSET is local, every other type is remote, and only REMOTE is downloadable.
 * Parcelling writes the four fields as strings in a fixed order, and createFromParcel reads them
 * back in that order, restoring the type from its enum name.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its URI (a file name in the playlist's asset folder, or a web address),
 * title, description and track type, as given by a screen's four track arrays. It travels in
 * Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/**
	 * Every call to empty() returns this one instance, so callers can compare it with == as well
	 * as with isSameItem.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/**
	 * An item with empty fields, which is the same item as no real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Null-safe: true when both are null, or when URI, title, description and type are equal.
	 */
	public static boolean isSameItem(AudioItem first, AudioItem second) {
		if ((first == null) || (second == null)) {
			return first == second;
		}
		return first.uri.equals(second.uri) && first.title.equals(second.title)
				&& first.description.equals(second.description) && (first.trackType == second.trackType);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The track arrays carry no artist, album or year, so these tags are empty.
	 */
	public String getArtist() {
		return "";
	}

	public String getAlbum() {
		return "";
	}

	public String getYear() {
		return "";
	}

	public TrackType getTrackType() {
		return trackType;
	}

	/**
	 * True for a sound in the app's assets, opened as "folder/uri".
	 */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/**
	 * True when the URI is a web address (a remote file or a live stream).
	 */
	public boolean isRemote() {
		// Any type other than ASSET counts, so REMOTE and every other TrackType value are remote.
		return trackType != TrackType.ASSET;
	}

	/**
	 * True for a remote file, which the audio cache can download; live streams cannot be.
	 */
	public boolean isDownloadable() {
		return trackType == TrackType.REMOTE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// The type is written by its name, and createFromParcel reads the four strings back in
		// this order, so the two must change together.
		dest.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the three readString calls fill uri,
			// title and description in the order they were written.
			return new AudioItem(source.readString(), source.readString(), source.readString(),
					TrackType.valueOf(source.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
