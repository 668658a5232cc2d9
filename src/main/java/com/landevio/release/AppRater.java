/*
 * Decides when to ask the user to rate the app, keeping a launch count, the time of the first
 * counted launch and a stop flag in the "apprater" preferences. appLaunched updates these on each
 * launch and opens the dialog once both thresholds are met. The dialog's three buttons either set
 * the stop flag or reset the counters so that the wait starts over.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class AppRater {

	private final static int	DAYS_UNTIL_PROMPT = 3;
	private final static int	LAUNCHES_UNTIL_PROMPT = 7;

	public static void appLaunched(Activity activity) {

		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);

		// Once the flag is set, launches are no longer counted and the dialog is never shown
		// again.
		if(prefs.getBoolean("dont_show_again", false)) {
			Log.i("RL-AppRater()", "dont_show_again=TRUE");

		}
		else {
			SharedPreferences.Editor editor = prefs.edit();

			// Increment launch counter
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);

			Long date_launched = prefs.getLong("date_launched", 0);
			// A stored 0 means there is no start time yet, so the first counted launch stamps the
			// current time.
			if(date_launched == 0) {
				date_launched = System.currentTimeMillis();
				editor.putLong("date_launched", date_launched);
			}
			Log.i("RL-AppRater()", "dont_show_again=FALSE  launch_count="+launch_count);

			// Wait at least n days before opening
			editor.commit();
			// The counters are committed before this check, so they persist whether or not the
			// dialog opens; the wait is 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which fits in an
			// int, and both the 7-launch and the 3-day conditions must hold.
			if(launch_count >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= date_launched + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000))
				showRateDialog(activity);
			else
				Log.i("RL-AppRater()", "Not time to show AppRater()");
		}
	}

	/**
	 * Show the Rate Dialog
	 */
	static void showRateDialog(Activity activity) {

		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		// One editor is shared by all three button listeners, and each listener commits its own
		// changes.
		final SharedPreferences.Editor editor = prefs.edit();

		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater= activity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.apprater_layout, null);
		assert layout != null;

		TextView tv;

		tv = (TextView)layout.findViewById(R.id.tvPlease);
		tv.setText( Html.fromHtml(activity.getString(R.string.please_take_a_moment)) );

		final Activity myActivity = activity;

		Button button = (Button)layout.findViewById(R.id.btnRate);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The store page that opens depends on which installer the package manager
				// reports; for a null or any other installer no page opens, yet the stop flag
				// below is still set.
				String sInstaller = myActivity.getPackageManager().getInstallerPackageName(myActivity.getPackageName());
				if(sInstaller == null) {
					Toasted.Toast(myActivity, "Installer Package Name is missing: cannot rate", Toast.LENGTH_LONG, true);
					Log.e("RL-AppRater()", "InstallerPackagerName is NULL!");
				}
				else if(sInstaller.equalsIgnoreCase("com.android.vending"))
					myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+myActivity.getPackageName())));
				else if(sInstaller.equalsIgnoreCase("com.amazon.venezia"))
					myActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/product/B005CXUBM2")));

				Log.i("AppRater", "InstallerPackage: "+sInstaller);
				// Once the user has chosen to rate, the prompt is not shown again.
				editor.putBoolean("dont_show_again", true);
				editor.commit();
				dialog.dismiss();
			}
		});

		button = (Button)layout.findViewById(R.id.btnRemindMeLater);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the count to 0 and the start time to now means another 7 launches and 3
				// days must pass before the next prompt.
				if (editor != null) {
					long date_launched = System.currentTimeMillis();
					editor.putLong("date_launched", date_launched);
					editor.putLong("launch_count", 0);
					editor.commit();
					dialog.dismiss();
				}
			}
		});

		button = (Button)layout.findViewById(R.id.btnNoThanks);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					editor.putBoolean("dont_show_again", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});

		dialog.setContentView(layout);
		dialog.show();

	}
}
