/*
 * Drives the camera screen's own controls: the switch button, the gallery button with a picked or
 * cancelled result, lifecycle pauses, double taps, preview size choice and touch to focus.
 * Settings are written to the preferences before init or before a capture call. open then builds
 * each CameraView that the previous step started. Several tests reach into CameraView and its
 * Camera through package fields such as camera, previewContainer and galleryButton.
 */
package com.meltanor.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static com.meltanor.ocr.Host.face;
import static com.meltanor.ocr.Host.open;
import static com.meltanor.ocr.Host.see;
import static com.meltanor.ocr.Host.shoot;
import static com.meltanor.ocr.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrScreenTest {

    private final Host host = new Host();

    @Test
    public void switchButtonTogglesTheFrontCamera() throws Exception {
        host.set("enable_camera_switch", "true");
        RFTSdk sdk = host.init();
        sdk.CaptureFaceImage(host.activity, host);
        CameraView screen = open(host.activity);
        // Without default_face_camera, the face screen opens camera 0.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        screen.cameraSwitchButton.performClick();
        // Switching starts a new screen, so the next CameraView is built from the intent the old
        // one started.
        screen = open(screen);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        see(face());
        shoot(screen);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));

        // With the front camera as the default, the next face screen opens camera 1. Two switches
        // then go to 0 and back to 1.
        host.set("default_face_camera", "CAMERA_FRONT");
        sdk.CaptureFaceImage(host.activity, host);
        screen = open(host.activity);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        screen.cameraSwitchButton.performClick();
        screen = open(screen);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        screen.cameraSwitchButton.performClick();
        open(screen);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void galleryPickIsReviewedAndHandedBack() throws Exception {
        host.set("use_gallery", "true");
        host.init().CaptureFaceImage(host.activity, host);
        CameraView screen = open(host.activity);
        assertEquals(View.VISIBLE, screen.galleryButton.getVisibility());

        screen.galleryButton.performClick();
        // An empty temp file cannot be decoded. The review shows the no-face message instead of
        // failing.
        Intent unreadable = new Intent().setData(Uri.fromFile(File.createTempFile("picked", ".jpg")));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, unreadable);
        assertEquals("Face Not Detected", text(screen, R.id.txt_result_msg));

        screen.galleryButton.performClick();
        see(face());
        // The gallery result points at the file see just wrote, read back through the
        // camera.picture system property.
        Intent picked = new Intent().setData(Uri.fromFile(new File(System.getProperty("camera.picture"))));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        // A gallery pick is handed back at the photo's own width of 170, not scaled the way the
        // camera face is.
        assertEquals(170, host.image.getWidth());
    }

    @Test
    public void cancelledGalleryPickStillReleasesTheCameraOnLeaving() throws Exception {
        host.set("use_gallery", "true");
        host.init().CaptureFaceImage(host.activity, host);
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        CameraView screen = controller.get();
        screen.galleryButton.performClick();
        // A cancelled pick delivers a null intent, and the screen has to accept it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        controller.pause().stop().destroy();
        // After pause, stop and destroy, the camera field is null, so the camera was let go even
        // though a gallery pick had been started.
        assertNull(screen.camera);
    }

    @Test
    public void pauseWithoutStopAndDoubleTapStillGiveOneReview() throws Exception {
        host.init().CaptureFaceImage(host.activity, host);
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        // A pause without a stop, as under a system dialog
        controller.pause().resume();
        // The test goes on with the screen that open builds from the intent started during the
        // pause and resume.
        CameraView screen = open(controller.get());
        see(face());
        // A second tap before the picture arrives
        screen.findViewById(R.id.img_camera_click).performClick();
        // shoot taps once more and waits for the review. The single face message shows that the
        // two taps still lead to one review.
        shoot(screen);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
    }

    @Test
    public void previewTakesASizeTheCameraOffers() throws Exception {
        host.init().CaptureDocImage(host.activity, "ind_pan", host);
        CameraView screen = open(host.activity);
        Camera.Parameters params = screen.camera.getParameters();
        // 1024x768 is added to the shadow's supported sizes and set, so surfaceChanged starts from
        // a size the camera offers.
        shadowOf(params).addSupportedPreviewSize(1024, 768);
        params.setPreviewSize(1024, 768);
        screen.camera.setParameters(params);
        CameraPreview preview = (CameraPreview) screen.previewContainer.getChildAt(0);
        // A 1080x1920 portrait surface. Afterwards, the chosen preview size must still be in the
        // supported list.
        preview.surfaceChanged(preview.getHolder(), 0, 1080, 1920);
        params = screen.camera.getParameters();
        assertTrue(params.getSupportedPreviewSizes().contains(params.getPreviewSize()));
    }

    @Test
    public void touchFocusesThereInCameraSpace() throws Exception {
        host.init().CaptureDocImage(host.activity, "ind_pan", host);
        CameraView screen = open(host.activity);
        View preview = screen.previewContainer.getChildAt(0);
        int width = screen.previewContainer.getWidth();
        int height = screen.previewContainer.getHeight();
        // A tap released at a quarter of the container's width and half its height.
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 4f, height / 2f, 0));

        Camera.Parameters params = screen.camera.getParameters();
        // The preview is turned by 90 degrees: the view's y is the camera's x, its x the camera's -y
        Rect expected = new Rect(height / 2 * 2000 / height - 1000, 1000 - width / 4 * 2000 / width, height / 2 * 2000 / height - 1000, 1000 - width / 4 * 2000 / width);
        assertEquals(expected, params.getFocusAreas().get(0).rect);
        // Metering gets the same area as focus.
        assertEquals(expected, params.getMeteringAreas().get(0).rect);
    }
}
