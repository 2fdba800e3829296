/*
 * Static lifecycle hooks for screens. Only start, stop and destroy do anything, and each passes
 * the activity to FallbackNetworkManager's static dispatchers. launch runs the StartActivityAction
 * it is given.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks that every screen calls, and the point through which ActivityLauncher starts
 * an activity. Start, stop and destroy reach the ad networks through FallbackNetworkManager;
 * the app tracks nothing else, so the other hooks do nothing.
 */
final class ActivityTracker {

	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
		// Every screen's start reaches the ad networks through this call, so a screen that skips
		// onStart gives them no start event.
		FallbackNetworkManager.dispatchActivityStart(activity);
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
		FallbackNetworkManager.dispatchActivityStop(activity);
	}

	static void onDestroy(Activity activity) {
		FallbackNetworkManager.dispatchActivityDestroy(activity);
	}

	static void onBackPressed(Activity activity) {
	}

	/**
	 * Called before each launch.
	 */
	static void track() {
	}

	/**
	 * Runs the action, which starts the activity.
	 */
	static void launch(Activity activity, StartActivityAction action) {
		// The activity argument is not read here, so the action alone decides what is started.
		action.run();
	}

}
