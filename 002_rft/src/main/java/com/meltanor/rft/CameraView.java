/*
 * A full-screen capture activity for either a document (type 1000) or a face (type 2000), as set
 * by the launching intent. onCreate opens the camera, sets the flash by type, embeds a
 * CameraPreview and sets up the overlay and labels. The shutter takes a picture, and
 * onPictureTaken rotates it and scales it down into the static capturedBitmap. showResult then
 * validates the image and relabels both buttons. Those labels decide, by substring, whether a tap
 * retakes or hands the bitmap to SdkState.callback and finishes. A pause or stop releases the
 * camera, after which the activity relaunches itself from its original intent.
 */
package com.meltanor.rft;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraView extends AppCompatActivity implements Camera.PictureCallback {


    RelativeLayout previewContainer;
    Camera camera;
    /**
     * True only while the preview runs. The shutter needs it, and each retake sets it again.
     */
    Boolean isPreviewing = false;

    // 1000 = document image, 2000 = face image
    int imageType = 1000;
    ImageView resultImage;
    TextView headerText, messageText, subMessageText, hintText, labelText, orText;
    Button approveButton, retakeButton;

    FrameLayout cameraContainer;
    RelativeLayout resultContainer;

    /**
     * Static, so the last capture outlives this instance. It is what both buttons pass to the
     * callback.
     */
    static Bitmap capturedBitmap;
    ProgressDialog progressDialog;

    String docName;
    /**
     * Kept so onRestart and onResume can start a fresh copy with the same extras.
     */
    Intent launchIntent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rft_camera_view);


        launchIntent = getIntent();


        progressDialog = new ProgressDialog(CameraView.this);
        progressDialog.setMessage("Please wait");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // A missing extra means a document capture. Only 1000 counts as a document here, so any
        // other value gets the face setup below.
        imageType = launchIntent.getIntExtra("imagetype", 1000);


        previewContainer = findViewById(R.id.surface_camera);


        // Camera.open() opens the first back-facing camera. This activity holds it until
        // releaseCamera.
        camera = Camera.open();

        Camera.Parameters params = camera.getParameters();
        if (imageType == 1000) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        }

        // Zoom index 0 is the unzoomed view.
        params.setZoom(0);
        camera.setParameters(params);
        try {
            // The result of this first focus pass is ignored. Any exception is swallowed so that
            // setup carries on.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean b, Camera camera) {


                }
            });
        } catch (Exception e) {

        }


        // Turns the display for portrait. onPictureTaken rotates the JPEG by the same 90 degrees,
        // and focusOnArea swaps its axes to match.
        camera.setDisplayOrientation(90);
        CameraPreview preview = new CameraPreview(CameraView.this, camera);
        previewContainer.addView(preview);

        // Also started here, not only in CameraPreview.surfaceCreated, and the shutter is enabled
        // at once.
        camera.startPreview();
        isPreviewing = true;

        cameraContainer = findViewById(R.id.frame_camera_view_camera);
        resultContainer = findViewById(R.id.rel_camera_view_result);
        resultImage = findViewById(R.id.img_result_final);
        approveButton = findViewById(R.id.btn_result_approve);
        retakeButton = findViewById(R.id.btn_result_take_new);
        headerText = findViewById(R.id.txt_result_header);
        messageText = findViewById(R.id.txt_result_msg);
        subMessageText = findViewById(R.id.txt_result_submsg);
        hintText = findViewById(R.id.txt_camera_hint);
        labelText = findViewById(R.id.txt_camera_label);
        orText = findViewById(R.id.textOR);

        ImageView overlay = findViewById(R.id.img_camera_frame);

        if (imageType == 1000) {

            overlay.setVisibility(View.VISIBLE);

            docName = launchIntent.getStringExtra("doc");

            // A missing or unknown "doc" key falls back to "Document". showResult skips
            // TextDetector for that name.
            if (SdkState.docTypeNames.containsKey(docName)) {
                docName = SdkState.docTypeNames.get(docName);
            } else {
                docName = "Document";
            }

            labelText.setText(docName);
            headerText.setText("Review - " + docName);
            hintText.setText("Capture ID Card");


            // The option extra defaults to 0, the frame. Value 1 shows a watermark, 2 hides the
            // overlay and 3 shows an oval. Any other value keeps the layout's own image.
            if (launchIntent.getIntExtra("option", 0) == 0) {
                overlay.setImageResource(R.drawable.frame);
            }

            if (launchIntent.getIntExtra("option", 0) == 1) {
                overlay.setImageResource(R.drawable.card_watermark);
            }

            if (launchIntent.getIntExtra("option", 0) == 2) {
                overlay.setVisibility(View.GONE);
            }

            if (launchIntent.getIntExtra("option", 0) == 3) {
                overlay.setImageResource(R.drawable.oval_min);
            }


        } else {
            overlay.setVisibility(View.VISIBLE);
            overlay.setImageResource(R.drawable.ic_fulloval);

            labelText.setText("Capture Face image");
            headerText.setText("Face image");
            hintText.setText("Position face in center");


        }

        ImageView imgCameraClick = findViewById(R.id.img_camera_click);
        imgCameraClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays up until showResult dismisses it after validation. A picture
                // needs the running preview, which the picture stops.
                if (!isPreviewing) {
                    return;
                }
                isPreviewing = false;
                // Only the JPEG callback is given, so the image arrives in onPictureTaken on this
                // activity.
                camera.takePicture(null, null, CameraView.this);
                progressDialog.show();
            }
        });

        approveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Labels set by showResult choose the branch. In the "NOT readable" and
                // face-failure states this button reads "Re-capture …" and retakes. In the
                // accepting states it delivers the image.
                if (approveButton.getText().toString().contains("Re-capture")) {
                    try {

                        // System.gc only asks the runtime to collect, ahead of showing the preview
                        // again.
                        System.gc();

                    } catch (Exception e) {

                    }

                    cameraContainer.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.GONE);

                    if (camera != null) {


                        camera.stopPreview();
                        isPreviewing = false;
                    }


                    // The flash is restored by type, because onPictureTaken switched it off after
                    // every capture.
                    if (imageType != 1000) {

                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(params);
                    } else {
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);

                    }
                    camera.startPreview();
                    isPreviewing = true;
                } else {
                    // SdkState.callback must already have been set by RFTSdk.CaptureDocImage or
                    // CaptureFaceImage.
                    SdkState.callback.onImageCaptureSuccess(capturedBitmap);
                    CameraView.this.finish();


                }


            }
        });


        retakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // "Continue" appears only in the labels showResult gives on failed checks. There,
                // this button accepts the image. Otherwise it reads "No, Re-capture Image" or
                // "Re-capture Face image" and retakes.
                if (retakeButton.getText().toString().contains("Continue")) {

                    SdkState.callback.onImageCaptureSuccess(capturedBitmap);
                    CameraView.this.finish();
                } else {


                    try {
                        System.gc();
                    } catch (Exception e) {

                    }

                    cameraContainer.setVisibility(View.VISIBLE);
                    resultContainer.setVisibility(View.GONE);

                    if (camera != null) {


                        camera.stopPreview();
                        isPreviewing = false;
                    }


                    if (imageType != 1000) {

                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(params);
                    } else {
                        Camera.Parameters params = camera.getParameters();
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(params);

                    }
                    camera.startPreview();
                    isPreviewing = true;
                }
            }
        });


    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {


        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Decodes the JPEG bytes into an ARGB_8888 bitmap so the validators get full colour.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        Matrix matrix = new Matrix();
        matrix.postRotate(90);

        // The filter flag smooths the rotated copy. Rotation swaps width and height.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


        // For example, a 4000x3000 JPEG becomes 3000x4000 after rotation, then 750x1000 after
        // scaling.
        capturedBitmap = scaleBitmap(rotatedBitmap, 1000);


        // Switched off after every shot. The retake handlers turn it back on for face captures.
        Camera.Parameters params = this.camera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        this.camera.setParameters(params);


        // The progress dialog shown by the shutter stays up through validation. Each branch in
        // showResult dismisses it.
        showResult(capturedBitmap);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void showResult(Bitmap image) {


        // Hides the camera and shows the result panel before validating, so the captured image is
        // visible behind the dialog.
        cameraContainer.setVisibility(View.GONE);
        resultContainer.setVisibility(View.VISIBLE);
        resultImage.setImageBitmap(image);

        // Only types 1000 and 2000 are handled. For another value the result panel shows, but the
        // dialog is not dismissed here.
        switch (imageType) {

            case 1000: {

                // "Document" is the fallback name from onCreate. For it no text check runs, and
                // the user judges readability alone.
                if (docName.equals("Document")) {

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

                    if (TextDetector.hasText(this, image)) {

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

                        progressDialog.dismiss();

                        messageText.setText("Image is NOT readable");
                        messageText.setTextColor(Color.parseColor("#c43b2c"));
                        subMessageText.setText("Ensure that Document is clearly visible & not blurred");
                        approveButton.setText("Re-capture Image");
                        retakeButton.setText("Continue with this Image");
                        retakeButton.setVisibility(View.VISIBLE);
                        orText.setVisibility(View.VISIBLE);
                        approveButton.setVisibility(View.VISIBLE);


                    }
                }
                break;

            }


            case 2000: {


                // The map's "result" holds the string "true" or "false", which Boolean.valueOf
                // turns into a flag.
                HashMap result = FaceValidator.detectFace(this, image);

                if (Boolean.valueOf((String) result.get("result"))) {

                    progressDialog.dismiss();
                    messageText.setTextColor(Color.parseColor("#000000"));
                    messageText.setText("Is Face image clear?");
                    subMessageText.setText("Ensure that the Face image is not blurred or cropped");
                    approveButton.setText("Face image is clear");
                    retakeButton.setText("Re-capture Face image");
                    approveButton.setVisibility(View.VISIBLE);
                    orText.setVisibility(View.VISIBLE);
                    retakeButton.setVisibility(View.VISIBLE);

                } else {

                    progressDialog.dismiss();
                    messageText.setTextColor(Color.parseColor("#c43b2c"));

                    // For multiple faces and a face too small, the retake button and "or" are
                    // hidden. Re-capturing is the only choice left. Any other message, including
                    // NO_FACE_DETECTED, still offers "Continue".
                    if(((String) result.get("msg")).equals("MULTIPLE_FACE_DETECTED")) {
                        messageText.setText("Multiple Faces Detected");
                        subMessageText.setText("Ensure that only you are present in the Image");
                        approveButton.setText("Re-capture Face image");
                        retakeButton.setText("Continue with this image");
                        retakeButton.setVisibility(View.GONE);
                        orText.setVisibility(View.GONE);
                        approveButton.setVisibility(View.VISIBLE);
                    }else if(((String) result.get("msg")).equals("FACE_TOO_SMALL")){
                        messageText.setText("Hold your camera closer");
                        subMessageText.setText("Please bring your camera closer to your face & re-capture");
                        approveButton.setText("Re-capture Face image");
                        retakeButton.setText("Continue with this image");
                        retakeButton.setVisibility(View.GONE);
                        orText.setVisibility(View.GONE);
                        approveButton.setVisibility(View.VISIBLE);


                    }else {
                        messageText.setText("Face Not Detected");
                        subMessageText.setText("Ensure that the Face image is clearly visible & vertically oriented");
                        approveButton.setText("Re-capture Face image");
                        retakeButton.setText("Continue with this image");
                        retakeButton.setVisibility(View.VISIBLE);
                        orText.setVisibility(View.VISIBLE);
                        approveButton.setVisibility(View.VISIBLE);
                    }


                }
                break;

            }

        }

    }


    /**
     * Nulling the field makes repeated calls do nothing, and onResume uses the null to detect a
     * released camera.
     */
    private void releaseCamera() {
        System.gc();
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }


    public void focusOnArea(final Rect touchFocusRect) {


        try {

            // Map view coordinates onto the camera's -1000..1000 area range. The preview is turned
            // by 90 degrees, so the view's y runs along the camera's x and the view's x runs
            // against the camera's y.
            int focusAreaFactor = 2000;

            // Multiplies before dividing to keep integer precision. For a 1080 px wide container,
            // left = 540 gives 1000 - 540*2000/1080 = 0, the centre.
            final int targetLeft = touchFocusRect.top * focusAreaFactor / previewContainer.getHeight() - 1000;
            // Opposite rect edges feed the opposite area edges, so the area keeps positive size. A
            // touch top below bottom gives targetLeft below targetRight, and a touch left below
            // right gives targetTop below targetBottom.
            final int targetTop = 1000 - touchFocusRect.right * focusAreaFactor / previewContainer.getWidth();
            final int targetRight = touchFocusRect.bottom * focusAreaFactor / previewContainer.getHeight() - 1000;
            final int targetBottom = 1000 - touchFocusRect.left * focusAreaFactor / previewContainer.getWidth();

            // Touches near a border can give values beyond ±1000. If that or a zero container size
            // makes any step throw, the catch below uses the fallback area.
            Rect targetFocusRect = new Rect(targetLeft, targetTop, targetRight, targetBottom);

            List<Camera.Area> area = new ArrayList<>();
            // Weight 1000 is the top of the 1..1000 weight range. With a single area it only has
            // to be valid.
            area.add(new Camera.Area(targetFocusRect, 1000));

            Camera.Parameters params = camera.getParameters();
            params.setFocusAreas(area);
            // Metering uses the same region, so exposure follows the tapped spot as well as focus.
            params.setMeteringAreas(area);
            camera.setParameters(params);

            // The callback calls cancelAutoFocus as soon as the pass reports, whatever its
            // success.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {

                    CameraView.this.camera.cancelAutoFocus();

                }
            });


        } catch (Exception e) {
            // Fall back to a small area around the centre of the preview
            try {
                // The fallback rectangle is around the centre of the camera's area range,
                // spanning (-20, -20) to (40, 40). Any failure here is ignored.
                Rect targetFocusRect = new Rect(-20, -20, 40, 40);

                List<Camera.Area> area = new ArrayList<>();
                area.add(new Camera.Area(targetFocusRect, 1000));

                Camera.Parameters params = camera.getParameters();
                params.setFocusAreas(area);
                params.setMeteringAreas(area);
                camera.setParameters(params);

                camera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                        CameraView.this.camera.cancelAutoFocus();

                    }
                });
            } catch (Exception exception) {
            }

        }
    }

    /**
     * Keeps the aspect ratio and sets the longer side to maxSize. For 4000x3000, ratio 1.333 gives
     * 1000x750. A square or portrait image takes the else branch, so 3000x4000 gives 750x1000.
     */
    public Bitmap scaleBitmap(Bitmap bm, int maxSize) {

        float ratio = (float)bm.getWidth()/(float)bm.getHeight();
        int outWidth, outHeight;
        if(ratio > 1){
            outWidth = maxSize;
            outHeight = (int)(outWidth / ratio);
        }else{
            outHeight = maxSize;
            outWidth = (int)(outHeight * ratio);
        }

        return Bitmap.createScaledBitmap(bm, outWidth, outHeight, true);
    }




    @Override
    protected void onRestart() {
        super.onRestart();
        // The camera was released in onStop, so a fresh instance built from the same intent
        // reopens it. This one finishes.
        startActivity(launchIntent);
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both onPause and onStop release. The second call finds camera null and does nothing.
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /**
     * A pause without a stop released the camera too, so that also relaunches a fresh instance.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // isFinishing keeps an activity that is already closing from launching a replacement.
        if (camera == null && !isFinishing()) {
            startActivity(launchIntent);
            finish();
        }
    }
}
