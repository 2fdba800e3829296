/*
 * Declares the calls through which cache entries are read and changed; AudioCacheMap implements
 * them with a map that is parcelled and saved as JSON.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Store of the audio cache: for each remote URI, the path of its local copy, its state, whether
 * that copy is available, and a progress value. Setting anything for an unknown URI creates its
 * entry; the getters answer an empty default for unknown URIs.
 */
public interface AudioCacheStore {

	/**
	 * The entry of the URI, or an empty item if there is none
	 */
	CacheItem getItem(String uri);

	/**
	 * Directory that holds the cached files
	 */
	String getCacheDirectory();

	/**
	 * Listener told of every state change, or null for none
	 */
	void setListener(CacheListener listener);

	/**
	 * Changes only the progress; since no state changes, the listener hears nothing.
	 */
	void setProgress(String uri, int progress);

	/**
	 * Sets progress and state together; in AudioCacheMap the progress is stored before the
	 * listener hears of the state, and only if the state differs.
	 */
	void setItemState(String uri, int progress, CacheState state);

	/**
	 * The listener is called only when the new state differs from the stored one.
	 */
	void setStatus(String uri, CacheState state);

	void setPath(String uri, String path);

	void setAvailable(String uri, boolean available);

	/**
	 * True only for URIs a setter has touched; reads through the getters create no entries.
	 */
	boolean hasItem(String uri);

	/**
	 * Whether the URI's cached copy is available (its entry's available flag)
	 */
	boolean isCached(String uri);

	/**
	 * State of the URI, NONE if it has no entry
	 */
	CacheState getStatus(String uri);

	/**
	 * Local path of the URI, "" if it has none
	 */
	String getPath(String uri);

	/**
	 * Path that a download of the URI writes to before it is complete, "" if the URI has no path
	 */
	String getTempPath(String uri);

	/**
	 * A path in the cache directory where no file exists yet, for a new download of the URI
	 */
	String getNewPath(String uri);
}
