/*
 * The SDK entry point. init records the calling activity, marks the app as initialised, creates a
 * shared instance and asks for camera permission. The capture methods store the caller's callback
 * in SdkState and start CameraView for a document or a face. UploadImage hands its arguments to an
 * ImageUploader.
 */
package com.meltanor.rft;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.json.JSONObject;

public class RFTSdk extends Application {

    private static RFTSdk RFTSdkObject;
    /**
     * Set by ConsentActivity when the user agrees.
     */
    static String documentType;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }



    public static RFTSdk init (Activity act){
        SdkState.currentActivity = act;
        PrefsStore.saveFlag(act, "APPINIT", true);
        // The instance is created once and then returned on every later call.
        if(RFTSdkObject == null){
            RFTSdkObject = new RFTSdk();
        }

        // Request camera access at runtime if it has not been granted yet
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // Request code 0. The answer goes to the passed activity's onRequestPermissionsResult.
            ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.CAMERA}, 0
            );
        }
        return RFTSdkObject;
    }

    public void CaptureDocImage(Activity act, String doc_type, RftSdkCallbackInterface callback){

        // SdkState holds a single callback, so a later capture request replaces the earlier one.
        SdkState.callback = callback;

        Intent intent = new Intent(act, CameraView.class);
        intent.putExtra("imagetype", 1000);
        intent.putExtra("doc", doc_type);

        // Without camera permission no activity starts and the callback is never invoked.
        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            act.startActivity(intent);
        }

    }

    public void CaptureFaceImage(Activity act, RftSdkCallbackInterface callback){
        SdkState.callback = callback;

        Intent intent = new Intent(act, CameraView.class);
        intent.putExtra("imagetype", 2000);

        if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            act.startActivity(intent);
        }
    }

    public JSONObject UploadImage(String token, String docType, String clientId, String sellerCode,Bitmap bitmapImage){

        // A new uploader is built for each call, and its JSON result is returned as is.
        return new ImageUploader(clientId, sellerCode).uploadImage(token, docType, bitmapImage);
    }

}
