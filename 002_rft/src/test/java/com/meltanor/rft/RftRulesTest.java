/*
 * Robolectric tests of the capture screen's rules. Each test starts a document or face capture
 * through RFTSdk, using Host as both the activity and the callback. It then takes a picture of
 * what Host was set to see and checks the review texts and where each button leads. One screen is
 * reused for several shots, so each button must put the camera back into preview before the next
 * shoot, which assertBackAtTheCamera confirms.
 */
package com.meltanor.rft;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import static com.meltanor.rft.Host.faces;
import static com.meltanor.rft.Host.open;
import static com.meltanor.rft.Host.paper;
import static com.meltanor.rft.Host.see;
import static com.meltanor.rft.Host.shoot;
import static com.meltanor.rft.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RftRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host, and no image or
     * started activity carries over between tests.
     */
    private final Host host = new Host();

    /**
     * A null docType asks for a face capture and any other value a document of that type. The call
     * is made on host.activity, and open then builds the screen from that activity before shoot
     * takes one picture.
     */
    private CameraView capture(String docType) {
        RFTSdk sdk = RFTSdk.init(host.activity);
        if (docType == null) {
            sdk.CaptureFaceImage(host.activity, host);
        } else {
            sdk.CaptureDocImage(host.activity, docType, host);
        }
        CameraView screen = open(host.activity);
        shoot(screen);
        return screen;
    }

    /**
     * Checks that a button brought back the live camera on the same screen. It is not finishing,
     * nothing new was started, the preview runs again so a next shoot can work, and the flash is
     * as given: off for documents and on for faces in these tests.
     */
    private static void assertBackAtTheCamera(CameraView screen, String flashMode) {
        assertTrue(screen.cameraContainer.isShown());
        assertFalse(screen.resultContainer.isShown());
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(((ShadowCamera) Shadow.extract(screen.camera)).isPreviewing());
        assertEquals(flashMode, screen.camera.getParameters().getFlashMode());
    }

    @Test
    public void unreadableDocumentIsRecapturedInPlaceOrContinued() throws Exception {
        see(paper("HELLO", 60, 700));
        CameraView screen = capture("ind_pan");
        // A pan picture that fails the check gets the re-capture offer on the approve button, and
        // approving keeps this screen instead of finishing it.
        assertEquals("Image is NOT readable", text(screen, R.id.txt_result_msg));
        assertEquals("Re-capture Image", text(screen, R.id.btn_result_approve));
        screen.approveButton.performClick();
        assertBackAtTheCamera(screen, Camera.Parameters.FLASH_MODE_OFF);

        see(paper("INCOME TAX", 60, 380, "GOVT OF", 560, 620));
        // A second tap before the picture arrives
        screen.findViewById(R.id.img_camera_click).performClick();
        shoot(screen);
        // This picture passes the pan check, so the review asks the plain readability question,
        // and retake goes back to the camera just as re-capture did.
        assertEquals("Is the Pan Image Readable?", text(screen, R.id.txt_result_msg));
        screen.retakeButton.performClick();
        assertBackAtTheCamera(screen, Camera.Parameters.FLASH_MODE_OFF);

        see(paper("HELLO", 60, 700));
        shoot(screen);
        // Failing again adds a way out: the other button offers to keep the picture, and pressing
        // it hands that very bitmap object to host.image.
        assertEquals("Continue with this Image", text(screen, R.id.btn_result_take_new));
        screen.retakeButton.performClick();
        assertSame(CameraView.capturedBitmap, host.image);
    }

    @Test
    public void unlabelledTypeIsADocumentAndNotChecked() throws Exception {
        see(paper());
        CameraView screen = capture("other_doc");
        assertEquals("Document", screen.labelText.getText().toString());
        // Even a blank page gets the generic readability question rather than a not-readable
        // message.
        assertEquals("Is the Document Image Readable?", text(screen, R.id.txt_result_msg));
    }

    @Test
    public void faceRules() throws Exception {
        see(faces(400, 260, 20, 30, 210, 30));
        CameraView screen = capture(null);
        // More than one face is rejected outright, with no option to continue, and approving
        // returns to the camera with the flash still on.
        assertEquals("Multiple Faces Detected", text(screen, R.id.txt_result_msg));
        assertNull(text(screen, R.id.btn_result_take_new));
        screen.approveButton.performClick();
        assertBackAtTheCamera(screen, Camera.Parameters.FLASH_MODE_ON);

        see(faces(500, 700, 165, 250));
        shoot(screen);
        // A single face that fails the size rule asks the user to come closer, again with no
        // option to keep the picture.
        assertEquals("Hold your camera closer", text(screen, R.id.txt_result_msg));
        assertEquals("Re-capture Face image", text(screen, R.id.btn_result_approve));
        assertNull(text(screen, R.id.btn_result_take_new));

        screen.approveButton.performClick();
        see(faces(500, 700));
        shoot(screen);
        // Having no face at all does offer to continue. The last line calls the validator directly
        // and expects result "false" for a null second argument.
        assertEquals("Face Not Detected", text(screen, R.id.txt_result_msg));
        assertEquals("Continue with this image", text(screen, R.id.btn_result_take_new));
        assertEquals("false", FaceValidator.detectFace(screen, null).get("result"));
    }

    @Test
    public void pauseWithoutStopStillCaptures() throws Exception {
        RFTSdk.init(host.activity).CaptureFaceImage(host.activity, host);
        ActivityController<CameraView> controller = Robolectric.buildActivity(CameraView.class, shadowOf(host.activity).getNextStartedActivity()).setup();
        // A pause without a stop, as under a system dialog
        controller.pause().resume();
        CameraView screen = open(controller.get());
        see(faces(170, 200, 0, 0));
        shoot(screen);
        // Reaching the face review after pause and resume shows that resuming alone brings the
        // camera back to a state where shoot works.
        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
    }

    @Test
    public void touchDownFocusesThereInCameraSpace() {
        RFTSdk.init(host.activity).CaptureDocImage(host.activity, "ind_pan", host);
        CameraView screen = open(host.activity);
        View preview = screen.previewContainer.getChildAt(0);
        int width = screen.previewContainer.getWidth();
        int height = screen.previewContainer.getHeight();
        // The touch lands a quarter of the way across and halfway down the preview.
        preview.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 4f, height / 2f, 0));

        Camera.Parameters params = screen.camera.getParameters();
        // The preview is turned by 90 degrees: the view's y is the camera's x, its x the camera's -y
        Rect expected = new Rect(height / 2 * 2000 / height - 1000, 1000 - width / 4 * 2000 / width, height / 2 * 2000 / height - 1000, 1000 - width / 4 * 2000 / width);
        assertEquals(expected, params.getFocusAreas().get(0).rect);
        // Metering is expected at exactly the same spot as focus.
        assertEquals(expected, params.getMeteringAreas().get(0).rect);
    }
}
