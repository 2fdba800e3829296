/*
 * Static helpers only. Both store checks answer false and getStoreLink gives null; getAmazonAppId
 * is a plain string rewrite usable on its own.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market50977. This build is published in Google Play, not in Amazon's Appstore
 * or another store.
 */
final class StoreLinkHelper {

	private static final String DETAILS = "details?id=";

	static boolean isAmazonStore() {
		return false;
	}

	static boolean isOtherStore() {
		return false;
	}

	/**
	 * Turns a Play sub-path "details?id=pkg" into Amazon's "android?p=pkg"; "" for other paths.
	 */
	static String getAmazonAppId(String sublink) {
		// For "details?id=com.example" it gives "android?p=com.example"; a path like "search?q=x"
		// gives "".
		return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
	}

	/**
	 * Returns the other store's link for the sub-path; null, as this build names no other store.
	 */
	static String getStoreLink(Context context, String sublink) {
		return null;
	}

	/**
	 * Views appUri, or webUrl when no app handles appUri; tells the user when neither opens.
	 */
	static void openLink(Context context, String appUri, String webUrl) {
		try {
			// ActivityNotFoundException here means no installed app handles the app URI, and moves
			// the call on to the web URL.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (ActivityNotFoundException e) {
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

}
