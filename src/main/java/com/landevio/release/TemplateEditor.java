/*
 * Creates, edits or duplicates one row of the templates table, chosen by the "mode" and
 * "template_id" extras. onCreate fills the form from the stored row in EDIT and DUPLICATE mode, or
 * from string defaults otherwise. A delayed UpdateMenu run then attaches the text watchers and
 * resets the dirty flag, so filling the form does not count as an edit. Every widget listener
 * funnels into setChanged, which stores bChanged and rebuilds the options menu, so the save item
 * shows only while there are unsaved edits. SaveTemplate writes the form back: it updates the row
 * in EDIT mode and inserts a row with a new id otherwise, after which the mode becomes EDIT. The
 * body text and the PDF header image are chosen in other activities, and both come back through
 * onActivityResult.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * The activity is its own click listener for the five radio buttons and the two header-image
 * buttons. It is also its own item-selected listener for all six spinners.
 */
public class TemplateEditor extends ActionBarActivity implements View.OnClickListener,
																 AdapterView.OnItemSelectedListener
{
    final static String LOG_TAG = "TemplateEditor";
    /**
     * Request code for the body-text editor. The onActivityResult switch also uses
     * Common.PICK_IMAGE and Common.PICK_FILE as case labels, so as constants in one switch they
     * must all differ from this value.
     */
    public final static int EDIT_TEMPLATE_TEXT      = 1;

    /**
     * Body text of the template, held here rather than in a widget. It starts as the
     * R.string.i_person text, is replaced by t_text on load and by the body-text editor's result,
     * and is written back as t_text.
     */
    String              sTemplateText;
    /**
     * One shared watcher for every EditText. It is attached only in UpdateMenu.run, so the setText
     * calls in onCreate do not mark the form changed.
     */
    TextWatcher         tw;

    String              sPDFHeaderPath = "";

    TextView            tvPDFHeaderPath;
    ImageView           ivPDFHeaderImage;
    Button              btnSelectPDFHeaderImage, btnRemovePDFHeaderImage;

    /**
     * Application object supplying the bold typeface, the database helper and its data path.
     */
    RLApplication       rl;

    CheckBox            cbHideActivity, cbHideLocation, cbHidePerson,   cbHideWitness, cbRequirePhoto;
    RadioButton         rbAdult,        rbMinor,        rbAskAdultMinor, rbSingleDate, rbRangeOfDates;
    EditText            etTitle, etDescription, etDefaultPurpose, etDefaultConsideration,
                        etPersonHasReadText, etPersonOver18Text,
                        etGuardianHasReadText, etGuardianHasLegalText,
                        etWitnessHasReadText, etRepresentativeIsLegal,
                        etFooter;
    Spinner             spinnerPageSize, spinnerRepresentativeRole, spinnerFontSize, spinnerDocType,
                        spinnerPersonButtonText, spinnerActivityButtonText;
    Button              btnEdit;
    TextView            tvActivityButtonText;

    Activity            activity = this;

    /**
     * Opened only in EDIT or DUPLICATE mode and kept open until onDestroy.
     */
    Cursor              cursorTemplates = null;
    /**
     * EDIT updates the row of iTemplate_Id. DUPLICATE loads a row but saves it as a new one. Any
     * other value starts a blank template. matches() with these plain words acts as an exact
     * comparison.
     */
    String              sMode = "";
    /**
     * Stays -1 until an existing row's id arrives in the intent or SaveTemplate assigns a new id.
     */
    int                 iTemplate_Id = -1;
    /**
     * True while there are unsaved edits. It controls the save menu item and whether leaving the
     * screen asks to save.
     */
    boolean             bChanged = false;
    /**
     * Runs the delayed UpdateMenu on the main thread.
     */
    Handler             handler = new Handler();


    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Get the mode and template id
        Intent i = getIntent();
        sMode = i.getStringExtra( "mode" );
        Log.i( LOG_TAG, "TemplateEditor() onCreate() " + sMode );
        // -1 when the caller sends no id, as for a new template.
        iTemplate_Id = i.getIntExtra( "template_id", -1 );

        rl = (RLApplication) getApplication();

        setContentView( R.layout.activity_template_editor );

        ActionBar actionbar = getSupportActionBar();
        // Standard navigation with the home button shown as Up. A press arrives in
        // onOptionsItemSelected as android.R.id.home.
        actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionbar.setHomeButtonEnabled( true );
        actionbar.setDisplayHomeAsUpEnabled( true );

        tw = new TextWatcher() {
                @Override public void afterTextChanged(Editable s) {}
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    setChanged( true );
                }
            };

        // Starting body text for a new template; EDIT and DUPLICATE overwrite it below.
        sTemplateText = getString( R.string.i_person );

        ( (TextView) findViewById( R.id.tvTitle )).setTypeface( rl.faceBold );
        etTitle = (EditText) findViewById( R.id.etTitle );
        ( (TextView) findViewById( R.id.tvDescription )).setTypeface( rl.faceBold );
        etDescription = (EditText) findViewById( R.id.etDescription );

        ( (TextView) findViewById( R.id.tvBodyText )).setTypeface( rl.faceBold );

        ( (TextView) findViewById( R.id.tvDefaults )).setTypeface( rl.faceBold );

        ( (TextView) findViewById( R.id.tvSignatureCheckboxes )).setTypeface( rl.faceBold );

        TextView tv = ( (TextView) findViewById( R.id.tvAdultMinor ) );
        tv.setTypeface( rl.faceBold );

        rbAdult = (RadioButton) findViewById( R.id.rbAdult );
        rbAdult.setTypeface( rl.faceBold );
        rbMinor = (RadioButton) findViewById( R.id.rbMinor );
        rbMinor.setTypeface( rl.faceBold );
        rbAskAdultMinor = (RadioButton) findViewById( R.id.rbAskAdultMinor );
        rbAskAdultMinor.setTypeface( rl.faceBold );

        tv = ( (TextView) findViewById( R.id.tvRangeOfDates ) );
        tv.setTypeface( rl.faceBold );

        rbSingleDate = (RadioButton) findViewById( R.id.rbSingleDate);
        rbSingleDate.setTypeface( rl.faceBold );
        rbRangeOfDates = (RadioButton)findViewById( R.id.rbRangeOfDates );
        rbRangeOfDates.setTypeface( rl.faceBold );

        // Activity Button Text spinner
		tvActivityButtonText = ( (TextView) findViewById( R.id.tvActivityButtonText ) );
		tvActivityButtonText.setTypeface( rl.faceBold );

		// Each spinner below is filled from a string array. Each is later selected by matching the
		// stored text against those entries, so a stored value must equal an entry's text exactly
		// to be found.
		spinnerActivityButtonText = ( (Spinner) findViewById( R.id.spinnerActivityButtonText ) );
		String[] arrayABT = getResources().getStringArray( R.array.entries_activity_button );
		ArrayAdapter<String> adapterABT = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, arrayABT );
		adapterABT.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
		spinnerActivityButtonText.setAdapter( adapterABT );

        // Representative Title Text spinner
        ( (TextView) findViewById( R.id.tvRepresentativeTitle ) ).setTypeface( rl.faceBold );

        spinnerRepresentativeRole = ( (Spinner) findViewById( R.id.spinnerRepresentativeTitle ) );
        String[] arrayRT = getResources().getStringArray( R.array.entries_representative_role );
        ArrayAdapter<String> adapterRT = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, arrayRT );
        adapterRT.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
        spinnerRepresentativeRole.setAdapter( adapterRT );

        // Document (tab) Text spinner
        ( (TextView) findViewById( R.id.tvDocType ) ).setTypeface( rl.faceBold );

        spinnerDocType = ( (Spinner) findViewById( R.id.spinnerDocType ) );
        String[] arrayRTT = getResources().getStringArray( R.array.entries_document_type );
        ArrayAdapter<String> adapterRTT = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, arrayRTT );
        adapterRTT.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
        spinnerDocType.setAdapter( adapterRTT );

        // Person Button Text spinner
        ( (TextView) findViewById( R.id.tvPersonButtonText ) ).setTypeface( rl.faceBold );

        spinnerPersonButtonText = ( (Spinner) findViewById( R.id.spinnerPersonButtonText ) );
        String[] arrayPBT = getResources().getStringArray( R.array.entries_person_button );
        ArrayAdapter<String> adapterPBT = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, arrayPBT );
        adapterPBT.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
        spinnerPersonButtonText.setAdapter( adapterPBT );

        ( (TextView) findViewById( R.id.tvDefaultPurpose ) ).setTypeface( rl.faceBold );
        etDefaultPurpose = (EditText) findViewById( R.id.etDefaultPurpose );

        ( (TextView) findViewById( R.id.tvDefaultConsideration ) ).setTypeface( rl.faceBold );
        etDefaultConsideration = (EditText) findViewById( R.id.etDefaultConsideration );

        ( (TextView) findViewById( R.id.tvPersonHasReadText ) ).setTypeface( rl.faceBold );
        etPersonHasReadText = (EditText) findViewById( R.id.etPersonHasReadText );

        ( (TextView) findViewById( R.id.tvHideLocation ) ).setTypeface( rl.faceBold );

        ( (TextView) findViewById( R.id.tvPersonOver18Text ) ).setTypeface( rl.faceBold );
        etPersonOver18Text = (EditText) findViewById( R.id.etPersonOver18Text );

        ( (TextView) findViewById( R.id.tvGuardianHasReadText ) ).setTypeface( rl.faceBold );
        etGuardianHasReadText = (EditText) findViewById( R.id.etGuardianHasReadText );

        ( (TextView) findViewById( R.id.tvGuardianHasLegalText ) ).setTypeface( rl.faceBold );
        etGuardianHasLegalText = (EditText) findViewById( R.id.etGuardianHasLegalText );

        ( (TextView) findViewById( R.id.tvWitnessHasWitnessed ) ).setTypeface( rl.faceBold );
        etWitnessHasReadText = (EditText) findViewById( R.id.etWitnessHasWitnessed );

        ( (TextView) findViewById( R.id.tvRepresentativeIsLegal ) ).setTypeface( rl.faceBold );
        etRepresentativeIsLegal = (EditText) findViewById( R.id.etRepresentativeIsLegal );

        ( (TextView) findViewById( R.id.tvFooter ) ).setTypeface( rl.faceBold );
        etFooter = (EditText) findViewById( R.id.etFooter );

        ( (TextView) findViewById( R.id.tvFontSize ) ).setTypeface( rl.faceBold );
        spinnerFontSize = (Spinner) findViewById( R.id.spinnerFontSize );
        String array[] = getResources().getStringArray( R.array.entries_font_size );
        ArrayAdapter<String> adapter = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, array);
        adapter.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
        spinnerFontSize.setAdapter( adapter );

        ( (TextView) findViewById( R.id.tvPageSize ) ).setTypeface( rl.faceBold );
        spinnerPageSize = (Spinner) findViewById( R.id.spinnerPageSize );
        String arrayPS[] = getResources().getStringArray( R.array.entries_page_size );
        ArrayAdapter<String> adapterPS = new ArrayAdapter<String>( this, R.layout.simple_spinner_item, arrayPS);
        adapterPS.setDropDownViewResource( R.layout.spinner_dropdown_item_grey );
        spinnerPageSize.setAdapter( adapterPS );

        btnEdit = (Button) findViewById( R.id.btnEdit );
        btnEdit.setTypeface( rl.faceBold );
        // Opens the body-text editor with the current title and text. The edited text comes back
        // under "text" in onActivityResult with EDIT_TEMPLATE_TEXT.
        btnEdit.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					Intent i = new Intent( activity, TemplateTextEditorActivity.class );
					i.putExtra( "title", etTitle.getText().toString() );
					i.putExtra( "text", sTemplateText );
					startActivityForResult( i, EDIT_TEMPLATE_TEXT );
					overridePendingTransition( 0, R.anim.fade_out );
				}
			} );

        // Flag defaults for a new template. The database holds these as integers, and only the
        // value 1 checks a box.
        int iHideActivity   = 0;
        int iHideLocation   = 0;
        int iHidePerson     = 0;
        int iHideWitness    = 0;
        int iRequirePhoto   = 0;
        if (sMode.matches( "EDIT" ) || sMode.matches( "DUPLICATE" ) ) {
            // Loads the row for the id. iTemplate_Id is an int, so concatenating it yields a plain
            // numeric literal in the SQL.
            cursorTemplates = rl.dbh.getWritableDatabase().rawQuery( "SELECT * FROM templates WHERE template_id=" + iTemplate_Id, null );
            cursorTemplates.moveToFirst();
            etTitle.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_title" ) ) );
            etDescription.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_description" ) ) );
            sTemplateText = cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_text" ) );
            // Default Consideration:
            etDefaultConsideration.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "default_consideration" ) ) );
            // Default Purpose:
            etDefaultPurpose.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "default_purpose" ) ) );
            etPersonHasReadText.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "person_cb_1_text" ) ) );
            etPersonOver18Text.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "person_cb_2_text" ) ) );
            etGuardianHasReadText.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "guardian_cb_1_text" ) ) );
            etGuardianHasLegalText.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "guardian_cb_2_text" ) ) );
            etWitnessHasReadText.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "witness_cb_1_text" ) ) );
            etRepresentativeIsLegal.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "representative_cb_1_text" ) ) );
            etFooter.setText( cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_footer" ) ) );
            // Activity Button Text
            String sActivityText = cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_activity_text" ) );
            // A null column is looked up as the empty string. A value found in the array selects
            // that entry; for example, a stored t_activity_text equal to the array's third entry
            // selects position 2.
            spinnerActivityButtonText.setSelection( adapterABT.getPosition( ( sActivityText == null ) ? "" : sActivityText ) );
            // Doc Type
            String sTabText = cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_tab_text" ) );
            spinnerDocType.setSelection( adapterRTT.getPosition( ( sTabText == null ) ? "" : sTabText ) );
            // person button text
            String sSubjectText = cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_subject_text" ) );
            spinnerPersonButtonText.setSelection( adapterPBT.getPosition( ( sSubjectText == null ) ? "" : sSubjectText ) );
            // Representative Title spinner
            String sRepTitle = cursorTemplates.getString( cursorTemplates.getColumnIndex( "representative_title" ) );
            spinnerRepresentativeRole.setSelection( adapterRT.getPosition( ( sRepTitle == null ) ? "" : sRepTitle ) );
            // Font size
            String sFontSize = String.valueOf( cursorTemplates.getInt( cursorTemplates.getColumnIndex( "t_font_size" ) ) );
            spinnerFontSize.setSelection( adapter.getPosition( ( sFontSize == null ) ? "" : sFontSize ) );
            // Saved as "Adult", "Minor" or "Adult/Minor". The case-insensitive tests check exactly
            // one button. Any value other than adult or minor, including "Adult/Minor", selects
            // the ask option.
            String sAdultMinor = cursorTemplates.getString( cursorTemplates.getColumnIndex( "t_adult_minor" ) );
            rbAdult.setChecked( sAdultMinor.equalsIgnoreCase( "adult" ) );
            rbMinor.setChecked( sAdultMinor.equalsIgnoreCase( "minor" ) );
            rbAskAdultMinor.setChecked( !sAdultMinor.equalsIgnoreCase( "adult" ) && !sAdultMinor.equalsIgnoreCase( "minor" ) );
            // range of dates
            int iRangeOfDates = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "range_of_dates" ) );
            // 0 selects a single date and 1 a range of dates.
            rbSingleDate.setChecked( iRangeOfDates == 0 );
            rbRangeOfDates.setChecked( iRangeOfDates == 1 );
            // page size
            spinnerPageSize.setSelection( cursorTemplates.getInt( cursorTemplates.getColumnIndex( "pdf_page_size" ) ) );
            iHideActivity   = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "hide_activity" ) );
            iHideLocation   = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "hide_location" ) );
            iHidePerson     = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "hide_person" ) );
            iHideWitness    = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "hide_witness" ) );
            iRequirePhoto   = cursorTemplates.getInt( cursorTemplates.getColumnIndex( "require_photo" ) );
            // PDF Header Image Path
            String sTmp = cursorTemplates.getString( cursorTemplates.getColumnIndex( "pdf_header_image" ) );
            // Set to empty instead of null, so the later isEmpty and length checks need no null
            // test. In DUPLICATE mode this keeps pointing at the source template's header file
            // unless another image is picked.
            sPDFHeaderPath = ( sTmp == null ) ? "" : sTmp;
        } else {
            // For a new template only the signature checkbox texts get defaults; the other fields
            // start empty.
            etPersonHasReadText.setText( getString( R.string.template1_person_cb_1_text ));
            etPersonOver18Text.setText( getString( R.string.template1_person_cb_2_text ));
            etGuardianHasReadText.setText( getString( R.string.template1_guardian_cb_1_text ));
            etGuardianHasLegalText.setText( getString( R.string.template1_guardian_cb_2_text ));
            etWitnessHasReadText.setText( getString( R.string.template1_witness_cb_1_text ));
            etRepresentativeIsLegal.setText( getString( R.string.template1_representative_cb_1_text ));
        }

        cbHideActivity = (CheckBox) findViewById( R.id.cbHideActivity );
        // Set before any click listener exists, and setChecked does not fire an OnClickListener,
        // so restoring saved flags does not mark the form changed.
        cbHideActivity.setChecked( iHideActivity == 1 );
        cbHideActivity.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				setChanged( true );
				// Hides the activity section while the box is checked. This runs only on a user
				// click.
				findViewById( R.id.llActivity ).setVisibility( ( ( (CheckBox) v ).isChecked() ) ? View.GONE : View.VISIBLE );
			}
		} );

        cbHideLocation = (CheckBox) findViewById( R.id.cbHideLocation );
        cbHideLocation.setChecked( iHideLocation == 1 );
        cbHideLocation.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				setChanged( true );
			}
		} );

        cbHidePerson = (CheckBox) findViewById( R.id.cbHidePerson );
        cbHidePerson.setChecked( iHidePerson == 1 );
        cbHidePerson.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				setChanged( true );
			}
		} );

        cbHideWitness = (CheckBox) findViewById( R.id.cbHideWitness );
        cbHideWitness.setChecked( iHideWitness == 1 );
        cbHideWitness.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Hides the witness section while the box is checked, then marks the form changed.
				findViewById( R.id.llWitness ).setVisibility( ( ( (CheckBox) v ).isChecked() ) ? View.GONE : View.VISIBLE );
				setChanged( true );
			}
		} );

        cbRequirePhoto = (CheckBox) findViewById( R.id.cbRequirePhoto );
        cbRequirePhoto.setChecked( iRequirePhoto == 1 );
        cbRequirePhoto.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				setChanged( true );
			}
		} );

        // The radio buttons route to this class's onClick, whose last branch marks the form
        // changed.
        rbAdult.setOnClickListener( this );
        rbMinor.setOnClickListener( this );
        rbAskAdultMinor.setOnClickListener( this );
        rbSingleDate.setOnClickListener( this );
        rbRangeOfDates.setOnClickListener( this );

        // The spinners route to onItemSelected, which marks the form changed for any selection,
        // including ones the framework delivers after the setSelection calls above. UpdateMenu
        // later resets the flag.
        spinnerActivityButtonText.setOnItemSelectedListener( this );
        spinnerRepresentativeRole.setOnItemSelectedListener( this );
        spinnerDocType.setOnItemSelectedListener( this );
        spinnerPersonButtonText.setOnItemSelectedListener( this );
        spinnerFontSize.setOnItemSelectedListener( this );
        spinnerPageSize.setOnItemSelectedListener( this );

        // PDF Header Image
        ( (TextView) findViewById( R.id.tvPDFHeaderPathLabel ) ).setTypeface( rl.faceBold );
        tvPDFHeaderPath = (TextView) findViewById( R.id.tvPDFHeaderPath );
        ivPDFHeaderImage = (ImageView) findViewById( R.id.ivPDFHeaderImage );

        tvPDFHeaderPath.setText( sPDFHeaderPath );
        // Shows the saved header image and its size, for example "path  (200px X 800px)" for a
        // bitmap 200 high and 800 wide. Any failure ends in the catch, which adds the error under
        // the path; this includes a file that does not decode and so gives a null bitmap.
        if (!sPDFHeaderPath.isEmpty()) {
            InputStream in = null;
            try {
                in=getContentResolver().openInputStream( Uri.parse( sPDFHeaderPath ) );
                Bitmap original = BitmapFactory.decodeStream( in );
                ivPDFHeaderImage.setImageBitmap( original );
                tvPDFHeaderPath.setText( sPDFHeaderPath + "  (" + original.getHeight() +"px X " + original.getWidth() + "px)" );
            }
            catch (Exception e) {
                tvPDFHeaderPath.setText( sPDFHeaderPath + "\n\n! Error loading Image !\n" + e.getLocalizedMessage());
                Toasted.Toast( activity, "Error loading PDF Header Image\n" + e.getLocalizedMessage(), Toast.LENGTH_LONG, true);
                Log.e( LOG_TAG, "Exception working with: " + sPDFHeaderPath, e);
            }
            // Closed after either outcome; in is still null if opening the stream failed.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e( LOG_TAG, "Exception closing stream!", e);
                }
            }
        }
        btnRemovePDFHeaderImage = (Button) findViewById( R.id.btnRemovePDFHeaderImage );
        btnRemovePDFHeaderImage.setOnClickListener( this );
        btnRemovePDFHeaderImage.setTypeface( rl.faceBold );
        // Remove is offered only when a header path exists.
        btnRemovePDFHeaderImage.setVisibility( ( sPDFHeaderPath.length() > 0 ) ? View.VISIBLE : View.GONE );

        btnSelectPDFHeaderImage = (Button) findViewById( R.id.btnSelectPDFHeaderImage );
        btnSelectPDFHeaderImage.setOnClickListener( this );
        btnSelectPDFHeaderImage.setTypeface( rl.faceBold );

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Clears anything set during setup. After 350 ms, UpdateMenu attaches the text watchers
        // and sets the final dirty state. Field edits made before it runs are not tracked by the
        // watchers.
        bChanged = false;
        handler.postDelayed( new UpdateMenu(), 350 );

        Log.i( LOG_TAG, "onCreate() DONE!" );
    }

    /**
     * Records the dirty state and asks for the options menu to be rebuilt, which makes
     * onPrepareOptionsMenu show or hide the save item. API 11 and later use the framework call;
     * older versions use the support-library one.
     */
    protected void setChanged( boolean b )
    {
        bChanged = b;
        if( Build.VERSION.SDK_INT >= 11) {
            activity.invalidateOptionsMenu();
        } else {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the cursor opened when an EDIT or DUPLICATE row was loaded.
        if (cursorTemplates != null) cursorTemplates.close();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent result ) {
        super.onActivityResult( requestCode, resultCode, result );

        // A cancelled editor or picker changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EDIT_TEMPLATE_TEXT:
                    String s = result.getStringExtra( "text" );
                    // Only a different text marks the form changed, so returning from the editor
                    // without edits keeps the save item hidden.
                    if (!sTemplateText.equals( s )) {
                        sTemplateText = s;
                        setChanged( true );
                    }
                    break;
                case Common.PICK_IMAGE:
                case Common.PICK_FILE: {
                    Uri fileUri;
                    // The file picker either returns a plain file name or a content Uri
                    if (requestCode == Common.PICK_FILE) {
                        fileUri = Uri.parse( "file://" + result.getStringExtra( "filename" ) );
                    } else {
                        fileUri = result.getData();
                    }
                    Log.i( LOG_TAG, "File selected: " + fileUri.toString() );

                    InputStream in=null;
                    try{
                        in = getContentResolver().openInputStream( fileUri );
                        // Decoded once. The same bitmap fills the preview and is re-encoded as the
                        // header file.
                        Bitmap original = BitmapFactory.decodeStream( in );
                        ivPDFHeaderImage.setImageBitmap( original );

                        // Now copy the file into a new file in our folder
                        File folderHeaderImages = new File( rl.dbh.sAPP_DATA_PATH + "/header_images/" );
                        // A row not saved yet has no id of its own: its image waits as header_-1.png.
                        File fileHeaderImage = new File( folderHeaderImages, "header_" + ( sMode.matches( "EDIT" ) ? iTemplate_Id : -1 ) + ".png" );
                        Log.i( LOG_TAG, "Copying to output folder... file = " + fileHeaderImage.getPath() );
                        // Creates the header_images folder on first use.
                        if(!folderHeaderImages.exists()) {
                            folderHeaderImages.mkdirs();
                        }
                        try {
                            // A file that is no image leaves the header file as it was.
                            if (original == null) throw new IOException( "Not an image: " + fileUri );
                            FileOutputStream out = new FileOutputStream( fileHeaderImage );
                            // Re-encodes the image as PNG whatever its source format. PNG is
                            // lossless, so the quality argument 0 is ignored.
                            original.compress(Bitmap.CompressFormat.PNG, 0, out);
                            out.flush();
                            out.close();

                            // The stored path becomes the copy, not the picked source, so the
                            // template's image does not depend on the source file staying in
                            // place.
                            sPDFHeaderPath = "file://" + fileHeaderImage.getPath();
                            tvPDFHeaderPath.setText( sPDFHeaderPath );
                            btnRemovePDFHeaderImage.setVisibility( View.VISIBLE );
                        }
                        catch (Exception e) {
                            Log.e( LOG_TAG, "Exception saving to: " + fileHeaderImage.getPath(), e);
                            tvPDFHeaderPath.setText( "Exception saving to: " + fileHeaderImage.getPath());
                        }
                    }
                    catch (Exception e){
                        Log.e( LOG_TAG, "Exception working with: " + fileUri.toString(), e);
                    }
                    if(in!=null){
                        try {
                            in.close();
                        } catch (Exception e) {
                            Log.e( LOG_TAG, "Exception closing stream!", e);
                        }
                    }
                    // Marks the form changed for every returned pick. The scroll is posted so that
                    // it runs after the current layout changes.
                    setChanged( true );
                    final ScrollView scrollview = ( (ScrollView) findViewById(R.id.scrollView) );
                    scrollview.post( new Runnable() {
                            @Override
                            public void run() {
                                scrollview.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        } );
                }
                break;
            }
        }
    }

    // Detect when the back button is pressed
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back with unsaved edits opens the save dialog and consumes the key. Without edits it
        // finishes with RESULT_OK. Every other key returns false and gets no handling here.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            if ( bChanged ) {
                askSave();
                return true; // Event handled
            } else {
                setResult( RESULT_OK );
                finish();
            }
        }
        return false;
     }

    /**
     * Builds the leave-screen dialog. DUPLICATE mode uses its own title, message and discard
     * wording, because the copy exists in the database only after a save. Yes saves, returns
     * RESULT_OK and finishes. The negative button finishes without setting a result, so the caller
     * gets the default RESULT_CANCELED.
     */
    private void askSave()
    {
        AlertDialog ad = new AlertDialog( this ) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate( savedInstanceState );
            }
        };

        ad.setIcon( R.drawable.icon );
        ad.setInverseBackgroundForced( false );
        boolean bDuplicate = sMode.matches( "DUPLICATE" );

        ad.setTitle(Html.fromHtml("<font color='#679010'>" + getString( bDuplicate ? R.string.template_duplicate_not_saved : R.string.template_template_changed ) ) );

        ad.setMessage( Html.fromHtml( "<b><i>" + getString( bDuplicate ? R.string.template_save : R.string.template_save_template ) + "</i></b>" ) );

        // Accept
        ad.setButton( DialogInterface.BUTTON_POSITIVE, Html.fromHtml( getString( R.string.yes_bold ) ),  new DialogInterface.OnClickListener()
					  {
						  public void onClick(DialogInterface dialog, int whichButton)
						  {
							  SaveTemplate();
							  setResult( Activity.RESULT_OK,new Intent() );
							  finish();
							  overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
						  }
					  } );

        // Cancel
        ad.setButton( DialogInterface.BUTTON_NEGATIVE, Html.fromHtml(getString( bDuplicate ? R.string.discard_bold : R.string.no_bold ) ),  new DialogInterface.OnClickListener()
					  {
						  public void onClick(DialogInterface dialog, int whichButton)
						  {
							  finish();
						  }
					  } );

        ad.show();
    }

    /**
     * Writes every form value into one ContentValues, then updates the row in EDIT mode or inserts
     * a new row otherwise. A new row gets the highest existing template_id plus one, and never
     * less than 101: with ids 1 to 5 the new id is 101, and with 101 to 150 it is 151.
     */
    void SaveTemplate()
    {
        ContentValues cv = new ContentValues();
        if (!sMode.matches( "EDIT" ) ) {
            Cursor c = rl.dbh.getReadableDatabase().rawQuery( "select template_id from templates order by template_id", null );
            c.moveToLast(); // fetching the last row gives the highest number
            iTemplate_Id = c.getInt( c.getColumnIndex( "template_id" ) );
            if (iTemplate_Id < 100) iTemplate_Id = 101;
            else iTemplate_Id++;
            c.close();

            cv.put( "template_id", iTemplate_Id );

            // An image picked before this first save waits as header_-1.png: it takes the new id.
            File fileNewHeader = new File( rl.dbh.sAPP_DATA_PATH + "/header_images/header_-1.png" );
            File fileHeader = new File( fileNewHeader.getParent(), "header_" + iTemplate_Id + ".png" );
            // Renames only when the path still points at the -1 file. If the rename fails, the
            // path stays on header_-1.png.
            if (sPDFHeaderPath.equals( "file://" + fileNewHeader.getPath() ) && fileNewHeader.renameTo( fileHeader ))
                sPDFHeaderPath = "file://" + fileHeader.getPath();
        }

        // Timestamp of this save in year-month-day and time form.
        String now = (String) DateFormat.format( "yyyy-MM-dd kk:mm:ss", new Date() );
        cv.put( "last_edit_date", now );
        // Every save resets hidden and locked to 0 and sets the source to Custom, edited rows
        // included.
        cv.put( "hidden", 0 );
        cv.put( "locked", 0 );

        cv.put( "t_tab_text", spinnerDocType.getSelectedItem().toString() );
        cv.put( "t_subject_text", spinnerPersonButtonText.getSelectedItem().toString() );
        cv.put( "t_activity_text", spinnerActivityButtonText.getSelectedItem().toString() );

        cv.put( "t_title", etTitle.getText().toString() );
        cv.put( "t_text", sTemplateText );
        cv.put( "t_description", etDescription.getText().toString() );

        // Reverse of the load in onCreate: the ask option wins, then Adult, otherwise Minor.
        cv.put( "t_adult_minor", ( rbAskAdultMinor.isChecked() ) ? "Adult/Minor" : ( rbAdult.isChecked() ) ? "Adult" : "Minor" );
        cv.put( "t_footer", etFooter.getText().toString() );
        cv.put( "t_source", "Custom" );
        // Font size text such as "12" is parsed back into the integer stored in t_font_size, so
        // entries_font_size must hold only integers.
        cv.put( "t_font_size", Integer.parseInt( spinnerFontSize.getAdapter().getItem( spinnerFontSize.getSelectedItemPosition() ).toString() ) );
        cv.put( "pdf_page_size", spinnerPageSize.getSelectedItemPosition() );
        // The role is saved as the displayed entry's text, which onCreate matches by text to
        // select it again.
        cv.put( "representative_title", spinnerRepresentativeRole.getAdapter().getItem( spinnerRepresentativeRole.getSelectedItemPosition() ).toString() );

        cv.put( "person_cb_1_text", etPersonHasReadText.getText().toString() );
        cv.put( "person_cb_2_text", etPersonOver18Text.getText().toString() );
        cv.put( "guardian_cb_1_text", etGuardianHasReadText.getText().toString() );
        cv.put( "guardian_cb_2_text", etGuardianHasLegalText.getText().toString() );
        cv.put( "witness_cb_1_text", etWitnessHasReadText.getText().toString() );
        cv.put( "representative_cb_1_text", etRepresentativeIsLegal.getText().toString() );
        cv.put( "hide_activity", ( cbHideActivity.isChecked() ? 1 : 0 ) );
        cv.put( "hide_location", ( cbHideLocation.isChecked() ? 1 : 0 ) );
        cv.put( "hide_person", ( cbHidePerson.isChecked() ? 1 : 0 ) );
        cv.put( "hide_witness", ( cbHideWitness.isChecked() ? 1 : 0 ) );
        cv.put( "require_photo", ( cbRequirePhoto.isChecked() ? 1 : 0 ) );
        // The short role text is taken at the same position. entries_representative_role_short
        // must therefore list roles in the same order as entries_representative_role and be at
        // least as long.
        String arrayRoleShort[] = getResources().getStringArray( R.array.entries_representative_role_short );
        cv.put( "representative_button_text", arrayRoleShort[ spinnerRepresentativeRole.getSelectedItemPosition() ] );

        cv.put( "default_purpose", etDefaultPurpose.getText().toString() );
        cv.put( "default_consideration", etDefaultConsideration.getText().toString() );
        cv.put( "range_of_dates", ( rbRangeOfDates.isChecked() ) ? 1 : 0 );

        cv.put( "pdf_header_image", sPDFHeaderPath );

        // The update touches only the row of iTemplate_Id. The insert relies on the template_id
        // put above, since the id is set explicitly.
        if (sMode.matches( "EDIT" ) ) {
            rl.dbh.getWritableDatabase().update( "templates", cv, "template_id=" + iTemplate_Id, null );
        } else { // Insert
            rl.dbh.getWritableDatabase().insert( "templates", null, cv );
        }

        sMode = "EDIT"; // On any future save while this screen is open, will be an EDIT.

        // Hides the save item again now that the form matches the database.
        setChanged( false );

        // Also requests the support-library menu rebuild, whichever path setChanged took.
        supportInvalidateOptionsMenu();

        Toasted.Toast( this, getString( R.string.template_saved ), Toast.LENGTH_SHORT, false );
    }


	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// The inflated menu must contain menu_save, which onPrepareOptionsMenu looks up.
		getMenuInflater().inflate( R.menu.template_editor_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
        // Runs after each invalidate from setChanged. The save item is visible exactly while
        // bChanged is true.
        MenuItem mi = menu.findItem( R.id.menu_save );
        mi.setVisible( bChanged );

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean result = false;
		switch( item.getItemId() ) {
			// Up behaves like Back: it asks to save if there are changes, otherwise it finishes
			// with RESULT_OK.
			case android.R.id.home:
				if (bChanged) {
					askSave();
				} else {
					setResult( RESULT_OK );
					finish();
				}
				result = true;
				break;

			case R.id.menu_save:
                // Saving from the menu keeps the screen open.
                SaveTemplate();
				result = true;
				break;

			// Help!
			case R.id.menu_help:
				Intent i = new Intent( this, HelpViewer.class );
				i.putExtra( "title", getString( R.string.help_template_editor_title ) );
				i.putExtra( "text", getString( R.string.help_template_editor ) );
				startActivity( i );
				overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
				result = true;
				break;

			default:
				break;
		}
		return result;
	}


    @Override
    public void onClick( View v ) {
        Log.i( LOG_TAG, "onClick()" );
        // Starts the picker at the current header location when one is set. Its result comes back
        // to onActivityResult as Common.PICK_FILE or PICK_IMAGE.
        if (v == btnSelectPDFHeaderImage) {
            File mPath;
            if (sPDFHeaderPath.length() == 0) mPath = null;
            else                              mPath = new File( sPDFHeaderPath );
            Common.pickFile( this, mPath, activity.getString( R.string.select_pdf_header_image ) );
        } else if (v == btnRemovePDFHeaderImage) {
            // Clears the path, preview and remove button, then deletes header_<id>.png in EDIT
            // mode or header_-1.png in other modes. File.delete just returns false when the file
            // is absent. The cleared path reaches the database only on the next SaveTemplate.
            sPDFHeaderPath = "";
            tvPDFHeaderPath.setText( "" );
            ivPDFHeaderImage.setImageBitmap( null );
            btnRemovePDFHeaderImage.setVisibility( View.GONE );
            // Also remove the file
            try {
                File folderHeaderImages = new File( rl.dbh.sAPP_DATA_PATH + "/header_images/" );
                File fileHeaderImage = new File( folderHeaderImages, "header_" + ( sMode.matches( "EDIT" ) ? iTemplate_Id : -1 ) + ".png" );
                fileHeaderImage.delete();
            }
            catch (Exception e) {
				Log.e( LOG_TAG, "Exception deleting Header Image", e);
			}
            setChanged( true );
        } else {
            // The remaining sources are the five radio buttons registered in onCreate.
            Log.i( LOG_TAG, "onClick occurred, probably a check button." );
            setChanged( true );
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        Log.i( LOG_TAG, "onItemSelected()" );
        // Any spinner selection marks the form changed; the handler does not check which spinner
        // or position fired.
        setChanged( true );
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Posted once from onCreate, 350 ms after setup. Attaching the watchers here, after the form
     * has been filled, keeps the load's setText calls from counting as edits.
     */
    protected class UpdateMenu implements Runnable
    {
        public UpdateMenu() {
        }

        @Override
        public void run() {
            etTitle.addTextChangedListener( tw );
            etDescription.addTextChangedListener( tw );
            etDefaultPurpose.addTextChangedListener( tw );
            etDefaultConsideration.addTextChangedListener( tw );
            etPersonHasReadText.addTextChangedListener( tw );
            etPersonOver18Text.addTextChangedListener( tw );
            etGuardianHasReadText.addTextChangedListener( tw );
            etGuardianHasLegalText.addTextChangedListener( tw );
            etWitnessHasReadText.addTextChangedListener( tw );
            etRepresentativeIsLegal.addTextChangedListener( tw );
            etFooter.addTextChangedListener( tw );

            // Duplicating equal a change.
            bChanged = sMode.matches( "DUPLICATE" );
            // A duplicate starts dirty, so its save item shows and leaving asks to save. Every
            // other mode ends setup clean, which overrides any setChanged(true) from spinner
            // callbacks delivered before this ran.
            setChanged( bChanged );
        }
    }
}
