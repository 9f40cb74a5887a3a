/*
 * Checks how a captured face photo is judged: two faces, a face too small in the frame, no face in
 * soft mode, and shut eyes. It also checks the flash and front-camera settings. Pictures are built
 * from the committed face photo, either copied onto white at given offsets or with eyes painted
 * shut. They are then put through a capture or given straight to FaceChecker.detectFace. The
 * review message and the visible buttons show which rule fired and whether continuing is allowed.
 */
package com.meltanor.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.HashMap;

import static com.meltanor.ocr.Host.face;
import static com.meltanor.ocr.Host.faces;
import static com.meltanor.ocr.Host.open;
import static com.meltanor.ocr.Host.see;
import static com.meltanor.ocr.Host.shoot;
import static com.meltanor.ocr.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class OcrFaceRulesTest {

    private final Host host = new Host();

    @Test
    public void twoFacesOfferOnlyRecapture() throws Exception {
        // Two 170-wide copies at x 20 and x 210 in a 400x260 picture, so both faces are whole and
        // side by side.
        see(faces(400, 260, 20, 30, 210, 30));
        CameraView screen = host.capture(null);
        assertEquals("Multiple Faces Detected", text(screen, R.id.txt_result_msg));
        assertEquals("Re-capture Face image", text(screen, R.id.btn_result_approve));
        assertNull(text(screen, R.id.btn_result_take_new));
    }

    @Test
    public void smallFaceAsksToHoldCloser() throws Exception {
        // One 170x200 face in a 600x800 frame is small enough to trigger the request to hold the
        // camera closer, with no way to continue.
        see(faces(600, 800, 215, 300));
        CameraView screen = host.capture(null);
        assertEquals("Hold your camera closer", text(screen, R.id.txt_result_msg));
        assertNull(text(screen, R.id.btn_result_take_new));
    }

    @Test
    public void noFaceHoldsContinueBackInSoftMode() throws Exception {
        host.set("configure_soft_face", "true");
        host.set("configure_soft_face_value", "1");
        // With no offsets, the picture is blank white at 600x800, holding no face at all.
        see(faces(600, 800));
        CameraView screen = host.capture(null);
        assertEquals("Face Not Detected", text(screen, R.id.txt_result_msg));
        assertNull(text(screen, R.id.btn_result_take_new));

        screen.approveButton.performClick();
        // The second capture uses up the single retry from configure_soft_face_value. Only after
        // that is continuing offered.
        shoot(screen = open(screen));
        assertEquals("Face Not Detected", text(screen, R.id.txt_result_msg));
        assertEquals("Continue with this image", text(screen, R.id.btn_result_take_new));
    }

    /** The photo with skin over the eyes at these lefts (52 is its right eye, 94 its left), and a dark line for each shut lid. */
    private static Bitmap shut(int... lefts) throws Exception {
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap.
        Bitmap shut = face().copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(shut);
        Paint skin = new Paint();
        skin.setColor(Color.rgb(236, 196, 178));
        Paint lid = new Paint();
        lid.setColor(Color.rgb(60, 40, 30));
        lid.setStrokeWidth(3);
        for (int left : lefts) {
            // Each patch covers 23 by 12 pixels, from y 65 to y 77, and the lid line crosses its
            // middle at y 72.
            canvas.drawRect(left, 65, left + 23, 77, skin);
            canvas.drawLine(left, 72, left + 23, 72, lid);
        }
        return shut;
    }

    @Test
    public void eachEyeIsReportedOpenOrShutUnderItsOwnName() throws Exception {
        Bitmap oneShut = shut(94);
        // Below it, a copy small enough to leave the shut-eyed face the one face that counts
        Bitmap withSmallFace = faces(170, 300);
        Canvas canvas = new Canvas(withSmallFace);
        canvas.drawBitmap(oneShut, 0, 0, null);
        // The second face is scaled into a 68x80 box at y 210, under the 200-high shut-eyed face.
        canvas.drawBitmap(face(), null, new Rect(0, 210, 68, 290), null);
        for (Bitmap picture : new Bitmap[]{oneShut, withSmallFace}) {
            // Results come back as strings in a raw HashMap, with an open flag and a score for
            // each eye.
            HashMap result = FaceChecker.detectFace(host.activity, picture);
            assertEquals("true", result.get("result"));
            // Covering x 94 shuts the face's left eye, reported as not open with score 0.0. The
            // right eye stays open at 1.0, in both pictures.
            assertEquals("false", result.get("leftEyeOpen"));
            assertEquals("0.0", result.get("leftEyeScore"));
            assertEquals("true", result.get("rightEyeOpen"));
            assertEquals("1.0", result.get("rightEyeScore"));
        }
    }

    @Test
    public void shutEyesAskToKeepThemOpen() throws Exception {
        see(shut(52, 94));
        CameraView screen = host.capture(null);
        // With both eyes shut, the message is different. Unlike the other face rules here,
        // continuing is offered on the first capture.
        assertEquals("Keep your eyes open", text(screen, R.id.txt_result_msg));
        assertEquals("Continue with this image", text(screen, R.id.btn_result_take_new));
    }

    @Test
    public void flashModeAndFrontCameraComeFromTheSettings() throws Exception {
        host.set("flash_mode", "AUTO");
        host.set("default_face_camera", "CAMERA_FRONT");
        host.init().CaptureFaceImage(host.activity, host);
        see(face());
        CameraView screen = open(host.activity);
        // ShadowCamera records the opened camera id. With default_face_camera set to CAMERA_FRONT,
        // id 1 is the one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The flash_mode setting AUTO reaches the camera parameters as Camera's auto flash mode.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, screen.camera.getParameters().getFlashMode());
        shoot(screen);
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
    }
}
