/*
 * Builds the business and email settings screen and lets each setting be edited through a shared
 * input dialog. onCreateView inflates the layout, binds one button and one display TextView per
 * setting, routes every button to onClick, and then asks the hosting SetupActivity to restore
 * preferences. onClick packs the current text, a caption, an input type and a numeric which code
 * into a Bundle and shows a DialogXFragment with it. onFinishDialogX takes a Bundle carrying one
 * of the same which codes plus text and writes that text into the matching TextView, so the
 * TextViews hold the edited values between the two calls.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

public class SetupBusinessFragment extends Fragment implements OnClickListener {
	static final String LOG_TAG = "RL-SetupBusiness";
	/**
	 * Press animation loaded in onCreateView and played by onClick on whichever view was tapped;
	 * it is null until the view has been created.
	 */
	Animation animButton;
	
	// Variables for Business tab
	public static final int DIALOG_BUSINESSNAME = 1;
	/**
	 * Which codes for the business tab; the email tab below uses 9 to 11 and the options fragments
	 * use 7 and 8, so no two fields on these screens share a code.
	 */
	public static final int DIALOG_BUSINESSEMAIL = 2;
	public static final int DIALOG_BUSINESSPHONE = 3;
	public static final int DIALOG_BUSINESSADDRESS = 4;
	public static final int DIALOG_REPRESENTATIVE = 6;
	/**
	 * Each setting pairs a Button that opens its editor with a TextView showing the current value;
	 * the TextView text is what onClick sends as the starting text and what onFinishDialogX
	 * overwrites.
	 */
	Button btnRepresentative;
	TextView tvRepresentative;
	Button btnBusinessName;
	TextView tvBusinessName;
	Button btnBusinessEmail;
	TextView tvBusinessEmail;
	Button btnBusinessPhone;
	TextView tvBusinessPhone;
	Button btnBusinessAddress;
	TextView tvBusinessAddress;
	
	// Variables for Email tab
	public static final int DIALOG_EMAILSUBJECT = 9;
	public static final int DIALOG_EMAILBODY = 10;
	public static final int DIALOG_REPOSITORYEMAIL = 11;
	/**
	 * The email-tab views stay null until onCreateView binds them, so neither onClick nor
	 * onFinishDialogX may run before the view exists.
	 */
	Button btnEmailSubject = null;
	TextView tvEmailSubject = null;
	Button btnEmailBody = null;
	TextView tvEmailBody = null;
	Button btnDropboxEmail = null;
	TextView tvDropboxEmail = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG,"onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(LOG_TAG,"onCreateView()");
		
		// Reloaded on every view creation, so a recreated view gets a fresh animation instance.
		animButton =  AnimationUtils.loadAnimation(getActivity(),R.anim.btn_click);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.fragment_setup_business, container, false);

		// Business Variables (start with Business Tab and below)
		btnRepresentative = (Button) v.findViewById(R.id.btnRepresentative);
		btnRepresentative.setOnClickListener(this);
		// The bold typeface comes from the shared RLApplication; getActivity() is non-null here
		// because the fragment is attached while its view is being created.
		btnRepresentative.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvRepresentative = (TextView) v.findViewById(R.id.tvRepresentative);

		btnBusinessName = (Button) v.findViewById(R.id.btnBusinessName);
		btnBusinessName.setOnClickListener(this);
		btnBusinessName.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvBusinessName = (TextView) v.findViewById(R.id.tvBusinessName);

		btnBusinessPhone = (Button)v.findViewById(R.id.btnBusinessPhone);
		btnBusinessPhone.setOnClickListener(this);
		btnBusinessPhone.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvBusinessPhone = (TextView)v.findViewById(R.id.tvBusinessPhone);

		btnBusinessEmail = (Button) v.findViewById(R.id.btnBusinessEmail);
		btnBusinessEmail.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		btnBusinessEmail.setOnClickListener(this);
		tvBusinessEmail = (TextView) v.findViewById(R.id.tvBusinessEmail);
		
		btnBusinessAddress = (Button) v.findViewById(R.id.btnBusinessAddress);
		btnBusinessAddress.setOnClickListener(this);
		btnBusinessAddress.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvBusinessAddress = (TextView) v.findViewById(R.id.tvBusinessAddress);
		
		// Email Variables (for Email tab)
		btnEmailSubject = (Button)v.findViewById(R.id.btnEmailSubject);
		btnEmailSubject.setOnClickListener(this);
		btnEmailSubject.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvEmailSubject = (TextView)v.findViewById(R.id.tvEmailSubject);
		
		btnEmailBody = (Button)v.findViewById(R.id.btnEmailBody);		
		btnEmailBody.setOnClickListener(this);
		btnEmailBody.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		tvEmailBody = (TextView)v.findViewById(R.id.tvEmailBody);
		
		btnDropboxEmail = (Button)v.findViewById(R.id.btnDropBoxEmail);
		btnDropboxEmail.setTypeface(((RLApplication) getActivity().getApplication()).faceBold);
		btnDropboxEmail.setOnClickListener(this);
		tvDropboxEmail = (TextView)v.findViewById(R.id.tvDropBoxEmail);

		((SetupActivity)getActivity()).restorePreferences();
		
		// restorePreferences is called only after every view field above is bound, so any code
		// reaching this fragment's fields from there finds them set; the cast throws
		// ClassCastException if the host is not a SetupActivity.
		return v;
	}
	
	/**
	 * A missing "which" reads as 0 and matches no case, so the screen is left unchanged; a missing
	 * "text" gives null, which TextView shows as empty.
	 */
	public void onFinishDialogX(Bundle b) {
		
		Log.i(LOG_TAG,"YAY!...passed through SetupBusinessFragment.onFinishDialogX");
		
		String s = b.getString("text");
		switch (b.getInt("which")) {
		case DIALOG_BUSINESSNAME:
			tvBusinessName.setText(s);
			break;
		case DIALOG_BUSINESSPHONE:
			tvBusinessPhone.setText(s);
			break;
		case DIALOG_BUSINESSEMAIL:
			tvBusinessEmail.setText(s);
			if (tvDropboxEmail.getText().length() == 0)
				tvDropboxEmail.setText(s);
			break;
		case DIALOG_BUSINESSADDRESS:
			tvBusinessAddress.setText(s);
			break;
		case DIALOG_EMAILBODY:
			tvEmailBody.setText(s);
			break;
		case DIALOG_EMAILSUBJECT:
			tvEmailSubject.setText(s);
			break;
		case DIALOG_REPOSITORYEMAIL:
			tvDropboxEmail.setText(s);
			break;
		case DIALOG_REPRESENTATIVE:
			tvRepresentative.setText(s);
			break;
		}
	}
	
	/**
	 * Views are told apart by reference against the bound buttons, so this only works after
	 * onCreateView; every request is tagged with this tab's name, "business".
	 */
	public void onClick(View v) {
		
		// Feedback runs before the branch, so each tap gets haptics and the press animation.
		v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
		v.startAnimation(animButton);
		
		Bundle b = new Bundle();
		b.putString("fragment", "business");
		
		if (v == btnBusinessName) {
			b.putString("text", tvBusinessName.getText().toString());
			b.putString("caption", btnBusinessName.getText().toString());
			b.putString("inputType", "businessname");
			// Only the business name (contacts) and representative (history) requests carry a
			// selector_button label; the other dialogs get no such key.
			b.putString("selector_button",getString(R.string.contacts));
			b.putInt("which",DIALOG_BUSINESSNAME);
		} else if (v == btnBusinessPhone) {
			b.putString("text", tvBusinessPhone.getText().toString());
			b.putString("caption", btnBusinessPhone.getText().toString());
			b.putString("inputType", "phone");
			b.putInt("which",DIALOG_BUSINESSPHONE);
		} else if (v == btnBusinessEmail) {
			b.putString("text", tvBusinessEmail.getText().toString());
			// The business name and phone captions are taken from their button labels, while the
			// captions for the remaining settings are fixed strings.
			b.putString("caption", "Business eMail Address");
			b.putString("inputType", "email");
			b.putInt("which",DIALOG_BUSINESSEMAIL);
		} else if (v == btnBusinessAddress) {
			b.putString("text", tvBusinessAddress.getText().toString());
			b.putString("caption", "Business Address");
			b.putString("inputType", "address");
			b.putInt("which",DIALOG_BUSINESSADDRESS);
		} else if (v == btnEmailBody) {
			b.putString("text", tvEmailBody.getText().toString());
			b.putString("caption", "Email Body for Releases");
			b.putString("inputType","longMessage");
			b.putInt("which",DIALOG_EMAILBODY);
		} else if (v == btnEmailSubject) {
			b.putString("text", tvEmailSubject.getText().toString());
			b.putString("caption", "Email Subject for Releases");
			b.putString("inputType","shortMessage");
			b.putInt("which",DIALOG_EMAILSUBJECT);
		} else if (v == btnDropboxEmail) {
			b.putString("text", tvDropboxEmail.getText().toString());
			b.putString("caption", "Drop Box Email");
			b.putString("description", "Email Address for Safe Keeping of Releases");
			b.putString("inputType", "email");
			b.putInt("which",DIALOG_REPOSITORYEMAIL);
		} else if (v == btnRepresentative) {
			b.putString("text", tvRepresentative.getText().toString());
			b.putString("caption", "Your Name");
			b.putString("inputType", "name");
			b.putString("selector_button",getString(R.string.history));
			// previous_type is sent only with the representative request, alongside its history
			// selector.
			b.putString("previous_type", "representative");
			b.putInt("which", DIALOG_REPRESENTATIVE);
		}
		
		// A new dialog is built for each tap; its arguments must be set before show(), which adds
		// it under the tag "dialogx".
		DialogXFragment editNameDialog = new DialogXFragment();
		editNameDialog.setArguments(b);
		FragmentManager fm = getFragmentManager();
		editNameDialog.show(fm, "dialogx");
	}
}
