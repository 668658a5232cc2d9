/*
 * Robolectric tests of the first launch: the splash screen opens either the welcome wizard or,
 * when business settings are already stored, MainActivity. Helpers drive the wizard by clicking
 * its Next button and idling the main looper, rotate it by recreating the shared controller, and
 * type into or read its EditText fields. Wizard tests page to the setup page, fill the fields by
 * typing or by answering a contact pick backed by a fake contacts provider, then page to the end
 * and check what landed in the default SharedPreferences. wizard() must run before rotate(), since
 * it sets the controller that rotate() recreates.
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
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.landevio.release.stubs.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * These are the default preferences of the application, so the asserts see what the wizard
	 * saved, and tests can seed settings here before calling splash().
	 */
	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts SplashActivity as the launcher does, runs out its timers and returns what it starts. */
	static Intent splash() {
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Two seconds of looper time let the splash screen's delayed work run; the assert then
		// requires the splash to have finished itself, and the returned intent is null if it
		// started nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(s.isFinishing());
		return shadowOf(s).getNextStartedActivity();
	}

	/**
	 * Overwritten by every wizard() call; rotate() recreates whichever wizard was built last.
	 */
	private static ActivityController<WelcomeWizActivity> controller;

	private static WelcomeWizActivity wizard() {
		Intent intent = splash();
		assertEquals(WelcomeWizActivity.class.getName(), intent.getComponent().getClassName());
		// The splash's own intent is reused so the wizard receives any extras it carries; the idle
		// after setup runs posted UI work before the test reads pages.
		controller = Robolectric.buildActivity(WelcomeWizActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The device is rotated: the wizard is created again from its saved state. */
	private static WelcomeWizActivity rotate() {
		// recreate() saves instance state and rebuilds the activity as a new object, so callers
		// must replace their reference to keep acting on the live wizard.
		WelcomeWizActivity w = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		return w;
	}

	private static void next(WelcomeWizActivity w) {
		w.btnNext.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int page(WelcomeWizActivity w) {
		return ((ViewPager) w.findViewById(R.id.pager)).getCurrentItem();
	}

	private static void type(WelcomeWizActivity w, int id, String text) {
		((EditText) w.findViewById(id)).setText(text);
	}

	private static String field(WelcomeWizActivity w, int id) {
		return ((EditText) w.findViewById(id)).getText().toString();
	}

	private static void nextToTheEnd(WelcomeWizActivity w) {
		while (!w.isFinishing()) next(w);
		Intent main = shadowOf(w).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// -1 is only the read default here, so the assert also fails when finishing the wizard
		// stored no version_code at all.
		assertEquals(62, prefs().getInt("version_code", -1));
	}

	@Test
	public void noSettingsOpensTheWizardAndTypedFieldsAreSavedThenMainOpensAlsoAfterRotations() {
		WelcomeWizActivity w = wizard();
		// Two Next clicks move from the first page to the setup page.
		next(w);
		next(w);
		assertEquals(WelcomeWizActivity.WELCOME_SETUP_WIZARD, page(w));
		type(w, R.id.etBusinessName, "Acme Films");
		type(w, R.id.etRepresentative, "Pat Doe");
		type(w, R.id.etBusinessEmail, "office@acme.com");
		type(w, R.id.etBusinessPhone, "(212) 555-0123");
		type(w, R.id.etBusinessAddress, "1 Main St");
		w = rotate(); // on the setup page
		assertEquals(WelcomeWizActivity.WELCOME_SETUP_WIZARD, page(w));
		next(w);
		next(w);
		w = rotate(); // on the last page
		nextToTheEnd(w);
		// Each typed value must survive both rotations, and the typed email is expected to be
		// stored a second time under repository_email.
		SharedPreferences p = prefs();
		assertEquals("Acme Films", p.getString("business_name", null));
		assertEquals("Pat Doe", p.getString("representative", null));
		assertEquals("office@acme.com", p.getString("business_email", null));
		assertEquals("office@acme.com", p.getString("repository_email", null));
		assertEquals("(212) 555-0123", p.getString("business_phone", null));
		assertEquals("1 Main St", p.getString("business_address", null));
	}

	@Test
	public void aFieldLeftEmptyShowsTheFieldsMissingAlert() {
		WelcomeWizActivity w = wizard();
		next(w);
		next(w);
		type(w, R.id.etBusinessName, "Acme Films");
		type(w, R.id.etRepresentative, "Pat Doe");
		type(w, R.id.etBusinessPhone, "(212) 555-0123");
		// Email and address are left empty, so Next must show the alert that lists their labels
		// one per line in that order, stay on the setup page and store nothing.
		next(w);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(w.getString(R.string.fields_missing), shadowOf(alert).getTitle().toString());
		assertEquals(w.getString(R.string.welcome_business_email) + "\n" + w.getString(R.string.welcome_business_address),
				shadowOf(alert).getMessage().toString());
		assertEquals(WelcomeWizActivity.WELCOME_SETUP_WIZARD, page(w));
		assertFalse(prefs().contains("business_name"));
	}

	/** A data row of the contact; a null type leaves the row's type unset. */
	private static void data(Activity a, Uri contact, String mimeType, String data1, Integer type, String country) {
		ContentValues v = new ContentValues();
		// The contact id is the last path segment of the Uri the provider returned; for example, a
		// Uri ending in /7 gives id 7.
		v.put(Data.CONTACT_ID, Long.parseLong(contact.getLastPathSegment()));
		v.put(Data.MIMETYPE, mimeType);
		// data1 and data2 are the generic Data columns that each CommonDataKinds type uses for its
		// value and its type.
		v.put("data1", data1);
		if (type != null) v.put("data2", type);
		if (country != null) v.put(StructuredPostal.COUNTRY, country);
		a.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	/** The wizard on its setup page, and a contact Pat Doe of Acme Films to pick. */
	private static Uri contact(WelcomeWizActivity w) {
		// Pages to the setup page first; the contact and its work organization row go to whichever
		// provider serves the contacts Uris.
		next(w);
		next(w);
		ContentValues v = new ContentValues();
		v.put(Contacts.DISPLAY_NAME, "Pat Doe");
		Uri contact = w.getContentResolver().insert(Contacts.CONTENT_URI, v);
		data(w, contact, Organization.CONTENT_ITEM_TYPE, "Acme Films", Organization.TYPE_WORK, null);
		return contact;
	}

	/** Taps the contact button and hands back the contact, as the system's contact picker would. */
	private static void pick(WelcomeWizActivity w, Uri contact) {
		w.findViewById(R.id.btnSelector).performClick();
		Intent pick = shadowOf(w).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		// The pick is answered with RESULT_OK and the contact Uri as data; the fields the tests
		// then check are filled from the provider rows for that contact.
		shadowOf(w).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
	}

	@Test
	public void theFieldsArePickedFromAContact() {
		// Registers the fake provider under the contacts authority, so that both the test's
		// inserts and the wizard's reads reach it.
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		WelcomeWizActivity w = wizard();
		Uri contact = contact(w);
		// The home email is inserted before the work one and the work phone before the mobile one,
		// and the asserts expect the work entries in both cases, so insertion order alone does not
		// decide.
		data(w, contact, Email.CONTENT_ITEM_TYPE, "pat@home.com", Email.TYPE_HOME, null);
		data(w, contact, Email.CONTENT_ITEM_TYPE, "office@acme.com", Email.TYPE_WORK, null);
		data(w, contact, Phone.CONTENT_ITEM_TYPE, "2125550123", Phone.TYPE_WORK, null);
		data(w, contact, Phone.CONTENT_ITEM_TYPE, "2125550999", Phone.TYPE_MOBILE, null);
		data(w, contact, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St\nNew York USA", StructuredPostal.TYPE_WORK, "USA");

		pick(w, contact);
		nextToTheEnd(w);
		SharedPreferences p = prefs();
		assertEquals("Acme Films", p.getString("business_name", null));
		assertEquals("Pat Doe", p.getString("representative", null));
		assertEquals("office@acme.com", p.getString("business_email", null));
		// The stored digits 2125550123 come back formatted as (212) 555-0123.
		assertEquals("(212) 555-0123", p.getString("business_phone", null));
		// The address loses its trailing country, which was also given in the row's country
		// column.
		assertEquals("1 Main St\nNew York", p.getString("business_address", null));
	}

	@Test
	public void contactRowsWithoutATypeStillFillTheEmailPhoneAndAddress() {
		Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
		WelcomeWizActivity w = wizard();
		Uri contact = contact(w);
		data(w, contact, Email.CONTENT_ITEM_TYPE, "office@acme.com", Email.TYPE_WORK, null);
		// The untyped email follows a typed work one, and the address has neither a type nor a
		// country, yet every field still fills and the trailing country is still cut from the
		// address.
		data(w, contact, Email.CONTENT_ITEM_TYPE, "pat@home.com", null, null);
		data(w, contact, Phone.CONTENT_ITEM_TYPE, "2125550123", Phone.TYPE_WORK, null);
		data(w, contact, StructuredPostal.CONTENT_ITEM_TYPE, "1 Main St\nNew York USA", null, null);
		pick(w, contact);
		assertEquals("Pat Doe", field(w, R.id.etRepresentative));
		assertEquals("office@acme.com", field(w, R.id.etBusinessEmail));
		assertEquals("(212) 555-0123", field(w, R.id.etBusinessPhone));
		assertEquals("1 Main St\nNew York", field(w, R.id.etBusinessAddress));
	}

	@Test
	@Config(qualifiers = "de")
	public void aLanguageWithoutACountryStartsTheWizard() {
		wizard();
		// With a language-only German locale and no country, the application's currency is
		// expected to fall back to the dollar sign once the wizard has opened.
		assertEquals("$", ((RLApplication) RuntimeEnvironment.getApplication()).sCurrency);
	}

	@Test
	public void settingsPresentOpenMainActivity() {
		// commit() writes synchronously before splash() runs; no address is set, so these four
		// keys alone are enough for the settings to count as present.
		prefs().edit().putString("representative", "Pat Doe").putString("business_name", "Acme Films")
				.putString("business_email", "office@acme.com").putString("business_phone", "(212) 555-0123").commit();
		assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
	}
}
