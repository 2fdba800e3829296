/*
 * Backs every AudioCacheStore call with one HashMap keyed by URI, guarded by the object's monitor
 * in the synchronized methods. Setters go through item, which creates entries on demand, while
 * getters go through getItem, which never inserts, so reading an unknown URI leaves the map
 * unchanged. Only state changes reach the listener, and only when the state really differs. The
 * parcel form and the file form are the same JSON text from toJson and fromJson, so a map that has
 * been parcelled comes back with a null listener.
 */
package com.ixdenix.toquesparawhatsapp;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache store: a map from remote URI to {@link CacheItem}. It travels in Intents as a
 * Parcelable and is kept in a file as JSON. Having no Context, it places the cache directory on
 * external storage.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * Shared empty map, to be replaced by a new one before anything is stored
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Unparcelling rebuilds the map from its JSON string; malformed text is rethrown unchecked
	 * because createFromParcel cannot declare JSONException.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				return fromJson(in.readString());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	/**
	 * The entry of the URI, created if missing
	 */
	private CacheItem item(String uri) {
		// Not synchronized itself: its callers are synchronized methods, or fromJson working on a
		// new map that no other thread holds yet.
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		// Built anew on each call from the external storage root, so it follows whatever root
		// Environment reports at that moment.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixdenix.toquesparawhatsapp/cache").getPath();
	}

	@Override
	public synchronized void setListener(CacheListener aListener) {
		listener = aListener;
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	@Override
	public synchronized void setItemState(String uri, int progress, CacheState state) {
		item(uri).progress = progress;
		// Progress is written before setStatus, so a listener told of the new state already sees
		// the new progress.
		setStatus(uri, state);
	}

	/**
	 * Sets the state of the URI and tells the listener if it changed
	 */
	@Override
	public synchronized void setStatus(String uri, CacheState state) {
		CacheItem item = item(uri);
		// Comparing by identity is enough for enum values; setting the same state twice notifies
		// nobody.
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStatusChanged(uri, state);
			}
		}
	}

	@Override
	public synchronized void setPath(String uri, String path) {
		item(uri).path = path;
	}

	@Override
	public synchronized void setAvailable(String uri, boolean available) {
		item(uri).available = available;
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return getItem(uri).available;
	}

	@Override
	public synchronized CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	@Override
	public synchronized String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public synchronized String getTempPath(String uri) {
		String path = getPath(uri);
		// A stored path such as .../cache/1a2b gives .../cache/1a2b.tmp, while a path of length
		// zero gives an empty result rather than a bare ".tmp".
		return path.length() > 0 ? path + ".tmp" : "";
	}

	@Override
	public String getNewPath(String uri) {
		// The name starts as the URI's hashCode in hex; while a file of that name exists, suffixes
		// are tried in turn, e.g. 1a2b, then 1a2b-1, then 1a2b-2, until one is free.
		String name = Integer.toHexString(uri.hashCode());
		File file = new File(getCacheDirectory(), name);
		for (int i = 1; file.exists(); i++) {
			file = new File(getCacheDirectory(), name + "-" + i);
		}
		return file.getPath();
	}

	/**
	 * The entries as JSON: one object per URI with its path, state, available flag and progress
	 */
	synchronized String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			// The state is stored by its enum name, which fromJson turns back into a value with
			// valueOf.
			json.put(entry.getKey(), new JSONObject().put("path", item.path).put("state", item.state.name())
					.put("available", item.available).put("progress", item.progress));
		}
		return json.toString();
	}

	/**
	 * A map of the entries that {@link #toJson()} wrote
	 */
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		for (Iterator<String> uris = json.keys(); uris.hasNext();) {
			String uri = uris.next();
			JSONObject entry = json.getJSONObject(uri);
			CacheItem item = map.item(uri);
			item.path = entry.getString("path");
			// An unknown state name throws IllegalArgumentException from valueOf, not
			// JSONException; a missing field makes the JSONObject getters throw JSONException.
			item.state = CacheState.valueOf(entry.getString("state"));
			item.available = entry.getBoolean("available");
			item.progress = entry.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		try {
			// Serialization failure is rethrown unchecked because writeToParcel cannot declare
			// JSONException.
			dest.writeString(toJson());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
