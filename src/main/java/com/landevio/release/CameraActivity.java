/*
 * Hosts a camera fragment and handles its callbacks to capture one photo for a release. Taking a
 * picture disables the shutter button and asks the fragment to shoot. When the bitmap comes back,
 * the activity may first write a JPEG to the public Pictures folder, as the user's settings
 * direct. A background task then compresses the photo and a thumbnail into the database under the
 * current release id and photo index. When that task ends, the activity returns the photo index as
 * its result and finishes.
 */
package com.landevio.release;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraActivity extends ActionBarActivity implements CameraFragmentListener {

	public static final String TAG = "RL-CameraActivity";

    /**
     * Slot of the photo being taken, read from the "photoindex" extra: 0 is the reference photo
     * and higher values are supplementary ones; the default -1 matches neither gallery setting.
     */
    int iPhotoIndex = -1;
    RLApplication rl;
	Activity activity;
    ToggleButton btnFlash, btnSwapCamera;
    ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rl = (RLApplication) getApplication();
        rl.dbh.setActivity(this);
        activity = this;

        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_indeterminate_camera));
        // Shown while a photo is being saved and hidden when the save task ends.
        pd.setMessage("Processing...");

        iPhotoIndex = getIntent().getIntExtra("photoindex", -1);
        Log.w(TAG, "photoindex=" + iPhotoIndex);

        // Window features must be requested before setContentView, so this call has to come first.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_camera);
        setSupportProgressBarIndeterminateVisibility(false);

        // get the toggle buttons
        btnFlash = (ToggleButton)findViewById(R.id.btnFlash);
        btnSwapCamera = (ToggleButton)findViewById(R.id.btnSwapCamera);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // dismiss the progress dialog if it is still showing
        if(pd != null && pd.isShowing())
            pd.dismiss();
    }

    @Override
    public void onCameraError() {
        Toasted.Toast(this, getString(R.string.error_camera_preview), Toast.LENGTH_SHORT, true);
        // Closes the activity after the error without setting a result.
        finish();
    }

    public void btnTakePicture(View view) {

        // disable the take picture button while taking/saving the photo and display the indeterminate progress indicator
        view.setPressed(true);
        // The button is not enabled again, because the activity finishes once the photo is saved,
        // so each visit takes one picture.
        view.setEnabled(false);
        setSupportProgressBarIndeterminateVisibility(true);

        // call takePicture on fragment
        CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        fragment.takePicture();
    }

    public void btnFlash(View view) {
        CameraFragment fragment = (CameraFragment)getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        // The fragment's camera field is used directly, so it must be open when the flash button
        // is tapped.
        Camera camera = fragment.camera;

        Camera.Parameters params = camera.getParameters();
        // A camera without flash, such as a front camera, lists no flash modes.
        if (params.getSupportedFlashModes() == null)
            return;
        // Torch mode is used where the camera supports it and keeps the light on during preview;
        // otherwise plain on mode is used.
        String sOnMode = params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON;
        params.setFlashMode(((ToggleButton)view).isChecked() ? sOnMode : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    public void btnSwapCamera(View view) {
        // call swapCamera on fragment
        CameraFragment fragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        fragment.swapCamera();
    }

    @Override
    public void onPictureTaken(Bitmap bitmap) {

        pd.show();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Index 0 goes to the gallery only if the reference-photo setting is on, and indexes above
        // 0 only if the supplementary setting is on; either way the database save still runs.
        if( (iPhotoIndex == 0 && sp.getBoolean("save_ref_photo_to_gallery", false)) || (iPhotoIndex > 0 && sp.getBoolean("save_sup_photos_to_gallery", false)) ) {
            Log.i(TAG, "onPictureTaken() saving bitmap to Media Gallery as JPG...");

            File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));
            if(! mediaStorageDir.exists()) {
                if(! mediaStorageDir.mkdirs()) {
                    showSavingPictureErrorToast();
                    // On a gallery failure the database copy is still made.
                    new SavePhotoTask().execute(bitmap);
                    return;
                }
            }

            String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(new Date());
            String filename = "rl_" + rl.iRelease_Id + "_" + timeStamp + ".jpg";
            File mediaFile = new File(mediaStorageDir.getPath() + File.separator + filename);
            try {
                FileOutputStream fos = new FileOutputStream(mediaFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();
            } catch (IOException e) {
                showSavingPictureErrorToast();
                Log.w(TAG, "IOException during saving bitmap", e);
                // As with the folder error, a failed gallery write still leads to the database
                // save, and the return keeps the task from being started twice.
                new SavePhotoTask().execute(bitmap);
                return;
            }

            // make image visible in Media Management
            MediaScannerConnection.scanFile(this, new String[]{mediaFile.toString()}, new String[]{"image/jpeg"}, null);
        }

        // Reached after a successful gallery write or when no gallery copy is wanted; each path
        // through this method starts one SavePhotoTask.
        new SavePhotoTask().execute(bitmap);
    }

    private void showSavingPictureErrorToast() {
        Toasted.Toast(this, getString(R.string.error_save_picture), Toast.LENGTH_SHORT, true);
    }


    //---------------------------------------------------------------
    // SAVE PHOTO AND THUMBNAIL TO THE DATABASE
    //---------------------------------------------------------------
    class SavePhotoTask extends AsyncTask<Bitmap, String, String> {

        @Override
        protected String doInBackground(Bitmap... bitmapPhoto) {
            Log.i(TAG, "!!! SaveGalleryPhotoTask() doInBackground()");
            String sDoing = "...";

            try {
                // create thumbnail bitmap scaled down to 320
                sDoing = "Bitmap.createScaledBitmap()";
                Log.i(TAG, "!!! bitmapPhoto W="+bitmapPhoto[0].getWidth()+" H="+bitmapPhoto[0].getHeight());
                sDoing = "createScaledBitmap(THUMBNAIL)";
                Bitmap bitmapThumb = DatabaseHelper.scaleDown(bitmapPhoto[0], 320, true);

                ByteArrayOutputStream bosThumbnail = new ByteArrayOutputStream();
                // The reference photo (index 0) and its thumbnail are stored as lossless PNG,
                // where the quality value is ignored, while other photos use JPEG at quality 80.
                bitmapThumb.compress(iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, iPhotoIndex == 0 ? 0 : 80, bosThumbnail);
                Log.i(TAG, "!!! bitmapThumb W="+bitmapThumb.getWidth()+" H="+bitmapThumb.getHeight());

                // save photo
                sDoing = "putPhoto";
                ByteArrayOutputStream bosPhoto = new ByteArrayOutputStream();
                bitmapPhoto[0].compress(iPhotoIndex == 0 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, iPhotoIndex == 0 ? 0 : 80, bosPhoto);
                // Both byte arrays are written under the current release id and this photo index.
                rl.dbh.putPhoto(bosPhoto.toByteArray(), bosThumbnail.toByteArray(), rl.iRelease_Id, iPhotoIndex);

                // Recycling frees the pixel memory; both bitmaps have already been compressed by
                // this point, so nothing reads them afterwards.
                bitmapPhoto[0].recycle();
                bitmapThumb.recycle();
            }
            catch (Exception e) {
                Log.e(TAG, "Exception doing: " + sDoing + ": " + e.getLocalizedMessage(), e);
                // On failure "ERROR" bytes are stored in place of image data so the photo's slot
                // records the failed save.
                String sErrorMessage = "ERROR";
                try {
                    rl.dbh.putPhoto(sErrorMessage.getBytes(), sErrorMessage.getBytes(), rl.iRelease_Id, iPhotoIndex);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.hide();
            Intent data = new Intent();
            data.putExtra ("photoindex", iPhotoIndex);
            setResult(RESULT_OK, data);

            finish();
        }
    }
}
