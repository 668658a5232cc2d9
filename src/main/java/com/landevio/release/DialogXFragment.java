/*
 * Collects one text value from the user in a dialog and returns it to the host activity through
 * DialogXListener.onFinishDialogX as a Bundle holding "fragment", "which" and "text". The
 * arguments bundle sets the caption, the starting text, the keyboard type, an optional selector
 * button (a history panel or the contacts picker) and the "previous_"+type preference that holds a
 * pipe-separated history. The Done button, the keyboard Done action, a tap on a history row and a
 * contact pick each build a result bundle, call the listener and then dismiss. A long press on a
 * history row offers edit, delete and sort; each rewrites the preference and reloads the list
 * through InitListAdapter. onAttach must capture the listener before any of this, and the static
 * thisDialog lets the nested DialogEditText dismiss the current dialog on Back.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DialogXFragment extends DialogFragment
	implements View.OnClickListener, TextView.OnEditorActionListener, MenuItem.OnMenuItemClickListener {
	private static final String LOG_TAG = "RL-DialogXFragment";
	/**
	 * Request codes passed to startActivityForResult and matched by the switch in
	 * onActivityResult.
	 */
	private final static int CONTACT_PICKER_RESULT = 1;
	private final static int PREVIOUS_PICKER_RESULT = 2;
	/**
	 * Item ids for the history context menu, matched in onMenuItemClick; any other id is passed to
	 * onContextItemSelected.
	 */
	private final static int MENU_EDIT_PREVIOUS = 3; // Base 3
	private final static int MENU_DELETE_PREVIOUS = 4; // Base 4
	private final static int MENU_SORT = 5; // Base 5

	/**
	 * Self reference that lets the anonymous listeners below dismiss the fragment with
	 * dx.dismiss().
	 */
	DialogFragment dx = this;
	/**
	 * Copied unchanged from the "which" argument into every result bundle; it stays -1 until
	 * onCreateView reads the arguments.
	 */
	int iWhich = -1;

	Animation animButton;
	LinearLayout llHistory;
	Button btnSelector;
	Button btnDone;
	private TextView tvInstruction;
	private TextView tvEmpty;
	EditText etDialogText;
	TextView tvTitle;
	private ListView lvHistory;

	/**
	 * Label of the selector button. onClick compares it with the history and contacts strings to
	 * choose a behaviour, and an empty label hides the button.
	 */
	String sSelectorButtonType = "";
	String sFragment;
	/**
	 * Replaced in onCreateView by the "inputType" argument, which must be present because
	 * matches() is then called on it directly.
	 */
	String sInputType = "";
	/**
	 * Suffix of the preference key "previous_"+sPreviousType; null or empty turns the history list
	 * and history recording off.
	 */
	String sPreviousType = "";
	String sRequiredMsg = "";
	/**
	 * Text of the history row that was last long-pressed. onCreateContextMenu sets it and the edit
	 * and delete actions read it.
	 */
	String sPrevious;
	/**
	 * History entries as split from the preference. The adapter is built from this same array, so
	 * list positions index it directly.
	 */
	private String[] arrayACN;

	SharedPreferences preferences;

	DialogXListener dxListener;

	/**
	 * Most recently created instance, set in onCreateView; DialogEditText dismisses it when Back
	 * is pressed.
	 */
	static DialogXFragment thisDialog;

	/**
	 * Implemented by the host activity, which receives every result bundle this dialog produces.
	 */
	public interface DialogXListener {
		public void onFinishDialogX(Bundle b);
	}
	/**
	 * Stores the host as the listener; a host that does not implement DialogXListener fails here
	 * with a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the DialogXListener so we can send events to the host
			dxListener = (DialogXListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement DialogXListener");
		}
	}
	/**
	 * Reads the arguments, finds and wires the views, then picks keyboard flags from sInputType;
	 * the dialog has no usable listener or history until this has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		RLApplication rlApp = (RLApplication)getActivity().getApplication();

		thisDialog = this;  // Used to enable alternative capture of back-button from etDialogText
		// Window features must be requested before the dialog's content is set, so this runs
		// before the view is returned.
		dx.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Log.d("DialogXFragment", "onCreateView() "+sInputType);

		RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.fragment_dialogx, null);
		animButton = AnimationUtils.loadAnimation(getActivity(), R.anim.btn_click); // Button-click animation
		assert(view!=null);
		tvInstruction = (TextView)view.findViewById(R.id.tvInstruction);
		tvEmpty = (TextView)view.findViewById(R.id.tvEmpty);
		etDialogText = (EditText)view.findViewById(R.id.etDialogText);
		// Focus on the text field hides the history panel, and losing focus hides the soft
		// keyboard for that field's window.
		etDialogText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					llHistory.setVisibility(View.GONE);
				}
				else {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etDialogText.getWindowToken(), 0);
				}
			}
		});
		llHistory = (LinearLayout)view.findViewById(R.id.llHistory);
		tvTitle = (TextView)view.findViewById(R.id.tvTitle);
		lvHistory = (ListView)view.findViewById(R.id.lvHistory);
		btnSelector = (Button)view.findViewById(R.id.btnDialogSelector);
		btnSelector.setOnClickListener(this);
		btnSelector.setTypeface(rlApp.faceBold);
		btnDone = (Button)view.findViewById(R.id.btnDialogDone);
		btnDone.setOnClickListener(this);
		btnDone.setTypeface(rlApp.faceBold);

		// getArguments() must be non-null; each value read here is echoed back or steers the
		// configuration below.
		Bundle bundle = getArguments();
		sFragment = bundle.getString("fragment");
		iWhich = bundle.getInt("which");
		etDialogText.setText(bundle.getString("text"));
		sInputType = bundle.getString("inputType");
		sPreviousType = bundle.getString("previous_type");
		sRequiredMsg = bundle.getString("required_msg");
		String sTitle = bundle.getString("caption");
		// Newlines become spaces so the title reads as one line, e.g. "Business\nName" shows as
		// "Business Name".
		if (sTitle!=null)
			tvTitle.setText(sTitle.replace("\n", " "));
		sSelectorButtonType = bundle.getString("selector_button");
		// A missing selector label is normalised to "" so the length() check here and the
		// matches() calls in onClick cannot hit null.
		if (sSelectorButtonType==null)
			sSelectorButtonType = "";
		if (sSelectorButtonType.length()>0) {
			btnSelector.setText(sSelectorButtonType);
			btnSelector.setVisibility(View.VISIBLE);
		}
		else
			btnSelector.setVisibility(View.GONE);
		// The list and its handlers are set up only when a history type is given. A tap copies the
		// entry into the field and submits through onClick(btnDone), so the same validation and
		// history recording apply.
		if (sPreviousType!=null  &&  sPreviousType.length()>0) {
			InitListAdapter();
			lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				                        int position, long id) {
					view.startAnimation(animButton);
					llHistory.setVisibility(View.GONE);
					btnSelector.setVisibility(View.VISIBLE);
					// The position indexes arrayACN directly because InitListAdapter builds the
					// adapter from that array.
					etDialogText.setText(arrayACN[position]);
					onClick(btnDone);
				}
			});
			// Registers the fragment to build the long-press menu in onCreateContextMenu.
			lvHistory.setOnCreateContextMenuListener(this); // To show options when an item is long-pressed
		}

		// String.matches needs the whole string to match, and these keywords contain no regex
		// metacharacters, so each test is an exact comparison. Most branches make the field
		// single-line with an IME Done action so onEditorAction can submit; address and the
		// message types stay multi-line with no Done action.
		if (sInputType.matches("email")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (sInputType.matches("name")  ||  sInputType.matches("businessname")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (sInputType.matches("phone")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_PHONE
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (sInputType.matches("address")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			// Address input is shown two lines tall and allows line breaks.
			etDialogText.setLines(2);
		}
		else if (sInputType.matches("number")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (sInputType.matches("amount")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		else if (sInputType.matches("shortMessage")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			// Turning off horizontal scrolling makes long text wrap instead of scrolling sideways.
			etDialogText.setHorizontallyScrolling(false);
			etDialogText.setLines(1);
		}
		else if (sInputType.matches("longMessage")) {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
					| InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			etDialogText.setHorizontallyScrolling(false);
		}
		else {
			etDialogText.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			etDialogText.setSingleLine();
			etDialogText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		etDialogText.setOnEditorActionListener(this);
		// Puts the cursor after any starting text instead of at its start.
		etDialogText.setSelection(etDialogText.getText().toString().length());
		// Asks for the soft keyboard to be shown as soon as the dialog window appears.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		return view;
	}
	/**
	 * Turns off dismissal on a touch outside, so the dialog closes only through the paths that
	 * report a result or through Back; the null check covers use without a dialog.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getDialog()!=null)
			getDialog().setCanceledOnTouchOutside(false);
	}
	/**
	 * Reloads the history from "previous_"+sPreviousType. TextUtils.split treats its separator as
	 * a regex, hence the escaped pipe; e.g. "Anna|Bob" gives ["Anna","Bob"] and an empty string
	 * gives an empty array. An empty list swaps the instruction text for the empty-list message.
	 * Each edit, delete and sort calls this after writing the preference.
	 */
	void InitListAdapter() {
		String s = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("previous_"+sPreviousType, "");
		arrayACN = TextUtils.split(s, "\\|");
		ArrayAdapter<String> adapterACN = new ArrayAdapter<String>(getActivity(),
				R.layout.simple_dropdown_item_1line_grey, arrayACN);
		lvHistory.setAdapter(adapterACN);
		if (adapterACN.getCount()==0) {
			tvInstruction.setVisibility(View.GONE);
			tvEmpty.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Every click gets haptic feedback and the click animation, then one of three branches runs:
	 * submit, open the history panel, or launch the contacts picker.
	 */
	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		v.startAnimation(animButton);
		if (v==btnDone) {
			// The text is trimmed, and phone input is reformatted through Common.phoneFormatter
			// with an empty country before any check.
			String ret = etDialogText.getText().toString().trim();
			if (sInputType.matches("phone"))
				ret = Common.phoneFormatter(ret, "");
			// An invalid email halts submission with an alert. "Use anyway" sends the trimmed text
			// and dismisses without recording it in history, and "try again" only closes the
			// alert, leaving the dialog and its text in place.
			if (sInputType.matches("email")) {
				if (!Common.isValidEmailAddress(ret, false)) {
					// Final copy so the anonymous button listener can capture the value.
					final String sEmail = ret;
					AlertDialog ad = new AlertDialog(getActivity()) {
						@Override
						protected void onCreate(Bundle savedInstanceState) {
							super.onCreate(savedInstanceState);
						}
					};
					ad.setIcon(R.drawable.icon);
					ad.setTitle(getActivity().getString(R.string.invalid_email_address));
					ad.setMessage(getActivity().getString(R.string.address_appears_to_be_invalid)+"\n\n"+ret);
					ad.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(R.string.use_anyway), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Bundle b = new Bundle();
							b.putString("fragment", sFragment);
							b.putInt("which", iWhich);
							b.putString("text", sEmail);
							dxListener.onFinishDialogX(b);
							dx.dismiss();
						}
					});
					ad.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(R.string.try_again), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					});
					ad.show();
					return;
				}
			}
			// Records the value under the history type before returning it, so it can appear the
			// next time the list loads.
			if (sPreviousType!=null  &&  sPreviousType.length()>0)
				Common.addPrevious(sPreviousType, ret, getActivity());
			// The host is called first and the dialog is dismissed after it.
			Bundle b = new Bundle(); 
			b.putString("fragment", sFragment);
			b.putInt("which", iWhich);
			b.putString("text", ret);
			dxListener.onFinishDialogX(b);
			dx.dismiss();
		}
		else if (v==btnSelector  &&  sSelectorButtonType.matches(getString(R.string.history))) {
			btnSelector.setVisibility(View.INVISIBLE);
			llHistory.setVisibility(View.VISIBLE);
			llHistory.requestFocus();
		}
		else if (v==btnSelector  &&  sSelectorButtonType.matches(getString(R.string.contacts))) {
			Log.v("LACKEY", "DialogXFragment() onClick(btnSelector + Contacts)");
			Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
		}
	}
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo cmi) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) cmi;
		sPrevious = ((TextView)info.targetView).getText().toString();
		menu.setHeaderTitle(getActivity().getString(R.string.options_for)+sPrevious);
		menu.setHeaderIcon(R.drawable.icon);
		MenuItem item1 = menu.add(0, MENU_EDIT_PREVIOUS, 0, getActivity().getString(R.string.edit_spelling)); 
		item1.setOnMenuItemClickListener(this);
		MenuItem item2 = menu.add(0, MENU_DELETE_PREVIOUS, 0, getActivity().getString(R.string.delete));
		item2.setOnMenuItemClickListener(this);
		MenuItem item3 = menu.add(0, MENU_SORT, 0, getActivity().getString(R.string.sort_list));
		item3.setOnMenuItemClickListener(this);
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_EDIT_PREVIOUS:
				// Edit opens a second dialog whose field starts with the chosen entry.
				final EditText etNewSpelling = new EditText(getActivity());
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lllp.setMargins(48, 0, 48, 0);
				etNewSpelling.setLayoutParams(lllp);
				etNewSpelling.setText(sPrevious);
				etNewSpelling.setSelection(sPrevious.length()); // Puts cursor at end of string instead of highlighting all
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setIcon(R.drawable.icon);
				alert.setTitle(R.string.edit_spelling);
				alert.setMessage(getActivity().getString(R.string.original_colon)+sPrevious);
				alert.setView(etNewSpelling);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String newSpelling = etNewSpelling.getText().toString();
						SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
						// Wrapping the list in pipes lets the first and last entries match
						// "|entry|" too, e.g. stored "Anna|Bob" becomes "|Anna|Bob|". The match
						// ignores case, Pattern.quote makes the old entry literal, and
						// Matcher.quoteReplacement keeps "$" or "\" in the new text literal.
						String previous = "|" + p.getString("previous_" + sPreviousType, "") + "|";
						if (newSpelling.length() > 0)
							previous = previous.replaceAll("(?i)\\|" + Pattern.quote(sPrevious) + "\\|", "\\|" + Matcher.quoteReplacement(newSpelling) + "\\|");
						else  // Remove original if new is blank
							previous = previous.replaceAll("(?i)\\|" + Pattern.quote(sPrevious) + "\\|", "\\|");
						// Strips the sentinel pipes added above. Example: "|Anna|Bob|"
						// becomes "Anna|Bob". If the entry was blanked, "|Anna|Bob|" first becomes
						// "|Bob|" and then "Bob", so no empty slot is left behind; blanking the only
						// entry leaves "|", which becomes an empty list.
						previous = previous.length() < 2 ? "" : previous.substring(1, previous.length() - 1);
						Log.d(LOG_TAG, "STORING previous=" + previous);

						// Write the string to preferences
						SharedPreferences.Editor editor = p.edit();
						editor.putString("previous_" + sPreviousType, previous);
						// commit() writes synchronously, so InitListAdapter reads the updated
						// value straight after.
						editor.commit();

						InitListAdapter();  // Update view
					}
				});
				alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				alert.show();
				break;
			case MENU_DELETE_PREVIOUS:
				// Delete asks for confirmation, then rebuilds the list from arrayACN without every
				// entry exactly equal to sPrevious (case-sensitive) and rejoins the rest with "|",
				// e.g. ["Anna","Bob","Cy"] minus "Bob" stores "Anna|Cy".
				new AlertDialog.Builder(getActivity())
				.setInverseBackgroundForced(true)
				.setTitle(getString(R.string.permanently_delete) + sPrevious + "?")
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.DELETE, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String sPreviousList = "";
						for (int i=0; i<arrayACN.length; i++) {
							if (arrayACN[i].compareTo(sPrevious)!=0)
								sPreviousList += (sPreviousList.length()==0 ? "" : "|") + arrayACN[i];
						}

						// Uses the default preferences captured in onCreateView, the same store
						// InitListAdapter reads.
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("previous_"+sPreviousType, sPreviousList);
						editor.commit();

						InitListAdapter();  // Update view
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
				break;
			case MENU_SORT:
				// Sorts in place in natural String order, which puts capitals first:
				// ["bob","Anna","Cy"] becomes ["Anna","Cy","bob"]. The sorted array is then
				// rejoined with "|" and stored.
				Arrays.sort(arrayACN);
				String sPreviousList = "";
				for (int i=0; i<arrayACN.length; i++)
					sPreviousList += (i==0 ? "" : "|") + arrayACN[i];
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("previous_"+sPreviousType, sPreviousList);
				editor.commit();
				InitListAdapter();  // Update view
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data); 
		if (resultCode == Activity.RESULT_OK) { 
			Log.v("LACKEY", "DialogXFragment() onActivityResult(RESULT_OK)");
			switch (reqCode) { 
				case (CONTACT_PICKER_RESULT): { 
					Cursor cursor = null;
					String displayName = "";
					String email = "";
					String phone = "";
					String address = "";
					String country = "";
					String businessName = "";
					String representative = "";
					String businessAddress = "";
					String businessPhone = "";
					String businessEmail = "";
					Bundle b = new Bundle();

					// The last path segment of the picked contact's URI is the contact id used in
					// every query below.
					Uri result = data.getData(); 
					String contactId = result.getLastPathSegment();
					b.putInt("which", iWhich);
					b.putString("fragment", sFragment);

					// Business lookup: the Organization row gives company and display name.
					// Emails, phones and addresses each take the first TYPE_WORK row, or else the
					// last row read; e.g. emails home A, work B, other C give B, and home A, other
					// C give C.
					if (sInputType.matches("businessname")) {
						try {
							String[] projection = { ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.Data.DISPLAY_NAME };
							String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
							String[] whereParameters = new String[]{contactId, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
							cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);
							if (cursor.moveToFirst()) {
								// These are the column names of the two projected fields, company
								// and display name.
								int businessNameIdx = cursor.getColumnIndex("data1");  // data1 = business name
								businessName = cursor.getString(businessNameIdx);
								int displayNameIdx = cursor.getColumnIndex("display_name");  // display_name = rep name
								representative = cursor.getString(displayNameIdx);
								Log.v("LACKEY", "QueryContacts() BusinessName: " + businessName);
								Log.v("LACKEY", "QueryContacts() DisplayName (representative): " + representative);
							} else
								Log.e("LACKEY", "QueryContacts(1) No Results.");
							cursor.close();
						
							// Get email addresses
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {contactId}, null);
							if (cursor.moveToFirst()) {
								int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
								int emailTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
								email = cursor.getString(emailIdx);
								String type = cursor.getString(emailTypeIdx);
								Log.v("LACKEY", "QueryContacts() Has email (" + type + "): " + email);
								// The type is parsed as an int. A value that does not parse throws
								// into the catch below, which skips the remaining queries but
								// keeps what was collected so far.
								if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.Email.TYPE_WORK)
									businessEmail = email;
								while (cursor.moveToNext()) {
									email = cursor.getString(emailIdx);
									type = cursor.getString(emailTypeIdx);
									Log.v("LACKEY", "QueryContacts() Has email (" + type + "): " + email);
									if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.Email.TYPE_WORK
											&& businessEmail.length()==0)
										businessEmail = email;
								}
								if (businessEmail.length()==0)
									businessEmail = email;
							} else
								Log.w("LACKEY", "QueryContacts(email) No results");
							cursor.close();
							
							// Get phones
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {contactId}, null);
							if (cursor.moveToFirst()) {
								int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								int phoneTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
								phone = cursor.getString(phoneIdx);
								String type = cursor.getString(phoneTypeIdx);
								Log.v("LACKEY", "QueryContacts() Got phone (" + type + "): " + phone);
								if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
									businessPhone = phone;
								while (cursor.moveToNext()) {
									phone = cursor.getString(phoneIdx);
									type = cursor.getString(phoneTypeIdx);
									Log.v("LACKEY", "QueryContacts() Got phone (" + type + "): " + phone);
									if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.Phone.TYPE_WORK
											&& businessPhone.length()==0)
										businessPhone = phone;
								}
								if (businessPhone.length()==0)
									businessPhone = phone;
							} else
								Log.w("LACKEY", "QueryContacts(phone) No results");
							cursor.close();
							
							// Get addresses
							projection = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, projection, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[]{contactId}, null);
							if (cursor.moveToFirst()) {
								int addressIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
								int addressTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
								address = cursor.getString(addressIdx);
								String type = cursor.getString(addressTypeIdx);
								Log.v("LACKEY", "QueryContacts() Got address (" + type + "): " + address);
								// Country is taken only from the chosen work address, so a
								// fallback address leaves country empty for the phone formatter.
								if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK) {
									businessAddress = address;
									country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
									Log.v("LACKEY", "QueryContacts() country=" + country);
								}
								while (cursor.moveToNext()) {
									address = cursor.getString(addressIdx);
									type = cursor.getString(addressTypeIdx);
									Log.v("LACKEY", "QueryContacts() Got address (" + type + "): " + address);
									if (Integer.parseInt(type) == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
										&& businessAddress.length()==0) {
										businessAddress = address;
										country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
										Log.v("LACKEY", "QueryContacts() country=" + country);
									}
								}
								if (businessAddress.length()==0)
									businessAddress = address;
							} else
								Log.w("LACKEY", "QueryContacts(address) No results");
						} catch (Exception e) {
							Log.e("LACKEY", "QueryContacts() Failed to get address data", e);
						} finally {
							// Closes the cursor still open when the try exits early or after the
							// address query.
							if (cursor != null)
								cursor.close();
						}
						// Each null becomes "". The phone is formatted with the work address's
						// country, the address goes through stripUSA, and picked_from_contacts
						// marks the bundle's origin.
						b.putString("text", businessName == null ? "" : businessName);
						b.putString("representative", representative == null ? "" : representative);
						b.putString("phone", businessPhone == null ? "" : Common.phoneFormatter(businessPhone, country == null ? "" : country));
						b.putString("address", businessAddress == null ? "" : stripUSA(businessAddress));
						b.putString("email", businessEmail == null ? "" : businessEmail);
						b.putBoolean("picked_from_contacts", true);
					}
					else {  // personal name other than biz
						try {
							String[] projection = { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };
							String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
							String[] whereParameters = new String[]{contactId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
							cursor = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, whereParameters, null);
							if (cursor.moveToFirst()) {
								int displayNameIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
								displayName = cursor.getString(displayNameIdx);
								Log.v("LACKEY", "QueryContacts() Name: " + displayName);
							}
							cursor.close();
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);
							int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
							int emailTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
							if (cursor.moveToFirst()) {
								email = cursor.getString(emailIdx);
								String type = cursor.getString(emailTypeIdx);
								Log.v("LACKEY", "QueryContacts() Has email (" + type + "): " + email);
								while (cursor.moveToNext()) {
									Log.v("LACKEY", "QueryContacts() Has extra email (" + type + "): " + cursor.getString(emailIdx));
								}
							} else
								Log.w("LACKEY", "QueryContacts() No results");
							cursor.close();

							// Get phones
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);
							if (cursor.moveToFirst()) {
								int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								// TODO: Support multiple phone numbers
								phone = cursor.getString(phoneIdx);
								Log.v("LACKEY", "QueryContacts() Got phone: " + phone);
								while (cursor.moveToNext()) {
									Log.v("LACKEY", "QueryContacts() Got extra phone: " + cursor.getString(phoneIdx));
								}
							} else
								Log.w("LACKEY", "QueryContacts() No results");
							cursor.close();

							// Get addresses
							projection = new String[]{ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY};
							cursor = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, projection, ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=?", new String[]{contactId}, null);
							if (cursor.moveToFirst()) {
								// Country comes from the first address row, the same row whose
								// address is kept.
								country = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
								Log.v("LACKEY", "QueryContacts() country=" + country);
								int addressIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS);
								int addressTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE);
								address = cursor.getString(addressIdx);
								String type = cursor.getString(addressTypeIdx);
								Log.v("LACKEY", "QueryContacts() Got address (" + type + "): " + address);
								while (cursor.moveToNext()) {
									type = cursor.getString(addressTypeIdx);
									Log.v("LACKEY", "QueryContacts() Got address (" + type + "): " + cursor.getString(addressIdx));
								}
							} else
								Log.w("LACKEY", "QueryContacts(address) No results");

							// TODO: Handle multiple addresses
						} catch (Exception e) {
							Log.e("LACKEY", "QueryContacts() Failed to get email data", e);
						} finally {
							if (cursor != null)
								cursor.close();
						}
						// These values may be null if the contact lacks that data. The business
						// branch above converts nulls to "", but this branch does so only for the address.
						b.putString("text", displayName);
						b.putString("email", email);
						b.putString("phone", Common.phoneFormatter(phone, country == null ? "" : country));
						b.putString("address", address == null ? "" : stripUSA(address));
					}
					// Both branches add the contact id, then report to the host and dismiss.
					b.putString("contact_id", contactId);
					dxListener.onFinishDialogX(b);
					dx.dismiss();
					break; 
				} // END case CONTACT_PICKER_RESULT: 
				// Copies the "previous" extra into the field and submits through onClick(btnDone)
				// unless it is empty; the extra must be present because length() is called on it.
				case (PREVIOUS_PICKER_RESULT): {
					String s = data.getStringExtra("previous");
					etDialogText.setText(s);
					if (s.length()>0)
						onClick(btnDone);
					break;
				}
			} // END switch (reqCode)
		} // END  if (resultCode == Activity.RESULT_OK)
		else 
			Log.v("LACKEY", "DialogXFragment() onActivityResult(NOT == RESULT_OK)");
	}
	/**
	 * A value equal to "USA" in any case becomes empty. A longer value ending in "USA"
	 * (case-sensitive) loses its last four characters, which are the country and one preceding
	 * separator; e.g. "1 Main St\nUSA" has length 13 and becomes "1 Main St". "Main St usa" is
	 * left unchanged.
	 */
	String stripUSA(String address) {
		// TODO: Localize the term "USA"
		Log.v("LACKEY", "stripUSA() address=" + address);
		if (address.equalsIgnoreCase("USA"))
			address = "";
		else  if (address.length()>3  &&  address.endsWith("USA"))
			address = address.substring(0, address.length()-4);
		return address;
	}
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Detect "DONE" button in keyboard or external keyboard
		boolean b = false;
		Log.i(LOG_TAG, "onEditorAction()!");
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			Log.w(LOG_TAG, ">>>> onEditorAction() IME_ACTION_DONE!");
			Bundle bun = new Bundle();
			bun.putString("fragment", sFragment);
			bun.putInt("which", iWhich);
			bun.putString("text", v.getText().toString());
			dxListener.onFinishDialogX(bun);
			dx.dismiss();
			b = true;
		}
		return b;
	}
	/**
	 * EditText used in the dialog layout, with the three standard constructors for creation from
	 * code and from XML.
	 */
	public static class DialogEditText extends EditText {
		public DialogEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		public DialogEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		public DialogEditText(Context context) {
			super(context);
		}
		/**
		 * Back is seen here before the soft keyboard handles it, so one press dismisses thisDialog
		 * even while the keyboard is showing. Both the down and up events are consumed, and other
		 * keys fall through to the default handling.
		 */
		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			// Capture and DISMISS for BACK press
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Dismissing only on ACTION_DOWN keeps one press from dismissing twice.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					Log.i("LACKEY", "onKeyPreIme() captures KEYCODE_BACK");
					thisDialog.dismiss();
				}
				return true;
			}
			else
				return super.onKeyPreIme(keyCode, event);
		}
	}
}
