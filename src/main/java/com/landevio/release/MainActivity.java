/*
 * Main screen: a list of documents read from the database, with a new-document flow, sorting, a
 * drafts filter and per-row delete and PDF viewing. LoadAdapter queries rla.dbh into the
 * application-wide rla.cursorReleases and binds it through CursorAdapterRelease, which builds one
 * ReleaseHolder per row view. A tap or long-press moves that shared cursor to the row;
 * goReleaseActivity then opens the row whose ID was copied into rla.iRelease_Id. Results from the
 * editor (request codes 1 and 2), the template picker (93) and setup (92) come back to
 * onActivityResult, which requeries the list. The drafts filter and the last seen version code are
 * kept in the default shared preferences.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class MainActivity extends ActionBarActivity 
	implements SearchView.OnQueryTextListener {

    static final String LOG_TAG = "RL-Main";
    /**
     * Request codes for ReleaseActivity, also sent to it as the "request_code" extra; the template
     * picker and setup use the literal codes 93 and 92.
     */
    static final int RC_NEW_DOCUMENT = 1;
    static final int RC_EDIT_DOCUMENT = 2;

    /**
     * Set in onCreate; ReleaseHolder uses it to show its error toast.
     */
    static Context context;
	/**
	 * Set in onCreate and handed to dbh.getBitmap when row thumbnails are drawn.
	 */
	public static Resources resources = null;
	
	ListView listView;
	CursorAdapterRelease adapter = null;
	View longPressItemIDpos;
	
	RLApplication rla;
	SharedPreferences preferences; 
	
	/**
	 * True lists documents of every status; false passes "D" to getReleases so only drafts are
	 * listed. Saved as "show_all_documents".
	 */
	boolean bShowAll = true;
	/**
	 * Number of rows with status "D", shown in the action bar subtitle.
	 */
	int iDrafts = 0;
	/**
	 * Version code for which the new-version help was last shown; saved as "version_code".
	 */
	int iVersionCode = 0;
    /**
     * Ordering strings handed to getReleases; sortColumn only ever holds one of these two fields,
     * so the options menu compares them by reference.
     */
    String sortDate = "date_started DESC";
    String sortName = "person ASC";
    String sortColumn = sortDate;
    
    /**
     * Lets the anonymous listeners below reach the activity, since inside them this is the
     * listener.
     */
    Activity activity = this;
    
    /**
     * Cleared when restored state carries "main_already_ran", so the demo help and the app rater
     * run once per fresh start, not on each recreate.
     */
    boolean boolFirstLaunch = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	rla = (RLApplication)getApplication();
	    rla.setGlobalVars(this);
	    
	    // Save the fact that we've already been here...
	    if (savedInstanceState != null) boolFirstLaunch = !savedInstanceState.getBoolean("main_already_ran", false);
	    
	    preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // A missing preference means every document is listed.
	    bShowAll = preferences.getBoolean("show_all_documents", true);

	    setContentView(R.layout.activity_main);
	    
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	   
	    // Both statics are set before LoadAdapter, so the row holders that read them find them
	    // set.
	    resources = this.getResources();
	    
	    context = this;
	    
	    listView = (ListView) findViewById(R.id.lvReleases);

		// When the "refresh_templates" preference is set, the default templates are rebuilt before
		// the list is loaded.
		if (preferences.getBoolean("refresh_templates", false)) TemplatesActivity.refreshDefaultTemplates(this, rla.dbh);
		
		// Fills rla.cursorReleases and iDrafts; the title, subtitle and null check below depend on
		// it.
		LoadAdapter();

		// A business name equal to "NONE" in any case, such as "none", falls back to the app name.
		getSupportActionBar().setTitle(rla.sBusinessName.toUpperCase().contentEquals("NONE") ? getString(R.string.app_name) : rla.sBusinessName);
		
		if (rla.cursorReleases != null)
		{
			((TextView) findViewById(R.id.tvInstruction)).setText(rla.cursorReleases.getCount() == 0 ? getString(R.string.tap_menu_or_new_document) : getString(R.string.long_press_document_for_options));
			// The plural is added by hand: 1 gives "1 draft", 0 or 3 give "0 drafts" and "3
			// drafts", followed by the representative in brackets.
			getSupportActionBar().setSubtitle(iDrafts + " " + getString(R.string.draft) + (iDrafts != 1 ?  "s" : "") + "  (" + rla.preferences.getString("representative", "*Representative Not Defined*") + ")");
		}
		else
		{
			((TextView) findViewById(R.id.tvInstruction)).setText(getString(R.string.database_error));
			getSupportActionBar().setTitle("Database Error!");
		}
			
	    // A tap points the shared cursor at the tapped row and copies its release_id into
	    // rla.iRelease_Id, which goReleaseActivity reads.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	        {
	        	view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	            // Get the row-item
	            rla.cursorReleases.moveToPosition(position);
	            rla.iRelease_Id = rla.cursorReleases.getInt(rla.cursorReleases.getColumnIndex("release_id"));

	            goReleaseActivity(RC_EDIT_DOCUMENT);
	        }
	     });
	    
	    // In demo mode the demo help opens only on a fresh start, not after a rotation or another
	    // recreate.
	    if (rla.isDemo && boolFirstLaunch)
	    {
			Intent dialogIntent = new Intent(this, HelpViewer.class)
				.putExtra("header", getString(R.string.app_name))
				.putExtra("title", (getResources()).getString(R.string.help_demo_title))
				.putExtra("text", (getResources()).getString(R.string.help_demo));
			startActivity(dialogIntent);
		    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    }
	    // Check version
		iVersionCode = preferences.getInt("version_code", -1);
	    // When the stored code differs from the running one, or nothing is stored yet and -1 is
	    // read, the new code is saved first, so the new-version help shows once per version.
	    if (iVersionCode != Common.getVersionCode(this))
	    {
			iVersionCode = Common.getVersionCode(this);
			savePreferences();

			Intent dialogIntent = new Intent(this, HelpViewer.class)
				.putExtra("header", getString(R.string.app_name))
				.putExtra("title", (getResources()).getString(R.string.help_new_version_title) + " v" + Common.getVersionName(this))
				.putExtra("text", (getResources()).getString(R.string.help_new_version));
			startActivity(dialogIntent);
		    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	    }
	    else
	    {
	    	// The app rater is only told of a launch on a fresh start in which the version did not
	    	// change.
	    	if (boolFirstLaunch)
	    	{
	    		boolFirstLaunch = false;
	    		AppRater.appLaunched(this);
	    	}
	    }
    }

    /**
     * Runs from onCreate, both sort choices, a delete and a return from setup. Each call
     * requeries, recounts drafts and builds a new adapter with auto-requery on. When the query
     * gives null, a dialog is shown that can only be closed by its button, which ends the
     * activity.
     */
    private void LoadAdapter()
    {
		rla.cursorReleases = rla.dbh.getReleases(bShowAll ? "" : "D", sortColumn);
		
		if (rla.cursorReleases != null)
		{
			countReleases();
			adapter = new CursorAdapterRelease(this, rla.cursorReleases, true);
			listView.setAdapter(adapter);
	        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() 
	        {
	            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	            {
	            	longPressItemIDpos = v;
	            	// Point the cursor at the long-pressed row
	            	if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
	            		rla.cursorReleases.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
	            	// Item 96 (delete) is always offered; item 99 (view PDF) only when the row's
	            	// PDF file exists. onContextItemSelected handles both.
	            	menu.clear();
	            	menu.setHeaderTitle(getString(R.string.document_options));
	            	menu.setHeaderIcon(R.drawable.icon);
	            	menu.add(0, 96, 0, getString(R.string.menu_permanently_delete));
	            	if (rla.dbh.pdfFile(rla.cursorReleases.getInt(rla.cursorReleases.getColumnIndex("release_id"))).exists())
	            	{
	            		menu.add(0, 99, 0, getString(R.string.menu_view_pdf));
	            	}
	            }
	        });
		}
		else
		{
			AlertDialog ad=new AlertDialog(this) 
		    {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
		    };
		    ad.setIcon(R.drawable.icon);
		    // Not cancelable, so the Ok button, which finishes the activity, is the only way out.
		    ad.setCancelable(false);
		    ad.setTitle(R.string.fatal_database_error);
		    ad.setMessage(getString(R.string.fatal_database_please_try_again));
		    ad.setButton(Dialog.BUTTON_NEGATIVE, "Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
		    ad.show();
		}
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle state)
    {
    	super.onRestoreInstanceState(state);
    	boolFirstLaunch = !state.getBoolean("main_already_ran", false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	// Save the fact that we've already been here...
    	outState.putBoolean("main_already_ran", true);
    }

    /**
     * Handles the ids added by the context-menu listener in LoadAdapter. Each case reads its row
     * from rla.cursorReleases, which that listener pointed at the long-pressed row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        boolean result = true;

    	switch (item.getItemId())
    	{
    	case 96:
    		// Delete Document...
        	AlertDialog ad=new AlertDialog(this) 
        	{
				@Override
				protected void onCreate(Bundle savedInstanceState) 
				{
					super.onCreate(savedInstanceState);
				}
        	};
        	
        	ad.setIcon(R.drawable.icon);
			ad.setTitle(Html.fromHtml("<font color='#770000'><b>" + getString(R.string.permanently_delete_question) + "</b></font>"));
        	 
			// The subject line is only added when the person field is non-empty; with an empty
			// person the message holds just the tab text, the date and the ID.
			String sMessage = "<b>" + rla.dbh.getStringField("release_tab_text", rla.cursorReleases) + "</b><br/>";
			if (rla.dbh.getStringField("person", rla.cursorReleases).length() > 0)
				sMessage += rla.dbh.getStringField("release_subject_text", rla.cursorReleases) + ": <b>" + rla.dbh.getStringField("person", rla.cursorReleases) + "</b><br/>";

			ad.setMessage(Html.fromHtml(sMessage 
					+ getString(R.string.dated) + " <b>" + rla.dbh.getNiceDate("date_started", rla.cursorReleases) + "</b> (ID: <b>" + rla.dbh.getIntField("release_id", rla.cursorReleases) + ")</b><br/>"));
			
			// The ID is read now, while the cursor points at the row the message shows; the list
			// can move the shared cursor before the button is tapped.
			final int iReleaseId = rla.dbh.getIntField("release_id", rla.cursorReleases);
			ad.setButton(Dialog.BUTTON_POSITIVE, Html.fromHtml("<font color='#770000'><b>" + getString(R.string.DELETE) + "</b>"), new DialogInterface.OnClickListener() {
				// do something when the button is clicked
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					Log.i(LOG_TAG, "Deleting document...");
			    	// Delete pdf, photos, and record
			    	// Delete Releases
				    File file = new File(Environment.getExternalStorageDirectory(), "ReleaseLackey/rl_" + iReleaseId + ".pdf");
				    if (file.exists())
				    {
				    	try {
				    		// A failed file delete is only logged; the database rows are still
				    		// removed below.
				    		file.delete();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(LOG_TAG,"Exception deleting pdf. " + e.toString());
						}			    	
				    }

				    // Both deletes take the ID read when the dialog was built, so they remove the
				    // document the dialog shows.
				    rla.dbh.getWritableDatabase().execSQL("DELETE FROM releases WHERE release_id=" + iReleaseId);
				    rla.dbh.getWritableDatabase().execSQL("DELETE FROM photos WHERE release_id=" + iReleaseId);
				    // Requeries so the deleted row leaves the list and iDrafts is recounted.
				    LoadAdapter();
				}
			});
			ad.setButton(Dialog.BUTTON_NEGATIVE, Html.fromHtml("<b>" + getString(R.string.cancel) + "</b>"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {}
			});
    		ad.show();
    		break;
    	case 98:
    		// Synchronize Document
    		Toasted.Toast(this, "Under Development", Toast.LENGTH_SHORT, false);
    		break;
    	case 99:
    		// View Generated PDF
    		final File file = rla.dbh.pdfFile(rla.dbh.getIntField("release_id", rla.cursorReleases));
    		if (file.exists())
    		{
	    		Uri path = Uri.fromFile(file);
	    	    Log.i("RL-Main", "viewPDF() " +  path.getPath());
	    	    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
	    	    pdfIntent.setDataAndType(path,"application/pdf");
	    	    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    // ActivityNotFoundException is raised when no installed app handles
	    	    // application/pdf; the user gets a toast instead.
	    	    try {
	    	        startActivity(pdfIntent);
	    	    } catch (ActivityNotFoundException e) {
	    	    	Log.e(LOG_TAG, "No Application Available to View PDF", e);
	    	    	Toasted.Toast(activity, getString(R.string.no_pdf_reader_installed), Toast.LENGTH_LONG, true);
	    	    }
    		}
    		else
    		{
    			Toasted.Toast(activity, getString(R.string.pdf_does_not_exist) , Toast.LENGTH_SHORT, true);
    		}
    		break;

    	default:
    		// Ids not listed here go to the base class, and its answer is returned.
    		result = super.onContextItemSelected(item);
    	}

		return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
	  				
		// The item is titled with the action it would take: while all documents are listed it
		// offers drafts only, and the other way round.
		menu.findItem(R.id.menu_show_all).setTitle(bShowAll ? R.string.menu_show_drafts : R.string.menu_show_all);
		return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_show_all).setTitle(bShowAll ? R.string.menu_show_drafts : R.string.menu_show_all);
		// Only the sort that is not in effect can be picked.
		menu.findItem(R.id.menu_sort_date).setEnabled(sortColumn != sortDate );
		menu.findItem(R.id.menu_sort_name).setEnabled(sortColumn != sortName );
		return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;

        switch (item.getItemId()) {
	        // The template picker runs in PICK mode; its result comes back under 93, where the new
	        // document is created.
	        case R.id.menu_new_document:

				intent = new Intent(this, TemplatesActivity.class);
				intent.putExtra("mode", "PICK");
				intent.putExtra("title", getString(R.string.create_new_document));
				intent.putExtra("instruction", getString(R.string.select_template));

				startActivityForResult(intent, 93);
	            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	            return result;
	        case R.id.menu_sort_date:
	        	sortColumn = sortDate;
	        	LoadAdapter();
	        	break;
	        case R.id.menu_sort_name:
	        	sortColumn = sortName;
	        	LoadAdapter();
	            break;
	        // The new filter is saved at once, then the list is requeried and a new adapter set.
	        case R.id.menu_show_all:
	        	bShowAll = !bShowAll;
	        	savePreferences();

				Toast.makeText(this, getString(bShowAll ? R.string.showing_all_documents : R.string.showing_drafts_only), Toast.LENGTH_SHORT).show();
		
	        	rla.cursorReleases = rla.dbh.getReleases(bShowAll ? "" : "D", sortColumn );
	        	adapter = new CursorAdapterRelease(this, rla.cursorReleases, true);
	            listView.setAdapter(adapter);
	            break;
	
           // Opens the template list in EDIT mode with no result expected, so the main list is not
           // reloaded on return.
           case R.id.menu_templates:

				intent = new Intent(this, TemplatesActivity.class);
	            intent.putExtra("title", getString(R.string.menu_manage_templates));
	            intent.putExtra("instruction", getString(R.string.tap_template_for_options));
				intent.putExtra("adult_minor", "all");
	            intent.putExtra("mode", "EDIT");
	            startActivity (intent);
	            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	            return result;
	        case R.id.menu_setup:
	        	// Call SetupActivity and reload the adapter on return...
	        	intent = new Intent(this, SetupActivity.class);
	        	// On return, request 92 reloads the list, but only when setup reports RESULT_OK.
	        	startActivityForResult(intent, 92);
				overridePendingTransition(R.anim.push_up_in, R.anim.fade_out);
	            return result;
	        case R.id.menu_help:
	            startActivity(new Intent(this, HelpMenuActivity.class)); 
	            overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
	            return result;
	        default:
	            break;
        }

        // Both sort cases and unknown items end here, so their result comes from the base class.
        result = super.onOptionsItemSelected(item);
        return result;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed result changes nothing here; the list keeps its current cursor.
        if (resultCode == Activity.RESULT_OK)
        {
	        switch (requestCode)
	        {
	            case 93:
	            {
		            // Template picked => create the new document
		            Log.i(LOG_TAG, "Release() sMode=NEW");
		            // A missing "template_id" is passed on as -1. The new record's ID goes into
		            // rla.iRelease_Id, and the editor then opens it under RC_NEW_DOCUMENT, so its
		            // return lands in the case below.
		            rla.iRelease_Id = rla.dbh.createNewRelease(data.getIntExtra("template_id", -1), -1, data.getStringExtra("adult_minor"));
		            goReleaseActivity(RC_NEW_DOCUMENT);
		            break;
	            }
	            case RC_NEW_DOCUMENT:
	            case RC_EDIT_DOCUMENT:
	            {
	            	rla.cursorReleases = rla.dbh.getReleases(bShowAll ? "" : "D", sortColumn);
	            	// changeCursor keeps the adapter and its context-menu listener and only replaces
	            	// the data behind them, closing the old cursor.
	            	adapter.changeCursor(rla.cursorReleases);
	            	// After an edit the draft count and instruction text are refreshed, since a
	            	// document's status may have changed.
	            	iDrafts = rla.dbh.getStatusCount("D");
	            	getSupportActionBar().setSubtitle(iDrafts + " draft" + (iDrafts != 1 ?  "s" : "") + "  (" + rla.preferences.getString("representative", "*Representative Not Defined*") + ")");
	        		((TextView) findViewById(R.id.tvInstruction)).setText(rla.cursorReleases.getCount() == 0 ? getString(R.string.tap_menu_or_new_document) : getString(R.string.long_press_document_for_options));
	            	break;
	            }
	            case 92:
	            {
	            	// Return from SetupActivity => reload the list
	        		LoadAdapter();
	            	break;
	            }
	        }
        }
    }
    
    /**
     * 
     * @param iRequestCode From RC_NEW_DOCUMENT or RC_EDIT_DOCUMENT...
     */
    private void goReleaseActivity(int iRequestCode)
	{
		// setReleaseCursor points rla.cursorRelease at rla.iRelease_Id; when it fails a toast is
		// shown, but the cursor is still checked below. A null cursor or one not on a row gives a
		// fatal-error dialog; otherwise ReleaseActivity opens with the request code both as an
		// extra and as the result code.
		if (!rla.setReleaseCursor(rla.iRelease_Id)) Toasted.Toast(activity, "Could not find ID: " + rla.iRelease_Id, Toast.LENGTH_LONG, true);

		if (rla.cursorRelease == null) 
		{
			Log.e(LOG_TAG, "Release()  getReleaseCursor() Returned NULL cursor!");
			Common.SimpleAlertDialog(activity, R.string.fatal_database_error, activity.getString(R.string.please_try_again_however_2), true);
		}
		else if (rla.cursorRelease.getColumnCount() != 0 && rla.cursorRelease.getCount() != 0 && !rla.cursorRelease.isBeforeFirst() && !rla.cursorRelease.isAfterLast())
		{
			final Intent intent = new Intent(getApplicationContext(), ReleaseActivity.class);
			intent.putExtra("request_code", iRequestCode);
	        startActivityForResult(intent, iRequestCode);
	        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} 
		else 
		{
			Log.e(LOG_TAG, "Release()  getReleaseCursor() screwed up... getColumnCount()=" + rla.cursorRelease.getColumnCount() + "  getCount()=" +  rla.cursorRelease.getCount() + "  iReleaseId=" + rla.iRelease_Id);
			Common.SimpleAlertDialog(activity, R.string.fatal_database_error, activity.getString(R.string.please_try_again_however), true);
		}
	}
 
	private void countReleases()
	{
		// Called from LoadAdapter; the count feeds the action bar subtitle.
		iDrafts = rla.dbh.getStatusCount("D");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode)
		{
			// Back asks before quitting instead of finishing at once; returning true consumes the
			// key.
			case KeyEvent.KEYCODE_BACK:
				AskQuit();
				break;
			// The search key is consumed by returning true, so no search opens.
			case KeyEvent.KEYCODE_SEARCH:
				// Do NOTHING!
				Log.i(LOG_TAG, "onKeyDown() swallowing SEARCH key...");
				break;
			default:
				result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Yes finishes the activity. In demo mode it first backs up the database; the preferences are
	 * backed up and the toast shown only when that backup reports success. No just closes the
	 * dialog.
	 */
	private void AskQuit() 
	{
		AlertDialog ad=new AlertDialog(this) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
			}
		};
		ad.setIcon(R.drawable.icon);
		ad.setTitle(Html.fromHtml("<font color='#679010'><b>" + getString(R.string.app_name) + "</b></font>"));
		ad.setMessage(Html.fromHtml(getString(R.string.app_exit_msg)));
		ad.setButton(Dialog.BUTTON_POSITIVE, Html.fromHtml("<b>" + getString(R.string.yes) + "</b>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Backup the database!
				if (rla.isDemo)
				{
					if (DatabaseHelper.backupDatabase(""))
					{
						DatabaseHelper.backupPreferences(activity);
						Toasted.Toast(activity, getString(R.string.setup_data_tools_backup_success), Toast.LENGTH_SHORT, false);
					}
				}
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		ad.setButton(Dialog.BUTTON_NEGATIVE, Html.fromHtml("<b>" + getString(R.string.no) + "</b>"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do Nothing
			}
		});
		ad.show();
	}

	/**
	 * Writes both keys on every call, so it serves both the version check and the filter toggle;
	 * commit writes synchronously.
	 */
	public void savePreferences()
	{
		SharedPreferences.Editor editor = preferences.edit();
    	editor.putInt("version_code", iVersionCode);
    	editor.putBoolean("show_all_documents", bShowAll);
    	editor.commit();
	}

    /**
     * Holds one row's views, found once with the typefaces from rla applied. newView stores it in
     * the row's tag, so bindView can rebind a reused row without looking the views up again.
     */
    class ReleaseHolder 
    {
        private TextView tvReleaseTitle = null;
        private TextView tvActivity = null;
        private TextView tvPerson = null;
        private TextView tvLocation = null;
        private TextView tvDated = null;
        private ImageView ivThumbnail = null;
        private ImageView ivStatus = null;
        
        private View row = null;

        ReleaseHolder(View row) 
        {
          this.row = row;
          tvPerson = (TextView) row.findViewById(R.id.tvPerson);
          tvPerson.setTypeface(rla.faceMedium);

          tvReleaseTitle = (TextView) row.findViewById(R.id.tvReleaseTitle);
          tvReleaseTitle.setTypeface(rla.faceBold);

          tvActivity = (TextView) row.findViewById(R.id.tvActivity);
          tvActivity.setTypeface(rla.faceMedium);

          tvLocation = (TextView) row.findViewById(R.id.tvLocation);
          tvLocation.setTypeface(rla.faceMedium);

          tvDated = (TextView) row.findViewById(R.id.tvDated);
          tvDated.setTypeface(rla.faceItalic);

          ivThumbnail = (ImageView) row.findViewById(R.id.iconThumbnail);
          ivStatus = (ImageView) row.findViewById(R.id.iconStatus);
        }

        /**
         * sDoing names the field being filled, so that an exception reports it. For example, a
         * failure on location logs and toasts "ERROR: populateFrom() Field: location" followed by
         * the message. Fields after the failure keep what the reused row held before.
         */
        void populateFrom(Cursor c, DatabaseHelper dbh)
        {
        	String sDoing = "";
        	try 
        	{
        		sDoing = "thumbnail";
        		ivThumbnail.setImageBitmap(dbh.getBitmap(0f, resources, "thumbnail", c));
        		sDoing = "release_tab_text";
        		tvReleaseTitle.setText(dbh.getStringField("release_tab_text", c));
        		sDoing = "activity";
        		String sValue = dbh.getStringField("activity", c);
        		tvActivity.setText(sValue);
            	sDoing = "location";
        		// The " / " separator is only added when activity is non-empty: "Beach" and "Pier"
        		// show as "Beach / Pier", while an empty activity with "Pier" shows "Pier".
        		tvLocation.setText((sValue.length() > 0 ? " / " : "") + dbh.getStringField("location", c));
        		// Both views are hidden when activity and location are both empty, so the row does
        		// not show a blank line, and shown otherwise, since a row view is reused.
        		if ((tvActivity.getText().toString() + tvLocation.getText().toString()).length() == 0)
        		{
        			tvActivity.setVisibility(View.GONE);
        			tvLocation.setVisibility(View.GONE);
        		}
        		else
        		{
        			tvActivity.setVisibility(View.VISIBLE);
        			tvLocation.setVisibility(View.VISIBLE);
        		}
        		sDoing = "person";
        		tvPerson.setText(dbh.getStringField("person", c));		
        		sDoing = "date_started";
        		tvDated.setText(dbh.getNiceDate("date_started", c));
        		sDoing = "dbh.getStringField()";
        		sValue = dbh.getStringField("status", c);
        		// "D" shows the draft icon and "C" the completed icon; any other status hides the
        		// icon but keeps its space. It is shown first, since a row view is reused.
        		ivStatus.setVisibility(View.VISIBLE);
        		// matches takes a regular expression, so this is true only when the status is
        		// exactly "D"; "C" is tested the same way.
        		if (sValue.matches("D"))
        			ivStatus.setImageResource(R.drawable.status_draft);
        		else if (sValue.matches("C"))
        			ivStatus.setImageResource(R.drawable.status_completed);
        		else 
        			ivStatus.setVisibility(View.INVISIBLE);
        	} 
        	catch (Exception e) {
				String sErr = String.format("ERROR: populateFrom() Field: %s\n%s", sDoing, e.getMessage());
				Log.e(LOG_TAG, sErr);
            	Toast.makeText(MainActivity.context, sErr, Toast.LENGTH_SHORT).show();
        	}
		}
    }
    /**
     * newView inflates release_row and attaches a new ReleaseHolder; bindView fills the holder for
     * the row the cursor is on. The Cursor handed to each call is the one the adapter was built
     * with or given through changeCursor.
     */
    class CursorAdapterRelease extends CursorAdapter 
    {
        CursorAdapterRelease(Context context, Cursor c, boolean autoRequery)
        {
          super(context, c, autoRequery);
        }

        @Override
        public void bindView(View row, Context ctxt, Cursor c) {
          // The tag is always set by newView, so every row handed to bindView carries a holder.
          ReleaseHolder holder=(ReleaseHolder)row.getTag();

          holder.populateFrom(c, rla.dbh);
        }

        @Override
        public View newView(Context ctxt, Cursor c, ViewGroup parent) {
    	  View row=getLayoutInflater().inflate(R.layout.release_row, parent, false);
          ReleaseHolder holder=new ReleaseHolder(row);

          row.setTag(holder);

          return(row);
        }
  }

    /**
     * Both search callbacks return true, so the search view takes no default action, and neither
     * changes the list.
     */
    @Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Toast.makeText(this, "FAKE: Searching for: " + query + "...", Toast.LENGTH_SHORT).show();
		return true;
	}
}
