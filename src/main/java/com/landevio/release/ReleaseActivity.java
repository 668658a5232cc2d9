/*
 * Edits one release record, taken from the shared rla.cursorRelease, across three action-bar tabs:
 * details, signatures and photos. onCreate reads the record's flags and template text, then builds
 * releaseFields. checkReadyToSign and checkIfRequired2Sign consult that list to decide whether the
 * signatures tab may open. checkIfReadyToCreatePDF adds the contact, signature and photo checks
 * before PDFTask may run. mergeTemplateFields fills the template's bracketed placeholders through
 * replaceIfNotEmpty for the document viewer. The cursor lives on the application object: onCreate
 * loads it when it is null, onResume re-queries it, and onDestroy closes it and sets it to null.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Results from DialogXFragment dialogs arrive through onFinishDialogX and are forwarded to the
 * details or signatures fragment.
 */
public class ReleaseActivity extends ActionBarActivity implements DialogXFragment.DialogXListener {
	static final int TAKE_PHOTO = 111;
	static final int IMPORT_FROM_GALLERY = 20;
	static final int DIALOG_WITNESS = 18;
	static final int DIALOG_WITNESS_ADDRESS = 19;
	
	/**
	 * Holds this activity so anonymous listeners and dialog subclasses can reach it, because
	 * inside them `this` is the inner object.
	 */
	ReleaseActivity activity = this;

	/**
	 * Each fragment is created once in onCreate and also held by its tab's listener. Reads such as
	 * releaseDetailsFragment.tvEmail in checkIfReadyToCreatePDF therefore see the fragment that
	 * the tab shows.
	 */
	ReleaseDetailsFragment releaseDetailsFragment;
	ReleaseSignaturesFragment releaseSignaturesFragment;
	ReleasePhotosFragment releasePhotosFragment;

	/**
	 * Application object shared with the rest of the app. It carries the release id, the release
	 * cursor, preferences, business settings and the database helper used throughout.
	 */
	RLApplication rla;

	/**
	 * Raw release_text of the record, loaded in onCreate. It is scanned for placeholders to decide
	 * which fields and contact details are required.
	 */
	public String sTemplateText = "";
	String sDocumentType = "";
	
	/**
	 * Each flag is true when its preference is set or when the template contains a person or
	 * signer placeholder of that kind.
	 */
	boolean bRequireAddress = false;
	boolean bRequireEmail = false;
	
	static final String LOG_TAG = "RL-Release";

	String sRepresentativeTitle = "";
	String sRepresentativeName = "";
	
	/**
	 * Signature and status flags derived from the cursor columns in onCreate. Adult decides
	 * whether the person or the guardian signs.
	 */
	boolean boolAdult = true;
	boolean boolPersonSignatureRequired = false;
	boolean boolGuardianSignatureRequired = false;
	boolean boolWitnessRequired = false;
	boolean boolRepresentativeSignatureRequired = false;
	boolean boolFinalized = false;
	boolean boolPDFExists = false;
	
	/**
	 * Rebuilt from scratch by loadReleaseFields and searched by name through findReleaseField.
	 */
	ArrayList<ReleaseField> releaseFields = new ArrayList<ReleaseField>();
	
	/**
	 * Tab position: 0 details, 1 signatures, 2 photos, in the order the tabs are added. It is
	 * written by the tab listener and saved in the instance bundle.
	 */
	int iCurrentTab =0;
	String sCurrentSignaturePad = ""; 
	
	boolean boolNew = false;
	/**
	 * Reset to false at the end of onCreate, then restored from the bundle in
	 * onRestoreInstanceState, which runs after onCreate. onKeyDown reads it when back is pressed.
	 */
	boolean boolChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate() savedInstanceState is " +
				((savedInstanceState==null) ? "NULL" : "not NULL") );

		// Globals and the helper's activity are set before anything below reads rla fields or
		// queries the database.
		rla = (RLApplication) getApplication();
		rla.setGlobalVars(activity);	
		rla.dbh.setActivity(activity);
		// Uses the app name when the business name is empty or the word NONE in any case.
		setTitle(
				(rla.sBusinessName.equalsIgnoreCase("NONE") || rla.sBusinessName.length()==0) ? 
					getString(R.string.app_name) : rla.sBusinessName);
		
		setContentView(R.layout.activity_release);
		final ActionBar actionbar = getSupportActionBar();
		// Tab navigation mode must be set before tabs are added below.
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setDisplayHomeAsUpEnabled(true);
		
		// After a previous instance's onDestroy the cursor is null. It is reloaded here for the
		// current release id, because every read below dereferences it.
		if( rla.cursorRelease==null ) {
			rla.setReleaseCursor(rla.iRelease_Id);
		}

		//boolNew
		boolNew = MainActivity.RC_NEW_DOCUMENT==getIntent().getIntExtra("request_code", MainActivity.RC_EDIT_DOCUMENT);
		//boolAdult 
		boolAdult = rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("adult_minor"))
				.equalsIgnoreCase("adult");
		// String.matches needs the whole status to equal "C", the value askDeclareComplete writes.
		// A value such as "CX" does not count as finalized.
		boolFinalized = rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("status"))
				.matches("C");
		// A representative signature is needed unless representative_title is NONE, compared
		// ignoring case.
		boolRepresentativeSignatureRequired = !rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("representative_title"))
				.equalsIgnoreCase("NONE");
		// The witness is required unless hide_witness is exactly 1. The person check below instead
		// needs hide_person to be exactly 0, so a value of 2 hides the person but would not hide
		// the witness.
		boolWitnessRequired = 1 != rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("hide_witness"));
		// At most one of the person and guardian signatures is required, because the two
		// conditions split on boolAdult. Both are off when hide_person is non-zero.
		boolPersonSignatureRequired = boolAdult && 0 == rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("hide_person"));
		boolGuardianSignatureRequired = !boolAdult && 0 == rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("hide_person"));
		sRepresentativeTitle = rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("representative_title"));
		// Chooses the representative name by testing whether the signature_representative column
		// is null. When it is null, the name comes from the "representative" preference, with
		// "???" as the default. Otherwise it comes from the record's representative column.
		sRepresentativeName = (rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("signature_representative")))
							? rla.preferences.getString("representative", "???") 
							: rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("representative"));
			
		// The tabs are added in the order details, signatures, photos. That order fixes the
		// positions used by iCurrentTab, the back key and the menu visibility rules.
		ActionBar.Tab tab = actionbar.newTab().setText(getString(R.string.tab_details));
		releaseDetailsFragment = new ReleaseDetailsFragment();
		tab.setTabListener(new tabListener(releaseDetailsFragment));
		// The details tab icon shows the completed status or the draft status from boolFinalized.
		tab.setIcon( (boolFinalized) ? R.drawable.status_completed : R.drawable.status_draft);
		actionbar.addTab(tab);

		tab = actionbar.newTab().setText(getString(R.string.tab_signature));
		releaseSignaturesFragment = new ReleaseSignaturesFragment();
		tab.setTabListener(new tabListener(releaseSignaturesFragment));
		actionbar.addTab(tab);

		tab = actionbar.newTab().setText(getString(R.string.tab_photos));
		releasePhotosFragment = new ReleasePhotosFragment();
		tab.setTabListener(new tabListener(releasePhotosFragment));
		actionbar.addTab(tab);

		// A non-null bundle means the system recreated the activity, so the tab and signature pad
		// in use before are restored.
		if( savedInstanceState!=null ) { // Controlled shutdown
			iCurrentTab = savedInstanceState.getInt("current_tab");
			sCurrentSignaturePad = savedInstanceState.getString("current_signature_pad");
		}
		// Selecting a tab runs tabListener.onTabSelected, which swaps the fragment into the
		// container.
		actionbar.selectTab(actionbar.getTabAt(iCurrentTab));
		
		// Whether a PDF exists is judged only by the file on disk. The flag drives the menu and is
		// cleared when PDF creation reports an error.
		boolPDFExists = (rla.dbh.pdfFile(rla.iRelease_Id)).exists();
		
		sDocumentType = rla.dbh.getStringField("release_tab_text", rla.cursorRelease); //Document Type
	
		sTemplateText = rla.dbh.getStringField("release_text", rla.cursorRelease);

		// Example: with the preference off, a template containing "[signer_address]" still makes
		// the address required.
		bRequireAddress = rla.preferences.getBoolean("require_address", false) ||
				sTemplateText.contains("[person_address]") || 
				sTemplateText.contains("[signer_address]");
		
		bRequireEmail = rla.preferences.getBoolean("require_email", false) ||
				sTemplateText.contains("[person_email]") || 
				sTemplateText.contains("[signer_email]");
		
		// Runs after sTemplateText is set, because the field rules scan the template for
		// placeholders.
		loadReleaseFields();
		
		if (!sTemplateText.toLowerCase(Locale.US).startsWith("<?xml")) {
			Log.d(LOG_TAG, "XML based template is under development!");
		} else {
			Log.d(LOG_TAG, "XML based template is under development!");
		}
		// The caller receives RESULT_OK however the activity later ends, unless setResult is
		// called again.
		boolChanged=false;
		setResult(RESULT_OK);
		Log.d(LOG_TAG, "Release() onCreate() Done");
	}
	
	/**
	 * Returns the first field whose name matches sField as a regular expression over the whole
	 * name, or null when none matches. Example: "person" finds only the person field, never
	 * "person_address".
	 */
	public ReleaseField findReleaseField(String sField) {
		for( ReleaseField field : releaseFields ) {
			if( field.sField.matches(sField) ) {
				return field; //found it
			}
		}
		return null; //not found
	}
	
	/**
	 * Builds the field list consulted by the readiness checks. Each field name is also the cursor
	 * column that checkIfRequired2Sign reads, so a name with no matching column makes
	 * getColumnIndex return -1 and the read fail.
	 */
	private void loadReleaseFields() {
		// Cleared first so a second call does not add duplicates. findReleaseField would return
		// only the first of any duplicate.
		releaseFields.clear();
		// The person field is built with all three flags set, whatever the template says.
		releaseFields.add( new ReleaseField("person", true, true, true, rla.cursorRelease
						.getString(rla.cursorRelease.getColumnIndex("release_subject_text")), "*") );

		// Address flags depend on boolAdult and on the require_address preference. The guardian
		// entries below use the negation of boolAdult.
		releaseFields.add( 
				new ReleaseField("person_address", boolAdult,  
						boolAdult && rla.preferences.getBoolean("require_address", false), false, 
						rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("release_subject_text")), "*") );

		ReleaseField rfld = new ReleaseField("guardian", !boolAdult, !boolAdult, !boolAdult, 
				getString(R.string.btn_guardian), "*");
		releaseFields.add(rfld);
		
		releaseFields.add( new ReleaseField("guardian_address", !boolAdult && rla.preferences.getBoolean("require_address", false), !boolAdult && rla.preferences.getBoolean("require_address", false), false, 
				rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("release_subject_text")), "*") );

		// A field counts as required when the template matches the regex_field_either resource
		// pattern formatted with the field name.
		Pattern pActivity = Pattern.compile(String.format(getString(R.string.regex_field_either), "activity"));
		Matcher mActivity = pActivity.matcher(sTemplateText);
		boolean bActivityReq = mActivity.find();

		Pattern pLocation = Pattern.compile(String.format(getString(R.string.regex_field_either), "location"));
		Matcher mLocation = pLocation.matcher(sTemplateText);
		boolean bLocationReq = mLocation.find();
		
		String sButtonText = rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("release_activity_text"));
		// Activity is shown when hide_activity is 0 or when the template uses it. It carries the
		// "*" marker only when required.
		boolean vis = (0 == rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("hide_activity")));
		releaseFields.add( new ReleaseField("activity", vis || bActivityReq,  
				bActivityReq, bActivityReq, 
				sButtonText, bActivityReq ? "*" : "") );

		// Location visibility follows only hide_location. Its required flags come from the
		// template, and it never carries a marker.
		vis = (0 == rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("hide_location")));
		releaseFields.add( new ReleaseField("location", vis,  
				bLocationReq, bLocationReq, 
				getString(R.string.btn_location), "") );
		
		//check if notes is required, and pick up a custom caption if the template has one

		sButtonText = getString(R.string.btn_notes);
		Pattern pNotes = Pattern.compile(String.format(getString(R.string.regex_field_either), "notes"));
		Matcher mNotes = pNotes.matcher(sTemplateText);
		boolean bNotesReq = mNotes.find();
		
		// A custom notes caption is taken from the text after the match, up to the next "]".
		// Example: remaining text "Extra terms] apply" gives the caption "Extra terms".
		Pattern pCaption = Pattern.compile(String.format(getString(R.string.regex_field_up_to_caption), "notes"));
		Matcher mCaption = pCaption.matcher(sTemplateText);
		if(mCaption.find()) {
			String s = sTemplateText.substring(mCaption.end());
			Log.d(LOG_TAG, String.format("ReleaseField() field using custom caption: %s", s));
			sButtonText = s.substring(0, s.indexOf("]"));
		}
		// Notes are always shown. The marker is the asterisk string when the template requires
		// notes, and the optional-in-parentheses string otherwise.
		releaseFields.add( new ReleaseField("notes", true,  bNotesReq, bNotesReq, 
				sButtonText, (bNotesReq) ? getString(R.string.asterisk) : getString(R.string.optional_parens)) );
		
		// These fields take the activity, the column name and a caption resource. The last
		// argument is true only for amount, payment and minimum_payment.
		releaseFields.add( new ReleaseField(this, "client", R.string.btn_client, false) );
		releaseFields.add( new ReleaseField(this, "client_project", R.string.btn_client_project, false) );
		releaseFields.add( new ReleaseField(this, "date_start", R.string.btn_date_start, false) );
		releaseFields.add( new ReleaseField(this, "date_end", R.string.btn_date_end, false) );
		releaseFields.add( new ReleaseField(this, "amount", R.string.btn_amount, true) );
		releaseFields.add( new ReleaseField(this, "owed", R.string.btn_owed, false) );
		releaseFields.add( new ReleaseField(this, "terms", R.string.btn_terms, false) );
		releaseFields.add( new ReleaseField(this, "payment", R.string.btn_payment, true) );
		releaseFields.add( new ReleaseField(this, "date_due", R.string.btn_date_due, false) );
		releaseFields.add( new ReleaseField(this, "purpose", R.string.btn_purpose, false) );
		releaseFields.add( new ReleaseField(this, "consideration", R.string.btn_consideration, false) );
		releaseFields.add( new ReleaseField(this, "county", R.string.btn_county, false) );
		releaseFields.add( new ReleaseField(this, "state_of", R.string.btn_state_of, false) );
		releaseFields.add( new ReleaseField(this, "birth_date", R.string.btn_birth_date, false) );
		releaseFields.add( new ReleaseField(this, "date_2", R.string.btn_date_2, false) );
		releaseFields.add( new ReleaseField(this, "date_3", R.string.btn_date_3, false) );
		releaseFields.add( new ReleaseField(this, "date_4", R.string.btn_date_4, false) );
		
		releaseFields.add( new ReleaseField(this, "company_1", R.string.btn_company_1, false) );
		releaseFields.add( new ReleaseField(this, "company_2", R.string.btn_company_2, false) );
		releaseFields.add( new ReleaseField(this, "items", R.string.btn_items, false) );
		releaseFields.add( new ReleaseField(this, "studio", R.string.btn_studio, false) );
		releaseFields.add( new ReleaseField(this, "studio_address", R.string.btn_studio_address, false) );

		releaseFields.add( new ReleaseField(this, "pet_name", R.string.btn_pet_name, false) );
		releaseFields.add( new ReleaseField(this, "pet_description", R.string.btn_pet_description, false) );

		releaseFields.add( new ReleaseField(this, "territory", R.string.btn_territory, false) );
		releaseFields.add( new ReleaseField(this, "percentage", R.string.btn_percentage, false) );
		releaseFields.add( new ReleaseField(this, "minimum_payment", R.string.btn_minimum_payment, true) );
		releaseFields.add( new ReleaseField(this, "image_description", R.string.btn_image_description, false) );

	}

	/**
	 * Saves the tab, the signature pad and the changed and new flags so a recreated activity can
	 * resume where it was.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i(LOG_TAG, "onSaveInstanceState() iCurrentTab=" + iCurrentTab);
		outState.putInt("current_tab", iCurrentTab);
		outState.putString("current_signature_pad", sCurrentSignaturePad);
		outState.putBoolean("doc_changed", boolChanged);
		outState.putBoolean("doc_new", boolNew);
	}
	
	/**
	 * Runs after onCreate on recreation, so the restored boolChanged replaces the false value
	 * onCreate set.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(LOG_TAG, "onRestoreInstanceState()");
		iCurrentTab = savedInstanceState.getInt("current_tab");
		Log.w(LOG_TAG, "-> iCurrentTab=" + iCurrentTab);
		sCurrentSignaturePad = savedInstanceState.getString("current_signature_pad");
		boolChanged = savedInstanceState.getBoolean("doc_changed");
	}
	
	/**
	 * The cursor is re-queried on every resume, so changes written while away are seen. On an
	 * exception the error is logged and the previous cursor stays in use.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.w(LOG_TAG, "onResume() release_id="+rla.iRelease_Id);
		try {
			rla.cursorRelease = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		} catch (Exception ex ) {
			Log.e(LOG_TAG, "onResume() Exception: " + ex.getMessage(), ex);
		}
		final ActionBar actionbar = getSupportActionBar();
		// Re-selecting the saved tab runs its listener again. If it is the signatures tab, the
		// readiness check runs again too.
		actionbar.selectTab(actionbar.getTabAt(iCurrentTab));
	}
	
	/**
	 * Closing and setting the shared cursor to null makes the next instance's onCreate load a
	 * fresh one.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Close any open cursor
		if( rla.cursorRelease!=null)rla.cursorRelease.close();
		rla.cursorRelease=null;
	}
	
	// this is invoked when the back (or menu) buttons presses. But not home or power off button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The BACK case walks up in steps: from any other tab it goes to details first, and it
		// leaves only from the details tab.
		boolean result = true; // true when the key event is consumed here
		// The else-if for SEARCH below pairs with this BACK test, because the inner if has its own
		// else.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			if( getSupportActionBar().getSelectedTab().getPosition() != 0 ) {
				getSupportActionBar().selectTab( getSupportActionBar().getTabAt(0) );
			} 
			else {
				// Are we closing or cancelling a new document
				if ( boolNew && !boolChanged ) {
					// An anonymous subclass is used because AlertDialog's constructors are
					// protected.
					AlertDialog ad = new AlertDialog(activity) {
						@Override
						protected void onCreate(Bundle savedInstanceState) { 
							super.onCreate(savedInstanceState); 
						}
					};
					ad.setIcon(R.drawable.icon);
					ad.setTitle(getString(R.string.save_new_document_title));
					ad.setMessage(Html.fromHtml(getString(R.string.save_new_document_message)));
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							//Keep new document
							finish();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					});
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//Cancel-delete new document
							rla.dbh.getWritableDatabase().execSQL("DELETE FROM releases WHERE release_id=" + rla.iRelease_Id);
							finish();
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
						}
					});
					ad.show();
				}
				else {
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} // boolChanged
			} // TAB[0]
		else if( keyCode==KeyEvent.KEYCODE_SEARCH ) {
			// Returning true consumes SEARCH, so the system search is not started.
			Log.i(LOG_TAG, "onKeyDown() swallowing SEARCH key...");
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	// Create menu handlers
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.release_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Visibility rules, traced: PDF creation is offered unless the document is finalized and
		// already has a PDF, and it is labelled recreate when a PDF exists. Sending, viewing and
		// sharing need a PDF and a tab other than photos. The photo actions appear only on the
		// photos tab (2). Export to contacts needs API 11 or later and a tab other than photos.
		int iTab = getSupportActionBar().getSelectedTab().getPosition();
		//---- Define Visibility Rules For Menu Items ---
		menu.findItem(R.id.menu_create_pdf).setVisible(!boolFinalized || !boolPDFExists);
		menu.findItem(R.id.menu_create_pdf).setTitle((boolPDFExists) ? R.string.menu_recreate_pdf : R.string.menu_create_pdf);
		menu.findItem(R.id.menu_send_pdf).setVisible(iTab!=2 && boolPDFExists);
		menu.findItem(R.id.menu_view_pdf).setVisible(iTab!=2 && boolPDFExists);
		menu.findItem(R.id.menu_share_pdf).setVisible(iTab!=2 && boolPDFExists);
		menu.findItem(R.id.menu_declare_complete).setVisible( !boolFinalized );
		menu.findItem(R.id.menu_rotate_photo_90).setVisible(iTab==2);
		menu.findItem(R.id.menu_rotate_photo_180).setVisible(iTab==2);
		menu.findItem(R.id.menu_rotate_photo_270).setVisible(iTab==2);
		menu.findItem(R.id.menu_import_photo).setVisible(iTab==2);
		menu.findItem(R.id.menu_export_to_contacts).setVisible(iTab!=2 && Build.VERSION.SDK_INT >= 11);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			// Up finishes with the fade animation and then still lets the superclass handle the
			// item.
			case android.R.id.home :
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				ret = super.onOptionsItemSelected(item);
				break;
			case R.id.menu_create_pdf:
				// When items are missing, checkIfReadyToCreatePDF shows them in a dialog and
				// returns false, and no task starts.
				if(checkIfReadyToCreatePDF()){
					setSupportProgressBarVisibility(true);
					PDFTask task = new PDFTask(this);
					// The callback's error string decides the path: a non-empty error shows a
					// dialog offering to send the creation log, while success moves on to the
					// declare-complete prompt. The progress bar is hidden in both cases.
					task.setListener(new PDFTask.PDFTaskDoneListener() {
						public void callback(String sErr, StringBuilder sbLog) {
							if (sErr!=null && sErr.length()>0) {
								RLAlertDialog.RLAD rlad = new RLAlertDialog.RLAD();
								RLAlertDialog ad = new RLAlertDialog(activity, rlad);
								rlad.title = activity.getString(R.string.pdf_error);
								rlad.msg = activity.getString(R.string.error_creating_pdf) + sErr +
										"\n\nFor assistance please email Northwind Apps.";
								rlad.bPositiveText = activity.getString(R.string.send_pdf_error);
								rlad.bPositiveListener = new View.OnClickListener() {
									public void onClick(View v) { 
										sendPDFErrorLog(sbLog);
										ad.dismiss();
									} 
								};
								rlad.bNeutralText = activity.getString(R.string.ok);
								ad.show();
								// Clearing the flag hides the view, send and share actions until a
								// PDF is known to exist again.
								boolPDFExists = false;
							} else {
								askDeclareComplete();
							}
							setSupportProgressBarVisibility(false);
						}
					});
					task.execute();
				}
				break;
			case R.id.menu_share_pdf:
				startActivity(Intent.createChooser(createShareIntent(), getString(R.string.share_pdf)));
				break;
			case R.id.menu_view_pdf:
				viewPDF();
				break;
			case R.id.menu_send_pdf:
				startActivity(Intent.createChooser(makeEmailIntent(this)
						,"Send " + rla.dbh.getStringField("release_tab_text", rla.cursorRelease) + "..."));
				break;
			case R.id.menu_declare_complete:
				askDeclareComplete();
				break;
			case R.id.menu_export_to_contacts:
				Add2Contacts(this, releaseDetailsFragment);
				break;
			case R.id.menu_view_document:
				viewDocument();
				break;
			default:
				ret = super.onOptionsItemSelected(item);
				break;
		} //switch
		return ret;
	} //onOptionsItemSelected
	
	/**
	 * Emails the PDF creation log, headed by the app version details, to the fixed support address
	 * through a chooser.
	 */
	void sendPDFErrorLog(StringBuilder sb) {
		String sSubject = "Northwind Release - PDF Error Log";
		String sBody = Common.getVersionInfo(this);
		sBody += "\n\n *PDF Creation Log follows*\n\n" + sb.toString();
		
		String emailTo = "support@northwind.example";
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
		startActivity(Intent.createChooser(emailIntent,"Email PDF Creation Log to Northwind Apps"));
	}
	
	/**
	 * Offers three choices after a PDF is made. Declare complete marks the record finished and
	 * starts the email. Not yet does nothing. The third button opens the PDF.
	 */
	private void askDeclareComplete() {
		AlertDialog ad = new AlertDialog(activity) {
			@Override
			protected void onCreate(Bundle savedInstanceState) { 
				super.onCreate(savedInstanceState); 
			}
		};
		ad.setIcon(R.drawable.icon);
		ad.setTitle(Html.fromHtml("<font color='#679010'>" + getString(R.string.pdf_created) + "</font>"));
		ad.setMessage(Html.fromHtml(getString(R.string.declare_completed_desc)));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, 
				Html.fromHtml("<font color='#679010'>" + getString(R.string.declare_complete) + "</font>") , 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						boolFinalized = true;
						// Writes the completed status, then re-queries the cursor. The re-query
						// must come first, because makeEmailIntent reads status from that cursor
						// to decide on the draft prefix.
						rla.dbh.putString(activity, "releases", "status", rla.iRelease_Id, "C");
						rla.cursorRelease = rla.dbh.getReleaseCursor(rla.iRelease_Id);
						// After completion the signature pads are switched off through the
						// signatures fragment.
						releaseSignaturesFragment.disEnableButtons();
						Toasted.Toast(activity, getString(R.string.document_declared_complete), Toast.LENGTH_SHORT, false);
						activity.startActivity(Intent.createChooser(makeEmailIntent(activity),
								activity.getString(R.string.send) + " " + rla.dbh.getStringField("release_tab_text", rla.cursorRelease) + "..."));
					} 
				});
		ad.setButton(DialogInterface.BUTTON_NEUTRAL, 
				Html.fromHtml("<font color='#FF7F27'>" + getString(R.string.not_yet) + "</font>") , 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {} 
				});
		
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, 
				Html.fromHtml("<font color='#679010'>" + getString(R.string.menu_view_pdf) + "</font>") , 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						viewPDF();
					} 
				});
		// Buttons exist only after show(); before it getButton returns null. Any failure here is
		// reported as a PDF creation error.
		try {
			ad.show();
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextScaleX(0.9f);
			ad.getButton(DialogInterface.BUTTON_NEUTRAL).setTextScaleX(1.2f);	// Not yet button
			ad.getButton(DialogInterface.BUTTON_NEGATIVE).setTextScaleX(1.4f);	// View PDF
		} catch(Exception e) {
			Toasted.Toast(activity, activity.getString(R.string.error_creating_pdf) + "\n" + e.getLocalizedMessage(), 
							Toast.LENGTH_LONG, true);
			Log.e(LOG_TAG, "Error Creating PDF: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Shares the PDF for the current release as a file URI.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_pdf));
		Uri uri = Uri.fromFile(rla.dbh.pdfFile(rla.iRelease_Id));
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		return shareIntent;
	}
	
	/**
	 * Returns the captions of required fields whose column is empty, each followed by "<br/>". One
	 * more "<br/>" is appended when anything is missing, and the result is empty when the document
	 * is ready. The call order sets the listing order. Example: person and notes missing gives
	 * "P<br/>N<br/><br/>".
	 */
	String checkReadyToSign(boolean bFromCheckCompleted) {
		String sNeeded = "";

		sNeeded += checkIfRequired2Sign("person", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("activity", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("location", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("studio", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("studio_address", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("pet_name", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("pet_description", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("client", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("client_project", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("company_1", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("company_2", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_start", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_end", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_2", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_3", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_4", bFromCheckCompleted);		
		sNeeded += checkIfRequired2Sign("percentage", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("amount", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("owed", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("terms", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("minimum_payment", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("payment", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("date_due", bFromCheckCompleted);		
		sNeeded += checkIfRequired2Sign("purpose", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("consideration", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("county", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("territory", bFromCheckCompleted);

		sNeeded += checkIfRequired2Sign("person_address", bFromCheckCompleted);

		sNeeded += checkIfRequired2Sign("guardian", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("guardian_address", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("items", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("image_description", bFromCheckCompleted);
		sNeeded += checkIfRequired2Sign("notes", bFromCheckCompleted);
		
		if(0 < sNeeded.length()) {
			sNeeded += "<br/>";
		}
		return sNeeded;
	}//checkReadyToSign()	
	
	/**
	 * A field is checked when it is required to sign, or when it is required and the caller is the
	 * full PDF check. A null or empty column yields its caption. An unknown field name yields "".
	 */
	String checkIfRequired2Sign(String sField, boolean bFromCheckCompleted) {
    	ReleaseField rfld = findReleaseField(sField);
    	String sRet = "";
    	if( (rfld!=null) && (rfld.bRequired2Sign || (rfld.bRequired && bFromCheckCompleted)) ) {
    		String sTemp = rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex(sField));
    		if( (null==sTemp) || (0==sTemp.length()) ) {
    			sRet = rfld.sButtonText + "<br/>";
    			Log.w(LOG_TAG, "checkIfRequired2Sign("+sField+") missing!");
    		}
    	}
    	return sRet;
	}
	
	/**
	 * Builds one list of missing items from the field check, contact details, signatures and the
	 * photo. It shows that list and returns true only when the list is empty.
	 */
	boolean checkIfReadyToCreatePDF() {
		// Check that all the signatures and data required are present - show the missing
		// ones if not ready.
		
		String sNeeded = "";
		
		sNeeded += checkReadyToSign(true);
	    
	    // The email is read from the details fragment's text view rather than the cursor. The
	    // label uses the person button when adult and the guardian button otherwise.
	    if(releaseDetailsFragment.tvEmail.getText().length()==0 && bRequireEmail) {
			sNeeded += ( (boolAdult) ? releaseDetailsFragment.btnPerson.getText() : releaseDetailsFragment.btnGuardian.getText()) 
							+ " " + getString(R.string.email_address) + "<br/>";
	    }

	    // The address entry is skipped if the same label is already listed. The else branch then
	    // requires at least one of email, address or phone, so an empty address can add that entry
	    // as well.
	    if( releaseDetailsFragment.tvAddress.getText().length()==0 && bRequireAddress && 
	    		!sNeeded.contains((boolAdult ? releaseDetailsFragment.btnPerson.getText() : releaseDetailsFragment.btnGuardian.getText())
	    				+ " " + getString(R.string.address) + "<br/>") ) {
	    	sNeeded += ( (boolAdult) ? releaseDetailsFragment.btnPerson.getText() : releaseDetailsFragment.btnGuardian.getText()) 
	    					+ " " + getString(R.string.address) + "<br/>";
	    } else {
	    		//either email,address or phone needed, one of them
	    	if( releaseDetailsFragment.tvEmail.getText().length()==0 && releaseDetailsFragment.tvAddress.getText().length()==0 
	    			&& releaseDetailsFragment.tvPhone.getText().length()==0 ) {
				sNeeded += ( (boolAdult) ? releaseDetailsFragment.btnPerson.getText() : releaseDetailsFragment.btnGuardian.getText()) 
								+ " " + getString(R.string.address_phone_or_email) + "<br/>";
	    	}
	    }
	    
	    // Each required signature counts as missing while its column is null.
	    if( boolPersonSignatureRequired && 	rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("signature_person")) ) {
	    	sNeeded += releaseDetailsFragment.btnPerson.getText() + " " + getString(R.string.signature) + "<br/>";
	    }
	    if( boolGuardianSignatureRequired && rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("signature_guardian")) ) {
	    	sNeeded += releaseDetailsFragment.btnGuardian.getText() + " " + getString(R.string.signature) + "<br/>";
	    }
	    if( boolWitnessRequired && 	rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("signature_witness")) ) {
	    	sNeeded += getString(R.string.signature_witness) + "<br/>";
	    }
	    if( boolRepresentativeSignatureRequired && rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("signature_representative")) ) {
	    	sNeeded += sRepresentativeTitle + " " + getString(R.string.signature) + "<br/>";
	    }
	    
	    // A reference photo is demanded only when require_photo is exactly 1 and no photo is
	    // stored.
	    if( rla.cursorRelease.isNull(rla.cursorRelease.getColumnIndex("photo")) && 
	    		rla.cursorRelease.getInt(rla.cursorRelease.getColumnIndex("require_photo")) == 1 ) {
	    	sNeeded += getString(R.string.reference_photo_required) + "<br/>";
	    }
	    
	    if(sNeeded.length()>0) {
	    	// Cuts the trailing "<br/>", which is five characters. The extra "<br/>" from
	    	// checkReadyToSign stays as a blank line between the field list and the items below
	    	// it.
	    	sNeeded = sNeeded.substring(0, sNeeded.length()-5 );//drop the last <br/>
	    	Common.SimpleAlertDialog(activity, R.string.incomplete, 
	    			getString(R.string.following_items_are_required_before) + "<br/><br/><b><i>" + sNeeded + "</i></b>", true);
	    }
	    return (sNeeded.length()==0);
 	}//checkIfReadyToCreatePDF()

	/**
	 * Returns false only when no PDF file exists. When no viewer app is installed it shows a toast
	 * and still returns true.
	 */
	boolean viewPDF() {
		boolean bViewed = true;
		File file = rla.dbh.pdfFile(rla.iRelease_Id);
		if( file.exists() ) {
			Uri path = Uri.fromFile(file);
			Log.i(LOG_TAG, "viewPDF() " + path.getPath());			
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toasted.Toast(activity, getString(R.string.no_pdf_reader_installed), Toast.LENGTH_LONG, true);
				Log.e(LOG_TAG, "No Application available to view PDF.");
			}
		} else {
			Toasted.Toast(activity, getString(R.string.pdf_does_not_exist), Toast.LENGTH_SHORT, false);
			bViewed = false;
		}
		return bViewed;
	} //viewPDF()
	
	/**
	 * Routes the result by the bundle's "fragment" value, which must equal "details" or
	 * "signature" exactly. A null bundle or a missing key is ignored.
	 */
	@Override
	public void onFinishDialogX(Bundle b) {
		Log.w(LOG_TAG, "As expected...passed through Release.onFinishDialogX");
		if( (b!=null) && (b.getString("fragment")!=null) ) {
			if( b.getString("fragment").matches("details") ) {
				releaseDetailsFragment.onFinishDialogX(b);
			} else if( b.getString("fragment").matches("signature") ) {
				releaseSignaturesFragment.onFinishDialogX(b);
			} else {
				Log.e(LOG_TAG, "NOT FOR details or signature fragments!");
			}
		}
	}
	
	/**
	 * Sends the merged document to DocumentViewer. VIEW mode makes replaceIfNotEmpty wrap each
	 * filled value in bold italics.
	 */
	void viewDocument() {
		Intent intentViewer = new Intent(activity, DocumentViewer.class);
		
		intentViewer.putExtra("title", rla.dbh.getStringField("release_title", rla.cursorRelease));
		intentViewer.putExtra("person", releaseDetailsFragment.tvPerson.getText().toString());

		intentViewer.putExtra("text", mergeTemplateFields(
				rla.cursorRelease.getString(rla.cursorRelease.getColumnIndex("release_text")), "VIEW", rla.dbh, rla.cursorRelease));
		
		startActivity(intentViewer);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * One listener per tab, holding that tab's fragment. Selecting a tab replaces the container's
	 * content and unselecting removes it, so only one of the three fragments is attached at a
	 * time.
	 */
	class tabListener implements ActionBar.TabListener {
		public Fragment fragment;
		public tabListener(Fragment fragment) { this.fragment = fragment; }
		
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }
		
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			boolean bOK = true;
			// The position is stored before the check so saved state matches the tab chosen. The
			// runnable below sets it back to 0 when the signatures tab is refused.
			iCurrentTab = tab.getPosition();
			if( iCurrentTab==1 ) { // Signatures requested...
				// Only the fields required to sign are checked here, not the full PDF list.
				String sOops = checkReadyToSign(false);
				if( sOops.length()>0 ) {
					bOK = false; // Cancel showing Signatures fragment
					AlertDialog ad = new AlertDialog(activity) {
						@Override
						protected void onCreate(Bundle savedInstanceState) { 
							super.onCreate(savedInstanceState); 
						}
					};
					ad.setIcon(R.drawable.icon);
					ad.setTitle(R.string.signature_pad);
					// The missing captions are inserted into the resource message and rendered as
					// HTML, so their "<br/>" tags become line breaks.
					ad.setMessage(Html.fromHtml(String.format(getString(R.string.signature_pad_unavailable), sOops)));
					ad.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {} 
					});
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.view_document), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							viewDocument();
						} 
					});
					ad.show();
					// Switch back to the details tab shortly after this selection completes
					Handler handler = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							getSupportActionBar().selectTab( getSupportActionBar().getTabAt(0) );
							iCurrentTab=0;
						}
					};
					// Posted 10 ms later on the main thread rather than called now, so the tab
					// change happens after this selection callback returns.
					handler.postDelayed(r, 10);
				}
			}
			// When refused, the signatures fragment is not added. The container stays without
			// content until the details tab's listener replaces it.
			if( bOK ) {
				ft.replace(R.id.fragment_container, fragment);
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Log.i(LOG_TAG, "onTabUnselected(" + tab.getPosition() + ")");
			ft.remove(fragment);
		}
	}
	
	/**
	 * Builds the send intent for the current PDF from the shared cursor and default preferences.
	 * Empty subject and body preferences fall back to generated text. Mail goes to the person's
	 * email for adults and the guardian's for minors. The blind copy goes to repository_email, or
	 * business_email when that preference is empty.
	 */
	public static Intent makeEmailIntent(ReleaseActivity releaseActivity) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(releaseActivity);
		Cursor c = releaseActivity.rla.cursorRelease;
		File file = releaseActivity.rla.dbh.pdfFile(releaseActivity.rla.iRelease_Id);
		Log.i(LOG_TAG, "makeEmailIntent() " + file.getPath());
		String sDocumentTitle = c.getString(c.getColumnIndex("release_title"));
		String sPerson = c.getString(c.getColumnIndex("person"));
		ArrayList<String> filePaths = new ArrayList<String>();
		filePaths.add(file.getPath());
		
		String sSubject = preferences.getString("email_subject", "");
		// Example: business_name "B", title "T" and person "P" give the subject "B * T * P".
		if( sSubject.length()==0 ) {
			sSubject=preferences.getString("business_name", "")
					+ " * " + sDocumentTitle + " * " + sPerson;
		}
			
		String sBody = preferences.getString("email_body", "");
		if( sBody.length()==0 ) {
			sBody = 
				releaseActivity.getString(R.string.email_body_1) +
				sDocumentTitle + releaseActivity.getString(R.string.email_body_2) +
				releaseActivity.getString(R.string.thank_you) + "\n\n" +
				preferences.getString("representative", "") + "\n" + 
				preferences.getString("business_name", "") + "\n" +
				preferences.getString("business_phone", "") + "\n" + 
				preferences.getString("business_address", "") + "\n\n" +
				preferences.getString("business_blurb", "");
		}
		
		boolean boolAdult = c.getString(c.getColumnIndex("adult_minor")).equalsIgnoreCase("adult");
		// A status equal to "C" means completed. Any other status adds the draft prefix to both
		// the subject and the body below.
		boolean boolComplete = c.getString(c.getColumnIndex("status"))
				.matches("C");
		String emailTo = c.getString(c.getColumnIndex(boolAdult ? "person_email" : "guardian_email"));
		String emailCC = "";
		String emailBCC = preferences.getString("repository_email", "");
		if(emailBCC.length()==0) {
			emailBCC = preferences.getString("business_email", "");
		}
		// SEND_MULTIPLE with a list of attachment URIs; the list holds the one PDF path.
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailTo });
		if(emailCC.length()>0) {
			emailIntent.putExtra(Intent.EXTRA_CC, new String[] { emailCC });
		}
		if(emailBCC.length()>0) {
			emailIntent.putExtra(Intent.EXTRA_BCC, new String[] { emailBCC });
		}		
		// Prepend DRAFT to subject and body for documents not completed
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, 
				(((boolComplete) ? "" : releaseActivity.getString(R.string.draft_w_parens)) + sSubject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, 
				(((boolComplete) ? "" : releaseActivity.getString(R.string.draft_w_parens)) + sBody));
		// Add attachments
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String attachment : filePaths) { 
			File fileIn = new File(attachment);
			Uri u = Uri.fromFile(fileIn);
			uris.add(u);
		}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return emailIntent;
	} // makeEmailIntent()

	/**
	 * Fills each placeholder in turn with a cursor or settings value. replaceIfNotEmpty leaves a
	 * placeholder untouched when its value is empty. Replacements run in order on the text
	 * produced by the step before, so a later step sees what earlier steps wrote.
	 */
	String mergeTemplateFields(String sTemplate, String sMode,
			DatabaseHelper dbh, Cursor cursorRelease) {
		//Basic replacements...
		sTemplate = replaceIfNotEmpty(sTemplate, "date", 
				dbh.getStringField("date_start", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_start", 
				dbh.getStringField("date_start", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_end", 
				dbh.getStringField("date_end", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_2", 
				dbh.getStringField("date_2", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_3", 
				dbh.getStringField("date_3", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_4", 
				dbh.getStringField("date_4", cursorRelease), sMode);

		sTemplate = replaceIfNotEmpty(sTemplate, "document", 
				dbh.getStringField("release_tab_text", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "business", rla.sBusinessName, sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "business_name", rla.sBusinessName, sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "business_phone", rla.sBusinessPhone, sMode);
		// Newlines become comma separators, so "1 A St\nTown" is inserted as "1 A St, Town".
		sTemplate = replaceIfNotEmpty(sTemplate, "business_address", rla.sBusinessAddress.replaceAll("\n", ", "), sMode);
		// The placeholder name is the lowercased representative title. Example: the title
		// "Photographer" fills the photographer field, and the title NONE produces the field name
		// "none".
		sTemplate = replaceIfNotEmpty(sTemplate, "" + sRepresentativeTitle.toLowerCase(), sRepresentativeName, sMode);
		
		sTemplate = replaceIfNotEmpty(sTemplate, "photographer", sRepresentativeName, sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "representative", sRepresentativeName, sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "operator", sRepresentativeName, sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "lender", sRepresentativeName, sMode);

		boolean boolAdult = cursorRelease.getString(cursorRelease.getColumnIndex("adult_minor"))
								.equalsIgnoreCase("adult");
		String sPerson = dbh.getStringField("person", cursorRelease);
		String sPersonPhone = dbh.getStringField("person_phone", cursorRelease);
		String sPersonAddress = dbh.getStringField("person_address", cursorRelease).replaceAll("\n", ", ");
		String sPersonEmail = dbh.getStringField("person_email", cursorRelease);
		
		if( !boolAdult ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "child", sPerson, sMode);
		}
		
		//---------- adult_minor
		if( sTemplate.contains("[person") ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "person", sPerson, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "person_phone", sPersonPhone, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "person_address", sPersonAddress, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "person_email", sPersonEmail, sMode);
		}
		if( sTemplate.contains("[model") ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "model", sPerson, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "model_phone", sPersonPhone, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "model_address", sPersonAddress, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "model_email", sPersonEmail, sMode);
		}
		if( sTemplate.contains("[participant") ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "participant", sPerson, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "participant_phone", sPersonPhone, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "participant_address", sPersonAddress, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "participant_email", sPersonEmail, sMode);
		}
		if( sTemplate.contains("[guardian") ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "guardian", dbh.getStringField("guardian", cursorRelease), sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "guardian_phone", dbh.getStringField("guardian_phone", cursorRelease), sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "guardian_address", dbh.getStringField("guardian_address", cursorRelease).replaceAll("\n", ", "), sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "guardian_email", dbh.getStringField("guardian_email", cursorRelease), sMode);
		}
		if( sTemplate.contains("[signer") ) {
			// The signer is the person for adults and the guardian for minors.
			sTemplate = replaceIfNotEmpty(sTemplate, "signer", (boolAdult) ? sPerson : dbh.getStringField("guardian", cursorRelease), sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "signer_phone", sPersonPhone, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "signer_address", sPersonAddress, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "signer_email", sPersonEmail, sMode);
		}
		//---------
		sTemplate = replaceIfNotEmpty(sTemplate, "" + dbh.getStringField("release_subject_text", cursorRelease).toLowerCase(), sPerson, sMode);		
		sTemplate = replaceIfNotEmpty(sTemplate, "birth_date", dbh.getStringField("person_birth", cursorRelease), sMode);

		String sActivity = dbh.getStringField("activity", cursorRelease);
		// The activity value fills all six placeholder names listed here. None of them is touched
		// when the value is empty.
		if( sActivity.length()>0 ) {
			sTemplate = replaceIfNotEmpty(sTemplate, "shoot", sActivity, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "activity", sActivity, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "subject", sActivity, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "product", sActivity, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "property", sActivity, sMode);
			sTemplate = replaceIfNotEmpty(sTemplate, "recipient", sActivity, sMode);
		}
		sTemplate = replaceIfNotEmpty(sTemplate, "pet_name", dbh.getStringField("pet_name", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "pet_description", dbh.getStringField("pet_description", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "location", dbh.getStringField("location", cursorRelease), sMode);

		sTemplate = replaceIfNotEmpty(sTemplate, "company_1", dbh.getStringField("company_1", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "company_2", dbh.getStringField("company_2", cursorRelease), sMode);
		
		sTemplate = replaceIfNotEmpty(sTemplate, "studio", dbh.getStringField("studio", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "studio_address", dbh.getStringField("studio_address", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "items", dbh.getStringField("items", cursorRelease), sMode);

		String sAmount = dbh.getStringField("amount", cursorRelease);
		if (0 < sAmount.length()) {
			// The currency symbol is added only to the plain amount. The word form converts the
			// raw amount without the symbol.
			sTemplate = replaceIfNotEmpty(sTemplate, "amount", getCurrency() + sAmount, sMode);
			if(sTemplate.contains("[amount_words")) {
				sAmount = AmountToWords.convertDollarAmount(sAmount);
				if(sTemplate.contains("[amount_words:UC]")) {
					sTemplate = replaceIfNotEmpty(sTemplate, "amount_words:UC", sAmount, sMode);
					// Upper-casing covers the whole text merged so far, including placeholder
					// names not yet filled. Whether later fields still match depends on the case
					// sensitivity of the regex_field resources. The LC branch below lowercases the
					// text in the same way.
					sTemplate = sTemplate.toUpperCase();
				} else if(sTemplate.contains("[amount_words:LC]")) {
					sTemplate = replaceIfNotEmpty(sTemplate, "amount_words:LC", sAmount, sMode);
					sTemplate = sTemplate.toLowerCase();
				} else {
					sTemplate = replaceIfNotEmpty(sTemplate, "amount_words", sAmount, sMode);
				}
			}
		}
		sTemplate = replaceIfNotEmpty(sTemplate, "percentage", dbh.getStringField("percentage", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "owed", getCurrencyField("owed", dbh, cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "terms", dbh.getStringField("terms", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "payment", getCurrencyField("payment", dbh, cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "minimum_payment", getCurrencyField("minimum_payment", dbh, cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "date_due", dbh.getStringField("date_due", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "territory", dbh.getStringField("territory", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "county", dbh.getStringField("county", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "client", dbh.getStringField("client", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "client_project", dbh.getStringField("client_project", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "purpose", dbh.getStringField("purpose", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "consideration", dbh.getStringField("consideration", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "image_description", dbh.getStringField("image_description", cursorRelease), sMode);
		sTemplate = replaceIfNotEmpty(sTemplate, "notes", dbh.getStringField("notes", cursorRelease), sMode);
		
		String sState;
		// For the state placeholder, the business address is split on newlines, commas and spaces,
		// and the tokens are scanned from last to first. The first token is never checked, because
		// the loop stops at x>0. The first two-letter token decides, even when it matches no known
		// state code (then [state_of] is left unfilled), and the loop ends there.
		if(0 < rla.sBusinessAddress.length() ) {
			if( sTemplate.contains("[state_of]") || sTemplate.contains("[state_of:") ) {
				sState = rla.sBusinessAddress.trim().toUpperCase(Locale.US);
				// Trace: "A St\nTown, XY 12345" becomes "A,ST,,TOWN,,XY,12345". Scanning back
				// skips "12345", takes "XY" and looks it up. "ST" is never reached, and the empty
				// tokens have length 0.
				sState = sState.replaceAll("\n",", ").trim().replaceAll(" ",",");
				String[] sTokens = sState.trim().split(",");
				Log.i(LOG_TAG, "Processing address for [state_of] "  + sState);
				// Scan the address backwards for a two letter state code
				for(int x=sTokens.length-1; x>0; x--) {
					if( 2 == sTokens[x].length() ) {
						Log.i(LOG_TAG, "found..." + sTokens[x]);
						sState = "";
						StateHelper sh = new StateHelper();
						List<StateHelper.State> sl = sh.getAllStates();
						for( StateHelper.State s1 : sl ) {
							if(s1.getCode().equalsIgnoreCase(sTokens[x])) {
								sState = s1.getName();
								break;
							}
						}
						if(0 < sState.length() ) {
							sState = "State Of " + sState;
							Log.i(LOG_TAG, sState);
							sTemplate = replaceIfNotEmpty(sTemplate, "state_of", sState, sMode);
						}
						break;
					}
				}
			}
		}
		return sTemplate;
	} // mergeTemplateFields()
	
	/**
	 * The symbol comes from the application settings held on rla.
	 */
	private String getCurrency() {
		// replaceIfNotEmpty quotes its replacement, so the symbol is returned as it is.
		return rla.sCurrency;
	}//getCurrency()

	private String getCurrencyField(String field, DatabaseHelper dbh, Cursor cursorRelease) {
		// An empty amount gets no currency symbol, so its placeholder stays in place.
		String s = dbh.getStringField(field, cursorRelease);
		return s.isEmpty() ? "" : getCurrency() + s;
	}//getCurrencyField()
	
	/**
	 * First tests the general pattern for the field. On a match it wraps the value in bold italics
	 * for the VIEW and PDF modes, then replaces every match of the no-caption pattern and then of
	 * the with-caption pattern. The second search runs on text the first replacement already
	 * changed.
	 */
	private String replaceIfNotEmpty(String original, String field,
			String replace, String sMode) {
		// Replace field only if string value of replace is NOT EMPTY.
		// If string value is empty return the original string
		String regex, regexNC, regexWC;
		if (!replace.isEmpty()) {
			regex = String.format(getString(R.string.regex_field_either), field);
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(original);
			if( matcher.find() ) {
				// Found this field, do the replacement for NC and WC variations
				if (sMode.equals("VIEW") || sMode.equals("PDF")) {
					replace = "<b><i>" + replace + "</i></b>";
				}
				regexNC = String.format(getString(R.string.regex_field_no_caption), field);
				Pattern patternNC = Pattern.compile(regexNC);
				Matcher matcherNC = patternNC.matcher(original);
				if( matcherNC.find() ) {
					// quoteReplacement keeps "$" and "\" literal. Example: the value "$50" would
					// otherwise be read as a reference to group 5.
					original = original.replaceAll(regexNC, Matcher.quoteReplacement(replace));
				}
					
				regexWC = String.format(getString(R.string.regex_field_w_caption), field);
				Pattern patternWC = Pattern.compile(regexWC);
				Matcher matcherWC = patternWC.matcher(original);
				if( matcherWC.find() ) {
					original = original.replaceAll(regexWC, Matcher.quoteReplacement(replace));
				}
			} 
		}
		return original;
	}
	
	/**
	 * Asks first, then opens the contacts insert-or-edit screen. The details fragment's name,
	 * email, phone and address are read when OK is pressed. Cancel does nothing.
	 */
	static void Add2Contacts(Activity activity, ReleaseDetailsFragment rdf) {
		AlertDialog ad = new AlertDialog(activity) {
			@Override
			protected void onCreate(Bundle savedInstanceState) { 
				super.onCreate(savedInstanceState); 
			}
		};
		ad.setIcon(R.drawable.icon);
		ad.setTitle(R.string.save_to_contacts_title);
		ad.setMessage(Html.fromHtml(activity.getString(R.string.save_to_contacts_message)));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The extras use the contacts insert keys name, email, phone and postal, filled
				// from the text views as shown.
				Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intent.setType("vnd.android.cursor.item/contact");
				intent.putExtra("name", rdf.tvPerson.getText());
				intent.putExtra("email", rdf.tvEmail.getText());
				intent.putExtra("phone", rdf.tvPhone.getText());
				intent.putExtra("postal", rdf.tvAddress.getText());
				// finishActivityOnSaveCompleted set to true closes the
				// edit page when done
				intent.putExtra("finishActivityOnSaveCompleted", true);
				activity.startActivity(intent);
			}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			} // Don't do anything, just cancel
		});
		ad.show();
	} // Add2Contacts()

} // Class Release
