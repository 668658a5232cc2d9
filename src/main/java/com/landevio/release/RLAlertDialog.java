/*
 * Shows a custom-layout alert dialog whose title, message and up to three buttons come from the
 * RLAD holder given to the constructor. The holder is read only in onCreate, so it must be filled
 * before the dialog is first shown.
 */
package com.landevio.release;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class RLAlertDialog extends Dialog {

	/**
	 * Callers in this package set these fields directly; null text hides that button, and a null
	 * listener makes the button just dismiss the dialog.
	 */
	public static class RLAD {
		CharSequence title, msg, bPositiveText, bNeutralText, bNegativeText;
		View.OnClickListener bPositiveListener, bNegativeListener, bNeutralListener;
	}

	Button btnPositive;
	Button btnNegative;
	Button btnNeutral;
	RLAD rlad;
	
	public RLAlertDialog(Context context, RLAD rlad) {
		super(context);
		this.rlad = rlad;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since a window rejects feature requests once content is
		// added; tvTitle shows the title instead.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rl_alert_dialog);
		setCanceledOnTouchOutside(false);
		((TextView)findViewById(R.id.tvTitle)).setText(rlad.title);
		((TextView)findViewById(R.id.tvMessage)).setText(rlad.msg);
		btnPositive = (Button)findViewById(R.id.btnPositive);
		btnNegative = (Button)findViewById(R.id.btnNegative);
		btnNeutral = (Button)findViewById(R.id.btnNeutral);
		
		View.OnClickListener defaultDismissListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
		
		// A supplied listener replaces the dismiss rather than adding to it, so it must dismiss
		// the dialog itself if the dialog should close.
		if (rlad.bPositiveText != null) {
			btnPositive.setText(rlad.bPositiveText);
			if (rlad.bPositiveListener == null) {
				btnPositive.setOnClickListener(defaultDismissListener);
			} else {
				btnPositive.setOnClickListener(rlad.bPositiveListener);
			}
		} else {
			findViewById(R.id.btnPositive).setVisibility(View.GONE);
		}
		
		if (rlad.bNegativeText != null) {
			btnNegative.setText(rlad.bNegativeText);
			if (rlad.bNegativeListener == null) {
				btnNegative.setOnClickListener(defaultDismissListener);
			} else {
				btnNegative.setOnClickListener(rlad.bNegativeListener);
			}
		} else {
			findViewById(R.id.btnNegative).setVisibility(View.GONE);
		}
		
		if (rlad.bNeutralText != null) {
			btnNeutral.setText(rlad.bNeutralText);
			if (rlad.bNeutralListener == null) {
				btnNeutral.setOnClickListener(defaultDismissListener);
			} else {
				btnNeutral.setOnClickListener(rlad.bNeutralListener);
			}
		} else {
			findViewById(R.id.btnNeutral).setVisibility(View.GONE);
		}
		
	}


}
