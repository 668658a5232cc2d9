/*
 * Shows and edits the detail fields of one release record on a tabbed edit screen. onCreateView
 * reads the host activity's per-field config (caption, hint, visibility) and the stored values
 * from rla.cursorRelease, then fills a button and text view pair for each field and hides the
 * fields the config turns off. A button click either opens a DialogXFragment with a Bundle
 * describing the field, or opens a DatePickerDialog for date fields. Text results come back
 * through onFinishDialogX, which uses the "which" code to pick the text view and "releases"
 * column, writes both, and then reloads the release cursor. Email, phone and address rows show and
 * store the guardian's columns when the release is for a minor (ra.boolAdult false). For a
 * finalized release the edit buttons are disabled.
 */
package com.landevio.release;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The fragment registers itself as the click listener of every live button, so one onClick serves
 * them all and tells them apart by comparing the clicked View to the button fields by reference.
 */
public class ReleaseDetailsFragment extends Fragment implements View.OnClickListener {
	final static String LOG_TAG                     = "RL-ReleaseDetails";

	/**
	 * Codes that onClick puts into the dialog bundle under "which" and that onFinishDialogX reads
	 * back to choose the text view and database column to update; each value must stay distinct,
	 * because the switch there dispatches on them.
	 */
	final static int DIALOG_PERSON_NAME      	    = 1;
	final static int DIALOG_ACTIVITY                = 2;
	final static int DIALOG_LOCATION                = 3;
	final static int DIALOG_PET_NAME                = 4; 
	final static int DIALOG_PET_DESCRIPTION			= 5; 
	final static int DIALOG_CLIENT                  = 6;
	final static int DIALOG_CLIENT_PROJECT          = 7;
	final static int DIALOG_COMPANY_1               = 8;
	final static int DIALOG_COMPANY_2               = 9;
	final static int DIALOG_PURPOSE                 = 10;
	final static int DIALOG_CONSIDERATION           = 11;
	final static int DIALOG_ITEMS                   = 12;
	final static int DIALOG_IMAGE_DESCRIPTION       = 13;
	final static int DIALOG_STUDIO                  = 14;
	final static int DIALOG_STUDIO_ADDRESS          = 15;
	final static int DIALOG_PERCENTAGE              = 16;
	final static int DIALOG_AMOUNT                  = 17;
	final static int DIALOG_OWED                    = 18;
	final static int DIALOG_PAYMENT                 = 19;
	final static int DIALOG_MINIMUM_PAYMENT         = 20;
	final static int DIALOG_TERMS                   = 21;
	final static int DIALOG_TERRITORY               = 22;
	
	/**
	 * The guardian code routes to the guardian column and also writes into the shared email, phone
	 * and address views, since those views show the guardian's data for a minor.
	 */
	final static int DIALOG_GUARDIAN                = 23;

	/**
	 * These three codes write to either the person_ or the guardian_ column, chosen from
	 * ra.boolAdult when the result arrives, so the same text views serve both cases.
	 */
	final static int DIALOG_PERSON_EMAIL 	        = 24;
	final static int DIALOG_PERSON_ADDRESS 	        = 25;
	final static int DIALOG_PERSON_PHONE 	        = 26;
    final static int DIALOG_NOTES 	                = 27;
	final static int DIALOG_COUNTY                  = 28;

	/**
	 * Application state reached through the activity: the database helper dbh, the current release
	 * cursor cursorRelease, its id iRelease_Id and the shared typefaces; assigned at the start of
	 * onCreateView and null before it.
	 */
	RLApplication   rla;
    /**
     * Host activity, cast in onCreateView; it supplies the field config through findReleaseField,
     * the adult, finalized and requirement flags, the template text and the changed flag.
     */
    ReleaseActivity ra;
    
	
	TextView 	tvReleaseTitle;

	/**
	 * One Calendar shared by every date picker: the text of the clicked date field is parsed into
	 * it, the picker opens on it, and the picker's listener writes the chosen day back into it, so
	 * a failed parse leaves the picker on whatever date was last held here.
	 */
	Calendar 			dateAndTime = Calendar.getInstance();


	/**
	 * Edit buttons, bound in onCreateView; each is found in the layout even when its field is
	 * hidden, which disEnableButtons relies on since it calls every one of them.
	 */
	Button btnPerson		     = null;
	Button btnActivity           = null;
	Button btnLocation           = null;
	Button btnPurpose            = null;
	Button btnConsideration      = null;
	Button btnDateDue            = null;
	Button btnTerms              = null;
	Button btnAmount             = null;
	Button btnOwed               = null;
	Button btnPayment            = null;
	Button btnCounty             = null;
	Button btnClient             = null;
	Button btnClientProject      = null;
	Button btnGuardian           = null;
	Button btnEmail              = null;
	Button btnAddress            = null;
	Button btnPhone       		 = null;
	Button btnBirthDate          = null;
	Button btnDateStart          = null;
	Button btnDateEnd            = null;
	Button btnNotes              = null;
	Button btnDate2              = null;
	Button btnDate3              = null;
	Button btnDate4              = null;
	Button btnCompany1           = null;
	Button btnCompany2           = null;
	Button btnItems              = null;
	Button btnStudio             = null;
	Button btnStudioAddress      = null;
    Button btnPetName            = null;
	Button btnPetDescription	 = null;
	Button btnTerritory          = null;
	Button btnPercentage         = null;
	Button btnMinimumPayment     = null;
	Button btnImageDescription   = null;

	/**
	 * Value views paired with the buttons above; they show the stored column value and are updated
	 * together with the database by onFinishDialogX or by a date listener.
	 */
	TextView tvPerson            = null;
	TextView tvActivity          = null;
	TextView tvLocation          = null;
	TextView tvPurpose           = null;
	TextView tvConsideration     = null;
	TextView tvDateDue           = null;
	TextView tvTerms             = null;
	TextView tvAmount            = null;
	TextView tvOwed              = null;
	TextView tvPayment           = null;
	TextView tvCounty            = null;
	TextView tvClient            = null;
	TextView tvClientProject     = null;
	TextView tvGuardian          = null;
	TextView tvEmail             = null;
	TextView tvAddress           = null;
	TextView tvPhone        	 = null;
	TextView tvBirthDate         = null;
	TextView tvDateStart         = null;
	TextView tvDateEnd           = null;
	TextView tvNotes             = null;
	TextView tvDate2             = null;
	TextView tvDate3             = null;
	TextView tvDate4             = null;
	TextView tvCompany1          = null;
	TextView tvCompany2          = null;
	TextView tvItems             = null;
	TextView tvStudio            = null;
	TextView tvStudioAddress     = null;
    TextView tvPetName           = null;
	TextView tvPetDescription	 = null;
	TextView tvTerritory         = null;
	TextView tvPercentage        = null;
	TextView tvMinimumPayment    = null;
	TextView tvImageDescription  = null;
	
	/**
	 * Read-only line with the created date and release id; it has no button.
	 */
	TextView tvDate              = null;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ra and rla must be set first, because every step below reads the cursor, the field
		// config or the typefaces through them.
		ra = (ReleaseActivity)getActivity();
		rla = ra.rla;
				
        // The subtitle is the name alone when the title is the literal "NONE", otherwise the
        // title, a colon and a space, then the name.
        String sSubtitle = ra.sRepresentativeName;
        if( !ra.sRepresentativeTitle.equals("NONE") ) sSubtitle = ra.sRepresentativeTitle + ": " + ra.sRepresentativeName;
		ra.getSupportActionBar().setSubtitle(sSubtitle);

		// ---------------------------------------
		// Initialize the view elements
		// ---------------------------------------
		View v = inflater.inflate(R.layout.fragment_release_details, container, false);

		
		// The release title heads the screen and is also reused later in the "already signed"
		// alert built in onClick.
		tvReleaseTitle = (TextView)v.findViewById(R.id.tvReleaseTitle);
		tvReleaseTitle.setTypeface(rla.faceMedium);
	    tvReleaseTitle.setText( rla.dbh.getStringField("release_title", rla.cursorRelease) );
		
		// ---------------------------------------
		// Display the created date
		// ---------------------------------------
		tvDate = (TextView)v.findViewById(R.id.tvDate);
		tvDate.setTypeface(rla.faceItalic);
		// Builds the created line from the string resource, the formatted date_started column and
		// the numeric release id, so it reads like the label, the date, two spaces, "ID:" and the
		// id.
		tvDate.setText( getString(R.string.created_colon) + rla.dbh.getNiceDate("date_started", rla.cursorRelease) + "  ID: " + rla.iRelease_Id );

		// ---------------------------------------
		// Person(1st) Name
		// ---------------------------------------
		btnPerson = (Button)v.findViewById(R.id.btnPerson);
		// The person row is always shown: unlike the rows handled by displayIfVisible it takes
		// only its caption from the config and never checks visibility.
		btnPerson.setTypeface(rla.faceBold);
		btnPerson.setOnClickListener(this);

    	tvPerson = (TextView)v.findViewById(R.id.tvPerson);
		
		// rfld is reused for each field that follows; findReleaseField returns the config for the
		// given key and is dereferenced directly, so every key used here must exist in the
		// activity's field list.
		ReleaseField rfld = ra.findReleaseField("person"); 
		btnPerson.setText( rfld.sButtonText );
	    tvPerson.setText( rla.dbh.getStringField("person", rla.cursorRelease) );

		// ---------------------------------------
		// Activity
		// ---------------------------------------
		rfld = ra.findReleaseField("activity"); 
    	btnActivity = (Button)v.findViewById(R.id.btnActivity);
    	btnActivity.setTypeface(rla.faceBold);
    	btnActivity.setOnClickListener(this);
    	btnActivity.setText( rfld.sButtonText );

    	tvActivity = (TextView)v.findViewById(R.id.tvActivity);
    	tvActivity.setHint( rfld.sHint );
    	
		// Button and value view get the same visibility so a hidden field leaves no stray half
		// behind.
		btnActivity.setVisibility( rfld.bVisible ? Button.VISIBLE : Button.GONE );
		tvActivity.setVisibility( rfld.bVisible ? Button.VISIBLE : Button.GONE );
    	
	    tvActivity.setText( rla.dbh.getStringField("activity", rla.cursorRelease) );

	    // ---------------------------------------
	    // Location
	    // ---------------------------------------
		rfld = ra.findReleaseField("location"); 
	    // Same pattern as activity: caption, hint and visibility come from the "location" config
	    // entry, and the value from the column of the same name.
	    btnLocation = (Button)v.findViewById(R.id.btnLocation);
	    btnLocation.setTypeface(rla.faceBold);
	    btnLocation.setOnClickListener(this);
    	btnLocation.setText( rfld.sButtonText );
    	btnLocation.setVisibility( rfld.bVisible ? Button.VISIBLE : Button.GONE );

    	tvLocation = (TextView)v.findViewById(R.id.tvLocation);
    	tvLocation.setHint( rfld.sHint );
		tvLocation.setVisibility( ( rfld.bVisible ? Button.VISIBLE : Button.GONE ));

    	tvLocation.setText( rla.dbh.getStringField("location", rla.cursorRelease) );
	    
		// ---------------------------------------
		// Guardian field is only shown for minors
		// ---------------------------------------
	    btnGuardian = (Button)v.findViewById(R.id.btnGuardian);
    	tvGuardian = (TextView)v.findViewById(R.id.tvGuardian);
    	
	    // Only a minor's release gets a live guardian row; for an adult both views are GONE and
	    // the button gets no listener, so it can never reach onClick.
	    if( !ra.boolAdult ) {
		    btnGuardian.setTypeface(rla.faceBold);
		    btnGuardian.setOnClickListener(this);

		    tvGuardian.setText( rla.dbh.getStringField("guardian", rla.cursorRelease) );
	    } else {
	    	btnGuardian.setVisibility(Button.GONE);
	    	tvGuardian.setVisibility(Button.GONE);
	    }
    	
	    // ---------------------------------------
	    // Email, Address, Phone
	    // ---------------------------------------------
	    String sBaseField = !ra.boolAdult ? "guardian" : "person";
	    if( sBaseField.equals("representative") ) sBaseField = "person"; 
	    
    	btnEmail =(Button)v.findViewById(R.id.btnEmail);
    	btnEmail.setTypeface(rla.faceBold);
    	btnEmail.setOnClickListener(this);

    	tvEmail = (TextView)v.findViewById(R.id.tvEmail);
    	// Value comes from sBaseField plus "_email", e.g. "guardian_email" for a minor.
    	tvEmail.setText( rla.dbh.getStringField(sBaseField + "_email", rla.cursorRelease) );
    	// Show "*" if signatures require email address
    	tvEmail.setHint( (ra.bRequireEmail ? "*" : "")  + (ra.boolAdult ? "" : getString(R.string.guardian_email) ) );
    	
    	btnPhone =(Button)v.findViewById(R.id.btnPhone);
    	btnPhone.setTypeface(rla.faceBold);
    	btnPhone.setOnClickListener(this);

    	tvPhone = (TextView)v.findViewById(R.id.tvPhone);
    	tvPhone.setText( rla.dbh.getStringField(sBaseField + "_phone", rla.cursorRelease) );
    	// Phone has no requirement flag, so its hint is only the guardian label for a minor and
    	// empty for an adult.
    	tvPhone.setHint( ra.boolAdult ? "" : getString(R.string.guardian_phone) );
    	
    	btnAddress =(Button)v.findViewById(R.id.btnAddress);
    	btnAddress.setTypeface(rla.faceBold);
    	btnAddress.setOnClickListener(this);

    	tvAddress = (TextView)v.findViewById(R.id.tvAddress);
    	tvAddress.setText( rla.dbh.getStringField(sBaseField + "_address", rla.cursorRelease) );
    	// Show "*" if signatures require mailing address
    	tvAddress.setHint( (ra.bRequireAddress ? "*" : "") + (ra.boolAdult ? "" : getString(R.string.guardian_address) ) );
    	
	    // ---------------------------------------
	    // PetName
	    // ---------------------------------------
	    btnPetName = (Button)v.findViewById(R.id.btnPetName);
	    tvPetName = (TextView)v.findViewById(R.id.tvPetName);
		// displayIfVisible does the whole setup for the pair; passing null as the last argument
		// means the column name equals the field key.
		displayIfVisible( btnPetName, tvPetName, "pet_name", null);

	    // ---------------------------------------
	    // PetDescription
	    // ---------------------------------------
	    btnPetDescription = (Button)v.findViewById(R.id.btnPetDescription);
	    tvPetDescription = (TextView)v.findViewById(R.id.tvPetDescription);
		displayIfVisible( btnPetDescription, tvPetDescription, "pet_description", null);

	    
	    // ---------------------------------------
	    // Client
	    // ---------------------------------------
	    btnClient = (Button)v.findViewById(R.id.btnClient);
	    tvClient = (TextView)v.findViewById(R.id.tvClient);
		displayIfVisible( btnClient, tvClient, "client", null);

	    // ---------------------------------------
	    // ClientProject
	    // ---------------------------------------
	    btnClientProject = (Button)v.findViewById(R.id.btnClientProject);
	    tvClientProject = (TextView)v.findViewById(R.id.tvClientProject);
		displayIfVisible( btnClientProject, tvClientProject, "client_project", null);

	    // ---------------------------------------
	    // Company_1
	    // ---------------------------------------
	    btnCompany1 = (Button)v.findViewById(R.id.btnCompany1);
	    tvCompany1 = (TextView)v.findViewById(R.id.tvCompany1);
		displayIfVisible( btnCompany1, tvCompany1, "company_1", null);
		
	    // ---------------------------------------
	    // Comapny_2
	    // ---------------------------------------
	    btnCompany2 = (Button)v.findViewById(R.id.btnCompany2);
	    tvCompany2 = (TextView)v.findViewById(R.id.tvCompany2);
		displayIfVisible( btnCompany2, tvCompany2, "company_2", null);
		
	    // ---------------------------------------
	    // Date Range start and end
	    // ---------------------------------------
	    btnDateStart = (Button)v.findViewById(R.id.btnDateStart);
	    tvDateStart = (TextView)v.findViewById(R.id.tvDateStart);
		// The date fields here are plain stored strings; editing them opens a DatePickerDialog in
		// onClick rather than the text dialog.
		displayIfVisible( btnDateStart, tvDateStart, "date_start", null);

	    btnDateEnd = (Button)v.findViewById(R.id.btnDateEnd);
	    tvDateEnd = (TextView)v.findViewById(R.id.tvDateEnd);
		displayIfVisible( btnDateEnd, tvDateEnd, "date_end", null);
	    
	    // ---------------------------------------
	    // Date #2
	    // ---------------------------------------
	    btnDate2 = (Button)v.findViewById(R.id.btnDate2);
	    tvDate2 = (TextView)v.findViewById(R.id.tvDate2);
		displayIfVisible( btnDate2, tvDate2, "date_2", null);
		
	    // ---------------------------------------
	    // Date #3
	    // ---------------------------------------
	    btnDate3 = (Button)v.findViewById(R.id.btnDate3);
	    tvDate3 = (TextView)v.findViewById(R.id.tvDate3);
		displayIfVisible( btnDate3, tvDate3, "date_3", null);
		
	    // ---------------------------------------
	    // Date #4
	    // ---------------------------------------
	    btnDate4 = (Button)v.findViewById(R.id.btnDate4);
	    tvDate4 = (TextView)v.findViewById(R.id.tvDate4);
		displayIfVisible( btnDate4, tvDate4, "date_4", null);
		
	    // ---------------------------------------
	    // Amount
	    // ---------------------------------------
	    btnAmount = (Button)v.findViewById(R.id.btnAmount);
	    tvAmount = (TextView)v.findViewById(R.id.tvAmount);
		displayIfVisible( btnAmount, tvAmount, "amount", null);
		
	    // ---------------------------------------
	    // Owed
	    // ---------------------------------------
	    btnOwed = (Button)v.findViewById(R.id.btnOwed);
	    tvOwed = (TextView)v.findViewById(R.id.tvOwed);
		displayIfVisible( btnOwed, tvOwed, "owed", null);

	    // ---------------------------------------
	    // Terms
	    // ---------------------------------------
	    btnTerms = (Button)v.findViewById(R.id.btnTerms);
	    tvTerms = (TextView)v.findViewById(R.id.tvTerms);
		displayIfVisible( btnTerms, tvTerms, "terms", null);
		
	    // ---------------------------------------
	    // Payment
	    // ---------------------------------------
	    btnPayment = (Button)v.findViewById(R.id.btnPayment);
	    tvPayment = (TextView)v.findViewById(R.id.tvPayment);
		displayIfVisible( btnPayment, tvPayment, "payment", null);

	    // ---------------------------------------
	    // MinimumPayment
	    // ---------------------------------------
	    btnMinimumPayment = (Button)v.findViewById(R.id.btnMinimumPayment);
	    tvMinimumPayment = (TextView)v.findViewById(R.id.tvMinimumPayment);
		displayIfVisible( btnMinimumPayment, tvMinimumPayment, "minimum_payment", null);
		
	    // ---------------------------------------
	    // DateDue
	    // ---------------------------------------
	    btnDateDue = (Button)v.findViewById(R.id.btnDateDue);
	    tvDateDue = (TextView)v.findViewById(R.id.tvDateDue);
		displayIfVisible( btnDateDue, tvDateDue, "date_due", null);
		
	    // ---------------------------------------
	    // Purpose
	    // ---------------------------------------
	    btnPurpose = (Button)v.findViewById(R.id.btnPurpose);
	    tvPurpose = (TextView)v.findViewById(R.id.tvPurpose);
		displayIfVisible( btnPurpose, tvPurpose, "purpose", null);

	    // ---------------------------------------
	    // Consideration
	    // ---------------------------------------
	    btnConsideration = (Button)v.findViewById(R.id.btnConsideration);
	    tvConsideration = (TextView)v.findViewById(R.id.tvConsideration);
		displayIfVisible( btnConsideration, tvConsideration, "consideration", null);

	    // ---------------------------------------
	    // BirthDate
	    // ---------------------------------------
	    btnBirthDate = (Button)v.findViewById(R.id.btnBirthDate);
	    tvBirthDate = (TextView)v.findViewById(R.id.tvBirthDate);
		// The only pair whose column differs from its config key: config "birth_date", stored in
		// "person_birth", matching the column the birth date listener in onClick writes.
		displayIfVisible( btnBirthDate, tvBirthDate, "birth_date", "person_birth");

	    // ---------------------------------------
	    // County
	    // ---------------------------------------
	    btnCounty = (Button)v.findViewById(R.id.btnCounty);
	    tvCounty = (TextView)v.findViewById(R.id.tvCounty);
		displayIfVisible( btnCounty, tvCounty, "county", null);

	    // ---------------------------------------
	    // Territory
	    // ---------------------------------------
	    btnTerritory = (Button)v.findViewById(R.id.btnTerritory);
	    tvTerritory = (TextView)v.findViewById(R.id.tvTerritory);
		displayIfVisible( btnTerritory, tvTerritory, "territory", null);

	    // ---------------------------------------
	    // Items
	    // ---------------------------------------
	    btnItems = (Button)v.findViewById(R.id.btnItems);
	    tvItems = (TextView)v.findViewById(R.id.tvItems);
		displayIfVisible( btnItems, tvItems, "items", null);

	    // ---------------------------------------
	    // Image Description
	    // ---------------------------------------
	    btnImageDescription = (Button)v.findViewById(R.id.btnImageDescription);
	    tvImageDescription = (TextView)v.findViewById(R.id.tvImageDescription);
		displayIfVisible( btnImageDescription, tvImageDescription, "image_description", null);

		// ---------------------------------------
	    // Studio
	    // ---------------------------------------
	    btnStudio = (Button)v.findViewById(R.id.btnStudio);
	    tvStudio = (TextView)v.findViewById(R.id.tvStudio);
		displayIfVisible( btnStudio, tvStudio, "studio", null);

	    // ---------------------------------------
	    // Studio Address
	    // ---------------------------------------
	    btnStudioAddress = (Button)v.findViewById(R.id.btnStudioAddress);
	    tvStudioAddress = (TextView)v.findViewById(R.id.tvStudioAddress);
		displayIfVisible( btnStudioAddress, tvStudioAddress, "studio_address", null);

	    // ---------------------------------------
	    // Percentage
	    // ---------------------------------------
	    btnPercentage = (Button)v.findViewById(R.id.btnPercentage);
	    tvPercentage = (TextView)v.findViewById(R.id.tvPercentage);
		displayIfVisible( btnPercentage, tvPercentage, "percentage", null);
		
	    // ---------------------------------------
	    // Notes
	    // ---------------------------------------
    	btnNotes =(Button)v.findViewById(R.id.btnNotes);
    	// Notes is always shown, like person, and takes only its caption from the config.
    	btnNotes.setTypeface(rla.faceBold);
    	btnNotes.setOnClickListener(this);
    	rfld = ra.findReleaseField("notes"); 
    	btnNotes.setText( rfld.sButtonText );

    	tvNotes = (TextView)v.findViewById(R.id.tvNotes);
    	tvNotes.setText( rla.dbh.getStringField("notes", rla.cursorRelease) );
    	// The asterisk hint marks notes as required only when the activity's template text
    	// contains the "[notes" marker.
    	tvNotes.setHint( ra.sTemplateText.contains("[notes") ? getString(R.string.asterisk) : "" );
	    
		// Must run after every button field above is assigned, since it calls methods on each one;
		// a finalized release gets all those buttons disabled.
		disEnableButtons(ra.boolFinalized);      // dis/able buttons
	    
		// Without this the host never routes menu clicks to onOptionsItemSelected below.
		setHasOptionsMenu(true);
		
		return v;
	}

// ===========================================
	void displayIfVisible(Button btn, TextView tv, String sField, String sDatabaseField) {
// ===========================================
	    ReleaseField rfld = ra.findReleaseField(sField); 
	    // When the config marks the field visible, the button gets the bold face and this
	    // listener, its caption is replaced only when the config text is non-empty (otherwise the
	    // layout's own text stays), and the value view gets the regular face, the stored value and
	    // an asterisk hint; otherwise both views are GONE and, having no listener, the button
	    // never reaches onClick.
	    if( rfld.bVisible ) {
	    	btn.setTypeface(rla.faceBold);
	    	btn.setOnClickListener(this);
	    	if( rfld.sButtonText.length() > 0 ) btn.setText( rfld.sButtonText );

	    	tv.setTypeface(rla.faceReg);
	    	// Column choice, e.g. ("birth_date", "person_birth") reads person_birth while
	    	// ("client", null) reads client.
	    	String s = sDatabaseField == null ? sField : sDatabaseField;
	    	tv.setText( rla.dbh.getStringField(s, rla.cursorRelease) );
	    	// Every visible field set up here gets the asterisk hint, with no template check,
	    	// unlike the notes row.
	    	tv.setHint( R.string.asterisk );
	    } else {
	    	btn.setVisibility(Button.GONE);
	    	tv.setVisibility(Button.GONE);
	    }
	}

	
// ===========================================
	public boolean onOptionsItemSelected(MenuItem item) {
// ===========================================
		switch (item.getItemId()) {
    	// Help opens HelpViewer with this tab's title and text as extras, and returning true tells
    	// the host the item was consumed.
    	case R.id.menu_help:
			Intent dialogIntent = new Intent(ra, HelpViewer.class);
			dialogIntent.putExtra("title", getString(R.string.help_details_tab_title));
			dialogIntent.putExtra("text",  getString(R.string.help_details_tab) );
			startActivity(dialogIntent);
    		return true;
    		
    	default:
    		// Any other menu item is left to the superclass.
    		return super.onOptionsItemSelected(item);
    	}
	}
	
	
// ===========================================
	public void onFinishDialogX(Bundle b) {
// ===========================================
    	String s = b.getString("text");
    	// Receives the edit dialog's result: "text" is the new value and "which" the code onClick
    	// put in the bundle; the matching case sets the view and writes the column for
    	// rla.iRelease_Id, then the tail marks the release changed and reloads its cursor.
    	Log.i(LOG_TAG, "onFinishDialogX(): " + s);
		int which = b.getInt("which");		
		switch (which) {
		// Person name: also takes the optional contact extras a contacts pick can return; each one
		// is stored only when present, so a plain typed name leaves the contact columns as they
		// were.
		case DIALOG_PERSON_NAME:
			tvPerson.setText(s);
	    	rla.dbh.putString(ra, "releases", "person", rla.iRelease_Id, s);
	    	// and accept the corresponding email, phone address if passed; for a minor the shared
	    	// fields show the guardian's, so they keep them
	    	s = b.getString("email");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "person_email", rla.iRelease_Id, s);
	    		if( ra.boolAdult ) tvEmail.setText(s);
	    	}
	    	s = b.getString("phone");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "person_phone", rla.iRelease_Id, s);
	    		if( ra.boolAdult ) tvPhone.setText(s);
	    	}
	    	s = b.getString("address");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "person_address", rla.iRelease_Id, s);
	    		if( ra.boolAdult ) tvAddress.setText(s);
	    	}
	    	// Contact id is stored when present and is reused just below to fetch a reference
	    	// photo.
	    	s = b.getString("contact_id");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "person_contactid", rla.iRelease_Id, s);
	    	}
	    	// At this point s holds the contact_id extra, so the log records whether one arrived.
	    	Log.w(LOG_TAG, "onFinishDialogX()... contact_id !=null  = " + (s!=null) );
	    	// A photo is fetched from the contact only when a contact id arrived and the release
	    	// has no reference photo yet, so an existing photo is left alone.
	    	if( s != null && !ra.rla.dbh.hasRefPhoto(rla.cursorRelease) ) ra.rla.dbh.refPhotoFromContacts(getActivity(), rla.iRelease_Id, s);
			break;
		// The simple cases below each set one view and write one column of the same name; none
		// touch other fields.
		case DIALOG_ACTIVITY:
			tvActivity.setText(s);
	    	rla.dbh.putString(ra, "releases", "activity", rla.iRelease_Id, s);
			break;
		case DIALOG_LOCATION:
			tvLocation.setText(s);
	    	rla.dbh.putString(ra, "releases", "location", rla.iRelease_Id, s);
			break;
		case DIALOG_PET_NAME:
			tvPetName.setText(s);
	    	rla.dbh.putString(ra, "releases", "pet_name", rla.iRelease_Id, s);
			break;
		case DIALOG_PET_DESCRIPTION:
			tvPetDescription.setText(s);
	    	rla.dbh.putString(ra, "releases", "pet_description", rla.iRelease_Id, s);
			break;
		case DIALOG_CLIENT:
			tvClient.setText(s);
	    	rla.dbh.putString(ra, "releases", "client", rla.iRelease_Id, s);
			break;
		case DIALOG_CLIENT_PROJECT:
			tvClientProject.setText(s);
	    	rla.dbh.putString(ra, "releases", "client_project", rla.iRelease_Id, s);
			break;
		case DIALOG_COMPANY_1:
			tvCompany1.setText(s);
	    	rla.dbh.putString(ra, "releases", "company_1", rla.iRelease_Id, s);
			break;
		case DIALOG_COMPANY_2:
			tvCompany2.setText(s);
	    	rla.dbh.putString(ra, "releases", "company_2", rla.iRelease_Id, s);
			break;
		case DIALOG_PURPOSE:
			tvPurpose.setText(s);
	    	rla.dbh.putString(ra, "releases", "purpose", rla.iRelease_Id, s);
			break;
		case DIALOG_CONSIDERATION:
			tvConsideration.setText(s);
	    	rla.dbh.putString(ra, "releases", "consideration", rla.iRelease_Id, s);
			break;
		case DIALOG_ITEMS:
			tvItems.setText(s);
	    	rla.dbh.putString(ra, "releases", "items", rla.iRelease_Id, s);
			break;
		case DIALOG_IMAGE_DESCRIPTION:
			tvImageDescription.setText(s);
	    	rla.dbh.putString(ra, "releases", "image_description", rla.iRelease_Id, s);
			break;
		case DIALOG_STUDIO:
			tvStudio.setText(s);
	    	rla.dbh.putString(ra, "releases", "studio", rla.iRelease_Id, s);
			break;
		case DIALOG_STUDIO_ADDRESS:
			tvStudioAddress.setText(s);
	    	rla.dbh.putString(ra, "releases", "studio_address", rla.iRelease_Id, s);
			break;
		// Percentage is stored as the entered text, as are amount, owed and the payments below; no
		// numeric conversion happens here.
		case DIALOG_PERCENTAGE:
			tvPercentage.setText(s);
	    	rla.dbh.putString(ra, "releases", "percentage", rla.iRelease_Id, s);
			break;
		case DIALOG_AMOUNT:
			tvAmount.setText(s);
	    	rla.dbh.putString(ra, "releases", "amount", rla.iRelease_Id, s);
			break;
		case DIALOG_OWED:
			tvOwed.setText(s);
	    	rla.dbh.putString(ra, "releases", "owed", rla.iRelease_Id, s);
			break;
		case DIALOG_PAYMENT:
			tvPayment.setText(s);
	    	rla.dbh.putString(ra, "releases", "payment", rla.iRelease_Id, s);
			break;
		case DIALOG_MINIMUM_PAYMENT:
			tvMinimumPayment.setText(s);
	    	rla.dbh.putString(ra, "releases", "minimum_payment", rla.iRelease_Id, s);
			break;
		case DIALOG_TERMS:
			tvTerms.setText(s);
	    	rla.dbh.putString(ra, "releases", "terms", rla.iRelease_Id, s);
			break;
		case DIALOG_TERRITORY:
			tvTerritory.setText(s);
	    	rla.dbh.putString(ra, "releases", "territory", rla.iRelease_Id, s);
			break;
		case DIALOG_COUNTY:
			tvCounty.setText(s);
	    	rla.dbh.putString(ra, "releases", "county", rla.iRelease_Id, s);
			break;
		// Guardian: mirrors the person case but writes guardian_ columns and always updates the
		// shared contact views, since they show guardian data whenever the guardian row is live
		// (only for a minor).
		case DIALOG_GUARDIAN:
			tvGuardian.setText(s);
	    	rla.dbh.putString(ra, "releases", "guardian", rla.iRelease_Id, s);
	    	// and accept the corresponding email, phone address if passed
	    	s = b.getString("email");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "guardian_email", rla.iRelease_Id, s);
	    		tvEmail.setText(s);
	    	}
	    	s = b.getString("phone");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "guardian_phone", rla.iRelease_Id, s);
	    		tvPhone.setText(s);
	    	}
	    	s = b.getString("address");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "guardian_address", rla.iRelease_Id, s);
	    		tvAddress.setText(s);
	    	}
	    	s = b.getString("contact_id");
	    	if( s != null ) {
	    		rla.dbh.putString(ra, "releases", "guardian_contactid", rla.iRelease_Id, s);
	    	}
			break;
		// Column prefix follows ra.boolAdult, the same rule as sBaseField in onCreateView, e.g. a
		// minor's edit goes to guardian_email.
		case DIALOG_PERSON_EMAIL:
			Log.i(LOG_TAG, "DIALOG_PERSON_EMAIL " + s + " " + ra.boolAdult);
			tvEmail.setText(s);
	    	rla.dbh.putString(ra, "releases", (ra.boolAdult ? "person" : "guardian") + "_email", rla.iRelease_Id, s);
			break;
		// Address follows the same prefix rule as email.
		case DIALOG_PERSON_ADDRESS:
			tvAddress.setText(s);
	    	rla.dbh.putString(ra, "releases", (ra.boolAdult ? "person" : "guardian") + "_address", rla.iRelease_Id, s);
			break;
		// Phone follows the same prefix rule as email.
		case DIALOG_PERSON_PHONE:
			tvPhone.setText(s);
	    	rla.dbh.putString(ra, "releases", (ra.boolAdult ? "person" : "guardian") + "_phone", rla.iRelease_Id, s);
			break;
		case DIALOG_NOTES:
			tvNotes.setText(s);
	    	rla.dbh.putString(ra, "releases", "notes", rla.iRelease_Id, s);
			break;
		}
    	// Runs after every case, and also when "which" matches none, in which case nothing is
    	// written but the release is still flagged changed.
    	ra.boolChanged = true;                              // mark the release as changed
    	// Reloading the cursor lets later reads, such as the signature check in onClick and
    	// hasRefPhoto, see the values just written.
    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
	}

	
	
// ===========================================
	public void onClick(View v) {
// ===========================================
	    v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

	    // Starts true for the text dialog cases; branches that show their own picker or handle
	    // nothing set it false so no DialogXFragment opens.
	    boolean bShowDialogX = true;

	    // The support fragment manager is the one the edit dialog is shown on at the end.
	    FragmentManager fm = ra.getSupportFragmentManager();
	    Bundle b = new Bundle();
	    // Tags every bundle with this screen's name so the dialog knows it was opened from the
	    // details tab.
	    b.putString("fragment", "details");
	    // Person and guardian share one branch; the clicked view picks the signature column,
	    // caption, current text and result code.
	    if( v == btnPerson || v == btnGuardian ) {
    		try {
    			// A non-null signature_person or signature_guardian column means that party has
    			// signed, so the name edit is refused with an alert instead of opening the dialog.
    			if( !rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex( "signature_" + (v == btnPerson ? "person" : "guardian"))) ) {
    				bShowDialogX = false;
    				// The message joins the cannot-change text, the party's caption, the release
    				// title and the already-signed text.
    				Common.SimpleAlertDialog(getActivity(), R.string.cannot_change, getString(R.string.cannot_change) + " " + (v == btnPerson ? btnPerson.getText().toString() : btnGuardian.getText().toString()) + ": " + tvReleaseTitle.getText() + " " +  getString(R.string.has_already_been_signed), true);
    			} else {
	    	        b.putString("text", 	(   v == btnPerson ? 			tvPerson.getText().toString() : 			tvGuardian.getText().toString()) );
	    	        b.putString("caption", ((v == btnPerson ? btnPerson.getText() : btnGuardian.getText()) + " " + getString(R.string.name)));
	    	        b.putString("inputType", "name");
	    	        // The "Contacts" selector lets the dialog return contact extras (email, phone,
	    	        // address, contact_id) that onFinishDialogX stores with the name.
	    	        b.putString("selector_button", "Contacts");
	    	        b.putInt("which", (  v == btnPerson ? DIALOG_PERSON_NAME : DIALOG_GUARDIAN));
    			}    				
    		} catch (Exception e) {
    			// Any exception from the cursor read is shown as a long toast and logged with its
    			// stack trace.
    			Toasted.Toast(getActivity(), "ERROR\nRelease.onClick(btnPerson)->" + e.getMessage(), Toast.LENGTH_LONG, true);
    			Log.e(LOG_TAG, "ERROR Release.onClick(btnPerson)->" + e.getMessage(), e);
    		}
	    } else if( v == btnActivity ) {
	        b.putString("text", tvActivity.getText().toString());
	        b.putString("caption", btnActivity.getText().toString());
	        b.putString("inputType", "name");			
	        // A caption equal to "Recipient" gets the contacts selector; any other caption gets
	        // the history selector.
	        if( btnActivity.getText().equals("Recipient") )
	        	b.putString("selector_button", "Contacts");
	        else
	        	b.putString("selector_button", ra.getString(R.string.history));
	        // History for this field is keyed by its caption lowercased in the default locale,
	        // e.g. a caption "Activity" gives "activity".
	        b.putString("previous_type", btnActivity.getText().toString().toLowerCase(Locale.getDefault()));			
	        b.putInt("which", DIALOG_ACTIVITY);
	    } else if( v == btnLocation ) {
	        // History-backed text fields set a selector button and a previous_type key; the key
	        // names which stored history the dialog offers.
	        b.putString("text", tvLocation.getText().toString());
	        b.putString("caption", btnLocation.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "location");
	        b.putInt("which", DIALOG_LOCATION);
	    } else if( v == btnPurpose ) {
	        b.putString("text", tvPurpose.getText().toString());
	        b.putString("caption", btnPurpose.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "purpose");			
	        b.putInt("which", DIALOG_PURPOSE);
	    } else if( v == btnAmount ) {
	        // Money fields use the "amount" input type and no selector, so they offer no history.
	        b.putString("text", tvAmount.getText().toString());
	        b.putString("caption", btnAmount.getText().toString());
	        b.putString("inputType", "amount");			
	        b.putInt("which", DIALOG_AMOUNT);
	    } else if( v == btnOwed ) {
	        b.putString("text", tvOwed.getText().toString());
	        b.putString("caption", btnOwed.getText().toString());
	        b.putString("inputType", "amount");			
	        b.putInt("which", DIALOG_OWED);
	    } else if( v == btnPayment ) {
	        b.putString("text", tvPayment.getText().toString());
	        b.putString("caption", btnPayment.getText().toString());
	        b.putString("inputType", "amount");			
	        b.putInt("which", DIALOG_PAYMENT);
	    } else if( v == btnMinimumPayment ) {
	        b.putString("text", tvMinimumPayment.getText().toString());
	        b.putString("caption", btnMinimumPayment.getText().toString());
	        b.putString("inputType", "amount");			
	        b.putInt("which", DIALOG_MINIMUM_PAYMENT);
	    } else if( v == btnTerms ) {
	        b.putString("text", tvTerms.getText().toString());
	        b.putString("caption", btnTerms.getText().toString());
	        b.putString("inputType", "name");
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "terms");			
	        b.putInt("which", DIALOG_TERMS);
	    } else if( v == btnPercentage ) {
	        // Percentage uses the "number" input type and, like the money fields, no history.
	        b.putString("text", tvPercentage.getText().toString());
	        b.putString("caption", btnPercentage.getText().toString());
	        b.putString("inputType", "number");			
	        b.putInt("which", DIALOG_PERCENTAGE);
	    } else if( v == btnConsideration ) {
	        b.putString("text", tvConsideration.getText().toString());
	        b.putString("caption", btnConsideration.getText().toString());
	        b.putString("inputType", "name");
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "consideration");			
	        b.putInt("which", DIALOG_CONSIDERATION);
	    } else if( v == btnEmail ) {
	        // Email, phone and address captions are built from the person caption for an adult and
	        // the guardian caption for a minor, matching the columns they write.
	        b.putString("text", tvEmail.getText().toString());
	        b.putString("caption", (ra.boolAdult ? btnPerson.getText() : btnGuardian.getText()) + " " + getString(R.string.email_address) );
	        b.putString("inputType", "email");
	        b.putInt("which", DIALOG_PERSON_EMAIL);
	    } else if( v == btnPhone ) {
	        b.putString("text", tvPhone.getText().toString());
	        b.putString("caption", (ra.boolAdult ? btnPerson.getText() : btnGuardian.getText()) + "'s Phone #" );
	        b.putString("inputType", "phone");
	        b.putInt("which", DIALOG_PERSON_PHONE);
	    } else if( v == btnAddress ) {
	        b.putString("text", tvAddress.getText().toString());
	        b.putString("caption", (ra.boolAdult ? btnPerson.getText() : btnGuardian.getText()) + "'s Mailing Addr" );
	        b.putString("inputType", "address");
	        b.putInt("which", DIALOG_PERSON_ADDRESS);
	    } else if( v == btnClient ) {
	        b.putString("text", tvClient.getText().toString());
	        b.putString("caption", btnClient.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "client");
	        b.putInt("which", DIALOG_CLIENT);
	    } else if( v == btnClientProject ) {
	        b.putString("text", tvClientProject.getText().toString());
	        b.putString("caption", btnClientProject.getText().toString());
	        b.putString("inputType", "name");
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "client_project");			
	        b.putInt("which", DIALOG_CLIENT_PROJECT);
	    } else if( v == btnCompany1 ) {
	        b.putString("text", tvCompany1.getText().toString());
	        b.putString("caption", btnCompany1.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        // Both company fields share the previous_type "company", so they draw on one pooled
	        // history.
	        b.putString("previous_type", "company");
	        b.putInt("which", DIALOG_COMPANY_1);
	    } else if( v == btnCompany2 ) {
	        b.putString("text", tvCompany2.getText().toString());
	        b.putString("caption", btnCompany2.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "company");
	        b.putInt("which", DIALOG_COMPANY_2);
	    } else if( v == btnStudio ) {
	        b.putString("text", tvStudio.getText().toString());
	        b.putString("caption", btnStudio.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "studio");
	        b.putInt("which", DIALOG_STUDIO);
	    } else if( v == btnStudioAddress ) {
	        b.putString("text", tvStudioAddress.getText().toString());
	        b.putString("caption", btnStudioAddress.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "studio_address");
	        b.putInt("which", DIALOG_STUDIO_ADDRESS);
	    } else if( v == btnItems ) {
	        b.putString("text", tvItems.getText().toString());
	        b.putString("caption", btnItems.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "items");
	        b.putInt("which", DIALOG_ITEMS);
	    } else if( v == btnImageDescription ) {
	        b.putString("text", tvImageDescription.getText().toString());
	        b.putString("caption", btnImageDescription.getText().toString());
	        // Image description uses the "shortMessage" input type and offers no history.
	        b.putString("inputType", "shortMessage");
	        b.putInt("which", DIALOG_IMAGE_DESCRIPTION);
		} else if( v == btnTerritory ) {
	        b.putString("text", tvTerritory.getText().toString());
	        b.putString("caption", btnTerritory.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "territory");
	        b.putInt("which", DIALOG_TERRITORY);
		} else if( v == btnCounty ) {
	        b.putString("text", tvCounty.getText().toString());
	        b.putString("caption", btnCounty.getText().toString());
	        b.putString("inputType", "name");
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "county");
	        b.putInt("which", DIALOG_COUNTY);
		} else if( v == btnPetName ) {
	        b.putString("text", tvPetName.getText().toString());
	        b.putString("caption", btnPetName.getText().toString());
	        b.putString("inputType", "name");
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "pet_name");			
	        b.putInt("which", DIALOG_PET_NAME);
		} else if( v == btnPetDescription ) {
	        b.putString("text", tvPetDescription.getText().toString());
	        b.putString("caption", btnPetDescription.getText().toString());
	        b.putString("inputType", "name");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "pet_description");
	        b.putInt("which", DIALOG_PET_DESCRIPTION);
		} else if( v == btnNotes ) {
	        b.putString("text", tvNotes.getText().toString());
	        b.putString("caption", btnNotes.getText().toString());
	        // Notes use the "longMessage" input type with their own "notes" history.
	        b.putString("inputType", "longMessage");			
	        b.putString("selector_button", ra.getString(R.string.history));
	        b.putString("previous_type", "notes");
	        b.putInt("which", DIALOG_NOTES);
	    } else if( v == btnBirthDate ) {
    		// Birth date opens a DatePickerDialog directly instead of the text dialog.
    		bShowDialogX = false;
    		
    		// The current text is parsed as an abbreviated month, day, comma and four-digit year;
    		// on a ParseException the stack trace is printed and dateAndTime keeps its previous
    		// value.
    		SimpleDateFormat curFormater = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    		Date dateObj;
    		try {
    			dateObj = curFormater.parse(tvBirthDate.getText().toString());
    			dateAndTime.setTime(dateObj);
    		} catch (ParseException e) {
    			e.printStackTrace();
    		}
            
    		// On a chosen day the listener writes year, zero-based month and day into dateAndTime,
    		// formats it with the default date format, then shows it and stores it in person_birth
    		// before reloading the cursor.
    		DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
        		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            		dateAndTime.set(Calendar.YEAR, year);
                	dateAndTime.set(Calendar.MONTH, monthOfYear);
                	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                	tvBirthDate.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                	rla.dbh.putString(ra, "releases", "person_birth", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
            		

                	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
        		}
        	};
        	// The picker opens on the year, month and day now held in dateAndTime.
        	DatePickerDialog dpd = new DatePickerDialog(getActivity(), d, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
        	// The title is "Birthdate of" followed by the person caption.
        	dpd.setTitle("Birthdate of " + btnPerson.getText().toString());
    		dpd.show();
	    } else if( v == btnDateStart || v == btnDateEnd || v == btnDateDue || v == btnDate2 || v == btnDate3 || v == btnDate4 ) {
    		bShowDialogX = false;
    		
    		SimpleDateFormat curFormater = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    		Date dateObj = null;
    		try {
    			// The chain reads the text of the view that matches the clicked button, parsed
    			// with the same pattern as the birth date.
    			if( v == btnDateStart )      dateObj = curFormater.parse(tvDateStart.getText().toString());
    			else if( v == btnDateEnd )   dateObj = curFormater.parse(tvDateEnd.getText().toString());
    			else if( v == btnDateDue )   dateObj = curFormater.parse(tvDateDue.getText().toString());
    			else if( v == btnDate2 )     dateObj = curFormater.parse(tvDate2.getText().toString());
    			else if( v == btnDate3 )     dateObj = curFormater.parse(tvDate3.getText().toString());
    			else if( v == btnDate4 )     dateObj = curFormater.parse(tvDate4.getText().toString());
    			// Reached only when the parse succeeded; a ParseException skips it and is
    			// swallowed, so the picker opens on the last date held.
    			dateAndTime.setTime(dateObj);
    		} catch (ParseException e) {
    		}

    		// One listener is built per button; each copies the chosen day into dateAndTime, shows
    		// it formatted with the default date format, stores it in its own column and reloads
    		// the cursor.
    		DatePickerDialog.OnDateSetListener d=null; 
    		if( v == btnDateStart ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                		dateAndTime.set(Calendar.YEAR, year);
                    	dateAndTime.set(Calendar.MONTH, monthOfYear);
                    	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// Start date goes to the "date_start" column.
                    	tvDateStart.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_start", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
                		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		} else if( v == btnDateEnd ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                		dateAndTime.set(Calendar.YEAR, year);
                    	dateAndTime.set(Calendar.MONTH, monthOfYear);
                    	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// End date goes to the "date_end" column.
                    	tvDateEnd.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_end", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
                		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		} else if( v == btnDateDue ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                		dateAndTime.set(Calendar.YEAR, year);
                    	dateAndTime.set(Calendar.MONTH, monthOfYear);
                    	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// Due date goes to the "date_due" column.
                    	tvDateDue.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_due", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
                		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		} else if( v == btnDate2 ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                		dateAndTime.set(Calendar.YEAR, year);
                    	dateAndTime.set(Calendar.MONTH, monthOfYear);
                    	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// Second numbered date goes to the "date_2" column.
                    	tvDate2.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_2", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
            		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		} else if( v == btnDate3 ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                		dateAndTime.set(Calendar.YEAR, year);
                    	dateAndTime.set(Calendar.MONTH, monthOfYear);
                    	dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// Third numbered date goes to the "date_3" column.
                    	tvDate3.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_3", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
            		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		} else if( v == btnDate4 ) {
    			d=new DatePickerDialog.OnDateSetListener() {
            		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            		    dateAndTime.set(Calendar.YEAR, year);
            			dateAndTime.set(Calendar.MONTH, monthOfYear);
            			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    	DateFormat fmtDateAndTime = DateFormat.getDateInstance();
                    	// Fourth numbered date goes to the "date_4" column.
                    	tvDate4.setText(fmtDateAndTime.format(dateAndTime.getTime()));
                    	rla.dbh.putString(ra, "releases", "date_4", rla.iRelease_Id, fmtDateAndTime.format(dateAndTime.getTime()));
            		

                    	rla.setReleaseCursor(rla.iRelease_Id);              // update release record cursor
            		}
            	};
    		}
        	// Opens the chosen listener's picker preset from dateAndTime.
        	DatePickerDialog dpd = new DatePickerDialog(getActivity(), d, dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH));
        	// The due date gets the due-date title and the start date the range-start title; every
        	// other date in this branch, including the numbered ones, gets the range-end title.
        	dpd.setTitle(v == btnDateDue ? getString(R.string.date_due) : ( v == btnDateStart ? getString(R.string.date_range_start) : getString(R.string.date_range_end)));
    		dpd.show();
	    } else {
	    	// A view that matches no branch opens nothing.
	    	bShowDialogX = false;
	    }
	    // The bundle becomes the dialog's arguments, and the dialog is shown under the tag
	    // "dialogx"; any exception while showing is only logged.
	    if( bShowDialogX ) {
		    try {
		    	DialogXFragment editNameDialog = new DialogXFragment();
		    	editNameDialog.setArguments(b);
		        editNameDialog.show(fm, "dialogx");
	    	} catch (Exception e) {
				Log.e(LOG_TAG, "Exception: " + e.getLocalizedMessage(), e);
	    	}
	    }
	}

	
// ===========================================
	void disEnableButtons(boolean boolFinalized) {
// ===========================================
		btnPerson.setEnabled(!boolFinalized);
	    // Each listed button gets enabled and focusable set to the opposite of boolFinalized, so
	    // true locks those edits and false reopens them; hidden (GONE) buttons are toggled too,
	    // which has no visible effect.
	    btnPerson.setFocusable(!boolFinalized);
	    btnPetName.setEnabled(!boolFinalized);
	    btnPetName.setFocusable(!boolFinalized);
	    btnPetDescription.setEnabled(!boolFinalized);
	    btnPetDescription.setFocusable(!boolFinalized);
	    btnBirthDate.setEnabled(!boolFinalized);
	    btnBirthDate.setFocusable(!boolFinalized);
	    btnActivity.setEnabled(!boolFinalized);
	    btnActivity.setFocusable(!boolFinalized);
	    btnLocation.setEnabled(!boolFinalized);
	    btnLocation.setFocusable(!boolFinalized);
	    btnGuardian.setEnabled(!boolFinalized);
	    btnGuardian.setFocusable(!boolFinalized);
	    btnBirthDate.setEnabled(!boolFinalized);
	    btnBirthDate.setFocusable(!boolFinalized);
	    btnDateEnd.setEnabled(!boolFinalized);
	    btnDateEnd.setFocusable(!boolFinalized);
	    btnDateStart.setEnabled(!boolFinalized);
	    btnDateStart.setFocusable(!boolFinalized);
	    btnDate2.setEnabled(!boolFinalized);
	    btnDate2.setFocusable(!boolFinalized);
	    btnDate3.setEnabled(!boolFinalized);
	    btnDate3.setFocusable(!boolFinalized);
	    btnDate4.setEnabled(!boolFinalized);
	    btnDate4.setFocusable(!boolFinalized);
	    btnPurpose.setEnabled(!boolFinalized);
	    btnPurpose.setFocusable(!boolFinalized);
	    btnConsideration.setEnabled(!boolFinalized);
	    btnConsideration.setFocusable(!boolFinalized);
	    btnPercentage.setEnabled(!boolFinalized);
	    btnPercentage.setFocusable(!boolFinalized);
	    btnAmount.setEnabled(!boolFinalized);
	    btnAmount.setFocusable(!boolFinalized);
	    btnDateDue.setEnabled(!boolFinalized);
	    btnDateDue.setFocusable(!boolFinalized);
	    btnOwed.setEnabled(!boolFinalized);
	    btnOwed.setFocusable(!boolFinalized);
	    btnTerms.setEnabled(!boolFinalized);
	    btnTerms.setFocusable(!boolFinalized);
	    btnPayment.setEnabled(!boolFinalized);
	    btnPayment.setFocusable(!boolFinalized);
	    btnMinimumPayment.setEnabled(!boolFinalized);
	    btnMinimumPayment.setFocusable(!boolFinalized);
	    btnPercentage.setEnabled(!boolFinalized);
	    btnPercentage.setFocusable(!boolFinalized);
	    btnCounty.setEnabled(!boolFinalized);
	    btnCounty.setFocusable(!boolFinalized);
	    btnTerritory.setEnabled(!boolFinalized);
	    btnTerritory.setFocusable(!boolFinalized);
	    btnClient.setEnabled(!boolFinalized);
	    btnClient.setFocusable(!boolFinalized);
	    btnClientProject.setEnabled(!boolFinalized);
	    btnClientProject.setFocusable(!boolFinalized);
	    btnCompany1.setEnabled(!boolFinalized);
	    btnCompany1.setFocusable(!boolFinalized);
	    btnCompany2.setEnabled(!boolFinalized);
	    btnCompany2.setFocusable(!boolFinalized);
	    btnStudio.setEnabled(!boolFinalized);
	    btnStudio.setFocusable(!boolFinalized);
	    btnStudioAddress.setEnabled(!boolFinalized);
	    btnStudioAddress.setFocusable(!boolFinalized);
	    btnItems.setEnabled(!boolFinalized);
	    btnItems.setFocusable(!boolFinalized);
	    btnImageDescription.setEnabled(!boolFinalized);
	    btnImageDescription.setFocusable(!boolFinalized);

	    // Notes follow the same lock as the other listed buttons.
	    btnNotes.setEnabled(!boolFinalized);
	    btnNotes.setFocusable(!boolFinalized);
	}

}
