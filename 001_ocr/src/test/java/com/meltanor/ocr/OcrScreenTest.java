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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static com.meltanor.ocr.Host.face;
import static com.meltanor.ocr.Host.open;
import static com.meltanor.ocr.Host.see;
import static com.meltanor.ocr.Host.shoot;
import static com.meltanor.ocr.Host.text;
import static org.junit.Assert.assertEquals;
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
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        screen.cameraSwitchButton.performClick();
        screen = open(screen);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        see(face());
        shoot(screen);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));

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
        see(face());
        Intent picked = new Intent().setData(Uri.fromFile(new File(System.getProperty("camera.picture"))));
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, picked);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        assertEquals(170, host.image.getWidth());
    }

    @Test
    public void touchFocusesThereInCameraSpace() throws Exception {
        host.init().CaptureDocImage(host.activity, "ind_pan", host);
        CameraView screen = open(host.activity);
        View preview = screen.previewContainer.getChildAt(0);
        int width = screen.previewContainer.getWidth();
        int height = screen.previewContainer.getHeight();
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, width / 4f, height / 2f, 0));

        Camera.Parameters params = screen.camera.getParameters();
        Rect expected = new Rect(width / 4 * 2000 / width - 1000, 0, width / 4 * 2000 / width - 1000, 0);
        assertEquals(expected, params.getFocusAreas().get(0).rect);
        assertEquals(expected, params.getMeteringAreas().get(0).rect);
    }
}
