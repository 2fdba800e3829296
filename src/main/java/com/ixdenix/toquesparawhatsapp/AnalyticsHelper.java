/*
 * A fixed switch that reports analytics as off to every caller.
 */
package com.ixdenix.toquesparawhatsapp;

/**
 * Tells whether usage analytics are on. The app collects none.
 */
final class AnalyticsHelper {

	static boolean isEnabled() {
		return false;
	}

}
