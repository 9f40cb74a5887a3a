/*
 * Receives the image the user approved in CameraView.
 */
package com.meltanor.rft;

import android.graphics.Bitmap;

public interface RftSdkCallbackInterface {

    void onImageCaptureSuccess(Bitmap image);

}
