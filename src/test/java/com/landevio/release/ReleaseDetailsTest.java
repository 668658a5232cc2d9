/*
 * Robolectric tests for the document editor, run with native graphics so bitmaps really encode and
 * decode. They cover details entered through buttons and editors and how those are saved and
 * merged into the viewed document. They also cover which fields each template shows, picking a
 * person through a fake contacts provider, editing location history, and what the back key does
 * for new and changed documents. open() prepares a new document as the main screen would and
 * builds ReleaseActivity on it. The static helpers then drive its dialogs and read back both
 * labels and the releases row, running idle() after clicks so posted work finishes first.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleaseDetailsTest {

	/**
	 * A new document from built-in template templateId, opened as MainActivity opens it: its
	 * onActivityResult(93) makes the row, goReleaseActivity sets the cursor and starts
	 * ReleaseActivity with request_code RC_NEW_DOCUMENT.
	 */
	static ReleaseActivity open(int templateId, String adultMinor) {
		// Passing null keeps the template's own text.
		return open(templateId, adultMinor, null);
	}

	/** As open(templateId, adultMinor), the document's template text being text when given. */
	static ReleaseActivity open(int templateId, String adultMinor, String text) {
		// A bare activity gives access to the application and the default preferences. The
		// business name and the "$" currency set here appear in the merged text and the amount
		// caption.
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("business_name", "Acme Films")
				.putString("representative", "Rae Reps").putString("currency", "$").commit();
		RLApplication rla = (RLApplication) main.getApplication();
		rla.setGlobalVars(main);
		// Built-in templates are written to the database first, so the query below finds the
		// template's row.
		TemplatesActivity.refreshDefaultTemplates(main, rla.dbh);
		Cursor c = db(rla, "SELECT _id FROM templates WHERE template_id=" + templateId);
		// The release is created from the template's _id, not its template_id. db() has already
		// moved to the first row, so getInt(0) reads that _id.
		rla.iRelease_Id = rla.dbh.createNewRelease(c.getInt(0), -1, adultMinor);
		c.close();
		// Given text overwrites release_text after creation, so the editor loads it instead of the
		// template's text.
		if (text != null)
			rla.dbh.putString(main, "releases", "release_text", rla.iRelease_Id, text);
		assertTrue(rla.setReleaseCursor(rla.iRelease_Id));
		// request_code RC_NEW_DOCUMENT opens the editor on a new document, after the cursor has
		// been set as the main screen sets it.
		Intent intent = new Intent(rla, ReleaseActivity.class).putExtra("request_code", MainActivity.RC_NEW_DOCUMENT);
		ReleaseActivity a = Robolectric.buildActivity(ReleaseActivity.class, intent).setup().get();
		idle();
		return a;
	}

	static Cursor db(RLApplication rla, String sql) {
		// The query must have a first row; the cursor is left on it and the caller closes it.
		Cursor c = rla.dbh.getReadableDatabase().rawQuery(sql, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	static Cursor row(ReleaseActivity a) {
		// The releases row of the document being edited, found through rla.iRelease_Id.
		return db(a.rla, "SELECT * FROM releases WHERE release_id=" + a.rla.iRelease_Id);
	}

	static String column(ReleaseActivity a, String name) {
		Cursor c = row(a);
		String s = c.getString(c.getColumnIndex(name));
		c.close();
		return s;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String label(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static DialogXFragment editor(ReleaseActivity a) {
		// Editors are DialogXFragments tagged "dialogx"; asserting the dialog is showing fails
		// fast when a button opened nothing.
		DialogXFragment dx = (DialogXFragment) a.getSupportFragmentManager().findFragmentByTag("dialogx");
		assertTrue(dx.getDialog().isShowing());
		return dx;
	}

	/** Types into the open editor and taps Done. */
	static DialogXFragment done(ReleaseActivity a, String text) {
		DialogXFragment dx = editor(a);
		// The text goes straight into the editor's field, and Done then saves it to the label and
		// the row.
		dx.etDialogText.setText(text);
		dx.btnDone.performClick();
		idle();
		return dx;
	}

	/** Taps a Details button and Done in the editor it opens. */
	static DialogXFragment enter(ReleaseActivity a, int buttonId, String text) {
		a.findViewById(buttonId).performClick();
		idle();
		return done(a, text);
	}

	static AlertDialog alert() {
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		return ad;
	}

	@Test
	public void detailsAreEditedThroughTheirButtonsAndViewDocumentShowsThemMerged() {
		ReleaseActivity a = open(14, "adult");
		enter(a, R.id.btnPerson, "Lee Park");
		assertEquals("Lee Park", label(a, R.id.tvPerson));
		assertEquals("Lee Park", column(a, "person"));

		// An invalid address brings up an alert while the editor stays open, and neither the label
		// nor the column changes. The alert's negative button closes only the alert, so the same
		// editor then takes the corrected value.
		DialogXFragment dx = enter(a, R.id.btnEmail, "lee.park.example.com");
		assertEquals(a.getString(R.string.invalid_email_address), shadowOf(alert()).getTitle());
		assertTrue(dx.getDialog().isShowing());
		assertEquals("", label(a, R.id.tvEmail));
		assertNull(column(a, "person_email"));
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		done(a, "lee@park.com");
		assertEquals("lee@park.com", label(a, R.id.tvEmail));
		assertEquals("lee@park.com", column(a, "person_email"));

		// Ten digits are stored and shown formatted as (212) 555-0123.
		enter(a, R.id.btnPhone, "2125550123");
		assertEquals("(212) 555-0123", label(a, R.id.tvPhone));
		assertEquals("(212) 555-0123", column(a, "person_phone"));

		a.findViewById(R.id.btnDateStart).performClick();
		// updateDate takes a zero-based month, so 2 is March. The expected text uses the same
		// calendar and the default DateFormat, and must match both the label and date_start.
		DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dpd.updateDate(2024, 2, 5);
		dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
		String sDate = DateFormat.getDateInstance().format(new GregorianCalendar(2024, 2, 5).getTime());
		assertEquals(sDate, label(a, R.id.tvDateStart));
		assertEquals(sDate, column(a, "date_start"));

		enter(a, R.id.btnAmount, "1234.56");
		assertEquals("1234.56", label(a, R.id.tvAmount));
		assertEquals("1234.56", column(a, "amount"));
		// A "$" in a value must pass into the merged text unchanged, as checked below.
		enter(a, R.id.btnClientProject, "Spring $5 Sale");
		assertEquals("Spring $5 Sale", column(a, "client_project"));
		assertTrue(a.boolChanged);

		// In the merged text, fields never filled stay as bracketed placeholders. The amount is
		// followed by its value in words, for example $1234.56 followed by One Thousand Two
		// Hundred Thirty Four Dollars And Fifty Six Cents.
		DocumentViewer viewer = viewDocument(a);
		assertEquals("Image License Agreement", label(viewer, R.id.tvTitle));
		assertEquals("Lee Park", label(viewer, R.id.tvPerson));
		String text = label(viewer, R.id.tvText);
		assertTrue(text, text.startsWith("Acme Films grants Lee Park a non-exclusive license"));
		assertTrue(text, text.contains(" for Spring $5 Sale, within [territory], from " + sDate + " to [date_end]."));
		assertTrue(text, text.contains("The fee for this license is $1234.56 (One Thousand Two Hundred Thirty Four"
				+ " Dollars And Fifty Six Cents), payable by [date_due]."));
	}

	/** Taps View document and opens the DocumentViewer it starts. */
	static DocumentViewer viewDocument(ReleaseActivity a) {
		// clickMenuItem selects the options item as a user would, and the intent it starts is
		// turned into the viewer activity.
		assertTrue(shadowOf(a).clickMenuItem(R.id.menu_view_document));
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(DocumentViewer.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DocumentViewer.class, intent).setup().get();
	}

	/**
	 * A template whose captions for client and notes lack their "]" opens with the usual captions,
	 * and a business address ending in a two-letter token that is no state leaves [state_of] open.
	 */
	@Test
	public void unclosedCaptionsAndAnAddressWithoutAStateAreLeftAsTheyAre() {
		// The address is stored before open(), so the document loads with it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("business_address", "10 Downing St\nLondon SW1A 2AA\nUK").commit();
		ReleaseActivity a = open(1, "adult", "[person] and [client] agree in [state_of]. [client:Client name [notes:Remarks");
		// Because both captions lack their closing "]", the buttons keep their standard captions.
		assertEquals(a.getString(R.string.btn_client), label(a, R.id.btnClient));
		assertEquals(a.getString(R.string.btn_notes), label(a, R.id.btnNotes));
		enter(a, R.id.btnClient, "Acme Films");
		String text = label(viewDocument(a), R.id.tvText);
		assertTrue(text, text.contains("Acme Films agree in [state_of]."));
	}

	/** Blanking the only history entry through Edit spelling empties the list. */
	@Test
	public void theOnlyHistoryEntryEditedToBlankLeavesTheHistoryEmpty() {
		ReleaseActivity a = open(1, "adult");
		// A single history entry is stored under previous_location before the Location editor
		// opens.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("previous_location", "Long Beach").commit();
		a.findViewById(R.id.btnLocation).performClick();
		idle();
		DialogXFragment dx = editor(a);
		// btnSelector switches the editor to its history list.
		dx.btnSelector.performClick();
		idle();
		ListView lv = (ListView) dx.getView().findViewById(R.id.lvHistory);
		// Long-pressing the entry shows a list of actions. Its first item opens the spelling
		// alert, whose view is an EditText.
		lv.getChildAt(0).performLongClick();
		idle();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		idle();
		AlertDialog edit = alert();
		((EditText) shadowOf(edit).getView()).setText("");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The preference is left as an empty string rather than removed, and the history adapter
		// then has no rows.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(a).getString("previous_location", null));
		assertEquals(0, lv.getAdapter().getCount());
	}

	@Test
	public void fieldsShowOrHideAsTheTemplateSays() {
		// Expected visibilities, in button order, for template 1 (model) and template 18
		// (receipt).
		int[] buttons = { R.id.btnActivity, R.id.btnLocation, R.id.btnConsideration, R.id.btnAmount, R.id.btnPetName };
		int[] model = { View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE };
		int[] receipt = { View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE };
		ReleaseActivity a = open(1, "adult");
		for (int i = 0; i < buttons.length; i++)
			assertEquals(model[i], a.findViewById(buttons[i]).getVisibility());
		// Template 1 also relabels the activity button.
		assertEquals("Shoot", label(a, R.id.btnActivity));
		assertEquals(a.getString(R.string.btn_notes), label(a, R.id.btnNotes));
		a = open(18, "adult");
		for (int i = 0; i < buttons.length; i++)
			assertEquals(receipt[i], a.findViewById(buttons[i]).getVisibility());
		// Template 18 appends the currency to the amount caption and relabels notes and person.
		assertEquals(a.getString(R.string.btn_amount) + "($)", label(a, R.id.btnAmount));
		assertEquals("Payment Details", label(a, R.id.btnNotes));
		assertEquals("Payee", label(a, R.id.btnPerson));
	}

	static void addData(Activity a, long contact, String mimeType, String key, Object value) {
		// Inserts one Data row of the given MIME type for the contact; byte arrays are stored as
		// blobs and anything else is cast to String.
		ContentValues v = new ContentValues();
		v.put(Data.CONTACT_ID, contact);
		v.put(Data.MIMETYPE, mimeType);
		if (value instanceof byte[]) v.put(key, (byte[]) value);
		else v.put(key, (String) value);
		a.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** Taps the Person button, then Contacts in its editor, and hands back contact as picked. */
	static void pickPerson(ReleaseActivity a, Uri contact) {
		a.findViewById(R.id.btnPerson).performClick();
		idle();
		DialogXFragment dx = editor(a);
		dx.btnSelector.performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick result is delivered with the contact's URI, after which the editor fragment
		// must no longer be added.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
		idle();
		assertFalse(dx.isAdded());
	}

	/**
	 * On a minor's release the e-mail, phone and address fields are the guardian's: a person picked
	 * from a contact (whose postal row has no formatted address) leaves them so.
	 */
	@Test
	public void aMinorPickedFromAContactLeavesTheGuardiansDetailsShown() {
		// The fake provider is registered under the contacts authority, so both the inserts below
		// and the screen's queries reach it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ReleaseActivity a = open(1, "minor");
		enter(a, R.id.btnGuardian, "Gus Cole");
		enter(a, R.id.btnEmail, "gus@cole.com");
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, "Kim Cole");
		Uri contact = a.getContentResolver().insert(Contacts.CONTENT_URI, v);
		long id = Long.parseLong(contact.getLastPathSegment());
		addData(a, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Kim Cole");
		addData(a, id, Email.CONTENT_ITEM_TYPE, Email.DATA, "kim@cole.com");
		// The postal row has a city but no formatted address, so person_address is saved empty.
		addData(a, id, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.CITY, "Springfield");

		pickPerson(a, contact);
		assertEquals("Kim Cole", label(a, R.id.tvPerson));
		// The picked e-mail goes into person_email while the label keeps showing the guardian's.
		// Reopening the e-mail editor and tapping Done saves that shown value as guardian_email.
		assertEquals("gus@cole.com", label(a, R.id.tvEmail));
		assertEquals("kim@cole.com", column(a, "person_email"));
		assertEquals("", column(a, "person_address"));
		a.findViewById(R.id.btnEmail).performClick();
		idle();
		editor(a).btnDone.performClick();
		idle();
		assertEquals("gus@cole.com", column(a, "guardian_email"));
	}

	@Test
	public void thePersonPickedFromAContactBringsItsDetailsAndPhoto() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		ReleaseActivity a = open(1, "adult");
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, "Kim Cole");
		Uri contact = a.getContentResolver().insert(Contacts.CONTENT_URI, v);
		long id = Long.parseLong(contact.getLastPathSegment());
		// A 120x90 green bitmap is PNG-encoded as the contact's photo. Both the photo and
		// thumbnail columns must decode to an image 120 pixels wide that is green at (2,2).
		Bitmap face = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		face.eraseColor(Color.GREEN);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.PNG, 0, bos);
		addData(a, id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Kim Cole");
		addData(a, id, Email.CONTENT_ITEM_TYPE, Email.DATA, "kim@cole.com");
		addData(a, id, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "2125550199");
		addData(a, id, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, bos.toByteArray());

		pickPerson(a, contact);
		assertEquals("Kim Cole", label(a, R.id.tvPerson));
		assertEquals("kim@cole.com", label(a, R.id.tvEmail));
		assertEquals("(212) 555-0199", label(a, R.id.tvPhone));
		Cursor c = row(a);
		assertEquals("Kim Cole", c.getString(c.getColumnIndex("person")));
		assertEquals("kim@cole.com", c.getString(c.getColumnIndex("person_email")));
		// person_contactid holds the contact id as text.
		assertEquals(String.valueOf(id), c.getString(c.getColumnIndex("person_contactid")));
		for (String col : new String[] { "photo", "thumbnail" }) {
			byte[] blob = c.getBlob(c.getColumnIndex(col));
			Bitmap b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
			assertEquals(120, b.getWidth());
			assertEquals(Color.GREEN, b.getPixel(2, 2));
		}
		c.close();
	}

	static void back(ReleaseActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	static int rows(ReleaseActivity a, int id) {
		// Returns 1 when the document is kept and 0 once it is deleted.
		Cursor c = db(a.rla, "SELECT COUNT(*) FROM releases WHERE release_id=" + id);
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void backOnANewUnchangedDocumentAsksWhetherToKeepItAndNoDeletesIt() {
		ReleaseActivity a = open(1, "adult");
		int id = a.rla.iRelease_Id;
		back(a);
		AlertDialog ad = alert();
		// The keep-or-delete alert leaves the activity running until it is answered.
		assertEquals(a.getString(R.string.save_new_document_title), shadowOf(ad).getTitle());
		assertFalse(a.isFinishing());
		// The negative answer finishes the editor and removes the new row.
		ad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(0, rows(a, id));
	}

	@Test
	public void backKeepsTheDocumentOnYesOrOnceChangedAndFromAnotherTabReturnsToDetails() {
		ReleaseActivity a = open(1, "adult");
		back(a);
		// The positive answer keeps the unchanged new document.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
		assertEquals(1, rows(a, a.rla.iRelease_Id));

		a = open(1, "adult");
		// From tab 2, back only returns to tab 0 and does not finish.
		a.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		back(a);
		assertEquals(0, a.getSupportActionBar().getSelectedNavigationIndex());
		assertFalse(a.isFinishing());
		enter(a, R.id.btnPerson, "Lee Park");
		// reset clears recorded dialogs, so a null latest dialog proves that back finished without
		// asking once the document had changed.
		ShadowDialog.reset();
		back(a);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(a.isFinishing());
		assertEquals(1, rows(a, a.rla.iRelease_Id));
	}
}
