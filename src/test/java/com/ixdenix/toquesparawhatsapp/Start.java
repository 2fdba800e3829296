/*
 * Opens one screen under Robolectric with storage, media and the soundboard service set up as on a
 * device. It then prints the screen's title, list rows and track title and saves a picture of it.
 * host() must come before open(), which creates, starts, resumes and shows the activity, then
 * delivers any service starts the screen made. The picture is drawn from the decor view at the
 * fixed screen configuration of the Config annotation.
 */
package com.ixdenix.toquesparawhatsapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command (see README): under Robolectric, plays the host's part (Host), opens the
 * launcher screen, or the screen named by -Dscreen, prints what it shows and writes
 * target/<screen>.png. Whole-job tests open the screens through open() too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

	/** The host's part: storage mounted, media decodable, the services bindable and started. */
	public static Host host() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.playableMedia();
		// Only SoundboardService is made bindable; other services a screen binds get no
		// connection.
		return new Host().bindable(SoundboardService.class);
	}

	/** Opens a screen as the launcher does, then delivers what it started. */
	public static <T extends Activity> ActivityController<T> open(Host host, Class<T> screen) {
		// Calling visible() attaches the window, so the decor view has a size when start() draws
		// it.
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup().visible();
		// Delivery comes after the activity is resumed, so starts the screen made in onCreate or
		// onResume are handled.
		host.deliver();
		return controller;
	}

	/** The launcher screen of the manifest. */
	static Class<? extends Activity> launcher() throws ClassNotFoundException {
		String packageName = RuntimeEnvironment.getApplication().getPackageName();
		// Resolves the launcher activity from the manifest; without one the launch intent is null
		// and getComponent() throws.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
		return Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
	}

	@Test
	public void start() throws Exception {
		// Without -Dscreen the launcher opens; otherwise the name is a simple class name in this
		// test's package.
		String name = System.getProperty("screen", "");
		Class<? extends Activity> screen = name.isEmpty() ? launcher()
				: Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
		Activity activity = open(host(), screen).get();
		System.out.println("Screen: " + screen.getSimpleName() + " \"" + activity.getTitle() + "\"");
		ListAdapter rows = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		// Skipped when the list has no adapter; every row item is cast to AudioItem.
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			AudioItem item = (AudioItem) rows.getItem(i);
			System.out.println("  " + (i + 1) + ". " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Track: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
		View view = activity.getWindow().getDecorView();
		// With w360dp-h640dp at xhdpi (density 2) the bitmap is 720 by 1280 pixels; NATIVE
		// graphics mode makes the drawing real.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Relative to the working directory; a missing target folder makes FileOutputStream throw.
		File png = new File("target", screen.getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
