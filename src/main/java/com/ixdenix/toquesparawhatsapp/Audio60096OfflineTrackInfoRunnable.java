/*
 * Shows track info without a lookup: it removes dialog 3, clears trackInfoItem and loadTask, takes
 * title and description from the item with the rest empty, zeroes the scroll and shows dialog 2.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60096OfflineTrackInfoRunnable implements Runnable {

	final Audio60096 audio;
	final AudioItem item;

	Audio60096OfflineTrackInfoRunnable(Audio60096 audioArg,
		AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoItem = null;
		audio.loadTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
