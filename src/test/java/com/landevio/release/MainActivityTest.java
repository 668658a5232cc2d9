/*
 * Robolectric tests for the main screen. They cover creating a document through the template
 * picker and the adult-or-minor question, sorting and filtering the list, and opening a row to see
 * its edits on return. They also cover the long-press menu's view-PDF and delete actions, the menu
 * entries to other screens, and the quit dialog that writes a backup. settings() stores business
 * preferences and sets the application's globals before each test, and doc() writes rows straight
 * into the database as an earlier session would. Activities the main screen starts are built by
 * hand from its intents, and their results are fed back with receiveResult, so each round trip is
 * driven explicitly.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The application object, set in settings(); tests read and write its dbh and iRelease_Id.
	 */
	RLApplication rla;

	@Before
	public void settings() {
		// commit() writes synchronously, so the preferences are stored before any activity below
		// reads them.
		StartTest.prefs().edit().putString("representative", "Pat Doe").putString("business_name", "Acme Films")
				.putString("business_email", "office@acme.com").putString("business_phone", "(212) 555-0123").commit();
		// A plain Activity is enough to reach the application and give setGlobalVars an activity.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		rla = (RLApplication) a.getApplication();
		rla.setGlobalVars(a);
	}

	/** A document saved in an earlier session. */
	private int doc(String person, String dateStarted, String status) {
		// The row is made with createNewRelease, then its person, start date and status are
		// overwritten through putCV. Rows with status "D" are the ones still listed when the list
		// shows drafts only; "C" rows drop out.
		int id = rla.dbh.createNewRelease(-1, -1, "adult");
		ContentValues cv = new ContentValues();
		cv.put("person", person);
		cv.put("date_started", dateStarted);
		cv.put("status", status);
		rla.dbh.putCV("releases", cv, id);
		return id;
	}

	private static void settle() {
		// idleFor advances the main looper's clock by 100 ms and runs whatever is due, so delayed
		// posts from the activity finish before assertions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Starts the app from SplashActivity; MainActivity opens on the settings. */
	private MainActivity main() {
		// The splash must hand over to MainActivity, and the main screen is built from that very
		// intent.
		Intent intent = StartTest.splash();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		MainActivity m = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return m;
	}

	/** The next started intent, past the demo and new-version help that a first launch shows. */
	private static Intent next(Activity a) {
		// HelpViewer intents are skipped. A null intent, or one with no component such as an
		// implicit ACTION_VIEW, ends the loop and is returned as it is.
		Intent i = shadowOf(a).getNextStartedActivity();
		while (i != null && i.getComponent() != null && HelpViewer.class.getName().equals(i.getComponent().getClassName()))
			i = shadowOf(a).getNextStartedActivity();
		return i;
	}

	/** The main screen's options menu, as the activity creates and prepares it. */
	private static Menu menu(MainActivity m) {
		// A fresh MenuBuilder is passed through both callbacks on every call, so enabled states
		// and titles are the ones onPrepareOptionsMenu sets for the current state.
		Menu menu = new MenuBuilder(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static void choose(MainActivity m, int id) {
		MenuItem item = menu(m).findItem(id);
		// Asserting the item is enabled first keeps a test from selecting an entry the screen
		// would not let the user pick.
		assertTrue(item.isEnabled());
		m.onOptionsItemSelected(item);
		settle();
	}

	private static ListView list(MainActivity m) {
		return (ListView) m.findViewById(R.id.lvReleases);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The persons of the rows the list shows. */
	private static String persons(MainActivity m) {
		ListView lv = list(m);
		String s = "";
		// Only rows laid out as list children are read, each followed by ";". Three rows read as
		// "A;B;C;" and an empty list reads as "".
		for (int i = 0; i < lv.getChildCount(); i++) s += text(lv.getChildAt(i), R.id.tvPerson) + ";";
		return s;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog ad, int button) {
		ad.getButton(button).performClick();
		settle();
	}

	private static void tap(ListView lv, int position) {
		// performItemClick needs a view, so a fresh one is taken from the adapter for that
		// position along with the adapter's id for the row. The click then reaches the list's item
		// listener as a real tap would.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		settle();
	}

	/** Long-presses a row of the list and returns its context menu. */
	private static ListView longPress(MainActivity m, int position) {
		assertTrue(list(m).getChildAt(position).performLongClick());
		// The context menu appears as an AlertDialog whose list holds MenuItems, and pick()
		// matches them by item id.
		return dialog().getListView();
	}

	private static void pick(ListView menu, int itemId) {
		// Taps every entry whose id matches; an id that is not present taps nothing.
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) tap(menu, i);
	}

	@Test
	public void newDocumentPicksATemplateAsksAdultOrMinorAndOpensTheNewRowWhichIsListed() {
		// A row saved beforehand means the list must hold both it and the new document after the
		// round trip.
		doc("Amy Adams", "2024-01-05 10:00:00", "D");
		MainActivity m = main();
		choose(m, R.id.menu_new_document);
		Intent request = next(m);
		assertEquals(TemplatesActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("PICK", request.getStringExtra("mode"));
		TemplatesActivity t = Robolectric.buildActivity(TemplatesActivity.class, request).setup().get();

		// a footer and a page size on a built-in that asks adult or minor, as the template editor saves them
		ContentValues cv = new ContentValues();
		cv.put("t_footer", "Keep this copy.");
		cv.put("pdf_page_size", 2);
		rla.dbh.getWritableDatabase().update("templates", cv, "template_id=3", null);
		ListView templates = (ListView) t.findViewById(R.id.lvTemplates);
		int position = 0;
		// Walks the picker's cursor rows until it reaches the one with template_id 3.
		while (((Cursor) templates.getItemAtPosition(position)).getInt(((Cursor) templates.getItemAtPosition(position))
				.getColumnIndex("template_id")) != 3) position++;
		tap(templates, position);
		press(dialog(), AlertDialog.BUTTON_NEGATIVE); // not an adult
		assertTrue(t.isFinishing());
		// The picker's result code and intent are handed to the main screen by hand; from them it
		// makes the row and starts ReleaseActivity.
		shadowOf(m).receiveResult(request, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());

		Intent open = next(m);
		assertEquals(ReleaseActivity.class.getName(), open.getComponent().getClassName());
		// rla.iRelease_Id now names the new row. Its title, footer and page size come from
		// template 3, and its adult_minor value comes from the negative answer.
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		assertEquals(m.getString(R.string.template3_title), c.getString(c.getColumnIndex("release_title")));
		assertEquals("minor", c.getString(c.getColumnIndex("adult_minor")));
		assertEquals("Keep this copy.", c.getString(c.getColumnIndex("release_footer")));
		assertEquals(2, c.getInt(c.getColumnIndex("pdf_page_size")));
		c.close();

		ReleaseActivity r = Robolectric.buildActivity(ReleaseActivity.class, open).setup().get();
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(dialog(), AlertDialog.BUTTON_POSITIVE); // keep it
		assertTrue(r.isFinishing());
		shadowOf(m).receiveResult(open, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		settle();

		// The list is ordered newest first by default, so the new document is at position 0 ahead
		// of the row saved earlier.
		assertEquals(2, list(m).getChildCount());
		assertEquals(m.getString(R.string.template3_tab_text), text(list(m).getChildAt(0), R.id.tvReleaseTitle));
		assertEquals("Amy Adams", text(list(m).getChildAt(1), R.id.tvPerson));
	}

	@Test
	public void theListSortsByDateOrNameAndShowsDraftsOrAll() {
		doc("Amy Adams", "2024-01-05 10:00:00", "C");
		doc("Zoe Zhu", "2024-03-01 10:00:00", "D");
		doc("Bob Burns", "2024-02-01 10:00:00", "D");
		MainActivity m = main();
		// By default the list is ordered by start date, newest first, and the sort-by-date item is
		// disabled while that order is in force.
		assertEquals("Zoe Zhu;Bob Burns;Amy Adams;", persons(m));
		assertFalse(menu(m).findItem(R.id.menu_sort_date).isEnabled());
		choose(m, R.id.menu_sort_name);
		assertEquals("Amy Adams;Bob Burns;Zoe Zhu;", persons(m));
		assertFalse(menu(m).findItem(R.id.menu_sort_name).isEnabled());
		assertEquals(m.getString(R.string.menu_show_drafts), menu(m).findItem(R.id.menu_show_all).getTitle().toString());
		choose(m, R.id.menu_show_all);
		// Showing drafts hides the status "C" row while keeping the name order. The item's title
		// then switches to the show-all text.
		assertEquals("Bob Burns;Zoe Zhu;", persons(m));
		assertEquals(m.getString(R.string.menu_show_all), menu(m).findItem(R.id.menu_show_all).getTitle().toString());
		choose(m, R.id.menu_sort_date);
		assertEquals("Zoe Zhu;Bob Burns;", persons(m));
		choose(m, R.id.menu_show_all);
		assertEquals("Zoe Zhu;Bob Burns;Amy Adams;", persons(m));
	}

	@Test
	public void aTappedRowOpensItsDocumentAndShowsItsEditsOnReturn() {
		int amy = doc("Amy Adams", "2024-01-05 10:00:00", "D");
		MainActivity m = main();
		// With no activity stored, the row's activity field is hidden.
		assertEquals(View.GONE, list(m).getChildAt(0).findViewById(R.id.tvActivity).getVisibility());
		tap(list(m), 0);
		Intent open = next(m);
		assertEquals(ReleaseActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(amy, rla.iRelease_Id);
		ReleaseActivity r = Robolectric.buildActivity(ReleaseActivity.class, open).setup().get();
		// The activity text is written through dbh while the document is open, as an edit would
		// store it. Back then finishes at once, with no keep-or-delete question.
		rla.dbh.putString(r, "releases", "activity", amy, "Shoot");
		r.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(r.isFinishing());
		shadowOf(m).receiveResult(open, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		settle();
		View row = list(m).getChildAt(0);
		assertEquals("Shoot", text(row, R.id.tvActivity));
		assertEquals(View.VISIBLE, row.findViewById(R.id.tvActivity).getVisibility());
	}

	@Test
	public void longPressViewPdfStartsItsIntentAndDeleteRemovesTheDocumentAndItsPdf() throws Exception {
		int amy = doc("Amy Adams", "2024-01-05 10:00:00", "C");
		doc("Zoe Zhu", "2024-03-01 10:00:00", "D");
		doc("Bob Burns", "2023-12-01 10:00:00", "D");
		// Only the completed row gets a PDF file on disk, and that file is what adds View PDF to
		// its long-press menu.
		File pdf = rla.dbh.pdfFile(amy);
		pdf.getParentFile().mkdirs();
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		MainActivity m = main();

		assertEquals(1, longPress(m, 0).getCount()); // Zoe's has no PDF: Delete only
		dialog().dismiss();
		// Sorted by date, the completed row is second (position 1), and its menu offers View PDF
		// as well as Delete.
		ListView options = longPress(m, 1);
		assertEquals(2, options.getCount());
		// Item id 99 starts an ACTION_VIEW of the PDF's file URI with type application/pdf.
		pick(options, 99);
		Intent view = next(m);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());

		// Item id 96 asks to delete, and its message names the row's person.
		pick(longPress(m, 1), 96);
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Amy Adams"));
		list(m).invalidateViews(); // the list binds its rows again before Delete is tapped
		settle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Confirming removes both the PDF file and the database row, and the list no longer shows
		// the row.
		assertFalse(pdf.exists());
		Cursor c = rla.dbh.getReleaseCursor(amy);
		assertEquals(0, c.getCount());
		c.close();
		assertEquals("Zoe Zhu;Bob Burns;", persons(m));
	}

	@Test
	public void theMenusOpenTemplatesSetupAndHelp() {
		MainActivity m = main();
		choose(m, R.id.menu_templates);
		Intent i = next(m);
		assertEquals(TemplatesActivity.class.getName(), i.getComponent().getClassName());
		// TemplatesActivity opens here in EDIT mode, whereas a new document opens it in PICK mode.
		assertEquals("EDIT", i.getStringExtra("mode"));
		choose(m, R.id.menu_setup);
		assertEquals(SetupActivity.class.getName(), next(m).getComponent().getClassName());
		choose(m, R.id.menu_help);
		assertEquals(HelpMenuActivity.class.getName(), next(m).getComponent().getClassName());
	}

	@Test
	public void backAsksToQuitAndThisDemoBuildBacksUpOnQuit() throws Exception {
		MainActivity m = main();
		// The backup folder is BACKUP_PATH under external storage, and it must not exist until
		// quitting is confirmed.
		File backup = new File(Environment.getExternalStorageDirectory(), DatabaseHelper.BACKUP_PATH);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The quit dialog is titled with the app name; its negative button leaves the activity
		// running and writes no backup.
		assertEquals(m.getString(R.string.app_name), shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(m.isFinishing());
		assertFalse(backup.exists());

		m.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
		// The positive button finishes the activity and copies the database and the
		// shared-preferences file into the backup folder. The preferences file is read back as
		// UTF-8 text and must hold a value stored in settings().
		assertTrue(new File(backup, DatabaseHelper.DB_NAME).length() > 0);
		String prefs = new String(Files.readAllBytes(new File(backup, DatabaseHelper.SHARED_PREFS_NAME).toPath()), "UTF-8");
		assertTrue(prefs.contains("Acme Films"));
		// Quitting starts no other activity.
		assertNull(next(m));
	}
}
