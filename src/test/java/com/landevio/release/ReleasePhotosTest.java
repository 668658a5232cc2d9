/*
 * Tests the Photos tab of ReleaseActivity and holds static helpers that ReleasePdfTest also
 * imports. newDocument creates a release and makes it current, open starts ReleaseActivity on it,
 * and photosTab selects the third tab. slot taps one of the five photo buttons to select that
 * slot. Camera and gallery requests are captured from the shadow activity and answered with
 * receiveResult. stored then reads the saved blobs back: slot 0 from the release row, other slots
 * from the photo table.
 */
package com.landevio.release;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReleasePhotosTest {
	RLApplication rla;

	@Before
	public void setUp() {
		// Runs each AsyncTask's background part on the calling thread, so photo work has finished
		// once the main looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		rla = (RLApplication) a.getApplication();
		rla.setGlobalVars(a);
	}

	/** Makes a new document from the built-in Adult Model Release, as MainActivity does. */
	static void newDocument(RLApplication rla, int templateId) {
		// A separate activity serves as the context for loading the built-in templates, which must
		// be present before the lookup below.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		TemplatesActivity.refreshDefaultTemplates(a, rla.dbh);
		Cursor c = rla.dbh.getReadableDatabase().rawQuery("SELECT _id FROM templates WHERE template_id=" + templateId, null);
		c.moveToFirst();
		// The new release is created from the template row's _id, not its template_id, and its id
		// becomes the current document.
		rla.iRelease_Id = rla.dbh.createNewRelease(c.getInt(0), -1, "adult");
		c.close();
	}

	/** Opens the current document in ReleaseActivity as MainActivity's goReleaseActivity does. */
	static ReleaseActivity open(RLApplication rla) {
		// Points rla at the current document before the activity is built from the intent.
		rla.setReleaseCursor(rla.iRelease_Id);
		Intent intent = new Intent(rla, ReleaseActivity.class).putExtra("request_code", MainActivity.RC_NEW_DOCUMENT);
		return Robolectric.buildActivity(ReleaseActivity.class, intent).setup().get();
	}

	/** The activity's own menu, built and prepared as the action bar does. */
	static MenuItem menuItem(ReleaseActivity ra, int id) {
		// A new menu is built and prepared on each call, so item visibility reflects the
		// activity's state at that moment.
		MenuBuilder menu = new MenuBuilder(ra);
		ra.onCreateOptionsMenu(menu);
		ra.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** Taps a menu item as the action bar does: the activity first, then its fragments. */
	static void tapMenu(ReleaseActivity ra, int id) {
		MenuItem item = menuItem(ra, id);
		// Tapping a hidden item fails the test, so every tapMenu also checks that the item is
		// visible.
		assertTrue(item.isVisible());
		// Selecting through the options panel lets the activity handle the item first and then its
		// fragments.
		ra.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static byte[] picture(int w, int h, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// One flat colour fills the whole picture; the quality 90 only affects JPEG output.
		b.eraseColor(0xFF2E8B57);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(format, 90, bos);
		return bos.toByteArray();
	}

	private static ReleaseActivity photosTab(ReleaseActivity ra) {
		ra.getSupportActionBar().selectTab(ra.getSupportActionBar().getTabAt(2));
		shadowOf(Looper.getMainLooper()).idle();
		return ra;
	}

	private static void slot(ReleaseActivity ra, int i) {
		// Index i taps button ibPhoto i; slot 0 is the one stored on the release row itself.
		int[] ids = { R.id.ibPhoto0, R.id.ibPhoto1, R.id.ibPhoto2, R.id.ibPhoto3, R.id.ibPhoto4 };
		ra.findViewById(ids[i]).performClick();
	}

	private Bitmap stored(int slot, String fld) {
		// Slot 0 reads the release row, and other slots read the photo row for this release and
		// slot; exactly one row is required.
		Cursor c = slot == 0 ? rla.dbh.getReleaseCursor(rla.iRelease_Id) : rla.dbh.getPhotoCursor(rla.iRelease_Id, slot);
		assertEquals(1, c.getCount());
		byte[] blob = c.getBlob(c.getColumnIndex(fld));
		c.close();
		// Decoding returns null when the blob is not an image, so assertSize would then fail on a
		// null bitmap.
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}

	private static void assertSize(Bitmap b, int w, int h) {
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
	}

	@Test
	public void takePhotoStartsTheCameraForTheSlotAndShowsWhatItStored() throws Exception {
		newDocument(rla, 1);
		ReleaseActivity ra = photosTab(open(rla));
		slot(ra, 2);
		assertEquals("Supplemental Photo 2", ((TextView) ra.findViewById(R.id.tvPhotoCaption)).getText().toString());
		ra.findViewById(R.id.btnTakePhoto).performClick();
		ShadowActivity.IntentForResult started = shadowOf(ra).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(2, started.intent.getIntExtra("photoindex", -1));
		// Only the low 16 bits are compared, since a request routed through a fragment carries
		// extra bits above them.
		assertEquals(ReleaseActivity.TAKE_PHOTO, started.requestCode & 0xffff);

		// The camera stores the picture and answers with its slot
		rla.dbh.putPhoto(picture(480, 360, Bitmap.CompressFormat.JPEG), null, rla.iRelease_Id, 2);
		shadowOf(ra).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("photoindex", 2));
		Bitmap thumb = ((BitmapDrawable) ((ImageButton) ra.findViewById(R.id.ibPhoto2)).getDrawable()).getBitmap();
		// The 480x360 picture is shown as a 320x240 thumbnail: both sides scale by 2/3, which
		// keeps the 4:3 shape.
		assertSize(thumb, 320, 240);
	}

	@Test
	public void takePhotoOverAStoredReferencePhotoAsksAndClearsItFirst() throws Exception {
		newDocument(rla, 1);
		rla.dbh.putPhoto(picture(480, 360, Bitmap.CompressFormat.PNG), null, rla.iRelease_Id, 0);
		ReleaseActivity ra = photosTab(open(rla));
		ra.findViewById(R.id.btnTakePhoto).performClick();
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(ra.getString(R.string.retake_reference_photo), shadowOf(ad).getMessage().toString());
		// The camera is not started until the question is answered.
		assertNull(shadowOf(ra).getNextStartedActivity());
		ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		// Yes clears the reference photo to NULL before the camera is started for slot 0.
		assertTrue(c.isNull(c.getColumnIndex("photo")));
		assertEquals(0, shadowOf(ra).getNextStartedActivityForResult().intent.getIntExtra("photoindex", -1));
	}

	/** Hands the gallery pick back a picture file written to external storage. */
	private static void importPicture(ReleaseActivity ra, String name, byte[] bytes) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		tapMenu(ra, R.id.menu_import_photo);
		ShadowActivity.IntentForResult pick = shadowOf(ra).getNextStartedActivityForResult();
		assertEquals(ReleaseActivity.IMPORT_FROM_GALLERY, pick.requestCode & 0xffff);
		// The pick goes through a chooser wrapping an ACTION_GET_CONTENT request for any image
		// type.
		Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(ra).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void importStoresThePictureInItsSlotAndRotateTurnsIt() throws Exception {
		newDocument(rla, 1);
		ReleaseActivity ra = photosTab(open(rla));
		importPicture(ra, "ref.png", picture(400, 300, Bitmap.CompressFormat.PNG));
		// The 400x300 import is stored at 960x720, scaled by 2.4 so the long side is 960, with a
		// 320x240 thumbnail.
		assertSize(stored(0, "photo"), 960, 720);
		assertSize(stored(0, "thumbnail"), 320, 240);
		tapMenu(ra, R.id.menu_rotate_photo_90);
		// Rotating by 90 degrees swaps width and height of both the photo and the thumbnail.
		assertSize(stored(0, "photo"), 720, 960);
		assertSize(stored(0, "thumbnail"), 240, 320);

		slot(ra, 1);
		importPicture(ra, "extra.jpg", picture(300, 600, Bitmap.CompressFormat.JPEG));
		// The 300x600 portrait picture scales by 1.6 to 480x960, again with 960 on the long side.
		assertSize(stored(1, "photo"), 480, 960);
		tapMenu(ra, R.id.menu_rotate_photo_270);
		// The 270-degree rotation acts only on the selected slot 1; slot 0 keeps its 720x960.
		assertSize(stored(1, "photo"), 960, 480);
		assertSize(stored(0, "photo"), 720, 960);
		Bitmap shown = ((BitmapDrawable) ((ImageView) ra.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
		// The large view shows the selected slot's full photo, not its thumbnail.
		assertSize(shown, 960, 480);
	}

	@Test
	public void aFailedImportMarksOnlyTheSelectedSlot() throws Exception {
		newDocument(rla, 1);
		rla.dbh.putPhoto(picture(480, 360, Bitmap.CompressFormat.PNG), null, rla.iRelease_Id, 0);
		ReleaseActivity ra = photosTab(open(rla));
		slot(ra, 1);
		// Text bytes cannot be decoded as a picture, so the import fails for slot 1.
		importPicture(ra, "notes.txt", "not a picture".getBytes());
		assertSize(stored(0, "photo"), 480, 360);
		Cursor c = rla.dbh.getPhotoCursor(rla.iRelease_Id, 1);
		// The failed slot holds the bytes of "ERROR" in its photo column, while slot 0 keeps its
		// 480x360 picture.
		assertArrayEquals("ERROR".getBytes(), c.getBlob(c.getColumnIndex("photo")));
		c.close();
	}

	@Test
	public void rotatingAnEmptySlotStoresNoPhoto() {
		newDocument(rla, 1);
		ReleaseActivity ra = photosTab(open(rla));
		tapMenu(ra, R.id.menu_rotate_photo_90);
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		// With nothing in slot 0, rotating leaves its photo column NULL.
		assertTrue(c.isNull(c.getColumnIndex("photo")));
		c.close();
	}
}
