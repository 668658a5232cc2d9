/*
 * Edits a block of template text passed in the intent and returns the trimmed result through
 * setResult when the user saves. A TextWatcher keeps bChanged in step with whether the text
 * differs from the original, and the options menu shows its save item only while bChanged is true.
 * A side list inserts bracketed field tokens at the cursor, and the menu can load a .txt file
 * picked in FileBrowser. The back key first closes that list, then asks whether to save when there
 * are unsaved changes.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class TemplateTextEditorActivity extends ActionBarActivity {
	static final String LOG_TAG = "RL-TemplateTextEditorActivity";
	
	EditText etText;
	InputMethodManager imm;
	ListView listviewInsertField;
	RLApplication rla;
	Activity activity = this;
	String sMode;
	TextView tvTitle;
	String originalText;
	/**
	 * Drives the save item's visibility and the back-key prompt; edits, inserted fields and
	 * imports all set it true.
	 */
	boolean bChanged = false;

	/**
	 * Request code matched in onActivityResult for the file chooser.
	 */
	public  static final int IMPORT_FILE = 1;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(LOG_TAG, "TemplateTextEditorActivity.onCreate()");
		rla = (RLApplication) getApplication();

		setContentView(R.layout.template_text_editor);
		Intent intent = this.getIntent();
		sMode = intent.getStringExtra("mode");
		originalText = intent.getStringExtra("text");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setTypeface(rla.faceBold);
		tvTitle.setText( intent.getStringExtra("title") );

		etText = (EditText) findViewById(R.id.etText);
		etText.setText(originalText);
		
		etText.addTextChangedListener(new TextWatcher (){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,  int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing the text back to its original value clears the flag again.
				boolean b = !etText.getText().toString().equals(originalText); 
				// The menu is rebuilt only when the flag flips, not on every keystroke.
				if (bChanged != b) 
					invalidateOptionsMenu();
				bChanged = b;
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		listviewInsertField = (ListView)findViewById(R.id.listviewInsertField);
		final String[] arrayABT = getResources().getStringArray(R.array.document_fields);
        ArrayAdapter<String> adapterABT = new ArrayAdapter<String>(this, R.layout.spinner_dropdown_item_grey, arrayABT);
		// Fixes the list width to the widest item, as measured by Common.getWidestView.
		listviewInsertField.getLayoutParams().width = Common.getWidestView( this, adapterABT);
		listviewInsertField.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String fld = arrayABT[position].trim();
				// Only entries starting with [ insert anything. Text after the first closing
				// bracket is dropped and a space is added, so "[ABC] extra" inserts "[ABC] ".
				if (fld.startsWith("[")) {
					fld = fld.substring(0, fld.indexOf("]") +1);
					listviewInsertField.setVisibility(View.GONE);
					fld += " ";
					// Selection ends can be -1 when there is no cursor and may be reversed, so
					// both are clamped to 0 and ordered. A selected range is replaced; otherwise
					// the token goes in at the cursor.
					int start = Math.max(etText.getSelectionStart(), 0);
					int end = Math.max(etText.getSelectionEnd(), 0);
					etText.getText().replace(Math.min(start, end), Math.max(start, end), fld, 0, fld.length());
					bChanged = true;
					imm.toggleSoftInputFromWindow(etText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
				}
			}
	    });
		listviewInsertField.setAdapter(adapterABT);
		// Keeps the keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// Back first closes an open field list without leaving the editor.
			if (listviewInsertField.getVisibility() == View.VISIBLE) 
				listviewInsertField.setVisibility( View.GONE );
			else {
				if (bChanged) {

					// Yes returns the trimmed text with RESULT_OK, No returns RESULT_CANCELED, and
					// Cancel only closes the dialog and stays in the editor.
					AlertDialog ad = new AlertDialog(this) {
					    @Override
					    protected void onCreate(Bundle savedInstanceState) {
					        super.onCreate(savedInstanceState);
					    }
					};
					ad.setIcon(R.drawable.icon);
					ad.setTitle( getString(R.string.template_text_changed));
					ad.setMessage( getString(R.string.saved_changed_text));
					ad.setButton(AlertDialog.BUTTON_POSITIVE,  getString(R.string.yes),  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    	Intent resultIntent = new Intent();
					    	resultIntent.putExtra("text", etText.getText().toString().trim() );
							setResult(Activity.RESULT_OK, resultIntent);
				        	finish();
				        	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
					    }
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE,  getString(R.string.no),  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
							setResult(Activity.RESULT_CANCELED);
				        	finish();
					    }
					});
					ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cancel),  new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {}
					});
					ad.show();
				} else
					finish();
			}
			// Back is always consumed here, so the default back action never runs.
			ret = true;
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.template_text_editor_menu, menu);
		menu.findItem(R.id.menu_save).setVisible(bChanged);
		// The help item is added in code with id 91, the value handled in onOptionsItemSelected.
		menu.add(0, 91, 0, getString(R.string.menu_help));
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override   
    public boolean onPrepareOptionsMenu(Menu menu) { 
		// Runs again after invalidateOptionsMenu, so the save item tracks bChanged.
		menu.findItem(R.id.menu_save).setVisible(bChanged);
    	return super.onPrepareOptionsMenu(menu); 
    } 

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
	    case R.id.menu_save:
	    	Intent resultIntent = new Intent();
	    	resultIntent.putExtra("text", etText.getText().toString().trim() );
			setResult(Activity.RESULT_OK, resultIntent);
        	finish();
        	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	    	break;
	    case R.id.menu_insert_field:
	    	// Toggles the list: closing it brings the keyboard back, and opening it hides the
	    	// keyboard.
	    	boolean bCurrentlyVisible = listviewInsertField.getVisibility() == View.VISIBLE;
	    	listviewInsertField.setVisibility( bCurrentlyVisible ? View.GONE : View.VISIBLE );
	    	etText.requestFocus();
	    	if (bCurrentlyVisible) {
	    		imm.toggleSoftInputFromWindow(etText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	    	} else {
	    		imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
	    	}
	    	break;
		case R.id.menu_import_text:
        	Intent intent = new Intent(this, FileBrowser.class);
        	intent.putExtra("title", getString(R.string.select_file_to_import));
        	intent.putExtra("suffix", ".txt");
        	// The chosen path comes back as the filename extra read in onActivityResult.
        	startActivityForResult(intent, IMPORT_FILE );         
        	overridePendingTransition(R.anim.slide_in_up, 0);
        	break;
	    case 91: // Help
			Intent dialogIntent = new Intent(this, HelpViewer.class);
	        dialogIntent.putExtra("title", getString(R.string.help_template_body_editor_title));
	        dialogIntent.putExtra("text", getString(R.string.help_template_body_editor));
	        startActivity(dialogIntent);
        	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	        break;
	    default:
	    	// Items not handled here return false so that other handlers may take them.
	    	ret = false;
	    	break;
	    }

	    return ret;
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			
	            case IMPORT_FILE: {
					try {
						File f = new File(data.getStringExtra("filename"));
						FileInputStream fileIS = new FileInputStream(f);
						BufferedReader br = new BufferedReader(new InputStreamReader(fileIS));
				        StringBuilder text = new StringBuilder();
				        // readLine strips line endings and each line gets '\n' appended, so CRLF
				        // files become LF and any non-empty file ends with a newline.
				        for (;;) {
				        	String line = br.readLine();
				        	if (line == null) break;
				            text.append(line);
				            text.append('\n');
				        }
				        br.close();
				        // Replacing the text fires the TextWatcher, but bChanged is then set true
				        // even if the file matches the original.
				        etText.setText(text);
						bChanged = true;
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						Toasted.Toast(this, e1.getLocalizedMessage(), Toast.LENGTH_LONG, true);
					} catch (IOException e) {
						e.printStackTrace();
						Toasted.Toast(this, e.getLocalizedMessage(), Toast.LENGTH_LONG, true);
					}
				}
	        	break;
			}
		}
	}

}
