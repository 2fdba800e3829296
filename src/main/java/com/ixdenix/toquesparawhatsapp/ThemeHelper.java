/*
 * Static hook a screen can call with itself; the empty body leaves the manifest's theme applied.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;

/**
 * Applies a theme defined beyond the manifest's to a screen. This app defines none, so it does
 * nothing.
 */
final class ThemeHelper {

	static void applyTheme(Activity activity) {
	}

}
