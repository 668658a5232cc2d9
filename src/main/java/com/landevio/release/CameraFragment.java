package com.landevio.release;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the preview of one camera and takes its picture for the hosting activity, which must be
 * a CameraFragmentListener.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback {
	static final String LOG_TAG = "RL-CameraFragment";

	/**
	 * Longer side of a picture handed to the activity, the size the gallery import scales to, so
	 * the stored photo stays under DatabaseHelper.MAX_BLOB.
	 */
	static final float MAX_PHOTO_SIZE = 960f;

	/**
	 * The open camera, or null while the fragment is paused or when it could not be opened.
	 */
	public Camera camera = null;
	/**
	 * Index passed to Camera.open, from 0 to one less than Camera.getNumberOfCameras(); swapCamera
	 * steps it and wraps back to 0 after the last camera.
	 */
	int iCameraId = 0;
	SurfaceHolder surfaceHolder = null;
	/**
	 * The preview needs both an open camera and a created surface, and either may come first.
	 * startCamera starts it when the surface is already there, and surfaceCreated starts it when
	 * the camera is already open.
	 */
	boolean bSurfaceReady = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		SurfaceView surfaceView = new SurfaceView(getActivity());
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		return surfaceView;
	}

	@Override
	public void onResume() {
		super.onResume();
		startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCamera();
	}

	void startCamera() {
		try {
			camera = Camera.open(iCameraId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Camera.open(" + iCameraId + ") " + e.getLocalizedMessage(), e);
			camera = null;
			((CameraFragmentListener) getActivity()).onCameraError();
			return;
		}
		if (bSurfaceReady)
			startPreview();
	}

	void stopCamera() {
		if (camera != null) {
			// The preview is stopped before release, and camera is set to null so a second call
			// does nothing.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	void startPreview() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(iCameraId, info);
		// Back camera at 90 with the screen unturned: (90 - 0 + 360) % 360 = 90. Turned to 90: 0.
		// Front camera at 270 unturned: (360 - 270) % 360 = 90.
		int iDegrees = displayDegrees();
		// The front camera's preview is mirrored, so its turn goes the other way.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			camera.setDisplayOrientation((360 - (info.orientation + iDegrees) % 360) % 360);
		else
			camera.setDisplayOrientation((info.orientation - iDegrees + 360) % 360);
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(LOG_TAG, "startPreview() " + e.getLocalizedMessage(), e);
			((CameraFragmentListener) getActivity()).onCameraError();
		}
	}

	/**
	 * How far the screen is turned from the device's natural orientation, in degrees.
	 */
	int displayDegrees() {
		// getRotation gives 0 to 3, for quarter turns, so this is 0, 90, 180 or 270.
		return getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
	}

	/**
	 * Closes this camera and opens the next one.
	 */
	public void swapCamera() {
		stopCamera();
		// With a single camera this reopens the same one.
		iCameraId = (iCameraId + 1) % Camera.getNumberOfCameras();
		Log.i(LOG_TAG, "swapCamera() to camera " + iCameraId);
		startCamera();
	}

	public void takePicture() {
		// Only the JPEG callback is passed, so onPictureTaken receives compressed bytes.
		camera.takePicture(null, null, this);
	}

	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		Log.i(LOG_TAG, "onPictureTaken() bytes=" + (data == null ? 0 : data.length));
		CameraFragmentListener listener = (CameraFragmentListener) getActivity();

		Bitmap bitmap = null;
		if (data != null && data.length > 0) {
			// Decode at the largest power-of-two reduction whose longer side is still at least
			// MAX_PHOTO_SIZE.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, opt);
			int iLonger = Math.max(opt.outWidth, opt.outHeight);
			opt.inSampleSize = 1;
			// For a 1280x960 picture, 1280 / 2 = 640 < 960, so the sample size stays 1. For a
			// 4000-pixel side, 2000 and 1000 pass and 500 fails, so the sample size is 4 and the
			// side is 1000; the matrix below brings it to 960.
			while (iLonger / (opt.inSampleSize * 2) >= MAX_PHOTO_SIZE)
				opt.inSampleSize *= 2;
			opt.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		}
		// Null covers both empty data and bytes that BitmapFactory cannot decode.
		if (bitmap == null) {
			Log.e(LOG_TAG, "onPictureTaken() the picture could not be decoded");
			listener.onCameraError();
			return;
		}

		// The picture comes as the sensor sees it: scale it to at most MAX_PHOTO_SIZE, turn it
		// upright for the screen's orientation, and mirror the front camera's as its preview showed it.
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(iCameraId, info);
		boolean bFront = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
		int iDegrees = displayDegrees();
		// Never above 1, so smaller pictures are not enlarged. For 1280x960, 960 / 1280 = 0.75
		// gives 960x720, which turns to 720x960.
		float ratio = Math.min(1f, MAX_PHOTO_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		// Scale, then turn, then mirror. The front camera turns the other way because the mirror
		// that follows flips the direction back.
		matrix.postRotate(bFront ? (info.orientation + iDegrees) % 360 : (info.orientation - iDegrees + 360) % 360);
		if (bFront)
			matrix.postScale(-1, 1);
		Bitmap bitmapUpright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap can hand back the source itself when nothing changes, and that bitmap must
		// not be recycled.
		if (bitmapUpright != bitmap)
			bitmap.recycle();
		Log.i(LOG_TAG, "onPictureTaken() W=" + bitmapUpright.getWidth() + " H=" + bitmapUpright.getHeight());
		listener.onPictureTaken(bitmapUpright);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bSurfaceReady = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag is cleared; the camera itself is released in onPause.
		bSurfaceReady = false;
	}
}
