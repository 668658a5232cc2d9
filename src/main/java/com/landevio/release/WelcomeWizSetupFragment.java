/*
 * Collects a business profile (name, representative, email, phone, postal address) in a setup form
 * whose fields are prefilled from the default shared preferences, with the phone falling back to
 * the device's own line number. A button opens the system contact picker, and onActivityResult
 * then looks up the chosen contact's organization or name, emails, phones and postal addresses
 * through ContactsContract, preferring work-type entries, and writes them into the form. The
 * hosting activity must implement OnNavButtonListener, which onAttach checks. The EditText fields
 * exist only after onCreateView, so checkForNeeded, savePreferences and the contact result all
 * rely on the view having been created first.
 */
package com.landevio.release;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Both AdapterView callbacks are empty, so the OnItemSelectedListener role has no effect here.
 */
public class WelcomeWizSetupFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	static final String LOG_TAG = "RL-SetupWizard";
	/**
	 * Bound in onCreateView and null before it; every other method reads or writes them directly.
	 */
	EditText etBusinessName, etRepresentative, etBusinessEmail, etBusinessPhone, etBusinessAddress;
	Button btnSelector;
	SharedPreferences preferences;
	/**
	 * Set in onCreateView and then used for the system services, the content resolver and the
	 * screen transition.
	 */
	FragmentActivity fa;
	RLApplication rl;
	/**
	 * Set in onAttach from the hosting activity.
	 */
	OnNavButtonListener navButtonListener;
    ViewPager viewPager;
	
	/**
	 * Request code that onActivityResult matches to recognise the contact-picker result.
	 */
	public static final int CONTACT_PICKER_RESULT = 1;
	
	/**
	 * Each instance holds the pager it was created with, so it is freed with the wizard.
	 */
	public static WelcomeWizSetupFragment newInstance(ViewPager vP) {
		WelcomeWizSetupFragment fragment = new WelcomeWizSetupFragment();
		fragment.viewPager = vP;
		return fragment;
	}
	
	/**
	 * The meaning of fwd is left to the implementing activity.
	 */
	public interface OnNavButtonListener {
		public void onNavButtonSelected(int fwd);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// A host that does not implement the interface fails at attach time with a message naming
		// the activity, instead of failing later at some use of the listener.
		try { navButtonListener = (OnNavButtonListener) activity; }
		catch (ClassCastException e) { 
			throw new ClassCastException(activity.toString() + " must implement OnNavButtonListener");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fa = super.getActivity();
		// The cast requires the app's Application class to be RLApplication, which supplies the
		// bold typeface applied to every label below.
		this.rl = (RLApplication) fa.getApplication();
		this.preferences = PreferenceManager.getDefaultSharedPreferences(fa);

		View view = inflater.inflate(R.layout.fragment_welcome_wiz_setup, container, false);
		
		((TextView) view.findViewById(R.id.tvBusinessName)).setTypeface(rl.faceBold);
		etBusinessName = (EditText) view.findViewById(R.id.etBusinessName);
		// Each field reads the same key that savePreferences writes, defaulting to an empty string
		// on first run.
		etBusinessName.setText(preferences.getString("business_name", ""));
		
		((TextView) view.findViewById(R.id.tvRepresentative)).setTypeface(rl.faceBold);
		etRepresentative = (EditText) view.findViewById(R.id.etRepresentative);
		etRepresentative.setText(preferences.getString("representative", ""));
		
		((TextView) view.findViewById(R.id.tvBusinessPhone)).setTypeface(rl.faceBold);
		etBusinessPhone = (EditText) view.findViewById(R.id.etBusinessPhone);
		TelephonyManager tMgr = (TelephonyManager) fa.getSystemService(Context.TELEPHONY_SERVICE);
		// The device line number, passed through Common.phoneFormatter with a null second
		// argument, is used only while no "business_phone" key exists; once savePreferences has
		// stored one, even an empty string, the stored value wins.
		etBusinessPhone.setText(preferences.getString("business_phone", Common.phoneFormatter(tMgr.getLine1Number(), null)));
		etBusinessPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Reformats whatever was typed as soon as the field loses focus, here with an
				// empty string as the second argument.
				if(!hasFocus) { ((EditText) v).setText(Common.phoneFormatter(((EditText) v).getText().toString(), "")); }
			}
		});
		
		((TextView) view.findViewById(R.id.tvBusinessEmail)).setTypeface(rl.faceBold);
		etBusinessEmail = (EditText) view.findViewById(R.id.etBusinessEmail);
		etBusinessEmail.setText(preferences.getString("business_email", ""));
		
		((TextView) view.findViewById(R.id.tvBusinessAddress)).setTypeface(rl.faceBold);
		etBusinessAddress = (EditText) view.findViewById(R.id.etBusinessAddress);
		etBusinessAddress.setText(preferences.getString("business_address", ""));
		
		btnSelector = (Button) view.findViewById(R.id.btnSelector);
		// This button is the only view given this listener, and onClick checks for it by identity.
		btnSelector.setOnClickListener(this);

		return view;
	}

    /**
     * Returns the labels of the empty fields, joined by newlines in the fixed order name,
     * representative, email, phone, address; for example, if name and phone are empty the result
     * is the name label, a newline, then the phone label. An empty result means every field has
     * text, and a field holding only spaces counts as filled because the length is not trimmed.
     */
    String checkForNeeded() {
		String sNeeded = "";
		if(etBusinessName.getText() != null && etBusinessName.getText().length() == 0) sNeeded = getString(R.string.business_name);
		if(etRepresentative.getText() != null && etRepresentative.getText().length() == 0) sNeeded += (sNeeded.length() > 0?"\n":"") + getString(R.string.welcome_business_rep);
		if(etBusinessEmail.getText() != null && etBusinessEmail.getText().length() == 0) sNeeded += (sNeeded.length() > 0?"\n":"") + getString(R.string.welcome_business_email);
		if(etBusinessPhone.getText() != null && etBusinessPhone.getText().length() == 0) sNeeded += (sNeeded.length() > 0?"\n":"") + getString(R.string.welcome_business_phone);
		if(etBusinessAddress.getText() != null && etBusinessAddress.getText().length() == 0) sNeeded += (sNeeded.length() > 0?"\n":"") + getString(R.string.welcome_business_address);
		return sNeeded;
    }
    
	@Override
	public void onClick(View v) {
		if(v == btnSelector) {
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			// Started from the fragment rather than the activity, so the result comes back to this
			// fragment's onActivityResult with CONTACT_PICKER_RESULT.
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			fa.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long arg3) { }
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) { }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG, "SetupWizard() onActivityResult()");

		// Every value starts empty, and all five fields are overwritten below, so anything the
		// chosen contact lacks replaces the typed text with an empty string.
		String sBusinessName = "", sDisplayName = "", sPhone = "", sEmail = "", sAddress = "", sCountry = "";
		String sBusinessAddress = "", sBusinessPhone = "", sBusinessEmail = "";

		// A cancelled or failed pick leaves the form untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CONTACT_PICKER_RESULT: {
			    Cursor cursor = null;
			    Uri result = data.getData();
			    // The picked contact URI ends in the contact ID, which scopes every query below.
			    String id = result.getLastPathSegment();
			    try {
				    String[] projection;
				    String where, whereParameters[];
					// Reads the company and the display name together from the contact's
					// organization data row.
					projection = new String[] { Organization.DATA, Phone.DISPLAY_NAME };
					where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
					whereParameters = new String[] { id, Organization.CONTENT_ITEM_TYPE };
					cursor = fa.getContentResolver().query(Data.CONTENT_URI, projection, where, whereParameters, null);
					
					// Only the first organization row is used.
					if(cursor.moveToFirst()){
						int bnCol = cursor.getColumnIndex(Organization.DATA);
						int dnCol = cursor.getColumnIndex(Phone.DISPLAY_NAME);
						sBusinessName = cursor.getString(bnCol);
						sDisplayName = cursor.getString(dnCol);
						Log.v(LOG_TAG, "QueryContacts() BusinessName: " + sBusinessName);
						Log.v(LOG_TAG, "QueryContacts() DisplayName (representative): " + sDisplayName);
					} else {
						// Without an organization, the business name stays empty and only the
						// representative is taken from the structured-name row.
						Log.w(LOG_TAG, "QueryContacts() No Results.  No Organization record found in selected contact.");
						// if no Organization entry found also search for Name entry
						projection = new String[] { StructuredName.DISPLAY_NAME };
						where = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
						String[] wp = new String[] { id, StructuredName.CONTENT_ITEM_TYPE };
						cursor.close();
						cursor = fa.getContentResolver().query(Data.CONTENT_URI, projection, where, wp, null);
						if(cursor.moveToFirst()) {
							int dnCol = cursor.getColumnIndex(StructuredName.DISPLAY_NAME);
							sDisplayName = cursor.getString(dnCol);
							Log.v(LOG_TAG, "QueryContacts() DisplayName (representative): " + sDisplayName);
						}
					}
					// Closes the Organization cursor, or the StructuredName cursor when the
					// Organization query found nothing (its cursor was closed before that query).
					cursor.close();
					
					// now, check for an email address
					cursor = fa.getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID+"=?", new String[] { id }, null);
					// The first work-type email wins, and later work entries are ignored once one
					// is found. With no work entry the last email read is used: for example, a
					// home address followed by an "other" address yields the "other" one.
					if(cursor.moveToFirst()) {
						int edCol = cursor.getColumnIndex(Email.DATA), etCol = cursor.getColumnIndex(Email.TYPE);
						sEmail = cursor.getString(edCol);
						String sEmailType = cursor.getString(etCol);
						Log.v(LOG_TAG, "QueryContacts() Has email (" + sEmailType + "): " + sEmail);
						// The type column is parsed as an integer, so a non-numeric type throws
						// and jumps to the catch below.
						if(sEmailType != null && Integer.parseInt(sEmailType) == Email.TYPE_WORK) sBusinessEmail = sEmail;							
						while (cursor.moveToNext()){ // just in case they have more than 1 email
							sEmail = cursor.getString(edCol);
							sEmailType = cursor.getString(etCol);
							Log.v(LOG_TAG, "QueryContacts() Has email (" + sEmailType + "): " + sEmail);
							if(sEmailType != null && Integer.parseInt(sEmailType) == Email.TYPE_WORK && sBusinessEmail.length() == 0) sBusinessEmail = sEmail;
						}
						if (sBusinessEmail.length() == 0) sBusinessEmail = sEmail;						
					} else {  // no encontraban whatsoever
						Log.w(LOG_TAG, "QueryContacts(email) No results");
					}
					cursor.close();

					// now, check for Phone number
					cursor = fa.getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID+"=?", new String[] { id }, null);
					// Same rule as for email: first work-type phone, otherwise the last phone
					// read; for example, a mobile then a home number gives the home number.
					if(cursor.moveToFirst()) {
						int pnCol = cursor.getColumnIndex(Phone.NUMBER), ptCol = cursor.getColumnIndex(Phone.TYPE);
						sPhone = cursor.getString(pnCol);
						String sPhoneType = cursor.getString(ptCol);
						Log.v(LOG_TAG, "QueryContacts() Got phone (" + sPhoneType + "): " + sPhone);
						if(sPhoneType != null && Integer.parseInt(sPhoneType) == Phone.TYPE_WORK) sBusinessPhone = sPhone; // we want a work phone if available
						while (cursor.moveToNext()){ // just in case they have more than 1 phone
							sPhone = cursor.getString(pnCol);
							sPhoneType = cursor.getString(ptCol);
							Log.v(LOG_TAG, "QueryContacts() Got phone (" + sPhoneType + "): " + sPhone);
							if(sPhoneType != null && Integer.parseInt(sPhoneType) == Phone.TYPE_WORK && sBusinessPhone.length() == 0) sBusinessPhone = sPhone;
						}
						if (sBusinessPhone.length() == 0) sBusinessPhone = sPhone; // last phone							
					} else {  // no encontraban whatsoever
						Log.w(LOG_TAG, "QueryContacts(phone) No results");
					}
					cursor.close();

					// now, check for an address
					final String[] aProjection = new String[]{StructuredPostal.DATA, StructuredPostal.TYPE, StructuredPostal.COUNTRY};
					// Country is requested only so it can accompany the business phone formatting,
					// and it is taken only from a work-type address.
					cursor = fa.getContentResolver().query(StructuredPostal.CONTENT_URI, aProjection, StructuredPostal.CONTACT_ID+"=?", new String[] { id }, null);
					if(cursor.moveToFirst()) {
						int adCol = cursor.getColumnIndex(StructuredPostal.DATA), atCol = cursor.getColumnIndex(StructuredPostal.TYPE);
						sAddress = cursor.getString(adCol);
						String sAddressType = cursor.getString(atCol);
						Log.v(LOG_TAG, "QueryContacts() Got address (" + sAddressType + "): " + sAddress);
						if(sAddressType != null && Integer.parseInt(sAddressType) == StructuredPostal.TYPE_WORK) {
							sBusinessAddress = sAddress;
							sCountry = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
							Log.v(LOG_TAG, "QueryContacts() country=" + sCountry);
						}
						while (cursor.moveToNext()){ // just in case they have more than 1 address
							sAddress = cursor.getString(adCol);
							sAddressType = cursor.getString(atCol);
							Log.v(LOG_TAG, "QueryContacts() Got address (" + sAddressType + "): " + sAddress);
							if(sAddressType != null && Integer.parseInt(sAddressType) == StructuredPostal.TYPE_WORK && sBusinessAddress.length() == 0) {
								sBusinessAddress = sAddress;
								sCountry = cursor.getString(cursor.getColumnIndex(StructuredPostal.COUNTRY));
								Log.v(LOG_TAG, "QueryContacts() country=" + sCountry);
							}
						}
						// With no work address the last address is used, and sCountry stays empty.
						if (sBusinessAddress.length() == 0) sBusinessAddress = sAddress;
					} else {  // no encontraban whatsoever
						Log.w(LOG_TAG, "QueryContacts(address) No results");
					}
				} catch (Exception e) {
					// Any failure skips the remaining lookups, but the values found before it are
					// still written to the form below.
					Log.e(LOG_TAG, "QueryContacts() Failed to get address data", e);
				} finally {
					// The address cursor is closed only here, as is whichever cursor was open when
					// an exception occurred.
					if (cursor != null) { cursor.close(); }
				}
			    Log.w(LOG_TAG, ">>> 1");
				etBusinessName.setText(sBusinessName);
				etRepresentative.setText(sDisplayName);
				etBusinessEmail.setText(sBusinessEmail);
			    Log.w(LOG_TAG, ">>> 2 " + sBusinessAddress);
				// Only the address passes through stripUSA before display.
				etBusinessAddress.setText(stripUSA(sBusinessAddress));
			    Log.w(LOG_TAG, ">>> 3");
				// The country from a work address, or an empty string, is given to the formatter
				// along with the chosen phone.
				etBusinessPhone.setText(Common.phoneFormatter(sBusinessPhone, sCountry));
			    Log.w(LOG_TAG, ">>> 4 DONE.");
				break; }
			}
		} else { Log.v(LOG_TAG, "SetupWizard() onActivityResult(NOT == RESULT_OK)"); } // gracefully handle failure	
	}
	
	/**
	 * Returns an empty string for null or blank input. Otherwise, if the text ends in "USA"
	 * (case-sensitive), it drops those three characters and trims, so "10 Main St, Springfield
	 * USA" becomes "10 Main St, Springfield"; any other address is returned unchanged.
	 */
	String stripUSA(String address) {
		String ret = "";
		if(address == null || address.trim().length() == 0) return ret;
		Log.v(LOG_TAG, "stripUSA() address=" + address);
		if(address.endsWith("USA")) {
			Log.v(LOG_TAG, "stripUSA() endsWith USA");
			ret = address.substring(0, address.length()-3).trim();
		} else ret = address;
		return ret;
	}

	/**
	 * Writes the five fields under the keys onCreateView reads, plus a fixed "$" currency and a
	 * repository email copied from the business email. commit writes synchronously, so the values
	 * are stored when this method returns.
	 */
	public void savePreferences() {
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString("business_name", etBusinessName.getText().toString())
		.putString("representative", etRepresentative.getText().toString())
		.putString("business_email", etBusinessEmail.getText().toString())
		.putString("business_phone", etBusinessPhone.getText().toString())
		.putString("business_address", etBusinessAddress.getText().toString())
		.putString("currency", "$")
		.putString("repository_email", etBusinessEmail.getText().toString());
		
		editor.commit();
	}
}
