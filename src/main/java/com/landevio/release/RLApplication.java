/*
 * Holds app-wide state shared by the activities: display size flags, loaded typefaces, the
 * database helper, values from the default shared preferences and the selected release cursor.
 * onCreate fills none of these, so an activity must call setGlobalVars before the other fields are
 * used. setReleaseCursor also depends on the dbh that setGlobalVars creates, and records an id
 * only when its row is found.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.util.Currency;

public class RLApplication extends Application {
	// Constants
	final static String LOG_TAG = "RL-AppObject";

	// Globals
	public int iDisplayShortestDim = 0;
	public int iDisplayLongestDim = 0;
	public float fDensity = 1.0f;
	public boolean boolDisplayLarge = false;
	public boolean boolDisplaySmall = false;
	/**
	 * Set in setGlobalVars from whether the package name contains ".demo".
	 */
	public boolean isDemo;

	// various custom typefaces
	Typeface faceBold, faceMedium, faceThin, faceReg, faceSlabReg, faceItalic;

	// Vars
	DatabaseHelper dbh;
	Cursor cursorReleases = null, cursorRelease = null;
	int iRelease_Id = -1;
	/**
	 * Always true in this code, so the currency default is "$" and the locale's currency is never
	 * looked up.
	 */
	boolean bForceUseEnglishUSLocale = true;
	SharedPreferences preferences;

	String sBusinessName = "", sBusinessPhone = "", sBusinessEmail =
			"", sBusinessAddress = "", sRepositoryEmail = "", sDefaultWitness =	"", 
			sDefaultWitnessPhone = "", sDefaultWitnessAddress = "", sDefaultWitnessEmail = "", sCurrency = "";
	boolean bHideDocumentCheckboxes = false;
	
	

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "onCreate()");
	}

	public void setGlobalVars(Activity activity) {
		Log.i(LOG_TAG, "setGlobalVars()");
		
		isDemo = activity.getPackageName().contains(".demo");
		
		// Force overflow menu
		try {
            // Clearing the private sHasPermanentMenuKey flag on the shared ViewConfiguration makes
            // the action bar show its overflow button even on devices with a hardware menu key.
            // Any reflection failure is swallowed and the default behaviour stays.
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
		} catch (Exception e) {
		}

		DisplayMetrics displayMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		iDisplayShortestDim = Math.min(displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		iDisplayLongestDim = Math.max(displayMetrics.widthPixels,
				displayMetrics.heightPixels);
		fDensity = displayMetrics.density;
		boolDisplayLarge = false;
		// Compared in raw pixels, not dp: a 240x320 screen gives 240 and counts as small, while a
		// 480x800 screen gives 480 and does not, whatever its density.
		boolDisplaySmall = (iDisplayShortestDim <= 240);
		faceBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		faceMedium = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Medium.ttf");
		faceThin = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Thin.ttf");
		faceReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		faceSlabReg = Typeface.createFromAsset(getAssets(), "fonts/RobotoSlab-Regular.ttf");
		faceItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");

		dbh = new DatabaseHelper(this);
		dbh.setActivity(activity);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = getBaseContext().getResources().getConfiguration();

		sBusinessName = preferences.getString("business_name", "");
		sBusinessPhone = preferences.getString("business_phone", "");
		sBusinessEmail = preferences.getString("business_email", "");
		sBusinessAddress = preferences.getString("business_address", "");
		sRepositoryEmail = preferences.getString("repository_email", "");
		sDefaultWitness = preferences.getString("default_witness", "");
		sDefaultWitnessPhone = preferences.getString("default_witness_phone", "");
		sDefaultWitnessEmail = preferences.getString("default_witness_email", "");
		sDefaultWitnessAddress = preferences.getString("default_witness_address", "");
		// Currency.getInstance throws if the locale has no country, so it is looked up only when
		// bForceUseEnglishUSLocale is off and its symbol is used.
		Currency currency = bForceUseEnglishUSLocale ? null : Currency.getInstance(config.locale);
		sCurrency = preferences.getString("currency", (bForceUseEnglishUSLocale) ? "$" : currency.getSymbol());
		bHideDocumentCheckboxes = preferences.getBoolean("hide_document_checkboxes", false);
		
		
	}

	/**
	 * cursorRelease is overwritten before the check, so after a failed lookup it holds the null or
	 * empty result while iRelease_Id keeps the previous id. The method returns true only for a
	 * cursor with at least one row, left on that first row.
	 */
	public boolean setReleaseCursor(int iRelease_Id) {
		Log.i(LOG_TAG, "setReleaseCursor(" + iRelease_Id + ")");
		boolean bRet = false;
		cursorRelease = dbh.getReleaseCursor(iRelease_Id);
		if (cursorRelease != null) {
			if (cursorRelease.moveToFirst()) {
				bRet = true;
				this.iRelease_Id = iRelease_Id;
			}
		}
		return bRet;
	}
}
