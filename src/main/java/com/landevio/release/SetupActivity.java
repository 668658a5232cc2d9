/*
 * Runs a setup screen with two swipeable pages, business details and options, and copies their
 * on-screen values to and from the default shared preferences. Tabs and pager follow each other in
 * both directions. restorePreferences fills the widgets on resume. savePreferences writes them
 * back on pause, after accepted child results and dialog results, and when back is pressed with
 * the required business fields filled. The options menu offers database backup and restore through
 * DatabaseHelper; a successful restore reloads the preferences and relaunches the activity, while
 * boolDontBackup holds off preference backups until onCreate has finished.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import java.util.Locale;

/**
 * Acts as the tab listener for its own action bar and as the receiver of DialogXFragment results,
 * which it forwards to the page named in the result bundle.
 */
public class SetupActivity extends ActionBarActivity 
implements ActionBar.TabListener, DialogXFragment.DialogXListener {
	/**
	 * Lets the anonymous dialog listeners reach the activity without qualifying this.
	 */
	Activity activity = this;
	static final String LOG_TAG = "RL-SetupActivity";
	SharedPreferences preferences;
	/**
	 * Checked by savePreferences; while true, DatabaseHelper.backupPreferences is skipped, so
	 * nothing is backed up before onCreate reaches its last line.
	 */
	boolean boolDontBackup = true;
	/**
	 * Both fragments are shared with SectionsPagerAdapter.getItem, and their widget fields are
	 * read and written directly by savePreferences and restorePreferences.
	 */
	SetupBusinessFragment businessFragment;
	SetupOptionsFragment optionsFragment;
	
    SectionsPagerAdapter mSectionsPagerAdapter;
    /** ViewPager for swipe views. */
    ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);
		// Set before anything else so the caller receives RESULT_OK even when the activity closes
		// by a path that sets no result, such as the relaunch after a restore.
		setResult(Activity.RESULT_OK, new Intent());

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mSectionsPagerAdapter);
		// Swiping selects the matching tab, and onTabSelected moves the pager when a tab is
		// tapped, so tab index and page index stay equal.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});  
		viewPager.setPageMargin(20);

		// Raised for the rest of onCreate and lowered again at its end.
		boolDontBackup = true;
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		PackageInfo pinfo;
		try {
			// Looks up this app's own package to show its version name as the subtitle; if the
			// lookup fails, the title reports the error instead.
			pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			actionBar.setSubtitle("Release Lackey v" + pinfo.versionName);
			setTitle("Release Lackey Setup!!");
		} catch (PackageManager.NameNotFoundException e) {
			setTitle("Error looking up version!");
			e.printStackTrace();
		}

		//ActionBar
		ActionBar actionbar = getSupportActionBar();
		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionbar.setHomeButtonEnabled(true);	

		//Business Information Tab
		// After a configuration change the pager's pages come back from the fragment manager under
		// the pager adapter's tags, not through getItem, so those are the pages to use.
		businessFragment = (SetupBusinessFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
		// On a fresh start nothing is found, so a new fragment is made and the adapter hands it
		// out from getItem.
		if (businessFragment == null) businessFragment = new SetupBusinessFragment();
		// Tabs are appended in pager order, business first, so tab position 0 and page 0 both mean
		// the business page.
		ActionBar.Tab businessTab = actionbar.newTab().setText(R.string.setup_business_tab).setTabListener(this);

		actionbar.addTab(businessTab);

		//Options Tab
		optionsFragment = (SetupOptionsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		if (optionsFragment == null) optionsFragment = new SetupOptionsFragment();
		ActionBar.Tab optionsTab = actionbar.newTab().setText(R.string.setup_options_tab).setTabListener(this);

		actionbar.addTab(optionsTab);
		
		boolDontBackup = false; //Turn Backups back on
	}

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    	// Tab position is used directly as the page index.
    	viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {}
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps edits when the user leaves the screen by any route, not only
        // the back key.
        savePreferences();
    }    

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume()");
        // Restore preferences
        if ((businessFragment != null) && (optionsFragment != null)) {
            restorePreferences();
        }
    }    

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String sTmp;

		// Cancelled or failed results change nothing. Request 7 brings back the chosen default
		// witness.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case (7): //Default Witness
				sTmp = data.getStringExtra("text");
				// The three extras are cleared before reading, so a result with no phone, for
				// example, leaves the phone empty instead of keeping the previous witness's
				// number.
				optionsFragment.sDefaultWitnessPhone = "";
				optionsFragment.sDefaultWitnessAddress = "";
				optionsFragment.sDefaultWitnessEmail = "";
				optionsFragment.tvDefaultWitness.setText(sTmp);
				sTmp = data.getStringExtra("phone");
				if (sTmp != null) optionsFragment.sDefaultWitnessPhone = sTmp;
				sTmp = data.getStringExtra("address");
				if (sTmp != null) optionsFragment.sDefaultWitnessAddress = sTmp;
				sTmp = data.getStringExtra("email");
				if (sTmp != null) optionsFragment.sDefaultWitnessEmail = sTmp;
				break;
			case (107): //Data Backup/Restore
				// Request 107 passes its "DataBackupRestore" extra on, so a child screen can
				// trigger the same confirm dialogs as the menu.
				DataToolResult (data.getStringExtra("DataBackupRestore"));
				break;
			}	
			// Runs after every accepted result, including request codes the switch ignores.
			savePreferences();
		}   
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		// Back only closes the screen when representative, business name, email and phone are all
		// filled. Each empty one adds its button label to a newline-separated list; with name and
		// phone empty the alert shows those two labels on two lines and the screen stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String sMissingFlds = "";
			if (businessFragment.tvRepresentative.getText() != null) {
				if (businessFragment.tvRepresentative.getText().length() == 0) {
					sMissingFlds = businessFragment.btnRepresentative.getText().toString();					
				}
			}
			if (businessFragment.tvBusinessName.getText() != null) {
				if (businessFragment.tvBusinessName.getText().length() == 0) {
					sMissingFlds += (sMissingFlds.length() > 0 ? "\n" : "") + businessFragment.btnBusinessName.getText();					
				}
			}
			if (businessFragment.tvBusinessEmail.getText() != null) {
				if (businessFragment.tvBusinessEmail.getText().length() == 0) {
					sMissingFlds += (sMissingFlds.length() > 0 ? "\n" : "") + businessFragment.btnBusinessEmail.getText();					
				}
			}
			if (businessFragment.tvBusinessPhone.getText() != null) {
				if (businessFragment.tvBusinessPhone.getText().length() == 0) {
					sMissingFlds += (sMissingFlds.length() > 0 ? "\n" : "") + businessFragment.btnBusinessPhone.getText();					
				}
			}
			if (sMissingFlds.length() > 0) {
				Common.SimpleAlertDialog(this, R.string.fields_missing, sMissingFlds, true);
			} else {
				savePreferences();
				setResult(Activity.RESULT_OK, new Intent());
				finish();
				overridePendingTransition(0, R.anim.push_up_out);
			}
			// Back is always consumed here; other keys return false without reaching the
			// superclass.
			handled = true;			
		} 
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every prepare, so items are never added twice. The
		// ids 108, 109 and 91 are the ones onOptionsItemSelected switches on.
		menu.clear();

		SubMenu sm = menu.addSubMenu(getString(R.string.setup_data_tools));
		sm.setIcon(R.drawable.icon_data_tools);
		sm.setHeaderIcon(R.drawable.icon_data_tools);
		sm.add(0, 108, 0, getString(R.string.setup_data_tools_backup));
		sm.add(0, 109, 0, getString(R.string.setup_data_tools_restore));

		MenuItem item = menu.add(0, 91, 0, getString(R.string.menu_help));
		item.setIcon(R.drawable.icon_help);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case (91): // Help
			startActivity(new Intent(this, HelpMenuActivity.class));
			overridePendingTransition(R.anim.slide_in_up, 0);			
			break;
		case (108): //Backup
			DataToolResult("BACKUP");
			break;
		case (109): //Restore
			DataToolResult("RESTORE");			
			break;

		default:
			// Returning false leaves unknown items for other handlers.
			handled = false;
			break;
		}		
		return handled;
	}

	/**
	 * Shared by the menu and by request 107. matches tests the whole string against a pattern,
	 * which for these plain words means an exact match; any other value does nothing.
	 */
	void DataToolResult (String sDBR) {
		if (sDBR.matches("BACKUP")) {
			AlertDialog ad = new AlertDialog(this) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}		
			};
			ad.setIcon(R.drawable.icon);
			ad.setTitle(R.string.menu_copy_data);
			ad.setMessage(getString(R.string.setup_data_tools_backup_question));
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The boolean returned by backupDatabase picks the success or failure toast.
					if (DatabaseHelper.backupDatabase("")) {
						//Good Backup!!
						Toasted.Toast(activity, getString(R.string.setup_data_tools_backup_success), Toast.LENGTH_SHORT, false);
					} else {
						//Backup FAILED!!
						Toasted.Toast(activity, getString(R.string.setup_data_tools_backup_failed), Toast.LENGTH_SHORT, false);
					}	    					
				}
			});
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
				}
			});
			ad.show();
		} else if (sDBR.matches("RESTORE")) {
			AlertDialog ad = new AlertDialog(this) {
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}		
			};
			ad.setIcon(R.drawable.icon);
			ad.setTitle(R.string.menu_restore_data);
			ad.setMessage(getString(R.string.restore_data));
			ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.i_know_what_im_doing), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// On success the stored preferences are replaced from the backup too. Because
					// the in-memory prefs object still holds the old values, the default prefs
					// file (package name plus "_preferences") is reopened in multi-process mode to
					// re-read it from disk. The widgets are refilled, and a new instance of this
					// class is started so the screen is rebuilt from the restored data.
					if (DatabaseHelper.restoreDatabase()) {
						//Good Restore!!
						DatabaseHelper.restorePreferencesFromBackup (getApplication().getPackageName());
						preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS); // re-reads the restored file
						restorePreferences();
						activity.finish();
						Toasted.Toast(activity, getString(R.string.setup_data_tools_restore_success), Toast.LENGTH_SHORT, false);
						activity.startActivity(new Intent(activity, activity.getClass()));
						overridePendingTransition (0, R.anim.fade_out);
					} else {
						//Restore FAILED!!
						Toasted.Toast(activity, getString(R.string.setup_data_tools_restore_failed), Toast.LENGTH_SHORT, true);
					}	    					
				}
			});
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {	
				}
			});
			ad.show();
		}
	}		

	/**
	 * Each fragment's block is written only when one of its widgets exists, so a page whose view
	 * was never created keeps its stored values. "setup_tab" is always written as 0.
	 */
	public void savePreferences () {
		Log.i(LOG_TAG, "savePreferences()");
		// Save user preferences.  We need an Editor object
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("setup_tab",0);
		if (businessFragment.tvBusinessName != null) {
			editor.putString("business_name",businessFragment.tvBusinessName.getText().toString());
			editor.putString("business_phone",businessFragment.tvBusinessPhone.getText().toString());
			editor.putString("business_email",businessFragment.tvBusinessEmail.getText().toString());
			editor.putString("business_address",businessFragment.tvBusinessAddress.getText().toString());
			editor.putString("representative",businessFragment.tvRepresentative.getText().toString());
			editor.putString("repository_email",businessFragment.tvDropboxEmail.getText().toString());
			editor.putString("email_body",businessFragment.tvEmailBody.getText().toString());
			editor.putString("email_subject",businessFragment.tvEmailSubject.getText().toString());		
		}
		if (optionsFragment.cbRequireEmail != null) {
			// Trimmed so a trailing space typed after the symbol isn't stored.
			editor.putString("currency",optionsFragment.etCurrency.getText().toString().trim()); //prevent trailing spaces
			editor.putBoolean("require_address",optionsFragment.cbRequireAddress.isChecked());
			editor.putBoolean("require_email",optionsFragment.cbRequireEmail.isChecked());
			editor.putString("default_witness",optionsFragment.tvDefaultWitness.getText().toString());
			// A null witness extra skips the put, leaving the stored value as it was.
			if (optionsFragment.sDefaultWitnessPhone != null) editor.putString("default_witness_phone",optionsFragment.sDefaultWitnessPhone);
			if (optionsFragment.sDefaultWitnessEmail != null) editor.putString("default_witness_email",optionsFragment.sDefaultWitnessEmail);
			if (optionsFragment.sDefaultWitnessAddress != null) editor.putString("default_witness_address",optionsFragment.sDefaultWitnessAddress);
			editor.putInt("default_template_id", optionsFragment.iDefaultReleaseTemplate);
			editor.putBoolean("hide_document_checkboxes",optionsFragment.cbHideSignaturePadCheckboxes.isChecked());
			editor.putBoolean("pdf_attempt_fit_one_page",optionsFragment.cbPdfAttemtFitOnePage.isChecked());
			editor.putString("date_format_signature_pad", optionsFragment.etSignaturePadDateFormat.getText().toString());
			editor.putString("date_format_numeric", optionsFragment.etNumericDateFormat.getText().toString());
			editor.putBoolean("save_ref_photo_to_gallery", optionsFragment.cbSaveRefPhotoToGallery.isChecked());
			editor.putBoolean("save_sup_photos_to_gallery", optionsFragment.cbSaveSupPhotosToGallery.isChecked());		
		}

		// Don't forget to commit your edits!!!
		editor.commit();
		// commit writes synchronously before the backup copies the preferences, and the backup is
		// skipped while boolDontBackup is set.
		if (!boolDontBackup) DatabaseHelper.backupPreferences(activity);
	}

	/**
	 * Missing keys fall back to defaults: empty text, unchecked boxes, "$" for currency, PDF
	 * fit-to-one-page checked, and date formats taken from string resources.
	 */
	public void restorePreferences () {
		Log.i(LOG_TAG, "restorePreferences()");
		if (businessFragment.tvRepresentative != null) {
			businessFragment.tvRepresentative.setText(preferences.getString("representative",""));
			businessFragment.tvBusinessName.setText(preferences.getString("business_name",""));
			businessFragment.tvBusinessPhone.setText(preferences.getString("business_phone",""));
			businessFragment.tvBusinessEmail.setText(preferences.getString("business_email",""));
			businessFragment.tvBusinessAddress.setText(preferences.getString("business_address",""));
			businessFragment.tvDropboxEmail.setText(preferences.getString("repository_email",""));
			businessFragment.tvEmailBody.setText(preferences.getString("email_body",""));
			businessFragment.tvEmailSubject.setText(preferences.getString("email_subject",""));
		}
		if (optionsFragment.cbRequireEmail != null) {
			optionsFragment.etCurrency.setText(preferences.getString("currency","$"));
			optionsFragment.cbRequireAddress.setChecked(preferences.getBoolean("require_address",false));		
			optionsFragment.cbRequireEmail.setChecked(preferences.getBoolean("require_email",false));		
			optionsFragment.tvDefaultWitness.setText(preferences.getString("default_witness",""));
			optionsFragment.cbHideSignaturePadCheckboxes.setChecked(preferences.getBoolean("hide_document_checkboxes",false));
			optionsFragment.cbPdfAttemtFitOnePage.setChecked(preferences.getBoolean("pdf_attempt_fit_one_page",true));
			optionsFragment.etSignaturePadDateFormat.setText(preferences.getString("date_format_signature_pad", getString(R.string.dateformat_signature_pad)));
			optionsFragment.etNumericDateFormat.setText(preferences.getString("date_format_numeric", getString(R.string.dateformat_numeric)));
			optionsFragment.cbSaveRefPhotoToGallery.setChecked(preferences.getBoolean("save_ref_photo_to_gallery", false));
			optionsFragment.cbSaveSupPhotosToGallery.setChecked(preferences.getBoolean("save_sup_photos_to_gallery", false));
		}
	}

	@Override
	public void onFinishDialogX(Bundle bundle) {
		Log.w (LOG_TAG, "Yup...passed through SetupActivity.onFinishDialogX");
		if (bundle.getString("fragment").matches("business")) {
			businessFragment.onFinishDialogX(bundle);
			savePreferences();
		} else if (bundle.getString("fragment").matches("options")) {
			optionsFragment.onFinishDialogX(bundle);
			savePreferences();
		} else {
			Log.e (LOG_TAG, "NOT FOR a SetupActivity Fragment: "+bundle.getString("fragment"));
		}		
	}
	
    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	// Position 0 gives the business page and every other position the options page;
        	// getCount limits positions to 0 and 1.
        	if (position == 0) return businessFragment;
            return optionsFragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            return null;
        }
    }

}
