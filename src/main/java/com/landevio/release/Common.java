package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers shared by the screens: alerts, phone and e-mail checks, the "previous" history
 * lists, version information and the file pick.
 */
public class Common {
	final static String LOG_TAG = "RL-Common";

	/** Request code of a pick from the system's image picker; the result's data is the Uri. */
	public final static int PICK_IMAGE = 113;
	/** Request code of a pick through FileBrowser; the result's "filename" extra is the path. */
	public final static int PICK_FILE = 114;

	/**
	 * Shows an alert with one OK button and returns at once. With boolHtml the message is read as
	 * HTML, and its "\n" line breaks are kept.
	 */
	static void SimpleAlertDialog(Activity activity, int titleRes, String message, boolean boolHtml) {
		// Line breaks are turned into <br/> first, because HTML would fold a bare "\n" into a
		// space.
		CharSequence csMessage = boolHtml ? Html.fromHtml(message.replace("\n", "<br/>")) : message;
		new AlertDialog.Builder(activity)
			.setIcon(R.drawable.icon)
			.setTitle(titleRes)
			.setMessage(csMessage)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/**
	 * Formats a phone number for the given country: an ISO code ("US"), a country's name or ISO3
	 * code ("United States", "USA"), or null/"" for the device's country. A number that cannot be
	 * formatted is returned trimmed, so formatting an already formatted number changes nothing.
	 */
	static String phoneFormatter(String number, String country) {
		if (number == null || number.trim().length() == 0) return "";
		String sNumber = number.trim();
		// formatNumber answers null for a number it cannot format, and the trimmed input is then
		// returned.
		String sFormatted = PhoneNumberUtils.formatNumber(sNumber, countryIso(country));
		return (sFormatted == null) ? sNumber : sFormatted;
	}

	private static String countryIso(String country) {
		if (country != null) {
			String sCountry = country.trim();
			// Any two letters are taken as an ISO code without checking that such a country
			// exists.
			if (sCountry.length() == 2) return sCountry.toUpperCase(Locale.US);
			for (String iso : Locale.getISOCountries()) {
				Locale l = new Locale("", iso);
				// Names are compared in US English, so a country name in another language does not
				// match.
				if (sCountry.equalsIgnoreCase(l.getDisplayCountry(Locale.US)) || sCountry.equalsIgnoreCase(l.getISO3Country()))
					return iso;
			}
		}
		String sDefault = Locale.getDefault().getCountry();
		// Falls back to "US" when the device locale names no country.
		return sDefault.length() == 2 ? sDefault : "US";
	}

	/** An empty address counts as valid only with boolAllowBlank. */
	static boolean isValidEmailAddress(String email, boolean boolAllowBlank) {
		if (email == null || email.trim().length() == 0) return boolAllowBlank;
		return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * Puts value first in the "|"-separated history "previous_<type>" that DialogXFragment lists,
	 * dropping an earlier copy of it (case ignored). Blank values are not stored.
	 */
	static void addPrevious(String type, String value, Activity activity) {
		if (value == null || value.trim().length() == 0) return;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(activity);
		String sList = value.trim();
		// The pattern is a regex, so the bar is escaped. An empty stored history splits to no
		// entries.
		for (String s : TextUtils.split(p.getString("previous_" + type, ""), "\\|")) {
			// Entries are compared with the trimmed value, so differently cased copies collapse to
			// the new spelling. The others keep their order behind it.
			if (!s.equalsIgnoreCase(value.trim())) sList += "|" + s;
		}
		// commit writes synchronously, so the history is saved before this returns.
		p.edit().putString("previous_" + type, sList).commit();
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "packageInfo() " + e.getMessage(), e);
			// Callers turn null into "" for the version name and -1 for the version code.
			return null;
		}
	}

	static String getVersionName(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null ? "" : pi.versionName;
	}

	static int getVersionCode(Context context) {
		PackageInfo pi = packageInfo(context);
		return pi == null ? -1 : pi.versionCode;
	}

	/** The app's version and the device, for the body of a support e-mail. */
	static String getVersionInfo(Activity activity) {
		return activity.getString(R.string.app_name) + " v" + getVersionName(activity) + " (" + getVersionCode(activity) + ")\n"
				+ Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ")";
	}

	/**
	 * Asks for an image file. The system's picker answers PICK_IMAGE with a Uri; where there is none,
	 * FileBrowser answers PICK_FILE with a "filename", opened in the folder of the current file.
	 */
	static void pickFile(Activity activity, File current, String title) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
		// resolveActivity gives null when no installed app handles an image GET_CONTENT.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivityForResult(Intent.createChooser(intent, title), PICK_IMAGE);
		} else {
			intent = new Intent(activity, FileBrowser.class).putExtra("title", title);
			// getParentFile is null for a bare file name; FileBrowser then starts at its root.
			if (current != null && current.getParentFile() != null)
				intent.putExtra("path", current.getParent());
			activity.startActivityForResult(intent, PICK_FILE);
		}
	}

	/** Width in pixels of the adapter's widest item, as its own view measures it. */
	static int getWidestView(Context context, ArrayAdapter<String> adapter) {
		int iWidest = 0;
		FrameLayout parent = new FrameLayout(context);
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for each item. The parent
			// gives it layout parameters to measure against.
			View v = adapter.getView(i, null, parent);
			// UNSPECIFIED lets each view take its natural width instead of being clipped.
			v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			iWidest = Math.max(iWidest, v.getMeasuredWidth());
		}
		return iWidest;
	}
}
