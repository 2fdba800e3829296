package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.content.Intent;

/**
 * The ActionBarSherlock share provider, with the short names some screens call.
 */
public class ShareActionProvider extends com.actionbarsherlock.widget.ShareActionProvider {

	public ShareActionProvider(Context context) {
		super(context);
	}

	/**
	 * Same as {@link #setShareHistoryFileName(String)}.
	 */
	public void a(String shareHistoryFile) {
		setShareHistoryFileName(shareHistoryFile);
	}

	/**
	 * Same as {@link #setShareIntent(Intent)}.
	 */
	public void a(Intent shareIntent) {
		setShareIntent(shareIntent);
	}

}
