/*
 * Drives ReleaseActivity's menu under Robolectric to create a document's PDF, then reads the file
 * back with PDFBox to check its text, images, page count and page size. The same menu is also
 * checked for the view, email and share intents, the refusal while a signature is missing,
 * declaring a document complete and exporting the person to contacts. setUp commits the business
 * preferences and makes one new document from template 1. Its id in rla.iRelease_Id names the PDF
 * file and keys every database write here. The document helpers newDocument, open, menuItem,
 * tapMenu and picture are shared with ReleasePhotosTest.
 */
package com.landevio.release;

import static com.landevio.release.ReleasePhotosTest.menuItem;
import static com.landevio.release.ReleasePhotosTest.newDocument;
import static com.landevio.release.ReleasePhotosTest.open;
import static com.landevio.release.ReleasePhotosTest.picture;
import static com.landevio.release.ReleasePhotosTest.tapMenu;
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleasePdfTest {
	/**
	 * The application object; its iRelease_Id is the current document that put, pdf, status and
	 * the database calls all act on.
	 */
	RLApplication rla;

	@Before
	public void setUp() {
		// Runs each AsyncTask's background part on the calling thread, so the PDF is written
		// before tapMenu's looper idle delivers the result dialog.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// commit() stores the values synchronously; the first test looks for "Pat Shooter" and
		// "Acme Photo" in the extracted PDF text.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString("business_name", "Acme Photo").putString("representative", "Pat Shooter")
				.putString("business_email", "studio@example.com").commit();
		rla = (RLApplication) a.getApplication();
		// Must run before newDocument, which goes through rla.dbh.
		rla.setGlobalVars(a);
		newDocument(rla, 1);
	}

	/** Where Create PDF writes the current document. */
	private File pdf() {
		// Built from the storage root at call time; for release id 7 this is
		// <root>/ReleaseLackey/rl_7.pdf.
		return new File(Environment.getExternalStorageDirectory(), "ReleaseLackey/rl_" + rla.iRelease_Id + ".pdf");
	}

	/** The page's images, as "widthxheight". */
	private static List<String> images(PDPage page) throws Exception {
		List<String> images = new ArrayList<String>();
		// Only the page's own resource dictionary is read, so an image placed inside a form
		// XObject would not be listed.
		for (COSName name : page.getResources().getXObjectNames()) {
			PDXObject x = page.getResources().getXObject(name);
			if (x instanceof PDImageXObject)
				images.add(((PDImageXObject) x).getWidth() + "x" + ((PDImageXObject) x).getHeight());
		}
		return images;
	}

	private void put(String fld, String value) {
		rla.dbh.putString(null, "releases", fld, rla.iRelease_Id, value);
	}

	/** A stroke on a white pad, as SignatureView saves it. */
	private static byte[] signature() {
		// 400x150 is the size the first test counts to tell the three signatures apart from the
		// 400x300 and 300x200 photos.
		Bitmap b = Bitmap.createBitmap(400, 150, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Paint p = new Paint();
		p.setStrokeWidth(6);
		new Canvas(b).drawLine(20, 120, 380, 30, p);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored and the stroke keeps its exact
		// pixels.
		b.compress(Bitmap.CompressFormat.PNG, 0, bos);
		return bos.toByteArray();
	}

	/** The details the Adult Model Release asks for, with a signature on each pad. */
	private void fill(boolean bWitnessSigns) throws Exception {
		put("person", "Jane Model");
		put("person_email", "jane@example.com");
		put("notes", "Cash");
		put("person_phone", "555-0100");
		put("activity", "Beach Shoot");
		put("location", "Santa Cruz");
		put("consideration", "$50 and prints");
		// The witness name is set either way, so with bWitnessSigns false the missing witness
		// signature is the only gap.
		put("witness", "Wes Witness");
		rla.dbh.putSignature("signature_person", signature(), rla.iRelease_Id);
		rla.dbh.putSignature("signature_representative", signature(), rla.iRelease_Id);
		if (bWitnessSigns) rla.dbh.putSignature("signature_witness", signature(), rla.iRelease_Id);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog ad, int button) {
		ad.getButton(button).performClick();
		// Idling the main looper runs whatever the button's handler posted before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fills every field, puts a 400x300 PNG in slot 0 and a 300x200 JPEG in slot 1, then creates
	 * the PDF. It returns with the pdf_created dialog still open, so callers must press one of its
	 * buttons.
	 */
	private ReleaseActivity createPdf() throws Exception {
		fill(true);
		rla.dbh.putPhoto(picture(400, 300, Bitmap.CompressFormat.PNG), null, rla.iRelease_Id, 0);
		rla.dbh.putPhoto(picture(300, 200, Bitmap.CompressFormat.JPEG), null, rla.iRelease_Id, 1);
		ReleaseActivity ra = open(rla);
		// View PDF must be hidden while no PDF has been made for the document.
		assertFalse(menuItem(ra, R.id.menu_view_pdf).isVisible());
		tapMenu(ra, R.id.menu_create_pdf);
		assertEquals(ra.getString(R.string.pdf_created), shadowOf(dialog()).getTitle().toString());
		return ra;
	}

	/** Creates the current document's PDF from its menu and reads it back. */
	private PDDocument made() throws Exception {
		tapMenu(open(rla), R.id.menu_create_pdf);
		assertEquals(rla.getString(R.string.pdf_created), shadowOf(dialog()).getTitle().toString());
		return Loader.loadPDF(pdf());
	}

	private String status() {
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		String s = c.getString(c.getColumnIndex("status"));
		c.close();
		return s;
	}

	@Test
	public void createPdfWritesTheDocumentWithSignaturesPhotosAndWatermark() throws Exception {
		createPdf();
		// Not yet keeps the draft status D; declareCompleteSetsStatusC shows the positive answer
		// giving C.
		press(dialog(), AlertDialog.BUTTON_NEUTRAL); // Not yet
		assertEquals("D", status());
		assertTrue(pdf().exists());

		PDDocument doc = Loader.loadPDF(pdf());
		// Extraction breaks lines wherever the layout wraps, so runs of whitespace are collapsed
		// to one space before the multi-word phrases are matched.
		String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
		List<String> images = new ArrayList<String>();
		for (PDPage page : doc.getPages())
			images.addAll(images(page));
		assertEquals(2, doc.getNumberOfPages());
		doc.close();
		for (String s : new String[] { "Adult Model Release", "D E M O", "Jane Model", "Pat Shooter", "Acme Photo",
				"Beach Shoot", "Santa Cruz", "$50 and prints", "Please keep a copy of this release" })
			assertTrue(s, text.contains(s));
		assertFalse(text.contains("["));
		// three signatures, the reference photo on page 1 and the supplemental photo on page 2
		assertEquals(3, images.stream().filter("400x150"::equals).count());
		// The list of found sizes is the failure message, showing which photo is missing.
		assertTrue(images.toString(), images.contains("400x300") && images.contains("300x200"));
	}

	/** The Payment Receipt with a header image in its template, from the app's own data folder. */
	@Test
	public void createPdfKeepsTheTextBeforeEachMergedValueAndTheTemplatesHeaderImage() throws Exception {
		File header = new File(DatabaseHelper.sAPP_DATA_PATH + "/header_images/header_18.png");
		header.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(header);
		out.write(picture(120, 40, Bitmap.CompressFormat.PNG));
		out.close();
		rla.dbh.getWritableDatabase().execSQL("UPDATE templates SET pdf_header_image=? WHERE template_id=18",
				new Object[] { "file://" + header.getPath() });
		newDocument(rla, 18);
		put("person", "Jane Model");
		put("amount", "250");
		put("person_email", "jane@example.com");
		put("notes", "Cash");
		rla.dbh.putSignature("signature_person", signature(), rla.iRelease_Id);
		rla.dbh.putSignature("signature_representative", signature(), rla.iRelease_Id);

		PDDocument doc = made();
		// All whitespace is removed here, so the merged amount matches however the line spacing
		// fell around "$250".
		String text = new PDFTextStripper().getText(doc).replaceAll("\\s+", "");
		List<String> images = images(doc.getPage(0));
		doc.close();
		// Holds only when the data path contains a capital letter, so the header is found through
		// a mixed-case path.
		assertTrue(header.getPath(), header.getPath().matches(".*[A-Z].*"));
		assertTrue(images.toString(), images.contains("120x40"));
		assertTrue(text, text.contains("received$250(TwoHundredFiftyDollars)"));
	}

	/** Legal pages throughout; photos 1..4 on the first photo page and the fifth on the second. */
	@Test
	public void createPdfKeepsThePageSizeAndFourPhotosAPage() throws Exception {
		fill(true);
		// Page size "2" must give 1008-point pages, which is 14 inches at 72 points an inch.
		put("pdf_page_size", "2");
		// Slots 1 to 5 leave slot 0 empty. Five photos at four a page, after the body page, give
		// the 3 pages asserted below.
		for (int i = 1; i <= 5; i++)
			rla.dbh.putPhoto(picture(300, 200, Bitmap.CompressFormat.JPEG), null, rla.iRelease_Id, i);
		PDDocument doc = made();
		assertEquals(3, doc.getNumberOfPages());
		for (PDPage page : doc.getPages())
			assertEquals(1008f, page.getMediaBox().getHeight(), 0f);
		// Pages are counted from 0, so page 1 is the first photo page with four images and page 2
		// holds the fifth.
		assertEquals(4, images(doc.getPage(1)).size());
		assertEquals(1, images(doc.getPage(2)).size());
		doc.close();
	}

	/** A body a little too long for one page fits it with the line spacing shrunk. */
	@Test
	public void createPdfFitsASlightlyLongBodyOnOnePage() throws Exception {
		fill(true);
		// Builds 22 short lines joined by "\n", from "Term 1 holds." to "Term 22 holds.".
		StringBuilder body = new StringBuilder("Term 1 holds.");
		for (int i = 2; i <= 22; i++)
			body.append("\nTerm ").append(i).append(" holds.");
		put("release_text", body.toString());
		PDDocument doc = made();
		assertEquals(1, doc.getNumberOfPages());
		doc.close();
	}

	/** A paragraph taller than a page gets that page, and the signatures the next. */
	@Test
	public void createPdfKeepsAParagraphTallerThanAPage() throws Exception {
		fill(true);
		// A single paragraph of 1200 repeated words with no line break, so it cannot be split at a
		// newline.
		put("release_text", "The terms" + " hold".repeat(1200) + ".");
		PDDocument doc = made();
		String text = new PDFTextStripper().getText(doc);
		assertEquals(2, doc.getNumberOfPages());
		doc.close();
		// The opening words must survive on the first page rather than be dropped.
		assertTrue(text.contains("The terms hold hold"));
	}

	@Test
	public void createPdfOnStorageThatCannotBeWrittenReportsTheError() throws Exception {
		fill(true);
		// pdf() is evaluated before the root changes, so the new root is <old
		// root>/ReleaseLackey/absent, a directory that is never created.
		ShadowEnvironment.setExternalStorageDirectory(new File(pdf().getParentFile(), "absent").toPath());
		tapMenu(open(rla), R.id.menu_create_pdf);
		// The error comes as an RLAlertDialog, so its title and message are read from its rlad
		// field rather than through the AlertDialog shadow.
		RLAlertDialog.RLAD error = ((RLAlertDialog) ShadowDialog.getLatestDialog()).rlad;
		assertEquals(rla.getString(R.string.pdf_error), error.title);
		assertTrue(error.msg.toString().contains(rla.getString(R.string.cannot_write_pdf_to_external_storage)));
	}

	@Test
	public void viewEmailAndSharePdfStartTheirIntentsWithTheFile() throws Exception {
		ReleaseActivity ra = createPdf();
		press(dialog(), AlertDialog.BUTTON_NEUTRAL);
		// Pressing Not yet starts an activity; consuming it here leaves only the menu taps'
		// intents for the checks that follow.
		shadowOf(ra).getNextStartedActivity();
		Uri uri = Uri.fromFile(pdf());

		tapMenu(ra, R.id.menu_view_pdf);
		Intent view = shadowOf(ra).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(uri, view.getData());
		assertEquals("application/pdf", view.getType());

		tapMenu(ra, R.id.menu_send_pdf);
		// Email goes through a chooser, so the ACTION_SEND_MULTIPLE intent is read from the
		// chooser's EXTRA_INTENT.
		Intent send = shadowOf(ra).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(uri, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		assertEquals("jane@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// While the status is D, the subject starts with the draft marker.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(ra.getString(R.string.draft_w_parens)));

		tapMenu(ra, R.id.menu_share_pdf);
		Intent share = shadowOf(ra).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("application/pdf", share.getType());
		assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void createPdfIsRefusedWhileASignatureIsMissing() throws Exception {
		fill(false);
		ReleaseActivity ra = open(rla);
		tapMenu(ra, R.id.menu_create_pdf);
		assertEquals(ra.getString(R.string.incomplete), shadowOf(dialog()).getTitle().toString());
		// The message names the missing witness signature, and no file is written.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains(ra.getString(R.string.signature_witness)));
		assertFalse(pdf().exists());
	}

	@Test
	public void declareCompleteSetsStatusC() throws Exception {
		fill(true);
		ReleaseActivity ra = open(rla);
		tapMenu(ra, R.id.menu_declare_complete);
		// The positive answer sets status C and starts an email whose subject no longer carries
		// the draft marker.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("C", status());
		Intent send = shadowOf(ra).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(ra.getString(R.string.draft_w_parens)));
		assertFalse(menuItem(ra, R.id.menu_declare_complete).isVisible());
	}

	@Test
	public void exportToContactsStartsTheInsertIntent() throws Exception {
		fill(true);
		ReleaseActivity ra = open(rla);
		tapMenu(ra, R.id.menu_export_to_contacts);
		// Nothing starts until the confirmation dialog's positive button is pressed.
		assertNull(shadowOf(ra).getNextStartedActivity());
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Intent insert = shadowOf(ra).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
		assertEquals("vnd.android.cursor.item/contact", insert.getType());
		// "name", "email" and "phone" are the values of ContactsContract.Intents.Insert.NAME,
		// EMAIL and PHONE.
		assertEquals("Jane Model", insert.getCharSequenceExtra("name").toString());
		assertEquals("jane@example.com", insert.getCharSequenceExtra("email").toString());
		assertEquals("555-0100", insert.getCharSequenceExtra("phone").toString());
		assertTrue(insert.getBooleanExtra("finishActivityOnSaveCompleted", false));
	}
}
