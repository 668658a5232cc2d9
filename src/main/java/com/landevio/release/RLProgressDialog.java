/*
 * Shows a progress dialog with a custom layout that adds a percent label, caching a message given
 * before the views exist and applying it in onCreate. setProgress mirrors each value into that
 * label as text such as "42%". setMessage writes to the layout's message view unless the style
 * field is STYLE_HORIZONTAL.
 */
package com.landevio.release;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RLProgressDialog extends ProgressDialog {

	public static final int STYLE_SPINNER = 0;
	public static final int STYLE_HORIZONTAL = 1;
	
	private ProgressBar progressBar;
	private TextView tvMessage;
	private TextView tvPercent;

	private CharSequence csMessage;
	/**
	 * Starts as STYLE_SPINNER and this class never changes it, so setMessage takes the tvMessage
	 * branch.
	 */
	private int mProgressStyle = STYLE_SPINNER;

	public RLProgressDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_dialog);
		progressBar = (ProgressBar) findViewById(android.R.id.progress);
		tvMessage = (TextView) findViewById(R.id.message);
		tvPercent = (TextView) findViewById(R.id.percent);
		if (csMessage != null) {
			setMessage(csMessage);
		}
	}

	@Override
	public void setProgress(int value) {
		super.setProgress(value);
		// tvPercent is null until onCreate has run; a value set before then shows from the next call.
		if (tvPercent != null) tvPercent.setText(value + "%");
	}

	@Override
	public void setMessage(CharSequence message) {
		super.setMessage(message);
		if (progressBar != null) {
			if (mProgressStyle == STYLE_HORIZONTAL) {
				super.setMessage(message);
			} else {
				tvMessage.setText(message);
			}
		} else {
			// views not created yet; applied in onCreate
			csMessage = message;
		}
	}
}
