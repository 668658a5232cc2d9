/*
 * Robolectric tests of the template screens: the template list, the template editor, the body text
 * editor and the file browser they open. Before each test, a throwaway activity supplies the
 * RLApplication and sets its globals, including the database helper that row() queries directly.
 * Helpers tap list rows and dialog buttons, build whichever activity the current one started, and
 * hand a finished activity's result back to its caller, idling the main looper after each step so
 * posted work runs. Tests assert on list rows, dialog titles, rows of the templates table, and
 * header image files.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {
	RLApplication rla;

	@Before
	public void globals() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		rla = (RLApplication) a.getApplication();
		// The plain activity serves only as the context for setGlobalVars and is not used
		// afterwards.
		rla.setGlobalVars(a);
	}

	/** As MainActivity's Templates menu item starts it. */
	private TemplatesActivity templates() {
		Intent intent = new Intent(rla, TemplatesActivity.class);
		intent.putExtra("title", rla.getString(R.string.menu_manage_templates));
		intent.putExtra("instruction", rla.getString(R.string.tap_template_for_options));
		intent.putExtra("adult_minor", "all");
		intent.putExtra("mode", "EDIT");
		return Robolectric.buildActivity(TemplatesActivity.class, intent).setup().get();
	}

	private static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	private static void tap(ListView lv, int position) {
		// A fresh row view is built for the click, so rows off screen can be tapped as well; the
		// idle runs whatever the click posts.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getItemIdAtPosition(position));
		ShadowLooper.idleMainLooper();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog ad, int button) {
		ad.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a row of the list on screen, then the context menu item it opens. */
	private static void choose(TemplatesActivity t, int row, int itemId) {
		ListView lv = list(t, R.id.lvTemplates);
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		// getChildAt returns only views already laid out on screen, so row must be a visible
		// position; the short idle first runs pending looper work.
		lv.performItemClick(lv.getChildAt(row), row, lv.getItemIdAtPosition(row));
		ShadowLooper.idleMainLooper();
		// The row click opens a dialog whose list holds the menu items; the one whose id equals
		// itemId is tapped, and if none matches, nothing is tapped.
		ListView menu = dialog().getListView();
		for (int i = 0; i < menu.getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) tap(menu, i);
	}

	/** Starts the activity that a started, and lets the editor's delayed change tracking begin. */
	private static <T extends Activity> T follow(Activity a, Class<T> c) {
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(c, intent).setup().get();
		// The wait is applied to every followed activity, not only to editors.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		return next;
	}

	private static TemplateEditor newTemplate(TemplatesActivity t) {
		shadowOf(t).clickMenuItem(R.id.menu_new_template);
		// New Template shows a dialog first; its positive button starts the editor that follow()
		// then builds.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		return follow(t, TemplateEditor.class);
	}

	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	/** Hands the finished activity's result back to the one that started it. */
	private static void handBack(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		// The intent handed back is the caller's most recent start-for-result, so it must belong
		// to the activity that just finished.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	private Cursor row(int templateId) {
		// Reads straight from the app database; the assert fails when no row has that template_id,
		// and callers must close the cursor.
		Cursor c = rla.dbh.getReadableDatabase().rawQuery("SELECT * FROM templates WHERE template_id=" + templateId, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void opensWithTheBuiltInsAndTheToggleHidesThem() {
		TemplatesActivity t = templates();
		assertEquals(rla.getString(R.string.tap_template_for_options), text(t.getWindow().getDecorView(), R.id.tvInstruction));
		ListView lv = list(t, R.id.lvTemplates);
		// With only the built-in templates present, 13 rows are expected, and the first one shows
		// the lock icon.
		assertEquals(13, lv.getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Adult Model Release", text(first, R.id.tvReleaseTitle));
		assertEquals("Built-In", text(first, R.id.tvReleaseSource));
		assertEquals(View.VISIBLE, first.findViewById(R.id.ivLock).getVisibility());
		Cursor c = row(1);
		assertEquals(rla.getString(R.string.template1_text), c.getString(c.getColumnIndex("t_text")));
		c.close();

		// Hiding built-ins empties the list, persists hide_builtin in the default preferences, and
		// keeps a newly opened list empty as well.
		shadowOf(t).clickMenuItem(R.id.menu_hide_builtin);
		assertEquals(0, list(t, R.id.lvTemplates).getCount());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(t).getBoolean("hide_builtin", false));
		assertEquals(0, list(templates(), R.id.lvTemplates).getCount());
	}

	@Test
	public void newTemplateIsSavedAndListedAsCustom() {
		TemplatesActivity t = templates();
		TemplateEditor e = newTemplate(t);
		// A new template starts from the first built-in's checkbox text.
		assertEquals(rla.getString(R.string.template1_person_cb_1_text), text(e.getWindow().getDecorView(), R.id.etPersonHasReadText));
		((EditText) e.findViewById(R.id.etTitle)).setText("Studio Release");
		((EditText) e.findViewById(R.id.etDescription)).setText("Our own");
		shadowOf(e).clickMenuItem(R.id.menu_save);
		back(e);
		// Save followed by Back finishes the editor; once its result is handed to the list, the
		// list must show 14 rows with the new custom template first.
		handBack(t, e);

		ListView lv = list(t, R.id.lvTemplates);
		assertEquals(14, lv.getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Studio Release", text(first, R.id.tvReleaseTitle));
		assertEquals("Custom", text(first, R.id.tvReleaseSource));
		assertEquals(View.GONE, first.findViewById(R.id.ivLock).getVisibility());
		// The first custom template is stored as template_id 101, unlocked, with the i_person text
		// as its body.
		Cursor c = row(101);
		assertEquals(rla.getString(R.string.i_person), c.getString(c.getColumnIndex("t_text")));
		assertEquals(0, c.getInt(c.getColumnIndex("locked")));
		c.close();
	}

	@Test
	public void editOfABuiltInIsRefusedAsLocked() {
		TemplatesActivity t = templates();
		// Context-menu item 106 on the first, built-in row must only show the cannot_edit dialog
		// and start nothing.
		choose(t, 0, 106);
		assertEquals(rla.getString(R.string.cannot_edit), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(t).getNextStartedActivity());
	}

	@Test
	public void duplicateAsksToSaveOnBackAndDeleteRemovesIt() {
		TemplatesActivity t = templates();
		// Item 104 opens an editor filled from the first row; Back without saving asks whether to
		// keep the duplicate, and accepting stores it as row 101 with the built-in body.
		choose(t, 0, 104);
		TemplateEditor e = follow(t, TemplateEditor.class);
		assertEquals("Adult Model Release", text(e.getWindow().getDecorView(), R.id.etTitle));
		back(e);
		assertEquals(rla.getString(R.string.template_duplicate_not_saved), shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		handBack(t, e);

		ListView lv = list(t, R.id.lvTemplates);
		assertEquals(14, lv.getCount());
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Adult Model Release", text(first, R.id.tvReleaseTitle));
		assertEquals("Custom", text(first, R.id.tvReleaseSource));
		Cursor c = row(101);
		assertEquals(rla.getString(R.string.template1_text), c.getString(c.getColumnIndex("t_text")));
		c.close();

		// Item 103 on the custom row asks for confirmation, and accepting brings the list back to
		// 13 rows with a built-in first.
		choose(t, 0, 103);
		lv.getAdapter().getView(5, null, lv); // the list binds another row while the dialog is open
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		lv = list(t, R.id.lvTemplates);
		assertEquals(13, lv.getCount());
		assertEquals("Built-In", text(lv.getAdapter().getView(0, null, lv), R.id.tvReleaseSource));
	}

	@Test
	public void viewTextShowsTheTemplateInDocumentViewer() {
		TemplatesActivity t = templates();
		// Item 105 on the third visible row opens DocumentViewer; line breaks are dropped from
		// both sides of the compare, so only the other characters must match.
		choose(t, 2, 105);
		DocumentViewer v = follow(t, DocumentViewer.class);
		assertEquals("View Template", v.getTitle().toString());
		assertEquals("Equipment Loan Agreement", text(v.getWindow().getDecorView(), R.id.tvTitle));
		String body = rla.getString(R.string.template22_text);
		assertEquals(body.replace("\n", ""), text(v.getWindow().getDecorView(), R.id.tvText).replace("\n", ""));
	}

	/**
	 * Writes a solid-colour w by h PNG to external storage for the header picker; later checks
	 * read only its width.
	 */
	private static File png(String name, int w, int h) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Clicks Select, and hands back the picked file as FileBrowser (request 114) answers. */
	private static void pickHeader(TemplateEditor e, File image) {
		e.findViewById(R.id.btnSelectPDFHeaderImage).performClick();
		// Fails unless Select started FileBrowser for a result; the chosen path goes back in the
		// filename extra.
		Intent pick = shadowOf(e).getNextStartedActivityForResult().intent;
		assertEquals(FileBrowser.class.getName(), pick.getComponent().getClassName());
		shadowOf(e).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filename", image.getPath()));
	}

	private static File header(int id) {
		// Header images are named by template_id under the app data path; for example, id 101
		// gives header_images/header_101.png.
		return new File(DatabaseHelper.sAPP_DATA_PATH + "/header_images/header_" + id + ".png");
	}

	private static int width(File f) throws Exception {
		FileInputStream in = new FileInputStream(f);
		int w = BitmapFactory.decodeStream(in).getWidth();
		in.close();
		return w;
	}

	@Test
	public void headerImageIsSavedUnderTheRowsOwnIdAndRemoved() throws Exception {
		TemplatesActivity t = templates();
		TemplateEditor e = newTemplate(t);
		((EditText) e.findViewById(R.id.etTitle)).setText("With Header");
		pickHeader(e, png("wide.png", 40, 20));
		assertEquals(View.VISIBLE, e.findViewById(R.id.btnRemovePDFHeaderImage).getVisibility());
		shadowOf(e).clickMenuItem(R.id.menu_save);
		Cursor c = row(101);
		assertEquals("file://" + header(101).getPath(), c.getString(c.getColumnIndex("pdf_header_image")));
		c.close();
		assertEquals(40, width(header(101)));
		assertFalse(header(-1).exists());
		back(e);
		handBack(t, e);

		// A duplicate's new image does not replace its source's
		choose(t, 0, 104);
		TemplateEditor d = follow(t, TemplateEditor.class);
		pickHeader(d, png("square.png", 30, 30));
		shadowOf(d).clickMenuItem(R.id.menu_save);
		// The duplicate is row 102, so its 30 by 30 image gets its own file while row 101's file
		// keeps width 40.
		assertEquals(30, width(header(102)));
		assertEquals(40, width(header(101)));
		// a file that is no image leaves the header as it was
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		FileOutputStream out = new FileOutputStream(notes);
		out.write("Call the studio.".getBytes("UTF-8"));
		out.close();
		pickHeader(d, notes);
		assertEquals(30, width(header(102)));

		// Remove clears the shown path and deletes only this row's file at once, before any save;
		// after saving, the column holds an empty string.
		d.findViewById(R.id.btnRemovePDFHeaderImage).performClick();
		assertEquals("", text(d.getWindow().getDecorView(), R.id.tvPDFHeaderPath));
		assertFalse(header(102).exists());
		assertTrue(header(101).exists());
		shadowOf(d).clickMenuItem(R.id.menu_save);
		c = row(102);
		assertEquals("", c.getString(c.getColumnIndex("pdf_header_image")));
		c.close();
	}

	private TemplateTextEditorActivity bodyEditor(TemplateEditor e) {
		e.findViewById(R.id.btnEdit).performClick();
		return follow(e, TemplateTextEditorActivity.class);
	}

	@Test
	public void bodyEditorInsertsAFieldAtTheCursorAndBackAsksToSave() {
		TemplatesActivity t = templates();
		TemplateEditor e = newTemplate(t);
		TemplateTextEditorActivity x = bodyEditor(e);
		EditText et = (EditText) x.findViewById(R.id.etText);
		String body = rla.getString(R.string.i_person);
		assertEquals(body, et.getText().toString());

		// The cursor is placed after the third character, where the field is expected to land.
		et.setSelection(3);
		shadowOf(x).clickMenuItem(R.id.menu_insert_field);
		ListView fields = list(x, R.id.listviewInsertField);
		assertEquals(View.VISIBLE, fields.getVisibility());
		tap(fields, 0); // a heading, not a field
		assertEquals(body, et.getText().toString());
		String[] all = rla.getResources().getStringArray(R.array.document_fields);
		// The date entry's position is looked up in the same resource array the list is expected
		// to show, so the tap follows that array's order.
		int date = java.util.Arrays.asList(all).indexOf("[date] Date");
		tap(fields, date);
		assertEquals(View.GONE, fields.getVisibility());
		// Tapping a field hides the list and inserts its bracketed name plus a space at the
		// cursor; for example, "[date] " goes between characters 3 and 4.
		assertEquals(body.substring(0, 3) + "[date] " + body.substring(3), et.getText().toString());

		// Back with changes asks whether to keep them; accepting finishes the body editor, and its
		// result, handed to the template editor, marks that template as changed too.
		back(x);
		assertEquals(rla.getString(R.string.template_text_changed), shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		handBack(e, x);

		back(e);
		assertEquals(rla.getString(R.string.template_template_changed), shadowOf(dialog()).getTitle().toString());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Accepting the template editor's save prompt finishes it and writes the edited body to
		// row 101.
		assertTrue(e.isFinishing());
		Cursor c = row(101);
		assertEquals(body.substring(0, 3) + "[date] " + body.substring(3), c.getString(c.getColumnIndex("t_text")));
		c.close();
	}

	@Test
	public void bodyEditorImportsATextFileThroughFileBrowser() throws Exception {
		File txt = new File(Environment.getExternalStorageDirectory(), "body.txt");
		FileOutputStream out = new FileOutputStream(txt);
		out.write("I, [person], agree.\nSigned on [date].".getBytes("UTF-8"));
		out.close();
		// photo.png must be left out of the browser list; body.txt must be in it, or the search
		// loop reads past the end of the list and the test fails.
		new File(Environment.getExternalStorageDirectory(), "photo.png").createNewFile();

		TemplateTextEditorActivity x = bodyEditor(newTemplate(templates()));
		shadowOf(x).clickMenuItem(R.id.menu_import_text);
		FileBrowser b = follow(x, FileBrowser.class);
		ListView files = list(b, R.id.lvFiles);
		int i = 0;
		while (!"body.txt".equals(files.getItemAtPosition(i))) i++;
		for (int j = 0; j < files.getCount(); j++) assertFalse(files.getItemAtPosition(j).equals("photo.png"));
		tap(files, i);
		handBack(x, b);
		// The imported text gains one newline after the file's last line.
		assertEquals("I, [person], agree.\nSigned on [date].\n", ((EditText) x.findViewById(R.id.etText)).getText().toString());

		// A fresh MenuBuilder is filled through onCreateOptionsMenu so that item 91 can be
		// selected directly; it must be handled and start HelpViewer with the body editor's help
		// title.
		MenuBuilder menu = new MenuBuilder(x);
		x.onCreateOptionsMenu(menu);
		assertTrue(x.onOptionsItemSelected(menu.findItem(91)));
		HelpViewer help = follow(x, HelpViewer.class);
		assertEquals(rla.getString(R.string.help_template_body_editor_title), help.getIntent().getStringExtra("title"));
	}
}
