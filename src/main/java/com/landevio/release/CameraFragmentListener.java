/*
 * Callbacks a camera fragment uses to report a preview error or deliver a captured bitmap.
 */
package com.landevio.release;

import android.graphics.Bitmap;

public interface CameraFragmentListener {
    public void onCameraError();
    public void onPictureTaken(Bitmap bitmap);
}
