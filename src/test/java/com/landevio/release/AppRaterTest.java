/*
 * Drives AppRater.appLaunched under Robolectric with a chosen first-launch date in the "apprater"
 * preferences, then checks when its dialog shows and what each of its three buttons does. The
 * launch helper rewrites date_launched before each batch but never touches launch_count, so counts
 * add up across batches within one test.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * Long so that daysAgo * DAY is computed in long: 30 days is 2,592,000,000 ms, above int's
	 * 2,147,483,647.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Activity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = activity.getSharedPreferences("apprater", 0);
	}

	/** Launches the app n times, the first launch being daysAgo days back. */
	private Dialog launch(int n, int daysAgo) {
		prefs.edit().putLong("date_launched", System.currentTimeMillis() - daysAgo * DAY).commit();
		// Clears the last dialog so that one shown by an earlier batch is not taken for this
		// batch's.
		ShadowDialog.reset();
		for (int i = 0; i < n; i++) AppRater.appLaunched(activity);
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was shown and then dismissed also counts as null.
		return (d != null && d.isShowing()) ? d : null;
	}

	@Test
	public void theSeventhLaunchThreeDaysOnShowsTheDialogAndRateOpensTheStore() {
		// Six launches four days back and a seventh two days back show nothing; one more, with the
		// date three days back, shows the dialog.
		assertNull(launch(6, 4));
		assertNull(launch(1, 2));
		Dialog d = launch(1, 3);
		activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
		d.findViewById(R.id.btnRate).performClick();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		assertFalse(d.isShowing());
		assertNull(launch(10, 30)); // rated: not asked again
	}

	@Test
	public void noThanksStopsTheDialog() {
		launch(7, 3).findViewById(R.id.btnNoThanks).performClick();
		assertTrue(prefs.getBoolean("dont_show_again", false));
		assertNull(launch(10, 30));
	}

	@Test
	public void remindMeLaterStartsTheCountAgain() {
		launch(7, 3).findViewById(R.id.btnRemindMeLater).performClick();
		assertEquals(0, prefs.getLong("launch_count", -1));
		for (int i = 0; i < 7; i++) AppRater.appLaunched(activity);
		Dialog d = ShadowDialog.getLatestDialog();
		// ShadowDialog was not reset here, so the latest dialog is the dismissed one; a new dialog
		// would be the latest and showing.
		assertFalse(d.isShowing());
	}
}
