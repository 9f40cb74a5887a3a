/*
 * Entry point of the SDK. init keeps the credentials and the activity in static fields, starts a
 * background fetch whose JSON keys are copied into Prefs, marks the app as set up, asks for camera
 * permission if it was denied, and returns one shared instance. The two capture methods reset the
 * retry counters, pick a random task id, store the callback in SdkState, and open CameraView only
 * when camera permission is already granted. Upload and task creation call SdkApiClient directly
 * and pass on its exceptions.
 */
package com.meltanor.ocr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class RFTSdk extends Application {

    /**
     * Static, so every instance and InitTask share the credentials from the latest init.
     */
    static String accountId, token;
    static long taskId;
    static String documentType;

    private static RFTSdk RFTSdkObject;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static RFTSdk init(Activity activity, String accountId, String token) {
        RFTSdk.accountId = accountId;
        RFTSdk.token = token;
        // This must come before the Prefs calls, which find their file through this activity.
        SdkState.currentActivity = activity;
        // The fetch runs in the background, so the config may not be in Prefs yet when init
        // returns.
        new InitTask().execute();
        Prefs.writeBoolean("APPINIT", true);
        // Later calls return the same object, even though the credentials above are replaced.
        if (RFTSdkObject == null)
            RFTSdkObject = new RFTSdk();
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // The result of the request is not awaited; the capture methods check the permission
            // again before starting.
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, 0);
        }
        return RFTSdkObject;
    }

    public void CaptureDocImage(Activity activity, String documentDetails, RftSdkCallbackInterface callback) {
        CameraView.faceRetryCount = 0;
        CameraView.docRetryCount = 0;
        // Any long value, negative included.
        taskId = new Random().nextLong();
        SdkState.captureCallback = callback;
        Intent intent = new Intent(activity, CameraView.class);
        intent.putExtra("imagetype", CameraView.IMAGE_TYPE_DOCUMENT);
        intent.putExtra("doc", documentDetails);
        // Without permission nothing starts, and the callback just stored gets no call from here.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        }
    }

    public void CaptureFaceImage(Activity activity, RftSdkCallbackInterface callback) {
        CameraView.faceRetryCount = 0;
        CameraView.docRetryCount = 0;
        taskId = new Random().nextLong();
        SdkState.captureCallback = callback;
        Intent intent = new Intent(activity, CameraView.class);
        intent.putExtra("imagetype", CameraView.IMAGE_TYPE_FACE);
        // This fixed key matches the "face_image" entry in SdkState.docTypeLabels.
        intent.putExtra("doc", "face_image");
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        }
    }

    public JSONObject UploadImage(String fileId, String accountId, String token, String serverType, Bitmap image) throws Exception {
        // Runs on the caller's thread and returns only when SdkApiClient does.
        return new SdkApiClient(token, serverType).uploadImage(fileId, accountId, image);
    }

    public JSONObject CreateTask(String task_id, String group_id,String task,String name,String serverType,ArrayList<String> images) throws Exception {
        return new SdkApiClient(images, serverType).submitDocumentTask("https://api.vendor.example/v2/tasks/sync", task_id, group_id, task, name);
    }

    private static class InitTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            storeInfo(jsonObject);
        }

        /**
         * Returns null if the fetch throws; the error is only printed.
         */
        protected JSONObject fetchInfo(Void... voids) {
            JSONObject jsonObject = null;
            SdkApiClient api = new SdkApiClient();
            try {
                jsonObject = api.fetchSdkConfig(RFTSdk.accountId, RFTSdk.token, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        /**
         * A null result fails at keys() and is caught, so nothing is stored. Each value is written
         * as its toString, so nested objects are kept as JSON text, and a failing key skips only
         * that key.
         */
        protected void storeInfo(JSONObject result) {
            super.onPostExecute(result);
            try {
                Iterator<String> iter = result.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        Object value = result.get(key);
                        Prefs.writeValue(key, value.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return fetchInfo(voids);
        }
    }
}
