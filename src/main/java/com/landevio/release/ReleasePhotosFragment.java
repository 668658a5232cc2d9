/*
 * Shows one release's photos as a five-slot strip of thumbnails above a large view of the selected
 * slot. Slot 0 is read from the release cursor's own row, and slots 1 to 4 are read from a
 * per-slot cursor fetched through dbh. Taking a photo starts CameraActivity for the selected slot,
 * and importing opens an image chooser; both results return through onActivityResult. Rotation and
 * gallery import run as AsyncTasks that share one ProgressDialog and read iPhotoIndex when they
 * run. Every change ends in loadPhotoStrip, which redraws one slot or the whole strip.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReleasePhotosFragment extends Fragment implements View.OnClickListener {
	static final String LOG_TAG = "RL-ReleasePhotosFrag";

	ReleaseActivity activity;
	public Button btnTakePhoto = null;
	ImageView ivPhoto;
	TextView tvPhotoCaption;

	private static Bitmap importedImage = null;
	private static Bitmap rotateImage = null;
	/**
	 * Array positions match slot numbers 0 to 4, the same numbers onClick parses from each
	 * button's tag.
	 */
	ImageButton[] ibPhotoStrip = new ImageButton[5];
	/**
	 * The selected slot. The dialogs and both tasks read it when they run, not when they were
	 * started, so changing the selection before they finish changes which slot they act on.
	 */
	int iPhotoIndex = 0;

	/**
	 * One dialog shared by both tasks: each task sets its message and shows it in onPreExecute and
	 * hides it in onPostExecute; onDestroy dismisses it.
	 */
	ProgressDialog pd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);

		pd = new ProgressDialog(getActivity());
		pd.setIndeterminate(true);
		pd.setIndeterminateDrawable(this.getResources().getDrawable(R.drawable.progress_indeterminate_camera));
		// Placeholder message; each task replaces it before showing the dialog.
		pd.setMessage("?");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(LOG_TAG, "onCreateView()");

		// The host must be a ReleaseActivity; its rla supplies the release cursor, the database
		// helper and display metrics used throughout.
		activity = ((ReleaseActivity) getActivity());
		// A null cursor only raises a toast here, and the subtitle is set only from a cursor.
		if (activity.rla.cursorRelease == null) {
			Toasted.Toast(getActivity(), "cursorRelease is null", Toast.LENGTH_LONG, true);
		} else
			activity.getSupportActionBar().setSubtitle(
				activity.rla.cursorRelease
						.getString(activity.rla.cursorRelease.getColumnIndex("release_subject_text")) + ": "
						+ activity.rla.cursorRelease

						.getString(activity.rla.cursorRelease.getColumnIndex("person")));

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_release_photos, container, false);
		if (v == null)
			return null;

		tvPhotoCaption = (TextView) v.findViewById(R.id.tvPhotoCaption);
		ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);

		ibPhotoStrip[0] = (ImageButton) v.findViewById(R.id.ibPhoto0);
		ibPhotoStrip[1] = (ImageButton) v.findViewById(R.id.ibPhoto1);
		ibPhotoStrip[2] = (ImageButton) v.findViewById(R.id.ibPhoto2);
		ibPhotoStrip[3] = (ImageButton) v.findViewById(R.id.ibPhoto3);
		ibPhotoStrip[4] = (ImageButton) v.findViewById(R.id.ibPhoto4);

		// onClick parses each button's tag with Integer.parseInt, so the layout's tags must be the
		// strings "0" to "4".
		for (int i = 0; i < ibPhotoStrip.length; i++)
			ibPhotoStrip[i].setOnClickListener(this);

		ibPhotoStrip[0].setSelected(true);
		iPhotoIndex = 0;
		// Position -1 loads all five thumbnails, shows slot 0's caption and puts slot 0 in the
		// large view, matching the selection made just above.
		loadPhotoStrip(activity.rla, -1);

		btnTakePhoto = (Button) v.findViewById(R.id.btnTakePhoto);
		btnTakePhoto.setOnClickListener(this);
		btnTakePhoto.setTypeface(activity.rla.faceBold);

		// Don't show TAKE PHOTO button if the release is finalized
		if (activity.boolFinalized)
			btnTakePhoto.setVisibility(Button.INVISIBLE);

		return v;
	}

	// Android ActionBar menu

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item falls through to the superclass result.
		boolean bReturn = true;

		switch (item.getItemId()) {
			case R.id.menu_help:
				Intent i = new Intent(activity, HelpViewer.class);
				i.putExtra("title", getString(R.string.help_photo_tab_title));
				i.putExtra("text", getString(R.string.help_photo_tab));
				startActivity(i);
				break;

			case R.id.menu_rotate_photo_90:
			case R.id.menu_rotate_photo_180:
			case R.id.menu_rotate_photo_270:
				// Maps the menu item to clockwise degrees, e.g. menu_rotate_photo_180 gives 180,
				// which is handed to the task as degrees[0].
				int degrees;
				if (item.getItemId() == R.id.menu_rotate_photo_90)
					degrees = 90;
				else
					if (item.getItemId() == R.id.menu_rotate_photo_180)
						degrees = 180;
					else
						degrees = 270;
				new RotatePhotoTask().execute(degrees);
				break;

			case R.id.menu_import_photo:
				// The chooser lists apps that can supply any image type; the chosen Uri comes back
				// with request code IMPORT_FROM_GALLERY.
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 20 = import from gallery
				startActivityForResult(Intent.createChooser(intent, "Select Image"), ReleaseActivity.IMPORT_FROM_GALLERY);
				break;

			default:
				bReturn = super.onOptionsItemSelected(item);
				break;
		}

		return bReturn;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.w(LOG_TAG, "!!!! onActivityResult() in ReleasePhotosFragment requestCode=" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Points the database helper at the current activity before any database work in either
		// branch.
		activity.rla.dbh.setActivity(activity);

		switch (requestCode) {
			case ReleaseActivity.IMPORT_FROM_GALLERY: // import from gallery
				Log.w(LOG_TAG, "onActivityResult(IMPORT_FROM_GALLERY) in ReleasePhotosFragment  iPhotoIndex="
						+ iPhotoIndex);

				// A cancelled pick or camera run leaves the slot and the changed flag untouched.
				if (resultCode == Activity.RESULT_OK) {
					activity.boolChanged = true;
					// Reloads the release row first; data.getData() is the picked image's Uri,
					// decoded off the UI thread.
					activity.rla.setReleaseCursor(activity.rla.iRelease_Id);

					new SaveGalleryPhotoTask().execute(data.getData());
				}
				break;

			case ReleaseActivity.TAKE_PHOTO: // take photo
				Log.i(LOG_TAG, "onActivityResult(TAKE_PHOTO) in ReleasePhotosFragment");
				if (resultCode == Activity.RESULT_OK) {
					activity.boolChanged = true;

					activity.rla.setReleaseCursor(activity.rla.iRelease_Id);
					// A result without "photoindex" gives -1, which loadPhotoStrip treats as a
					// full strip reload with slot 0 in the large view.
					iPhotoIndex = data.getIntExtra("photoindex", -1);
					loadPhotoStrip(activity.rla, iPhotoIndex);
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

		if (v instanceof ImageButton) {
			// A tag that is not an integer string throws NumberFormatException here.
			iPhotoIndex = Integer.parseInt((String) v.getTag());

			// Highlight which photo is selected
			for (int x = 0; x < ibPhotoStrip.length; x++)
				ibPhotoStrip[x].setSelected(false);
			v.setSelected(true);

			// Asks the host to rebuild its options menu now that the selection has changed.
			activity.supportInvalidateOptionsMenu();

			// Display the photo we selected
			loadPhotoStrip(activity.rla, iPhotoIndex);
		} else
			if (v == btnTakePhoto) {
				boolean bExists = false;

				// Check if we already have a photo there
				if (iPhotoIndex == 0) {
					int iCol = activity.rla.cursorRelease.getColumnIndex("photo");
					bExists = activity.rla.cursorRelease.isNull(iCol) ? false : true;
				} else {
					Cursor cursorPhotos = activity.rla.dbh.getPhotoCursor(activity.rla.iRelease_Id, iPhotoIndex);
					if ((cursorPhotos != null) && cursorPhotos.moveToFirst() == true) {
						bExists = cursorPhotos.isNull(cursorPhotos.getColumnIndex("photo")) ? false
								: true;
						// For slots 1 to 4, the slot counts as taken only if its own photo and the
						// release row's photo are both non-null. E.g. slot 2 holding a photo while
						// slot 0 is empty goes straight to the camera with no prompt.
						if (bExists) {
							int iCol = activity.rla.cursorRelease.getColumnIndex("photo");
							bExists = activity.rla.cursorRelease.isNull(iCol) ? false : true;
						}
					}
					// Closed whether or not the cursor had a row.
					if (cursorPhotos != null)
						cursorPhotos.close();
				}

				// If it exists, prompt to retake
				if (bExists) {
					AlertDialog ad = new AlertDialog(activity) {
						@Override
						protected void onCreate(Bundle savedInstanceState) {

							super.onCreate(savedInstanceState);
						}
					};

					ad.setIcon(R.drawable.icon);
					ad.setTitle(getString(R.string.app_name));

					// Ask if they want to retake
					ad.setMessage(
							getString(iPhotoIndex == 0 ? R.string.retake_reference_photo : R.string.retake_other_photo));

					// Yes Button
					ad.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.YES), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// Clears both photo and thumbnail for the slot before the camera
								// starts. A failure is only printed, and the camera is still
								// launched.
								activity.rla.dbh.putPhoto(null, null, activity.rla.iRelease_Id, iPhotoIndex);
							} catch (Exception e) {
								e.printStackTrace();
							}

							// show the NO PHOTO right away, before taking a new photo
							loadPhotoStrip(activity.rla, iPhotoIndex);

							// Take the photo
							Intent intent = new Intent(activity, CameraActivity.class);
							intent.putExtra("photoindex", iPhotoIndex);
							startActivityForResult(intent, ReleaseActivity.TAKE_PHOTO);

						}

					});

					// No Button
					ad.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
							new DialogInterface.OnClickListener() {

								// Declining leaves the existing photo as it is; the dialog just
								// closes.
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});

					ad.show();
				} else {
					// Take the photo
					Intent intent = new Intent(activity, CameraActivity.class);
					intent.putExtra("photoindex", iPhotoIndex);
					startActivityForResult(intent, ReleaseActivity.TAKE_PHOTO);
				}
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismisses the dialog if a task left it showing, so it does not outlive the fragment.
		if (pd != null)
			if (pd.isShowing())
				pd.dismiss();
	}

	/*
	 * Loads the thumbnail(s) and, where selected, the large photo; position -1 loads the whole strip
	 */
	public void loadPhotoStrip(RLApplication rl, int position) {
		// Loop bounds: position -1 visits slots 0 to 4, and any other position visits only that
		// slot, e.g. 3 runs once with ib = 3.
		Log.i(LOG_TAG, "loadPhotoStrip(" + position + ")...");

		// The caption array needs an entry for every slot index; -1 maps to entry 0.
		tvPhotoCaption.setText(
				this.getResources().getStringArray(R.array.photo_captions)[position == -1 ? 0 : position]);

		for (int ib = (position == -1 ? 0 : position); ib < (position == -1 ? 5 : position + 1); ib++) {
			Log.i(LOG_TAG, String.format("loading index: %d", ib));

			// Slot 0 comes from the release cursor. The large view changes when slot 0 is selected
			// or the whole strip reloads.
			if (ib == 0) {
				ibPhotoStrip[ib].setImageBitmap(
						rl.dbh.getBitmap(0, this.getResources(), "thumbnail", rl.cursorRelease));
				if (ib == position || position == -1) {
					ivPhoto.setImageBitmap(
							rl.dbh.getBitmap(0, this.getResources(), "photo", rl.cursorRelease));
				}
			} else {
				// Slots 1 to 4 need a row whose thumbnail blob is non-null. A null cursor, no row
				// or a null thumbnail all fall through to the placeholder images.
				Cursor cursorPhoto = rl.dbh.getPhotoCursor(rl.iRelease_Id, ib);
				boolean noPhoto = true;
				if (cursorPhoto != null) {
					if (cursorPhoto.moveToFirst()) {
						if (cursorPhoto
								.getBlob(cursorPhoto.getColumnIndex("thumbnail")) != null) {
							ibPhotoStrip[ib].setImageBitmap(rl.dbh.getBitmap(0, this.getResources(),
									"thumbnail", cursorPhoto));
							if (ib == position) {
								ivPhoto.setImageBitmap(rl.dbh.getBitmap(0, this.getResources(),
										"photo", cursorPhoto));
							}
							noPhoto = false;
						}
					}
					cursorPhoto.close();
				}

				if (noPhoto) {
					ibPhotoStrip[ib].setImageResource(R.drawable.no_photo75);
					if (ib == position) {
						ivPhoto.setImageResource(R.drawable.no_photo);
					}
				}
			}

			// Dynamically size photo thumbnails in PORTRAIT to fill horizontal dimension
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Five square thumbnails across the short side, less padding. E.g. 720 px at
				// density 2.0 gives 720/5 - 16 = 128 px; margins are raw pixels.
				int iThumbSize = (int) (rl.iDisplayShortestDim / 5 - (8.f * rl.fDensity));
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(iThumbSize, iThumbSize);
				lllp.setMargins(6, 4, 6, 4);
				ibPhotoStrip[ib].setLayoutParams(lllp);
			}

			ibPhotoStrip[ib].setScaleType(ImageView.ScaleType.FIT_CENTER);
			ibPhotoStrip[ib].setBackgroundResource(R.drawable.photo_gallery_item_grey);
		}
	}

	/**
	 * Rotates the selected slot's stored image on a background thread, then redraws that slot.
	 */
	class RotatePhotoTask extends AsyncTask<Integer, String, String> {

		@Override
		protected String doInBackground(Integer... degrees) {
			Log.i(LOG_TAG, String.format("RotatePhotoTask() degrees=%d  index=%d", degrees[0], iPhotoIndex));

			Cursor cursorPhoto = null;
			// Slot 0 uses the shared release cursor; other slots get a fresh cursor that this
			// method closes itself.
			if (iPhotoIndex > 0)
				cursorPhoto = activity.rla.dbh.getPhotoCursor(activity.rla.iRelease_Id, iPhotoIndex);

			activity.rla.dbh.rotateBMPinPlace(getActivity(), degrees[0], 
					iPhotoIndex == 0 ? activity.rla.cursorRelease : cursorPhoto,
					activity.rla.iRelease_Id, iPhotoIndex, getResources());
			if (cursorPhoto != null)
				cursorPhoto.close();

			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setMessage("Rotating...");
			pd.show();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			loadPhotoStrip(activity.rla, iPhotoIndex);

			// hide rather than dismiss keeps the shared dialog reusable for the next task.
			pd.hide();
		}

	}

	/**
	 * Decodes a picked image, scales and rotates it, then stores a watermarked photo and a
	 * thumbnail for the selected slot.
	 */
	class SaveGalleryPhotoTask extends AsyncTask<Uri, String, String> {
		/**
		 * Degrees reported by rotationForImage for the source image; 0 skips both rotation steps.
		 */
		float iOrient;

		public SaveGalleryPhotoTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd.setMessage("Processing...");
			pd.show();
		}

		@Override
		protected String doInBackground(Uri... mImageUri) {
			Log.i(LOG_TAG, "SaveGalleryPhotoTask() doInBackground()...");

			// Names the current step so the catch block's log shows where processing failed.
			String sDoing = "1";
			Bitmap bitmapGalleryPhoto = null;
			// If opening or reading fails, the bitmap stays null and the getWidth call below
			// throws, which the second catch handles.
			try (InputStream stream = activity.getContentResolver().openInputStream(mImageUri[0])) {
				bitmapGalleryPhoto = BitmapFactory.decodeStream(stream);
				iOrient = DatabaseHelper.rotationForImage(activity, mImageUri[0]);
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				Log.i(LOG_TAG, "bitmap original W=" + bitmapGalleryPhoto.getWidth() + " H="
						+ bitmapGalleryPhoto.getHeight());

				sDoing = "createScaledBitmap(PHOTO)";
				// Scaled to MAX_PHOTO_SIZE. A rotated copy replaces it, and the unrotated scaled
				// bitmap is recycled.
				Bitmap bitmapPhoto = DatabaseHelper.scaleDown(bitmapGalleryPhoto, CameraFragment.MAX_PHOTO_SIZE, true);
				Bitmap b = null;
				if (iOrient != 0) {
					b = DatabaseHelper.rotateBMP(iOrient, bitmapPhoto);
					bitmapPhoto.recycle();
					bitmapPhoto = b;
				}
				ByteArrayOutputStream bosPhoto = new ByteArrayOutputStream();
				// Slot 0 is stored as PNG, where the quality argument is ignored; other slots are
				// stored as JPEG at quality 80.
				bitmapPhoto.compress(
						iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, iPhotoIndex == 0 ? 0 : 80,
						bosPhoto);
				Log.i(LOG_TAG, "-> bitmapPhoto W=" + bitmapPhoto.getWidth() + " H=" + bitmapPhoto.getHeight());

				sDoing = "createScaledBitmap(THUMBNAIL)";
				// Scaled from the original decoded bitmap, not the rotated photo, so it is rotated
				// separately. b at this point is the rotated photo, already encoded to bosPhoto.
				Bitmap bitmapThumb = DatabaseHelper.scaleDown(bitmapGalleryPhoto, 320, true);
				if (iOrient != 0) {
					if (b != null) b.recycle();

					b = DatabaseHelper.rotateBMP(iOrient, bitmapThumb);
					bitmapThumb.recycle();
					bitmapThumb = b;
				}
				ByteArrayOutputStream bosThumbnail = new ByteArrayOutputStream();
				bitmapThumb.compress(
						iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, iPhotoIndex == 0 ? 0 : 80,
						bosThumbnail);
				Log.i(LOG_TAG, "-> bitmapThumb W=" + bitmapThumb.getWidth() + " H=" + bitmapThumb.getHeight());

				sDoing = "putPhoto() w/watermark";
				// Only the full photo receives the watermark text; the thumbnail bytes are stored
				// as they are.
				activity.rla.dbh
						.putPhoto(DatabaseHelper.addWaterMark(bosPhoto.toByteArray(),
								activity.getString(R.string.photo_from_file), iPhotoIndex), 
								bosThumbnail.toByteArray(),
								activity.rla.iRelease_Id, iPhotoIndex);

				sDoing = "recycle()";
				bitmapPhoto.recycle();
				bitmapThumb.recycle();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception doing: " + sDoing + ": " + e.getLocalizedMessage(), e);

				// On any failure, both columns for the slot receive the bytes of "ERROR" in place
				// of image data.
				String sErrorMessage = "ERROR";
				try {
					activity.rla.dbh.putPhoto(sErrorMessage.getBytes(), sErrorMessage.getBytes(), activity.rla.iRelease_Id, iPhotoIndex);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Slot 0's data lives on the release row, so the cursor is reloaded before redrawing;
			// other slots are re-queried inside loadPhotoStrip.
			if (iPhotoIndex == 0)
				activity.rla.setReleaseCursor(activity.rla.iRelease_Id);

			pd.hide();

			loadPhotoStrip(activity.rla, iPhotoIndex);
		}

	}

}
