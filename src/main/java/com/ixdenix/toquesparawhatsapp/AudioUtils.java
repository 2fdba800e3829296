/*
 * Stateless static helpers shared by the sound-list screens. A theme index picks a colour from
 * R.array.theme_colors for the action bar, the app name serves share texts, and the common options
 * menu items are dispatched here. Every call reads resources afresh.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Helpers shared by the sound-list screens: the action bar theme, the app name for share texts
 * and the options items of R.menu.default_options_menu.
 */
final class AudioUtils {

	/**
	 * Returns the index of the app's colour theme in R.array.theme_colors; -1 means none.
	 */
	static int getThemeId(Context context) {
		return context.getResources().getInteger(R.integer.theme_index);
	}

	/**
	 * Sets the base style: whether home shows as "up", and the background (kept when null).
	 */
	static void styleActionBar(ActionBar actionBar, boolean showHomeAsUp, Drawable background) {
		actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		if (background != null) {
			actionBar.setBackgroundDrawable(background);
		}
	}

	/**
	 * Sets the colour of the given theme as the action bar background, if the theme has one.
	 */
	static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
		setThemeColor(activity.getResources(), actionBar, themeId);
	}

	/**
	 * Applies the theme colour again, as {@link #applyTheme} does; a null action bar is skipped.
	 */
	static void updateActionBar(ActionBar actionBar, int themeId) {
		if (actionBar != null) {
			// Resources come from the action bar's themed context here, while applyTheme uses the
			// activity's.
			setThemeColor(actionBar.getThemedContext().getResources(), actionBar, themeId);
		}
	}

	private static void setThemeColor(Resources resources, ActionBar actionBar, int themeId) {
		TypedArray colors = resources.obtainTypedArray(R.array.theme_colors);
		// An index outside the array, such as -1 or one equal to its length, leaves the current
		// background untouched. With 4 colours, index 2 sets the third.
		if (themeId >= 0 && themeId < colors.length()) {
			actionBar.setBackgroundDrawable(new ColorDrawable(colors.getColor(themeId, 0)));
		}
		// The typed array is recycled in every case, whether or not a colour was set.
		colors.recycle();
	}

	/**
	 * Returns the name that a share text falls back to: the app name, for every theme.
	 */
	static String getAppName(Context context, int themeId) {
		return context.getString(R.string.app_name);
	}

	/**
	 * Handles the shared options items: "about" shows dialog 0, and an item whose id is a class
	 * name (a screen or Market50977) is launched through {@link ActivityLauncher}.
	 *
	 * @return false for any other item
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.about:
				activity.showDialog(0);
				return true;
			case R.id.Audio60090:
			case R.id.Audio60094:
			case R.id.Audio60095:
			case R.id.Audio60096:
			case R.id.Audio60097:
			case R.id.Audio60099:
			case R.id.Market50977:
				ActivityLauncher.launchActivityByName(activity,
						activity.getResources().getResourceEntryName(id), String.valueOf(item.getTitle()));
				return true;
			default:
				return false;
		}
	}

}
