/*
 * Shows a custom toast built from one of two layouts, using the error layout when typeError is
 * true, with the text set in its R.id.text view and an offset of -100 px from vertical centre. Any
 * exception is logged and swallowed, so callers never see a failure.
 */
package com.landevio.release;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Toasted {
	 
  static void Toast(Activity activity, String text, int duration, boolean typeError) {
	Log.v("RL-Toast", "Toasted().t text=" + text);
    try {
	  LayoutInflater inflater = activity.getLayoutInflater();
	 
	  View layout = inflater.inflate(typeError ? R.layout.toast_layout_error : R.layout.toast_layout,  null);
	 
	  TextView tvText = (TextView) layout.findViewById(R.id.text);
	  tvText.setText(text);
	 
	  Toast toast = new Toast(activity);
	  toast.setGravity(Gravity.CENTER_VERTICAL, 0, -100);
	  toast.setView(layout);
	  toast.setDuration(duration);
	  toast.show();
  	} catch (Exception e) { Log.e("RL-Toast", "Toasted() Exception: " + e.toString(), e); }
  }
}
