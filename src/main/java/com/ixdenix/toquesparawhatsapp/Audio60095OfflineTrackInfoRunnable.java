/*
 * Shows track info without a lookup: it removes dialog 3, drops the load task and pending item,
 * fills title and description from the item with the other fields empty, resets the scroll, then
 * shows dialog 2.
 */
package com.ixdenix.toquesparawhatsapp;

final class Audio60095OfflineTrackInfoRunnable implements Runnable {

	final Audio60095 audio;
	final AudioItem item;

	Audio60095OfflineTrackInfoRunnable(Audio60095 audioArg,
		AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio60095.clearInfoLoadTask(audio);
		Audio60095.clearPendingItem(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio60095.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

}
