/*
 * Builds the options settings screen from the fragment_setup_options layout, applying the
 * application's regular and bold typefaces to its checkboxes, labels and edit fields. Only the
 * default-witness button has a click listener. onClick sends that button's current text to a
 * DialogXFragment under which code 7. onFinishDialogX takes the reply, writes its text into the
 * witness TextView and keeps the reply's phone, address and email in the sDefaultWitness fields.
 * The rl field, set in onCreate, must be in place before onCreateView reads typefaces from it.
 */
package com.landevio.release;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class SetupOptionsFragment extends Fragment implements OnClickListener  {
	static final String LOG_TAG = "RL-SetupOptions";
	CheckBox cbRequireAddress;
	CheckBox cbRequireEmail;
	CheckBox cbHideSignaturePadCheckboxes;
	CheckBox cbPdfAttemtFitOnePage;
	EditText etCurrency;
	EditText etSignaturePadDateFormat;
	EditText etNumericDateFormat;
	CheckBox cbSaveRefPhotoToGallery;
	CheckBox cbSaveSupPhotosToGallery;
	RLApplication rl;
	
	/**
	 * Contact details of the default witness taken from the dialog reply; null until the first
	 * reply, then "" for any key that reply lacks.
	 */
	String sDefaultWitnessPhone;
	String sDefaultWitnessEmail;
	String sDefaultWitnessAddress;
	
	// Variables for Options tab
	public static final int DIALOG_DEFAULTWITNESS = 7;
	public static final int DIALOG_DEFAULTTEMPLATE = 8;
	Button btnDefaultWitness = null;
	TextView tvDefaultWitness = null;
	int iDefaultReleaseTemplate = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"onCreate()");
		// rl is set in onCreate, where getActivity() is non-null, because onCreateView reads every
		// typeface through it.
		rl = (RLApplication) getActivity().getApplication();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(LOG_TAG,"onCreateView()");
		
		// Inflates the options layout, so every id looked up below must exist in
		// fragment_setup_options.
		View v = inflater.inflate(R.layout.fragment_setup_options, container, false);

		// Option Variables (for Options tab)
		cbRequireAddress = (CheckBox) v.findViewById(R.id.cbRequireAddress);
		cbRequireAddress.setTypeface(rl.faceReg);

		cbRequireEmail = (CheckBox) v.findViewById(R.id.cbRequireEmail);
		cbRequireEmail.setTypeface(rl.faceReg);
		
		btnDefaultWitness = (Button) v.findViewById(R.id.btnDefaultWitness);
		btnDefaultWitness.setTypeface(rl.faceBold);
		btnDefaultWitness.setOnClickListener(this);
		tvDefaultWitness = (TextView) v.findViewById(R.id.tvDefaultWitness);
		tvDefaultWitness.setTypeface(rl.faceReg);
		
		cbHideSignaturePadCheckboxes = (CheckBox) v.findViewById(R.id.cbHideSignaturePadCheckboxes);
		cbHideSignaturePadCheckboxes.setTypeface(rl.faceReg);
		cbPdfAttemtFitOnePage = (CheckBox)v.findViewById(R.id.cbPdfAttemptFitOnePage);
		cbPdfAttemtFitOnePage.setTypeface(rl.faceReg);
		
		// One local TextView is reused for the three labels, which only get a typeface; only the
		// edit fields are kept as fields.
		TextView tv = (TextView)v.findViewById(R.id.tvCurrency);
		tv.setTypeface(rl.faceBold);
		etCurrency = (EditText)v.findViewById(R.id.etCurrency);
		etCurrency.setTypeface(rl.faceBold);
		
		tv = (TextView)v.findViewById(R.id.tvSignaturePadDtFormat);
		tv.setTypeface(rl.faceBold);
		etSignaturePadDateFormat = (EditText)v.findViewById(R.id.etSignaturePadDtFormat);
		
		tv = (TextView)v.findViewById(R.id.tvNumericDtFormat);
		tv.setTypeface(rl.faceBold);
		etNumericDateFormat = (EditText)v.findViewById(R.id.etNumericDtFormat);

		cbSaveRefPhotoToGallery = (CheckBox)v.findViewById(R.id.cbSaveRefPhotoToGallery);
		cbSaveRefPhotoToGallery.setTypeface(rl.faceReg);
		cbSaveSupPhotosToGallery = (CheckBox)v.findViewById(R.id.cbSaveSupPhotosToGallery);
		cbSaveSupPhotosToGallery.setTypeface(rl.faceReg);
	
		((SetupActivity)getActivity()).restorePreferences();
		
		// restorePreferences runs only after all fields above are bound, so code reaching them
		// from the activity finds them set.
		return v;
	}
	
	/**
	 * Only the default-witness code is handled; other codes, or a missing "which" read as 0,
	 * change nothing, including the three stored contact strings.
	 */
	public void onFinishDialogX(Bundle b) {
	
		String s;
		
		switch (b.getInt("which")) {
		case DIALOG_DEFAULTWITNESS:
			s = b.getString("text");
			tvDefaultWitness.setText(s);
			// The two-argument getString returns "" when the key is absent, so a reply with only
			// "text" clears all three details.
			sDefaultWitnessPhone = b.getString("phone", "");
			sDefaultWitnessAddress = b.getString("address", "");
			sDefaultWitnessEmail = b.getString("email", "");
			break;
		}
		
	}
	
	public void onClick(View v) {
		
		v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
		
		// Gate that lets only the witness button open a dialog; a tap on any other view still
		// gives haptic feedback but shows nothing.
		Boolean bShowDialogX = false;
		
		Bundle b = new Bundle();
		b.putString("fragment", "options");
		if (v == btnDefaultWitness) {
			bShowDialogX = true;
			b.putString("text", tvDefaultWitness.getText().toString());
			b.putString("caption", btnDefaultWitness.getText().toString());
			b.putString("inputType", "name");
			// The witness dialog offers a contacts selector, labelled from the contacts string
			// resource.
			b.putString("selector_button",getString(R.string.contacts));
			b.putInt("which",DIALOG_DEFAULTWITNESS);
		}

		if (bShowDialogX) {
			DialogXFragment editNameDialog = new DialogXFragment();
			editNameDialog.setArguments(b);
			FragmentManager fm = getFragmentManager();
			editNameDialog.show(fm, "dialogx");	
		}
	}
}
