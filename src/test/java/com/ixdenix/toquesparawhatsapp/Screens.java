/*
 * Helpers that act as the user on a sound-list screen, then let the Host deliver any service
 * intents that action started, so a test can read the outcome right after one call. Row taps,
 * button presses and menu choices go through the screen's own click and menu callbacks. Context
 * menus are built and chosen by hand, with the row number used as each item's id. Other helpers
 * read the last share intent, hold AsyncTask background work, and recreate the screen after a
 * rotation, optionally faking the manager's EXPANDING status first.
 */
package com.ixdenix.toquesparawhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Surface;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The user's part on the six sound-list screens; each step delivers what it started to the Host. */
final class Screens {

	/** Taps a row. */
	static void tap(SherlockListActivity screen, Host host, int row) {
		ListView list = screen.getListView();
		// The row is passed as both position and id. getChildAt counts visible children only, so
		// row matches the position only while the list shows its top.
		list.performItemClick(list.getChildAt(row), row, row);
		host.deliver();
	}

	/** Presses a button of the screen. */
	static void press(SherlockListActivity screen, Host host, int id) {
		screen.findViewById(id).performClick();
		host.deliver();
	}

	/** The options menu as the screen builds and prepares it when the user opens it. */
	static Menu options(SherlockListActivity screen) {
		Menu menu = new MenuBuilder(screen);
		// Creating and then preparing runs both callbacks, so items the screen changes in
		// onPrepareOptionsMenu appear as the user would see them.
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks an item of the options menu (or of its submenus), which the screen handles. */
	static void choose(SherlockListActivity screen, Host host, int id) {
		// The screen must report the item as handled, or the assertion fails.
		assertTrue(screen.onOptionsItemSelected(options(screen).findItem(id)));
		host.deliver();
	}

	/** The groups of a row's context menu as the screen builds it; each entry's id is the row. */
	static List<Integer> contextGroups(SherlockListActivity screen, int row) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The menu info carries the row as position and id, with no target view.
		screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			// Every entry uses the row as its id, which context() relies on.
			assertEquals(row, menu.getItem(i).getItemId());
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	/** Picks a row's context entry, which the screen handles: the group is the action, the id the row. */
	static void context(SherlockListActivity screen, int group, int row) {
		// The item's id is the row and its group is the action, matching what contextGroups
		// checks.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		assertTrue(screen.onContextItemSelected(item));
	}

	/** The text of the ACTION_SEND the screen started last. */
	static String sent(Activity screen) {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Holds the AsyncTasks' background work until the test runs it. */
	static PausedExecutorService background() {
		PausedExecutorService background = new PausedExecutorService();
		// From here AsyncTasks queue on the returned executor, and the test runs the queued work
		// with its runAll.
		ShadowPausedAsyncTask.overrideExecutor(background);
		return background;
	}

	/** Turns the device a quarter; the screen restarts as Android restarts it. Returns the new screen. */
	static <T extends Activity> T rotate(ActivityController<T> controller, Host host) {
		// Only the display rotation changes; recreate then destroys and rebuilds the activity as a
		// configuration change does.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		controller.recreate();
		// Delivers the service intents the new screen started while it was created.
		host.deliver();
		// controller.get() now returns the new instance.
		return controller.get();
	}

	/**
	 * Turns the device while the screen's playlist manager says it expands, so the new screen waits
	 * for its list; as Android does, the progress dialog (id 3) is then created and prepared again.
	 */
	static <T extends Activity> T rotateWhileExpanding(ActivityController<T> controller, Host host) {
		String manager = "com.ixdenix.toquesparawhatsapp." + controller.get().getClass().getSimpleName() + ".PlaylistManager";
		// commit() writes at once, so the preference holds EXPANDING before the screen is
		// recreated and reads it.
		controller.get().getSharedPreferences(manager, Activity.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
		T turned = rotate(controller, host);
		turned.showDialog(3);
		return turned;
	}

	/** The text a dialog shows in a view. */
	static String text(Dialog dialog, int id) {
		// Throws if the view is missing or is not a TextView.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
