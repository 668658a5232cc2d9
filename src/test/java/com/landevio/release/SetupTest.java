/*
 * Tests SetupActivity's business fields, options tab, required-field check on back, and backup and
 * restore. start opens Setup the way MainActivity does and keeps the controller so tests can
 * pause, recreate or read its result. Each field button opens a DialogXFragment editor found by
 * its "dialogx" tag. enter types into that editor and presses Done. The label and default
 * preference are then compared with what was typed. Contacts are served by FakeContactsProvider,
 * and pickContact answers the editor's pick request with a chosen contact URI.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.landevio.release.stubs.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * Kept so tests can pause Setup to have it save, or recreate it as on rotation.
	 */
	private ActivityController<SetupActivity> controller;

	/** Opens Setup as MainActivity does: after setGlobalVars and the database, with startActivityForResult. */
	private SetupActivity start() {
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		RLApplication rla = (RLApplication) main.getApplication();
		rla.setGlobalVars(main);
		// Opens the database before Setup is created.
		rla.dbh.getWritableDatabase();
		controller = Robolectric.buildActivity(SetupActivity.class, new Intent(main, SetupActivity.class)).setup();
		return controller.get();
	}

	private SharedPreferences prefs(Activity a) {
		return PreferenceManager.getDefaultSharedPreferences(a);
	}

	/** Clicks a button of a Setup page and returns the editor it opens. */
	private DialogXFragment open(SetupActivity a, int buttonId) {
		a.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogXFragment dx = (DialogXFragment) a.getSupportFragmentManager().findFragmentByTag("dialogx");
		// Fails unless the button opened an editor that is showing.
		assertTrue(dx.getDialog().isShowing());
		return dx;
	}

	private DialogXFragment enter(SetupActivity a, int buttonId, String text) {
		DialogXFragment dx = open(a, buttonId);
		dx.etDialogText.setText(text);
		dx.btnDone.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dx;
	}

	private String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void eachBusinessButtonOpensTheEditorAndDoneSavesPreferenceAndLabel() {
		SetupActivity a = start();
		int[][] fields = { { R.id.btnRepresentative, R.id.tvRepresentative }, { R.id.btnBusinessName, R.id.tvBusinessName },
				{ R.id.btnBusinessEmail, R.id.tvBusinessEmail }, { R.id.btnBusinessAddress, R.id.tvBusinessAddress },
				{ R.id.btnDropBoxEmail, R.id.tvDropBoxEmail }, { R.id.btnEmailSubject, R.id.tvEmailSubject },
				{ R.id.btnEmailBody, R.id.tvEmailBody } };
		String[] keys = { "representative", "business_name", "business_email", "business_address", "repository_email",
				"email_subject", "email_body" };
		String[] values = { "Pat Doe", "Acme Films", "office@acme.com", "1 Main St", "vault@acme.com", "Your release",
				"Attached is your release." };
		// Each of the seven fields is entered in turn; Done must dismiss the editor and update
		// both the label and the preference with the typed value.
		for (int i = 0; i < keys.length; i++) {
			DialogXFragment dx = enter(a, fields[i][0], values[i]);
			assertFalse(dx.isAdded());
			assertEquals(values[i], label(a, fields[i][1]));
			assertEquals(values[i], prefs(a).getString(keys[i], null));
		}
		enter(a, R.id.btnBusinessPhone, "2125550123");
		// Ten digits are stored and shown formatted, "2125550123" becoming "(212) 555-0123".
		assertEquals("(212) 555-0123", label(a, R.id.tvBusinessPhone));
		assertEquals("(212) 555-0123", prefs(a).getString("business_phone", null));
	}

	@Test
	public void anInvalidEmailIsRefusedWithItsMessage() {
		SetupActivity a = start();
		DialogXFragment dx = enter(a, R.id.btnBusinessEmail, "office.acme.com");
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(a.getString(R.string.invalid_email_address), shadowOf(alert).getTitle());
		// The message is the warning, a blank line and the value typed. The editor stays open, and
		// nothing reaches the label or the preference.
		assertEquals(a.getString(R.string.address_appears_to_be_invalid) + "\n\noffice.acme.com", shadowOf(alert).getMessage());
		assertTrue(dx.getDialog().isShowing());
		assertEquals("", label(a, R.id.tvBusinessEmail));
		assertEquals("", prefs(a).getString("business_email", ""));
	}

	@Test
	public void historyListsEarlierValuesThatAddPreviousAdds() {
		SetupActivity a = start();
		// Ann Lee is seeded as an earlier value, and Bob Ray entered after it is listed first.
		Common.addPrevious("representative", "Ann Lee", a);
		enter(a, R.id.btnRepresentative, "Bob Ray");
		DialogXFragment dx = open(a, R.id.btnRepresentative);
		dx.btnSelector.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) dx.getView().findViewById(R.id.lvHistory);
		assertEquals(View.VISIBLE, dx.llHistory.getVisibility());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("Bob Ray", lv.getAdapter().getItem(0));
		assertEquals("Ann Lee", lv.getAdapter().getItem(1));
		// Choosing the second history entry sets the field to it as if typed.
		shadowOf(lv).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ann Lee", label(a, R.id.tvRepresentative));
		assertEquals("Ann Lee", prefs(a).getString("representative", null));
	}

	private Uri addContact(Activity a, String name, String company) {
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, name);
		Uri contact = a.getContentResolver().insert(Contacts.CONTENT_URI, v);
		addData(a, contact, StructuredName.CONTENT_ITEM_TYPE, name);
		addData(a, contact, Organization.CONTENT_ITEM_TYPE, company);
		return contact;
	}

	private void addData(Activity a, Uri contact, String mimeType, String value) {
		ContentValues v = new ContentValues();
		// The contact's id is the last segment of the URI the provider returned on insert.
		v.put(Data.CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
		v.put(Data.MIMETYPE, mimeType);
		// "data1" is the column holding each kind's main value, such as the name, company, phone
		// number, email or formatted address.
		v.put("data1", value);
		a.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** Opens the editor, taps Contacts and hands back the contact, as the system's contact picker would. */
	private void pickContact(SetupActivity a, int buttonId, Uri contact) {
		DialogXFragment dx = open(a, buttonId);
		assertEquals(a.getString(R.string.contacts), dx.btnSelector.getText().toString());
		dx.btnSelector.performClick();
		ShadowActivity sa = shadowOf(a);
		Intent pick = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		// Answering with the contact URI must close the editor.
		sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dx.isAdded());
	}

	@Test
	public void contactsFillTheBusinessNameWithTheCompanyAndTheWitnessWithThePerson() {
		// The fake provider is registered before Setup starts, so its content resolver finds it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		SetupActivity a = start();
		// A second contact is added so picking Pat Doe shows that the chosen URI, not the first
		// contact, is read.
		addContact(a, "Ann Lee", "Lee Studio");
		Uri contact = addContact(a, "Pat Doe", "Acme Films");
		pickContact(a, R.id.btnBusinessName, contact);
		assertEquals("Acme Films", label(a, R.id.tvBusinessName));
		assertEquals("Acme Films", prefs(a).getString("business_name", null));
		a.getSupportActionBar().setSelectedNavigationItem(1);
		// Phone, email and address are added between the two picks, so only the witness pick can
		// see them.
		addData(a, contact, Phone.CONTENT_ITEM_TYPE, "555-0100");
		addData(a, contact, Email.CONTENT_ITEM_TYPE, "pat@acme.com");
		addData(a, contact, StructuredPostal.CONTENT_ITEM_TYPE, "2 Elm St, Springfield");
		pickContact(a, R.id.btnDefaultWitness, contact);
		assertEquals("Pat Doe", label(a, R.id.tvDefaultWitness));
		// The preferences are read after pause, when Setup is expected to have written the witness
		// details.
		controller.pause();
		SharedPreferences p = prefs(a);
		assertEquals("Pat Doe", p.getString("default_witness", null));
		assertEquals("555-0100", p.getString("default_witness_phone", null));
		assertEquals("pat@acme.com", p.getString("default_witness_email", null));
		assertEquals("2 Elm St, Springfield", p.getString("default_witness_address", null));
	}

	@Test
	public void optionsCheckboxesCurrencyAndDefaultWitnessAreSaved() {
		SetupActivity a = start();
		a.getSupportActionBar().setSelectedNavigationItem(1);
		int[] boxes = { R.id.cbRequireAddress, R.id.cbRequireEmail, R.id.cbHideSignaturePadCheckboxes,
				R.id.cbPdfAttemptFitOnePage, R.id.cbSaveRefPhotoToGallery, R.id.cbSaveSupPhotosToGallery };
		// Each box is clicked once; afterwards the fit-one-page preference must be false and the
		// other five true.
		for (int id : boxes) a.findViewById(id).performClick();
		((EditText) a.findViewById(R.id.etCurrency)).setText("€ ");
		enter(a, R.id.btnDefaultWitness, "Wes Witt");
		controller.pause();
		SharedPreferences p = prefs(a);
		assertTrue(p.getBoolean("require_address", false));
		assertTrue(p.getBoolean("require_email", false));
		assertTrue(p.getBoolean("hide_document_checkboxes", false));
		assertFalse(p.getBoolean("pdf_attempt_fit_one_page", true));
		assertTrue(p.getBoolean("save_ref_photo_to_gallery", false));
		assertTrue(p.getBoolean("save_sup_photos_to_gallery", false));
		// The trailing space typed with the currency sign is not saved.
		assertEquals("€", p.getString("currency", null));
		assertEquals("Wes Witt", p.getString("default_witness", null));
	}

	@Test
	public void backWithARequiredFieldEmptyShowsTheAlertOtherwiseReturnsOkAlsoAfterRotation() {
		SetupActivity a = start();
		enter(a, R.id.btnRepresentative, "Pat Doe");
		enter(a, R.id.btnBusinessName, "Acme Films");
		enter(a, R.id.btnBusinessEmail, "office@acme.com");
		// Values entered before recreation must survive it, so the check on back sees them.
		a = controller.recreate().get(); // the device is rotated
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(a.getString(R.string.fields_missing), shadowOf(alert).getTitle());
		// Only the missing business phone is named, and Setup stays open.
		assertEquals(a.getString(R.string.setup_btn_business_phone), shadowOf(alert).getMessage().toString());
		assertFalse(a.isFinishing());
		enter(a, R.id.btnBusinessPhone, "2125550123");
		assertEquals("(212) 555-0123", prefs(a).getString("business_phone", null));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With every required field filled, back finishes Setup with RESULT_OK.
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private void dataTool(SetupActivity a, int menuId) {
		// Each data tool asks for confirmation, which is answered yes before the looper is idled.
		assertTrue(shadowOf(a).clickMenuItem(menuId));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String toast() {
		// The toast text is read from the R.id.text view inside the toast's view.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void backupThenAChangedSettingThenRestoreBringsTheSettingBack() {
		SetupActivity a = start();
		enter(a, R.id.btnBusinessName, "Acme Films");
		// Menu item 108 must end with the backup success toast.
		dataTool(a, 108);
		assertEquals(a.getString(R.string.setup_data_tools_backup_success), toast());
		// changed outside Setup (as the Welcome Wizard saves), so not backed up
		prefs(a).edit().putString("business_name", "Changed").commit();
		// Menu item 109 must end with the restore success toast, close Setup and start it again.
		dataTool(a, 109);
		assertEquals(a.getString(R.string.setup_data_tools_restore_success), toast());
		assertTrue(a.isFinishing());
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(SetupActivity.class.getName(), again.getComponent().getClassName());
		// The restarted Setup must show and store the backed-up name, not "Changed".
		SetupActivity b = Robolectric.buildActivity(SetupActivity.class, again).setup().get();
		assertEquals("Acme Films", label(b, R.id.tvBusinessName));
		assertEquals("Acme Films", prefs(b).getString("business_name", null));
	}
}
