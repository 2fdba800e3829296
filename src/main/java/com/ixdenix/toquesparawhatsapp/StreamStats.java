/*
 * Immutable value: RemoteTrackLoader builds one per parsed page and RemoteLoadListener reads it;
 * every field is final and set once in the constructor.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * A stream server's statistics for its stream: the seven fields of a SHOUTcast server's
 * "/7.html" page.
 */
final class StreamStats {

	/**
	 * Callers compare against it with ==, so a new StreamStats holding the same zeros and empty
	 * title is not treated as empty.
	 */
	private static final StreamStats EMPTY = new StreamStats(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	/**
	 * The seventh field taken whole, commas included; never null from RemoteTrackLoader or
	 * empty().
	 */
	private final String songTitle;

	/**
	 * Parameters follow the page's field order, not the getter order.
	 */
	StreamStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The shared result, compared by identity, of a stream whose server gave no statistics. */
	static StreamStats empty() {
		return EMPTY;
	}

	/** 1 while a source feeds the stream, 0 when it is off the air. */
	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	/** In kbit/s. */
	int getBitrate() {
		return bitrate;
	}

	/** The song now playing, "" when none. */
	String getSongTitle() {
		return songTitle;
	}
}
