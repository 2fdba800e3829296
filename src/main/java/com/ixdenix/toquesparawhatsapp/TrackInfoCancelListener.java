/*
 * Holds the Audio60097 screen and resets its track-info flag when the dialog is dismissed by
 * cancel, such as with the back key.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Cancelling Audio60097's track-info dialog clears showingTrackInfo, as its button does.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	final Audio60097 activity;

	TrackInfoCancelListener(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}
}
