/*
 * Runs one camera screen that captures either an identity document or a face, checks the picture,
 * and reports the outcome to the host through SdkState.captureCallback. onCreate opens and
 * configures a camera, lays a preview and overlay into the layout, and wires the buttons. A tap
 * takes one picture, and onPictureTaken rotates, crops and scales it before showResult runs a face
 * or card check and sets the review texts. The approve and retake listeners read those texts back
 * to choose between reporting the bitmap, optionally after UploadTask posts a transaction record,
 * and relaunching the same intent. Switching camera, re-capturing and coming back from the
 * background all start a fresh instance and finish this one, so static fields carry the bitmap and
 * retry counters across instances. The galleryPicked flag keeps the lifecycle methods from
 * releasing the camera or relaunching while the gallery chooser is open.
 */
package com.meltanor.ocr;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the Camera.PictureCallback, so takePicture in the capture listener delivers
 * the JPEG bytes to onPictureTaken on this same instance.
 */
public class CameraView extends AppCompatActivity implements Camera.PictureCallback {

    /**
     * Values of the "imagetype" extra. onCreate and onPictureTaken take their face branches for
     * any value other than IMAGE_TYPE_DOCUMENT, while showResult's switch matches only these two
     * values.
     */
    static final int IMAGE_TYPE_DOCUMENT = 1000;
    static final int IMAGE_TYPE_FACE = 2000;

    /**
     * Set to null by releaseCamera; onResume reads null as "the camera was released" and
     * relaunches the screen.
     */
    Camera camera;
    ImageView cameraSwitchButton;
    FrameLayout cameraFrame;
    Intent intent;
    RelativeLayout previewContainer;
    RelativeLayout resultLayout;
    ImageView resultImage;
    TextView messageText;
    TextView subMessageText;
    TextView hintText;
    TextView labelText;
    TextView headerText;
    TextView orText;
    Button approveButton;
    Button retakeButton;


    /**
     * Set true on the first capture tap and not reset in this class, so later taps on this
     * instance return early.
     */
    Boolean captureInProgress = false;
    int imageType = IMAGE_TYPE_DOCUMENT;
    String docType;
    String docName;
    ProgressDialog progressDialog;
    ProgressDialog loadingDialog;
    /**
     * Static, so every instance shares one bitmap. The approve, continue and upload paths hand
     * this field to the host callback, and the gallery path overwrites it as well.
     */
    static Bitmap capturedBitmap;
    /**
     * maskHeight and frameWidth are only computed for documents whose type does not contain
     * "voter"; in every other case they stay 0.
     */
    int maskHeight = 0;
    int frameWidth = 0;
    /**
     * Both counters are static so they survive the relaunches used for re-capture. Each counts
     * soft failures in a row for its image type. showResult resets one to 0 on a pass or a hard
     * failure, and a capture of either type also resets the other type's counter.
     */
    static int docRetryCount;
    static int faceRetryCount;
    ImageView galleryButton;

    private DatabaseHelper dbHelper;
    /**
     * These fields are filled by showResult and the button listeners and are sent with every
     * transaction post. SyncTransactionsTask starts from onCreate before any capture, so it
     * normally reads them while they still hold null or 0.
     */
    private String captureStage;
    private String resultTitle;
    private String documentText;
    private float documentScore;
    private boolean galleryPicked;
    /**
     * Formatted once per instance in onCreate, so each relaunch records its own capture time.
     */
    private String captureTime;
    private float rightEyeScore;
    private float leftEyeScore;
    private float imageArea;
    private float faceArea;
    private int documentCount;
    /**
     * Decides which camera onCreate opens, which way onPictureTaken rotates a face picture, and
     * which value the switch button writes to the intent for the next instance.
     */
    private boolean frontCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rft_camera_view);
        intent = getIntent();

        // Locale.US keeps day and month names in English whatever the device language. 'UTC' is a
        // literal, so it only matches the text because the zone is set to UTC on the next line.
        SimpleDateFormat utcFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss 'UTC' y", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        captureTime = utcFormat.format(new Date());
        dbHelper = new DatabaseHelper(this);
        // Shown by the capture tap and dismissed by each branch of showResult that sets the review
        // texts.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        imageType = intent.getIntExtra("imagetype", IMAGE_TYPE_DOCUMENT);
        previewContainer = findViewById(R.id.surface_camera);
        cameraSwitchButton = findViewById(R.id.img_cameraview_switch);
        galleryButton = findViewById(R.id.img_gallery_pick);

        // Boolean.parseBoolean gives true only for the text "true" in any case, and gives false
        // for null, so an unset preference hides the button.
        if ( imageType == IMAGE_TYPE_FACE && Boolean.parseBoolean(Prefs.readValue("enable_camera_switch"))) {
            cameraSwitchButton.setVisibility(View.VISIBLE);
        } else {
            cameraSwitchButton.setVisibility(View.INVISIBLE);
        }
        if (Boolean.parseBoolean(Prefs.readValue("use_gallery"))) {
            galleryButton.setVisibility(View.VISIBLE);
        } else {
            galleryButton.setVisibility(View.INVISIBLE);
        }
        // The screen's camera: the open_camera_front extra where the intent carries one, else the
        // face default (front only for a face capture with CAMERA_FRONT). The first front-facing
        // camera found is the one kept. If opening it throws, the default camera is opened instead.
        frontCamera = intent.hasExtra("open_camera_front") ? intent.getBooleanExtra("open_camera_front", false) : imageType == IMAGE_TYPE_FACE && Prefs.readValue("default_face_camera").equals("CAMERA_FRONT");
        // If no camera reports front facing, the loop ends without opening one and camera stays
        // null.
        if (frontCamera) {
            int numCams = Camera.getNumberOfCameras();
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            for (int i = 0; i < numCams; i++) {
                Camera.getCameraInfo(i, camInfo);
                if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        camera = Camera.open(i);
                    } catch (RuntimeException ex) {
                        camera = Camera.open();
                    }
                    break;
                }
            }
        } else {
            camera = Camera.open();
        }

        // Changes are made to this local copy and only take effect when setParameters applies them
        // below.
        Camera.Parameters params = camera.getParameters();

        // Documents always shoot without flash. For faces the flash_mode preference picks OFF, ON
        // or AUTO, and any other value gets ON.
        if (imageType == IMAGE_TYPE_DOCUMENT) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            if (Prefs.readValue("flash_mode").equals("OFF")) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } else if (Prefs.readValue("flash_mode").equals("ON")) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else if (Prefs.readValue("flash_mode").equals("AUTO")) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
        }

        params.setZoom(0);

        // Continuous-picture focus is only requested when the device lists it; otherwise the
        // camera keeps its current focus mode.
        if (params.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // The only change before the retry is turning flash off, so a rejected flash setting falls
        // back to no flash. A second failure is not caught and ends onCreate with the exception.
        try {
            camera.setParameters(params);
        } catch (Exception ex) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
        // A single focus pass whose outcome is ignored; any exception from it is swallowed so
        // setup goes on.
        try {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                }
            });
        } catch (Exception ex) {
        }

        // Rotates only what is shown on screen; the captured JPEG keeps the sensor orientation,
        // which is why onPictureTaken rotates it again.
        camera.setDisplayOrientation(90);
        CameraPreview preview = new CameraPreview(this, camera, previewContainer);
        // Added before the mask bars below, so those later children of the same RelativeLayout
        // draw on top of the preview.
        previewContainer.addView(preview);
        camera.startPreview();

        cameraFrame = findViewById(R.id.frame_camera_view_camera);
        resultLayout = findViewById(R.id.rel_camera_view_result);
        resultImage = findViewById(R.id.img_result_final);
        approveButton = findViewById(R.id.btn_result_approve);
        retakeButton = findViewById(R.id.btn_result_take_new);
        headerText = findViewById(R.id.txt_result_header);
        messageText = findViewById(R.id.txt_result_msg);
        subMessageText = findViewById(R.id.txt_result_submsg);
        hintText = findViewById(R.id.txt_camera_hint);
        labelText = findViewById(R.id.txt_camera_label);
        orText = findViewById(R.id.textOR);

        ImageView captureOverlay = findViewById(R.id.img_camera_frame);

        if (imageType == IMAGE_TYPE_DOCUMENT) {
            captureOverlay.setVisibility(View.VISIBLE);
            docType = intent.getStringExtra("doc");
            docName = "Document";
            // An unknown or missing doc type keeps the label "Document", and showResult then skips
            // card validation for that name.
            if (SdkState.docTypeLabels.containsKey(docType)) {
                docName = SdkState.docTypeLabels.get(docType);
            }
            labelText.setText(docName);
            headerText.setText("Review - " + docName);
            hintText.setText("Capture ID Card");

            // The option extra picks the overlay: 0 (also the default when absent) the frame, 1
            // the card watermark, 2 no overlay, 3 the oval. Any other value leaves the image set
            // in the layout.
            if (intent.getIntExtra("option", 0) == 0) {
                captureOverlay.setImageResource(R.drawable.frame);
            }
            if (intent.getIntExtra("option", 0) == 1) {
                captureOverlay.setImageResource(R.drawable.card_watermark);
            }
            if (intent.getIntExtra("option", 0) == 2) {
                captureOverlay.setVisibility(View.GONE);
            }
            if (intent.getIntExtra("option", 0) == 3) {
                captureOverlay.setImageResource(R.drawable.oval_min);
            }
            // Voter documents get neither this mask nor the matching crop in onPictureTaken. Both
            // places test the same condition, so a change here needs the same change there.
            if (!docType.toLowerCase().contains("voter")) {
                // Dim the preview above and below a card-shaped frame
                DisplayMetrics metrics = new DisplayMetrics();
                this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                // Example on a 1080 x 1920 screen: frameWidth = 756 and maskHeight = (1920 * 0.8 -
                // 756) / 2 = 390. The bar, window and bar then stack to 390 + 756 + 390 = 1536 px,
                // which is 80% of the height.
                frameWidth = (int) (metrics.widthPixels * 0.7);

                maskHeight = (int) ((height * 0.8 - frameWidth) / 2);

                RelativeLayout.LayoutParams topBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, maskHeight);
                topBarParams.setMargins(-5, -5, -5, -5);

                Button topBar = new Button(this);
                topBar.setText("");
                topBar.setEnabled(false);
                topBar.setBackgroundColor(Color.parseColor("#66000000"));
                topBar.getBackground().setAlpha(255);
                topBar.setLayoutParams(topBarParams);
                // Ids 1, 2 and 3 exist only so the RelativeLayout.BELOW rules can stack the top
                // bar, the clear window and the bottom bar in that order.
                topBar.setId(1);
                previewContainer.addView(topBar);


                RelativeLayout.LayoutParams cropViewParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, frameWidth);
                cropViewParams.setMargins(0, 0, 0, 0);
                cropViewParams.addRule(RelativeLayout.BELOW, topBar.getId());
                // A transparent, disabled button frameWidth tall that outlines the area between
                // the two dark bars.
                final Button cropView = new Button(this);
                cropView.setBackgroundColor(Color.TRANSPARENT);
                cropView.setBackgroundResource(R.drawable.white_frame);
                cropView.setEnabled(false);
                cropView.setLayoutParams(cropViewParams);
                cropView.setId(2);
                previewContainer.addView(cropView);


                RelativeLayout.LayoutParams bottomBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, maskHeight);
                bottomBarParams.setMargins(-5, -5, -5, -5);
                bottomBarParams.addRule(RelativeLayout.BELOW, cropView.getId());
                Button bottomBar = new Button(this);
                bottomBar.setBackgroundColor(Color.parseColor("#66000000"));
                bottomBar.getBackground().setAlpha(255);
                bottomBar.setText("");
                bottomBar.setEnabled(false);
                bottomBar.setLayoutParams(bottomBarParams);
                bottomBar.setId(3);
                previewContainer.addView(bottomBar);

            }
        } else {
            // For faces the doc extra is read but not used for labels; it is still passed to
            // TransactionInfo on upload.
            docType = intent.getStringExtra("doc");
            captureOverlay.setVisibility(View.VISIBLE);
            captureOverlay.setImageResource(R.drawable.ic_fulloval);
            labelText.setText("Capture Face image");
            headerText.setText("Face image");
            hintText.setText("Position face in center");
        }

        ImageView captureButton = findViewById(R.id.img_camera_click);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picture arrives asynchronously in onPictureTaken. The dialog shown here is
                // dismissed by showResult. One picture per screen: a re-capture relaunches it.
                if (captureInProgress) {
                    return;
                }
                captureInProgress = true;
                camera.takePicture(null, null, CameraView.this);
                progressDialog.show();

            }
        });

        // Flips the open_camera_front extra on the same intent and relaunches, so the new instance
        // opens the other camera at its frontCamera line while every other extra stays as it was.
        cameraSwitchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!frontCamera) {
                    intent.putExtra("open_camera_front", true);
                    System.gc();
                    startActivity(intent);
                    finish();

                } else {
                    intent.putExtra("open_camera_front", false);
                    System.gc();
                    startActivity(intent);
                    finish();

                }
            }
        });

        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the chooser opens so the lifecycle methods neither release the camera
                // nor relaunch the activity. That lets onActivityResult show the picked image. It
                // clears the flag once the chooser returns.
                galleryPicked = true;
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(galleryIntent, "Select Picture"), 1001);
            }
        });

        // The decision rests on the button text that showResult wrote. Any label containing
        // "Re-capture" relaunches the screen, so renaming a label in showResult changes what this
        // button does.
        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (approveButton.getText().toString().contains("Re-capture")) {
                    System.gc();
                    startActivity(intent);
                    finish();
                } else {
                    // With recording on, the callback and finish happen in
                    // UploadTask.onUploadResult after the post.
                    if (Boolean.parseBoolean(Prefs.readValue("record_transactions"))) {
                        // "Primary" marks an image approved from the normal review prompt.
                        captureStage = "Primary";
                        new UploadTask().execute();
                    } else {
                        SdkState.captureCallback.onImageCaptureSuccess(capturedBitmap);
                        releaseCamera();
                        finish();
                    }
                }
            }
        });

        // A label containing "Continue" appears only where showResult offers to keep a flagged
        // image; that path reports the image with stage "Secondary". Any other label relaunches
        // for a new picture.
        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retakeButton.getText().toString().contains("Continue")) {
                    if (Boolean.parseBoolean(Prefs.readValue("record_transactions"))) {
                        captureStage = "Secondary";
                        new UploadTask().execute();
                    } else {
                        SdkState.captureCallback.onImageCaptureSuccess(capturedBitmap);
                        releaseCamera();
                        finish();
                    }
                } else {
                    System.gc();
                    startActivity(intent);
                    finish();
                }
            }
        });

        // Runs at every start of the screen, including each relaunch, to post the transactions
        // stored by DatabaseHelper.
        new SyncTransactionsTask().execute();
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
        // The double-brace block is an anonymous Options subclass that asks for a full 32-bit ARGB
        // bitmap.
        Bitmap capturedRawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, new BitmapFactory.Options() {{
            inPreferredConfig = Bitmap.Config.ARGB_8888;
        }});
        Matrix transformationMatrix = new Matrix();

        // The preview is rotated only for display, so the JPEG still needs turning. Face rotation
        // follows the screen's camera: 270 for front, 90 for back.
        if (imageType == IMAGE_TYPE_DOCUMENT) {
            transformationMatrix.postRotate(90.0f);
        } else {
            if (frontCamera) {
                transformationMatrix.postRotate(270.0f);
            } else {
                transformationMatrix.postRotate(90.0f);
            }
        }


        // The filter flag smooths the rotated pixels; width and height swap for 90 and 270
        // degrees.
        capturedRawBitmap = Bitmap.createBitmap(capturedRawBitmap, 0, 0, capturedRawBitmap.getWidth(), capturedRawBitmap.getHeight(), transformationMatrix, true);
        if (imageType == IMAGE_TYPE_DOCUMENT && !(docType.toLowerCase().contains("voter"))) {

            // Keeps a full-width band 0.65 of the width tall, centred in the top 80% of the
            // rotated picture. Example for 3024 x 4032: height (int) 1965.6 = 1965 and top (4032 *
            // 0.8 - 1965) / 2 = 630.3, giving rows 630 up to 2595.
            capturedRawBitmap = Bitmap.createBitmap(capturedRawBitmap, 0, (int) ((capturedRawBitmap.getHeight() * 0.8 - (int) (capturedRawBitmap.getWidth() * 0.65)) / 2), capturedRawBitmap.getWidth(), (int) (capturedRawBitmap.getWidth() * 0.65));

        }


        // Bounds the longer side to 1000 px; the 3024 x 1965 band above becomes 1000 x 649.
        capturedRawBitmap = scaleBitmap(capturedRawBitmap, 1000);
        resultImage.setImageBitmap(capturedRawBitmap);
        // Stored in the shared static field that the button listeners and UploadTask pass to the
        // callback.
        capturedBitmap = capturedRawBitmap;

        // Flash is switched off through the field once the picture is in, so a flash set for faces
        // does not stay on during review.
        Camera.Parameters params = this.camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        this.camera.setParameters(params);

        // The face or card check runs here, and showResult also dismisses the progress dialog
        // opened by the capture tap.
        showResult(capturedBitmap);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 is the request code the gallery button uses for its chooser.
        if (requestCode == 1001) {
            galleryPicked = false;
            // A cancelled chooser leaves the preview showing and the camera still open.
            if (resultCode == RESULT_OK) {
                Uri selectedImage = data.getData();
                try {
                    // A gallery image goes to review as decoded: it is not rotated, cropped or
                    // scaled the way a camera picture is.
                    capturedBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    resultImage.setImageBitmap(capturedBitmap);
                    showResult(capturedBitmap);
                } catch (IOException e) {
                    // On a read failure nothing is shown and the screen stays on the preview.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts stored transactions in the background, one by one, with a mode value of 1 where
     * UploadTask passes 0.
     */
    private class SyncTransactionsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return syncTransactions(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSyncResult(result);
        }

        protected Boolean syncTransactions(Void... voids) {
            // Holds the outcome of the last post only; an exception stops the loop and returns
            // whatever value had been reached, false if none.
            Boolean success = false;
            SdkApiClient apiClient = new SdkApiClient();
            try {
                List<TransactionInfo> transactions = dbHelper.getTransactions();

                for (TransactionInfo transaction : transactions) {
                    success = apiClient.postTransaction(transaction, 1, dbHelper, captureStage, resultTitle, documentText, documentScore, documentCount, faceArea, imageArea, leftEyeScore, rightEyeScore, captureTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        protected void onSyncResult(Boolean result) {
            super.onPostExecute(result);
        }
    }

    private class UploadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set only when the failed post's message parses as JSON with status 403; otherwise it
         * stays null and onUploadResult reports success.
         */
        private JSONObject failure;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created per task and stored in the activity field so onUploadResult can dismiss it;
            // not cancelable, so the user waits for the post to end.
            loadingDialog = new ProgressDialog(CameraView.this);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage("Loading");
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setProgress(0);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return uploadImage(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onUploadResult(result);
        }

        protected Boolean uploadImage(Void... voids) {
            Boolean success = false;
            SdkApiClient apiClient = new SdkApiClient();
            try {
                // The transaction carries the account id and token from RFTSdk plus the current
                // doc type, and the other values come from this activity's fields.
                TransactionInfo transaction = new TransactionInfo(RFTSdk.accountId, RFTSdk.token, docType);
                success = apiClient.postTransaction(transaction, 0, dbHelper, captureStage, resultTitle, documentText, documentScore, documentCount, faceArea, imageArea, leftEyeScore, rightEyeScore, captureTime);
            } catch (Exception e) {
                // The exception message is expected to hold JSON. Only status 403 reaches the
                // failure callback, from onUploadResult; messages that are not JSON are printed
                // and dropped.
                try {
                    JSONObject obj = new JSONObject(e.getMessage());
                    if (obj.getInt("status") == 403) {
                        failure = obj;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return success;
        }

        /**
         * Runs on the UI thread: reports a refused upload as a failure, anything else as a
         * success, and finishes the activity whatever uploadImage returned.
         */
        protected void onUploadResult(Boolean result) {
            super.onPostExecute(result);
            if (failure != null) {
                SdkState.captureCallback.onImageCaptureFaliure(failure);
            } else {
                SdkState.captureCallback.onImageCaptureSuccess(capturedBitmap);
            }
            // The camera is released and the dialog closed before finish so the next camera user
            // can open it.
            releaseCamera();
            loadingDialog.dismiss();
            finish();
        }
    }

    /**
     * Hides the preview, shows the review layout, and chooses the message and the two button
     * labels that the approve and retake listeners later read. It also updates the retry counters
     * and the scores and title sent with each transaction. The check runs on the calling thread.
     */
    private void showResult(Bitmap capturedBitmap) {
        cameraFrame.setVisibility(View.GONE);
        resultLayout.setVisibility(View.VISIBLE);

        switch (imageType) {
            case IMAGE_TYPE_FACE:
                // A face capture ends any run of document soft failures.
                docRetryCount = 0;
               // detectFace answers with string keys; "result" holds "true" or "false" as text and
               // "msg" names the failure.
               HashMap result= FaceChecker.detectFace(this, capturedBitmap);
                // A value that fails to parse is ignored, so faceArea and imageArea keep whatever
                // they held before.
                if(result.containsKey("areaOfFace")){
                    try {
                        faceArea = Float.parseFloat(String.valueOf(result.get("areaOfFace")));
                    } catch (Exception ex) {}
                }
                if(result.containsKey("areaOfImage")){
                    try {
                        imageArea = Float.parseFloat(String.valueOf(result.get("areaOfImage")));
                    } catch (Exception ex) {}
                }
                // Boolean.valueOf(String) is false for null or any text other than "true", so a
                // missing result counts as no face.
                if (Boolean.valueOf((String) result.get("result"))) {
                    faceRetryCount = 0;
                    progressDialog.dismiss();
                    messageText.setTextColor(Color.parseColor("#000000"));
                    if (result.containsKey("leftEyeScore") && result.containsKey("rightEyeScore")) {
                        leftEyeScore = Float.parseFloat(String.valueOf(result.get("leftEyeScore")));
                        rightEyeScore = Float.parseFloat(String.valueOf(result.get("rightEyeScore")));

                        // Warns only when both eyes score below 0.45; left 0.3 with right 0.6
                        // still gets the normal prompt. The break leaves the switch, skipping that
                        // prompt, and the labels swap so approve re-captures and retake continues.
                        if (leftEyeScore < .45 && rightEyeScore < .45) {
                            resultTitle = "Keep your eyes open";
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            messageText.setText(resultTitle);
                            subMessageText.setText("Please make sure eyes are open when capturing photo");
                            approveButton.setText("Re-capture Face image");
                            retakeButton.setText("Continue with this image");
                            retakeButton.setVisibility(View.VISIBLE);
                            orText.setVisibility(View.VISIBLE);
                            approveButton.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                    resultTitle = "Is Face image clear?";
                    messageText.setText(resultTitle);
                    subMessageText.setText("Ensure that the Face image is not blurred or cropped");
                    approveButton.setText("Face image is clear");
                    retakeButton.setText("Re-capture Face image");
                    approveButton.setVisibility(View.VISIBLE);
                    orText.setVisibility(View.VISIBLE);
                    retakeButton.setVisibility(View.VISIBLE);
                } else {
                    progressDialog.dismiss();
                    messageText.setTextColor(Color.parseColor("#c43b2c"));
                    // Multiple faces and a face too small are hard failures: the counter resets
                    // and only re-capture is offered.
                    if (((String) result.get("msg")).equals("MULTIPLE_FACE_DETECTED")) {
                        faceRetryCount = 0;
                        resultTitle = "Multiple Faces Detected";
                        messageText.setText(resultTitle);
                        subMessageText.setText("Ensure that only one person is present in the Image");
                        approveButton.setText("Re-capture Face image");
                        retakeButton.setText("Continue with this image");
                        retakeButton.setVisibility(View.GONE);
                        orText.setVisibility(View.GONE);
                        approveButton.setVisibility(View.VISIBLE);
                    } else if (((String) result.get("msg")).equals("FACE_TOO_SMALL")) {
                        faceRetryCount = 0;
                        resultTitle = "Hold your camera closer";
                        messageText.setText(resultTitle);
                        subMessageText.setText("Please bring the camera closer to the Face & re-capture");
                        approveButton.setText("Re-capture Face image");
                        retakeButton.setText("Continue with this image");
                        retakeButton.setVisibility(View.GONE);
                        orText.setVisibility(View.GONE);
                        approveButton.setVisibility(View.VISIBLE);
                    } else {
                        // Soft rule: while configure_soft_face is on and the counter is below
                        // configure_soft_face_value, only re-capture is offered. With value 2, the
                        // first two misses count 0 to 1 and 1 to 2 with re-capture only, and the
                        // third also offers to continue.
                        if (Boolean.parseBoolean(Prefs.readValue("configure_soft_face")) && faceRetryCount < Integer.parseInt(Prefs.readValue("configure_soft_face_value"))) {
                            faceRetryCount++;
                            resultTitle = "Face Not Detected";
                            messageText.setText(resultTitle);
                            subMessageText.setText("Ensure that the Face image is clearly visible & vertically oriented");
                            approveButton.setText("Re-capture Face image");
                            retakeButton.setText("Continue with this image");
                            retakeButton.setVisibility(View.GONE);
                            orText.setVisibility(View.GONE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else {
                            // With the soft rule off or used up, the counter still increases and
                            // the continue option is shown.
                            faceRetryCount++;
                            resultTitle = "Face Not Detected";
                            messageText.setText(resultTitle);
                            subMessageText.setText("Ensure that the Face image is clearly visible & vertically oriented");
                            approveButton.setText("Re-capture Face image");
                            retakeButton.setText("Continue with this image");
                            retakeButton.setVisibility(View.VISIBLE);
                            orText.setVisibility(View.VISIBLE);
                            approveButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case IMAGE_TYPE_DOCUMENT:
                // A document capture ends any run of face soft failures.
                faceRetryCount = 0;
                // "Document" means the doc type had no label, so no card check runs and
                // documentText, documentScore and documentCount keep their earlier values.
                if (docName.equals("Document")) {
                    resultTitle = "Is the " + docName + " Image Readable?";
                    progressDialog.dismiss();
                    messageText.setTextColor(Color.parseColor("#000000"));
                    messageText.setText("Is the " + docName + " Image Readable?");
                    subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                    approveButton.setText("Yes, image is readable");
                    retakeButton.setText("No, Re-capture Image");
                    approveButton.setVisibility(View.VISIBLE);
                    orText.setVisibility(View.VISIBLE);
                    retakeButton.setVisibility(View.VISIBLE);
                } else {
                    // The card result fields are copied before branching, so a transaction records
                    // them on a pass and on every failure kind.
                    CaptureSettings s = CardValidator.validateCard(this, capturedBitmap, docType);
                    documentText = s.getSubtitle();
                    documentScore = s.getThreshold();
                    documentCount = s.getCount();
                    if (s.getEnabled()) {
                        docRetryCount = 0;
                        resultTitle = "Is the " + docName + " Image Readable?";
                        progressDialog.dismiss();
                        messageText.setTextColor(Color.parseColor("#000000"));
                        messageText.setText("Is the " + docName + " Image Readable?");
                        subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                        approveButton.setText("Yes, Image is readable");
                        retakeButton.setText("No, Re-capture Image");
                        approveButton.setVisibility(View.VISIBLE);
                        orText.setVisibility(View.VISIBLE);
                        retakeButton.setVisibility(View.VISIBLE);
                    } else {
                        // The title names the failure kind. Hard kinds reset the counter and offer
                        // only re-capture; soft kinds follow the same allowance rule as faces.
                        if (s.getTitle().equals("invalid_card_hard")) {
                            docRetryCount = 0;
                            resultTitle = "Image doesn't look like " + docName;
                            progressDialog.dismiss();
                            messageText.setText("Image doesn't look like " + docName);
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            subMessageText.setText("Ensure that you are uploading the right Document");
                            approveButton.setText("Re-capture Image");
                            retakeButton.setText("Continue with this Image");
                            retakeButton.setVisibility(View.GONE);
                            orText.setVisibility(View.GONE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else if (s.getTitle().equals("invalid_card_soft") && Boolean.parseBoolean(Prefs.readValue("configure_soft_doc")) && docRetryCount < Integer.parseInt(Prefs.readValue("configure_soft_doc_value"))) {
                            docRetryCount++;
                            resultTitle = "Image doesn't look like " + docName;
                            progressDialog.dismiss();
                            messageText.setText("Image doesn't look like " + docName);
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            subMessageText.setText("Ensure that you are uploading the right Document");
                            approveButton.setText("Re-capture Image");
                            retakeButton.setText("Continue with this Image");
                            retakeButton.setVisibility(View.GONE);
                            orText.setVisibility(View.GONE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else if (s.getTitle().equals("invalid_card_soft")) {
                            docRetryCount++;
                            resultTitle = "Image doesn't look like " + docName;
                            progressDialog.dismiss();
                            messageText.setText("Image doesn't look like " + docName);
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            subMessageText.setText("Ensure that you are uploading the right Document");
                            approveButton.setText("Re-capture Image");
                            retakeButton.setText("Continue with this Image");
                            retakeButton.setVisibility(View.VISIBLE);
                            orText.setVisibility(View.VISIBLE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else if (s.getTitle().equals("invalid_card_soft_percentage") && Boolean.parseBoolean(Prefs.readValue("configure_soft_doc")) && docRetryCount < Integer.parseInt(Prefs.readValue("configure_soft_doc_value"))) {
                                docRetryCount++;
                                resultTitle = "Image NOT captured properly";
                                progressDialog.dismiss();
                                messageText.setText("Image NOT captured properly");
                                messageText.setTextColor(Color.parseColor("#c43b2c"));
                                subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                                approveButton.setText("Re-capture Image");
                                retakeButton.setText("Continue with this Image");
                                retakeButton.setVisibility(View.GONE);
                                orText.setVisibility(View.GONE);
                                approveButton.setVisibility(View.VISIBLE);
                        } else if (s.getTitle().equals("invalid_card_soft_percentage")) {
                            docRetryCount++;
                            resultTitle = "Image NOT captured properly";
                            progressDialog.dismiss();
                            messageText.setText("Image NOT captured properly");
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                            approveButton.setText("Re-capture Image");
                            retakeButton.setText("Continue with this Image");
                            retakeButton.setVisibility(View.VISIBLE);
                            orText.setVisibility(View.VISIBLE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else if (s.getTitle().equals("invalid_card_hard_percentage")) {
                            docRetryCount = 0;
                            resultTitle = "Image NOT captured properly";
                            progressDialog.dismiss();
                            messageText.setText("Image NOT captured properly");
                            messageText.setTextColor(Color.parseColor("#c43b2c"));
                            subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                            approveButton.setText("Re-capture Image");
                            retakeButton.setText("Continue with this Image");
                            retakeButton.setVisibility(View.GONE);
                            orText.setVisibility(View.GONE);
                            approveButton.setVisibility(View.VISIBLE);
                        } else {
                            // Any other title from the validator is handled like a soft failure,
                            // under the same allowance rule.
                            if (Boolean.parseBoolean(Prefs.readValue("configure_soft_doc")) && docRetryCount < Integer.parseInt(Prefs.readValue("configure_soft_doc_value"))) {
                                docRetryCount++;
                                resultTitle = "Image NOT captured properly";
                                progressDialog.dismiss();
                                messageText.setText("Image NOT captured properly");
                                messageText.setTextColor(Color.parseColor("#c43b2c"));
                                subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                                approveButton.setText("Re-capture Image");
                                retakeButton.setText("Continue with this Image");
                                retakeButton.setVisibility(View.GONE);
                                orText.setVisibility(View.GONE);
                                approveButton.setVisibility(View.VISIBLE);
                            } else {
                                docRetryCount++;
                                resultTitle = "Image NOT captured properly";
                                progressDialog.dismiss();
                                messageText.setText("Image NOT captured properly");
                                messageText.setTextColor(Color.parseColor("#c43b2c"));
                                subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                                approveButton.setText("Re-capture Image");
                                retakeButton.setText("Continue with this Image");
                                retakeButton.setVisibility(View.VISIBLE);
                                orText.setVisibility(View.VISIBLE);
                                approveButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                break;
        }

    }

    /**
     * Safe to call more than once: after the first call the field is null and later calls skip the
     * release.
     */
    private void releaseCamera() {
        System.gc();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * Maps a rectangle in preview-view pixels into the camera's -1000..1000 area space and uses it
     * for both focus and metering. The preview is turned by 90 degrees, so the view's y runs along
     * the camera's x and the view's x runs against the camera's y. Multiplying before dividing
     * keeps integer precision. For example, on a 1080 px wide view, x 270 maps to camera y
     * 1000 - 270 * 2000 / 1080 = 500.
     */
    public void focusAt(Rect focusRect) {
        try {
            // Map view coordinates into the camera's -1000..1000 area space
            Rect targetFocusRect = new Rect(
                    focusRect.top * 2000 / previewContainer.getHeight() - 1000,
                    1000 - focusRect.right * 2000 / previewContainer.getWidth(),
                    focusRect.bottom * 2000 / previewContainer.getHeight() - 1000,
                    1000 - focusRect.left * 2000 / previewContainer.getWidth());

            final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
            // Weight 1000 is the highest Camera.Area weight, and this area is the only one in the
            // list.
            Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
            focusList.add(focusArea);

            Camera.Parameters param = camera.getParameters();
            // The same list drives metering, so exposure follows the tapped spot as well as focus.
            param.setFocusAreas(focusList);
            param.setMeteringAreas(focusList);
            if (param.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(param);

            camera.autoFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean arg0, Camera arg1) {

                }
            });
        } catch (Exception e) {
            // If the mapped area is rejected, a fixed box from 20 before to 40 after the centre of
            // the camera's area space is tried. Any failure there is ignored.
            try {
                Rect targetFocusRect = new Rect(-20, -20, 40, 40);

                final List<Camera.Area> focusList = new ArrayList<Camera.Area>();
                Camera.Area focusArea = new Camera.Area(targetFocusRect, 1000);
                focusList.add(focusArea);

                Camera.Parameters param = camera.getParameters();
                param.setFocusAreas(focusList);
                param.setMeteringAreas(focusList);
                if (param.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                camera.setParameters(param);

                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean arg0, Camera arg1) {

                    }
                });
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Fits the longer side to targetSize and keeps the aspect ratio, truncating the shorter side.
     * Example: 4032 x 3024 becomes 1000 x 750, 3024 x 4032 becomes 750 x 1000, and a square goes
     * to the else branch and becomes 1000 x 1000. Smaller images are scaled up too.
     */
    public Bitmap scaleBitmap(Bitmap b, int targetSize) {
        float aspectRatio = (float) b.getWidth() / (float) b.getHeight();
        int newWidth = 0;
        int newHeight = 0;

        if (aspectRatio > 1.0f) {
            newWidth = targetSize;
            newHeight = (int) (newWidth / aspectRatio);
        } else {
            newHeight = targetSize;
            newWidth = (int) (newHeight * aspectRatio);
        }

        return Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the background starts a fresh instance with a newly opened camera,
        // unless the stop was caused by the gallery chooser.
        if(!galleryPicked){
            startActivity(intent);
            finish();
        }
    }

    /**
     * While the gallery chooser is open, the lifecycle methods don't release the camera.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(!galleryPicked){
            releaseCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera on every pause except while the chooser is open; onResume then sees
        // the null camera.
        if(!galleryPicked){
            releaseCamera();
        }
    }

    /**
     * A pause without a stop released the camera too, so that also relaunches a fresh instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // isFinishing stops a relaunch from an instance that is already closing. On the first
        // resume after onCreate the camera is open, so nothing happens.
        if (camera == null && !isFinishing()) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
         // Without the galleryPicked check the camera would also be released here whenever the
         // activity is destroyed while the chooser is open.
         if(!galleryPicked){
             releaseCamera();
         }
    }
}
