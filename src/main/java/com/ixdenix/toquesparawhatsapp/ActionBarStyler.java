/*
 * Looks up a drawable named "action_bar_" plus a style name in the app's own package, so a style
 * exists only when such a drawable is bundled.
 */
package com.ixdenix.toquesparawhatsapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Gives the action bar background of a named style.
 */
final class ActionBarStyler {

	/**
	 * Returns the drawable resource "action_bar_" + name, or null when the app has none.
	 */
	Drawable getStyle(Context context, String name) {
		Resources resources = context.getResources();
		int id = resources.getIdentifier("action_bar_" + name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when nothing matches, which gives the null result; for the name
		// "dark" the lookup is action_bar_dark.
		return id != 0 ? resources.getDrawable(id, context.getTheme()) : null;
	}

}
