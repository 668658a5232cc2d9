/*
 * Shows the splash layout and uses two chained timer runs to choose the first screen. After 100 ms
 * it checks four stored business preferences, then waits again before launching the welcome
 * wizard, when any of those preferences is empty, or otherwise the main activity. boolFirstPass
 * tells the two onFinish calls apart, and rl.setGlobalVars must run before the density values are
 * logged.
 */
package com.landevio.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

public class SplashActivity extends Activity {
	static final String LOG_TAG = "RL-SplashActivity";
	Context context;
	CounterDown counterDown;
	RLApplication rl;
	/**
	 * Shared between the two timer runs; the first run clears it and decides bNeedsWelcomeWizard.
	 */
	boolean boolFirstPass = true;
	boolean bNeedsWelcomeWizard = false;
	Activity activity = this;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		rl = (RLApplication) getApplication();
		rl.setGlobalVars(this); 
		Log.i(LOG_TAG,"setDisplayVars() Density: "+ rl.fDensity+" w: "+rl.iDisplayShortestDim+" h: "+rl.iDisplayLongestDim + " boolDisplayLarge = " + rl.boolDisplayLarge );
		setContentView(R.layout.activity_splash);
		context = this;
		StartCounterDown(100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A splash closed before its timer runs out opens nothing.
		if (counterDown != null) counterDown.cancel();
	}

	private void StartCounterDown(long longOnDrawInterval) {
		// Cancels any running timer so that only one can fire onFinish.
		if (counterDown != null) {
			counterDown.cancel();
			counterDown = null;
		}
		// The interval equals the duration, so the timer acts as a one-shot delay.
		counterDown = new CounterDown(longOnDrawInterval, longOnDrawInterval);
		counterDown.start();
	}
	
	private class CounterDown extends CountDownTimer {

		public CounterDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			if (boolFirstPass) {
				boolFirstPass  = false;
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
				if (p.getString("representative", "").length() == 0 ||
						p.getString("business_name", "").length() == 0 ||
						p.getString("business_email", "").length() == 0 ||
						p.getString("business_phone", "").length() == 0 ) {
						bNeedsWelcomeWizard = true;
					}
				// The second wait is 1200 ms when rl.isDemo is true, and 600 ms otherwise.
				StartCounterDown(rl.isDemo ? 1200 : 600);
				return;
			}
			Intent intent;
    		if (bNeedsWelcomeWizard) {
    			Toasted.Toast(activity, "Starting Welcome Wizard...", Toast.LENGTH_SHORT, false);
    			Log.i(LOG_TAG, "SplashActivity() Launch Welcome Wiz Activity...");
    			intent = new Intent(context, WelcomeWizActivity.class);
    		} else {
    			Log.i(LOG_TAG, "SplashActivity() Launch Main Activity...");
    			intent = new Intent(context, MainActivity.class);
    		}
        	startActivity(intent);
        	// finish removes the splash from the back stack; the fade pair applies to the
        	// transition that was just started.
        	finish();
        	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

	}
}
