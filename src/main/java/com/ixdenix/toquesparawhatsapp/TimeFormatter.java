/*
 * Utility holding one static formatter; the private constructor blocks instances.
 */
package com.ixdenix.toquesparawhatsapp;

import java.util.Locale;

/**
 * Formats a playback position for the time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * Milliseconds as "m:ss", e.g. 75000 gives "1:15"; -1 (no position) gives "0:00".
	 */
	public static String format(int milliseconds) {
		// Negatives clamp to zero and integer division drops leftover milliseconds, so 1999 gives
		// "0:01".
		int seconds = Math.max(milliseconds, 0) / 1000;
		// Locale.US keeps ASCII digits on any device; minutes are uncapped, so 3600000 gives
		// "60:00".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
