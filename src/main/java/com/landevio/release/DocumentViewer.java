package com.landevio.release;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a document or a template read-only: the "header" extra as the screen's title, then the
 * "title", "subtitle" and "person" extras, then the "text" extra, whose <b> and <i> spans are
 * kept and whose "\n" breaks start new paragraphs.
 */
public class DocumentViewer extends ActionBarActivity
{
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		RLApplication rla = (RLApplication)getApplication();
		setContentView(R.layout.activity_document_viewer);

		String sHeader = getIntent().getStringExtra("header");
		// The app's name is used when no header extra is given.
		setTitle(sHeader != null ? sHeader : getString(R.string.app_name));
		showExtra(R.id.tvTitle, "title");
		showExtra(R.id.tvSubtitle, "subtitle");
		showExtra(R.id.tvPerson, "person");

		String sText = getIntent().getStringExtra("text");
		TextView tvText = (TextView)findViewById(R.id.tvText);
		tvText.setTypeface(rla.faceReg);
		// A null text shows as empty. Newlines become <br/> so that fromHtml keeps them.
		tvText.setText(Html.fromHtml(sText == null ? "" : sText.replace("\n", "<br/>")));
	}

	/** An extra that is missing or empty hides its view. */
	private void showExtra(int id, String extra)
	{
		String s = getIntent().getStringExtra(extra);
		TextView tv = (TextView)findViewById(id);
		// An empty or missing extra hides the view rather than leaving a blank line.
		if (s == null || s.length() == 0)
			tv.setVisibility(View.GONE);
		else
			tv.setText(s);
	}
}
