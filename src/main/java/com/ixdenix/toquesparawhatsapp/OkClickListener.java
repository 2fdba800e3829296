/*
 * Dialog button handler that only resets a flag.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.DialogInterface;

/**
 * Any button of Audio60097's track-info dialog clears showingTrackInfo.
 */
final class OkClickListener implements DialogInterface.OnClickListener {
	final Audio60097 activity;

	OkClickListener(Audio60097 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Undoes the true that MetadataErrorRunnable set when it opened the dialog.
		activity.showingTrackInfo = false;
	}
}
