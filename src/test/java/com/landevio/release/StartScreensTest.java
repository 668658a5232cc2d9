/*
 * Drives the app from its splash screen through every in-app screen that the reached screens
 * start, in the order they were started, and renders each one to a PNG. Each pass of the loop
 * saves the current activity, advances the main looper three seconds so that delayed starts fire,
 * and then drains the intents that activity started: those aimed at this app's package are queued,
 * and the rest are only printed. The next queued intent is built as a fresh activity. The walk
 * stops when the queue is empty or twelve screens are reached, and the test passes only if at
 * least two were reached.
 */
package com.landevio.release;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start, as a device runs it: SplashActivity is launched, its timers run out, and each screen
 * of this app that a screen starts is started in turn. Every screen reached is saved as a PNG in
 * target/screens (or -Dscreens.dir), and the screens are listed in the order they were reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {

	@Test
	public void startFromSplashAndSaveEachScreen() throws Exception {
		// The output folder comes from the screens.dir system property, or else target/screens
		// relative to the working directory; mkdirs leaves an existing folder as it is.
		File dir = new File(System.getProperty("screens.dir", "target/screens"));
		dir.mkdirs();
		List<String> reached = new ArrayList<String>();
		Deque<Intent> toStart = new ArrayDeque<Intent>();
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		while (activity != null && reached.size() < 12) {
			// A 1-based step number prefixes each name so the files sort in visit order; for
			// example, the first screen is saved as 1_SplashActivity.png.
			String name = (reached.size() + 1) + "_" + activity.getClass().getSimpleName();
			save(activity, new File(dir, name + ".png"));
			reached.add(name);
			ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
			for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
				if (i.getComponent() != null && i.getComponent().getPackageName().equals(activity.getPackageName()))
					toStart.add(i);
				else
					System.out.println("StartScreens: started outside the app: " + i);
			}
			Intent next = toStart.poll();
			// The intent's component class name is loaded with Class.forName and must be an
			// Activity subclass; the intent itself is passed so its extras reach the new screen.
			activity = next == null ? null
					: (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("StartScreens: " + reached + " saved in " + dir.getAbsolutePath());
		assertTrue(reached.size() >= 2);
	}

	private static void save(Activity activity, File file) throws Exception {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, dm.widthPixels, dm.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
