/*
 * Feeds a list view from a Playlist. The count and items come from the playlist, and getView fills
 * a recycled or new row from the item at that position. setPlaylist swaps the source and asks the
 * list to redraw.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a sound list: each track's title and description, the current track highlighted.
 * A null playlist shows no rows.
 */
public class PlaylistAdapter extends BaseAdapter {
	// Background of the current track's row; the other rows stay transparent.
	static final int CURRENT_ROW_COLOR = 0x80FFA000;

	private final Context context;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is refilled; inflating with attachToRoot false leaves adding the row to
		// the list.
		View row = (convertView != null) ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		((TextView) row.findViewById(R.id.description)).setText(item.getDescription());
		// Every row gets a background, transparent included, since a recycled row may still carry
		// the highlight of the position it showed before.
		row.setBackgroundColor(playlist.isCurrentIndex(position) ? CURRENT_ROW_COLOR : Color.TRANSPARENT);
		return row;
	}
}
