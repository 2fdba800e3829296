/*
 * An immutable holder of tag strings fixed at construction, with package-private getters for
 * title, artist, album and year.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * The tags of one sound, as MetadataBuilder collects them. A tag the file lacks is null.
 */
final class AudioMetadata {

	/**
	 * Every call to empty() returns this single instance; its fields are final, so sharing it lets
	 * no caller change another's result.
	 */
	private static final AudioMetadata EMPTY = new AudioMetadata("", "", "", "", "", "");

	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;

	AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/** The shared result of a sound whose tags could not be read: every tag "". */
	static AudioMetadata empty() {
		return EMPTY;
	}

	String getTitle() {
		return title;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
