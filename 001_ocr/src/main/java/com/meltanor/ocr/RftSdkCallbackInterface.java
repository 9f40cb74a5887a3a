/*
 * Receives the result of a capture: the bitmap on success, or JSON details on failure.
 */
package com.meltanor.ocr;

import android.graphics.Bitmap;

import org.json.JSONObject;

public interface RftSdkCallbackInterface {
    void onImageCaptureSuccess(Bitmap image);
    void onImageCaptureFaliure(JSONObject result);
}
