/*
 * Shows one help topic passed in by the launching activity: the "title" extra becomes the activity
 * title, and the "text" extra is rendered as HTML in the regular typeface. The OK button sets
 * RESULT_OK, finishes the activity and fades it out.
 */
package com.landevio.release;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpViewer extends ActionBarActivity
{
	Button btnOk;
	TextView tvHelpText;

	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		RLApplication rla=(RLApplication)getApplication();

		setContentView(R.layout.activity_help_viewer);
		setTitle(getIntent().getStringExtra("title"));

		tvHelpText=(TextView)findViewById(R.id.tvHelpText);
		tvHelpText.setTypeface(rla.faceReg);
		tvHelpText.setText(Html.fromHtml(getIntent().getStringExtra("text")));
		btnOk=(Button)findViewById(R.id.btnOK);
		btnOk.setTypeface(rla.faceBold);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The result is set before finish so it is delivered with the closing activity;
				// the fade replaces the default exit transition.
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
	}
}
