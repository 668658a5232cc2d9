/*
 * Runs CameraActivity end to end under Robolectric with native graphics and a shadowed camera
 * whose shutter returns preset JPEG bytes, then reads the photo and thumbnail stored in the
 * database. setUp registers a back camera at 90 degrees and a front one at 270, runs AsyncTasks
 * inline and creates a release. Each test opens the activity for a photo index, may swap to the
 * front camera, presses the shutter and idles the main looper before checking the result, toasts
 * and rows.
 */
package com.landevio.release;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.DeviceCamera.class)
public class CameraTest {

	/** The device: its shutter hands the JPEG callback the bytes a test sets; its front camera has no flash. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Static because the framework creates the shadow instances; shoot sets it just before
		 * each shutter press.
		 */
		static byte[] jpeg;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters params = super.getParameters();
			// Id 1 is the front camera from setUp; dropping "flash-mode-values" makes it report no
			// flash modes.
			if (getLastOpenedCameraId() == 1)
				params.remove("flash-mode-values");
			return params;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			// Calls the JPEG callback at once with a null camera; CameraFragment.onPictureTaken
			// ignores that argument and sends null or empty bytes down its error path.
			jpg.onPictureTaken(jpeg, null);
		}
	}

	RLApplication rla;

	@Before
	public void setUp() {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// AsyncTasks run on the calling thread, so their work is done before the assertions run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		rla = (RLApplication) main.getApplication();
		rla.setGlobalVars(main);
		// Gives the tests a current release, whose rows they later read through rla.iRelease_Id.
		rla.setReleaseCursor(rla.dbh.createNewRelease(1, -1, "A"));
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** A 1280x960 sensor picture, red in its top-left quarter and blue elsewhere. */
	static byte[] sensorJpeg() {
		Bitmap b = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// The red part is exactly the top-left quarter, so after any turn or mirror it fills one
		// corner, which pixel checks at the quarter centres can pick out.
		new Canvas(b).drawRect(0, 0, 640, 480, red);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 95, bos);
		return bos.toByteArray();
	}

	/** Starts CameraActivity as ReleasePhotosFragment does, and optionally swaps camera. */
	CameraActivity start(int iPhotoIndex, boolean bSwap) {
		Intent intent = new Intent(rla, CameraActivity.class).putExtra("photoindex", iPhotoIndex);
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		// One swap moves from id 0 to (0 + 1) % 2 = 1, the front camera.
		if (bSwap)
			activity.findViewById(R.id.btnSwapCamera).performClick();
		return activity;
	}

	static CameraActivity shoot(CameraActivity activity, byte[] picture) {
		DeviceCamera.jpeg = picture;
		activity.findViewById(R.id.btnTakePicture).performClick();
		// Runs work posted to the main thread, such as the result, finish and toasts, before
		// anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static Bitmap decode(Cursor c, String fld) {
		byte[] blob = c.getBlob(c.getColumnIndex(fld));
		return BitmapFactory.decodeByteArray(blob, 0, blob.length);
	}

	static void assertReturned(CameraActivity activity, int iPhotoIndex) {
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(iPhotoIndex, shadowOf(activity).getResultIntent().getIntExtra("photoindex", -1));
	}

	static void assertSize(Bitmap b, int w, int h) {
		assertEquals(w, b.getWidth());
		assertEquals(h, b.getHeight());
	}

	@Test
	public void referencePhotoIsStoredUprightOnTheReleaseRow() {
		CameraActivity activity = shoot(start(0, false), sensorJpeg());
		assertReturned(activity, 0);
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		// 1280/2 = 640 is under 960, so the picture decodes at full size, is scaled by 960/1280 =
		// 0.75 to 960x720, then turned (90 - 0 + 360) % 360 = 90 degrees with the screen unturned,
		// giving 720x960.
		Bitmap photo = decode(c, "photo");
		// back camera at 90 degrees: turned clockwise, so the red corner is top-right; scaled to 960
		assertSize(photo, 720, 960);
		// (540, 240) is the centre of the top-right quarter of 720x960; (180, 240) is the top-left
		// centre and (540, 720) the bottom-right.
		assertTrue(isRed(photo.getPixel(540, 240)));
		assertTrue(!isRed(photo.getPixel(180, 240)) && !isRed(photo.getPixel(540, 720)));
		// The thumbnail is a third of the photo on each side.
		assertSize(decode(c, "thumbnail"), 240, 320);
	}

	@Test
	public void supplementaryPhotoFromTheFrontCameraGoesToThePhotosTable() {
		CameraActivity activity = shoot(start(1, true), sensorJpeg());
		assertReturned(activity, 1);
		Cursor c = rla.dbh.getPhotoCursor(rla.iRelease_Id, 1);
		assertEquals(1, c.getCount());
		Bitmap photo = decode(c, "photo");
		// front camera at 270 degrees, mirrored as its preview: the red corner is bottom-right
		assertSize(photo, 720, 960);
		// The turn is (270 + 0) % 360 = 270, which moves the red top-left quarter to bottom-left;
		// the horizontal mirror then moves it to bottom-right.
		assertTrue(isRed(photo.getPixel(540, 720)));
		assertTrue(!isRed(photo.getPixel(180, 720)) && !isRed(photo.getPixel(540, 240)));
		assertSize(decode(c, "thumbnail"), 240, 320);
		Cursor r = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		// A supplementary photo leaves the release row's own photo column null.
		assertTrue(r.isNull(r.getColumnIndex("photo")));
	}

	@Test
	public void anEmptyPictureTakesTheErrorPath() {
		// Zero bytes skip decoding, so the bitmap stays null and onCameraError ends the activity
		// with RESULT_CANCELED and the error_camera_preview toast.
		CameraActivity activity = shoot(start(0, false), new byte[0]);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.error_camera_preview), R.id.text));
		Cursor c = rla.dbh.getReleaseCursor(rla.iRelease_Id);
		assertTrue(c.isNull(c.getColumnIndex("photo")));
	}

	@Test
	public void flashOnTheFrontCameraWhichHasNoFlashIsIgnored() {
		CameraActivity activity = start(1, true);
		// Pressing flash on a camera that lists no flash modes must not stop the shot or change
		// its result.
		activity.findViewById(R.id.btnFlash).performClick();
		assertReturned(shoot(activity, sensorJpeg()), 1);
	}

	@Test
	public void aGalleryCopyThatCannotBeWrittenStillStoresThePhoto() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rla).edit().putBoolean("save_ref_photo_to_gallery", true).commit();
		// a file where the gallery folder should be
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		new FileOutputStream(new File(pictures, rla.getString(R.string.app_name))).close();
		CameraActivity activity = shoot(start(0, false), sensorJpeg());
		// The save-picture error toast shows, yet the result is still RESULT_OK and the 720x960
		// photo is still stored.
		assertTrue(ShadowToast.showedCustomToast(activity.getString(R.string.error_save_picture), R.id.text));
		assertReturned(activity, 0);
		assertSize(decode(rla.dbh.getReleaseCursor(rla.iRelease_Id), "photo"), 720, 960);
	}

	/** JPEG shifts colours a little. */
	static boolean isRed(int color) {
		// A pure blue pixel has red 0 and blue 255, so it fails both tests.
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}
}
