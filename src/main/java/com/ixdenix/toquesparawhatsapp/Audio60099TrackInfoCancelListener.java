/*
 * Holds no state of its own; its only effect is a write to the activity's field.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Clears Audio60099's showingTrackInfo when the track-info dialog is cancelled.
 */
final class Audio60099TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio60099 activity;

	Audio60099TrackInfoCancelListener(Audio60099 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Set whichever dialog is passed in, since the dialog argument is not examined.
		activity.showingTrackInfo = false;
	}
}
