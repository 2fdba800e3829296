/*
 * Button handler bound to one Audio60099 screen; which button fired is ignored, and any press ends
 * the track-info state.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Clears Audio60099's showingTrackInfo when the track-info dialog's OK button is pressed.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio60099 activity;

	TrackInfoOkListener(Audio60099 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}
}
