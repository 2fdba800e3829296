/*
 * Fluent builder: each setter stores one tag and returns the same builder, so the calls chain.
 * Tags never set stay null in the result.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Collects the tags read from a sound, one call each, and builds their AudioMetadata.
 */
final class MetadataBuilder {

	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;

	MetadataBuilder title(String value) {
		title = value;
		return this;
	}

	MetadataBuilder artist(String value) {
		artist = value;
		return this;
	}

	MetadataBuilder album(String value) {
		album = value;
		return this;
	}

	MetadataBuilder year(String value) {
		year = value;
		return this;
	}

	MetadataBuilder duration(String value) {
		duration = value;
		return this;
	}

	MetadataBuilder genre(String value) {
		genre = value;
		return this;
	}

	AudioMetadata build() {
		// Arguments go in the order title, artist, album, year, duration, genre. Duration stays
		// text, as read from the file.
		return new AudioMetadata(title, artist, album, year, duration, genre);
	}
}
