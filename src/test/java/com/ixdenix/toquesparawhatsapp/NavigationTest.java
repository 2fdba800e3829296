/*
 * Tests the options-menu handling shared by the sound screens. A bare Screen activity stands in
 * for a screen, and the real default_options_menu is inflated into a menu for it. Each test either
 * passes one item to AudioUtils.handleMenuItem or calls ActivityLauncher or Market50977 directly.
 * It then checks the dialog, toast or started activity that Robolectric recorded.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shared options menu: About, the store page and the screens. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	/**
	 * The store's own scheme, tried first; WEB is the browser address used when nothing handles
	 * this one.
	 */
	private static final String MARKET = "market://details?id=com.ixdenix.toquesparawhatsapp";
	private static final String WEB = "http://play.google.com/store/apps/details?id=com.ixdenix.toquesparawhatsapp";

	/** A screen as the six are: dialog 0 is the About dialog. */
	public static class Screen extends Activity {
		@Override
		protected Dialog onCreateDialog(int id) {
			// Only id 0 gives a dialog, so the About item must show dialog 0 for getLatestDialog
			// to find one.
			return id == 0 ? AboutDialogHelper.createAboutDialog(this) : null;
		}
	}

	private Screen activity;
	private Menu menu;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Screen.class).setup().get();
		// The menu is built here rather than by the activity's menu callbacks, so only the shared
		// inflation and handler are exercised.
		menu = new MenuBuilder(activity);
		new MenuInflater(activity).inflate(R.menu.default_options_menu, menu);
	}

	@Test
	public void aboutItemShowsDialogWithManifestVersion() {
		assertTrue(AudioUtils.handleMenuItem(activity, menu.findItem(R.id.about)));
		// The dialog was shown by handleMenuItem through Screen's onCreateDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Version 4.5.1", ((TextView) dialog.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void storeItemOpensStorePage() {
		// Activity checking is off by default, so the market intent is recorded even though
		// nothing could open it.
		assertTrue(AudioUtils.handleMenuItem(activity, menu.findItem(R.id.Market50977)));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(MARKET, intent.getDataString());
		// An item the shared handler does not know returns false, which leaves it to the screen.
		assertFalse(AudioUtils.handleMenuItem(activity, menu.findItem(R.id.refresh)));
	}

	@Test
	public void launcherStartsActivityWithClearTop() {
		// The first name is resolved inside the app's package, as the asserted class name shows.
		ActivityLauncher.launchActivityByName(activity, "NavigationTest$Screen", "Screen");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Screen.class.getName(), intent.getComponent().getClassName());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void storeLinkFallsBackToWebThenToMessage() {
		// With checking on, startActivity fails when no activity resolves the intent. Neither
		// address resolves yet, so runIntent ends in the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		new Market50977().runIntent(activity);
		assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		// A browser is registered for exactly the web intent, so only the second attempt resolves
		// and the recorded activity carries the web address.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(WEB)), browser);
		new Market50977().runIntent(activity);
		assertEquals(WEB, shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
