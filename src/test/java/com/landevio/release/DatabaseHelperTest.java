/*
 * Checks that RLApplication.setGlobalVars opens the database with its three tables. It then backs
 * up the database and the default preferences, changes a template row and a setting, restores both
 * and checks that the backed-up values come back.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * The tests rely on setGlobalVars to set rla.dbh, which every later step goes through.
	 */
	private RLApplication start(Activity activity) {
		RLApplication rla = (RLApplication) activity.getApplication();
		rla.setGlobalVars(activity);
		return rla;
	}

	@Test
	public void setGlobalVarsOpensTheDatabaseWithItsThreeTables() {
		RLApplication rla = start(Robolectric.buildActivity(Activity.class).setup().get());
		Cursor c = rla.dbh.getReadableDatabase().rawQuery(
				"SELECT name FROM sqlite_master WHERE type='table' AND name IN ('releases','photos','templates')", null);
		// sqlite_master has one row per table, so 3 means all three names exist.
		assertEquals(3, c.getCount());
		c.close();
		assertTrue(rla.getDatabasePath(DatabaseHelper.DB_NAME).exists());
	}

	@Test
	public void backupThenRestoreBringsBackARowAndASetting() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RLApplication rla = start(activity);
		rla.dbh.getWritableDatabase().execSQL("INSERT INTO templates (t_title) VALUES ('Kept')");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rla);
		prefs.edit().putString("business_name", "Acme").commit();

		// Both backups are taken before the row is deleted and the setting changed, so a working
		// restore brings back "Kept" and "Acme".
		assertTrue(DatabaseHelper.backupDatabase(""));
		assertTrue(DatabaseHelper.backupPreferences(activity));

		rla.dbh.getWritableDatabase().execSQL("DELETE FROM templates WHERE t_title='Kept'");
		prefs.edit().putString("business_name", "Changed").commit();

		// The helper is closed before the database is restored, and the later setGlobalVars call
		// opens it again.
		rla.dbh.close();
		assertTrue(DatabaseHelper.restoreDatabase());
		assertTrue(DatabaseHelper.restorePreferencesFromBackup(rla.getPackageName()));

		rla.setGlobalVars(activity);
		Cursor c = rla.dbh.getReadableDatabase().rawQuery("SELECT _id FROM templates WHERE t_title=?", new String[] {"Kept"});
		assertEquals(1, c.getCount());
		c.close();
		// "<package>_preferences" is the file the default SharedPreferences use;
		// MODE_MULTI_PROCESS makes Android reload it from disk rather than return the copy cached
		// in memory.
		SharedPreferences reread = rla.getSharedPreferences(rla.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
		assertEquals("Acme", reread.getString("business_name", ""));
	}
}
