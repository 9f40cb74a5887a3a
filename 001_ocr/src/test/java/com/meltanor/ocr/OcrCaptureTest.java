/*
 * Covers the main capture paths. init stores the account and token in static fields, marks the app
 * in the RFTDATA preferences and asks for the camera permission. A PAN card and a face are each
 * taken through the camera screen, reviewed, approved and handed to the Host callback at a fixed
 * size. Without the camera permission, neither capture call starts an activity.
 */
package com.meltanor.ocr;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.meltanor.ocr.Host.card;
import static com.meltanor.ocr.Host.face;
import static com.meltanor.ocr.Host.see;
import static com.meltanor.ocr.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OcrCaptureTest {

    @Test
    public void initKeepsTheAccountAndAsksForTheCamera() {
        Host host = new Host();
        // The permission is denied before init, so init's CAMERA request is recorded as the last
        // requested permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RFTSdk.init(host.activity, "account-1", "token-1");

        assertEquals("account-1", RFTSdk.accountId);
        assertEquals("token-1", RFTSdk.token);
        assertTrue(host.activity.getSharedPreferences("RFTDATA", 0).getBoolean("APPINIT", false));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void panCardIsCroppedScaledAndHandedBack() throws Exception {
        Host host = new Host();
        // PAN wording and a ten-character number at text size 64 on the 1000x1500 photo. The
        // approved result is 1000x650, a card shape cut from the portrait photo.
        see(card(64, "INCOME TAX", 60, 380, "DEPARTMENT", 60, 470, "GOVT OF", 560, 620, "INDIA", 560, 700, "ABCDE1234F", 60, 860));
        CameraView screen = host.capture("ind_pan");

        assertEquals("Is the Pan Image Readable?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        assertEquals(1000, host.image.getWidth());
        assertEquals(650, host.image.getHeight());
    }

    @Test
    public void faceIsHandedBack() throws Exception {
        Host host = new Host();
        see(face());
        CameraView screen = host.capture(null);

        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        // Only the height is checked: the approved face comes back 1000 pixels high, whatever the
        // width.
        assertEquals(1000, host.image.getHeight());
    }

    @Test
    public void noCameraPermissionOpensNoScreen() throws Exception {
        Host host = new Host();
        RFTSdk sdk = host.init();
        // The permission is withdrawn after init, so it is the check inside each capture call, not
        // init, that stops the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        sdk.CaptureDocImage(host.activity, "ind_pan", host);
        sdk.CaptureFaceImage(host.activity, host);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
