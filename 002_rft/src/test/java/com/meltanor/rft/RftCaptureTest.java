/*
 * Covers the rft module's RFTSdk. init marks the app in RFTDATA and asks for the camera. A PAN
 * card and a face are then captured, reviewed, approved and handed to the Host callback. init here
 * takes no account or token. The review shows after one idle of the main looper, and the image
 * reaches the callback before the approve click returns.
 */
package com.meltanor.rft;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.meltanor.rft.Host.faces;
import static com.meltanor.rft.Host.open;
import static com.meltanor.rft.Host.paper;
import static com.meltanor.rft.Host.see;
import static com.meltanor.rft.Host.shoot;
import static com.meltanor.rft.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RftCaptureTest {

    private final Host host = new Host();

    @Test
    public void initMarksTheAppAndAsksForTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // The permission is denied first, so init's CAMERA request is the last one recorded.
        RFTSdk.init(host.activity);

        assertTrue(host.activity.getSharedPreferences("RFTDATA", 0).getBoolean("APPINIT", false));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void panCardIsHandedBack() throws Exception {
        RFTSdk.init(host.activity).CaptureDocImage(host.activity, "ind_pan", host);
        // The PAN wording alone, with no card number, is enough for the readable question.
        see(paper("INCOME TAX", 60, 380, "DEPARTMENT", 60, 470, "GOVT OF", 560, 620, "INDIA", 560, 700));
        CameraView screen = open(host.activity);
        shoot(screen);

        assertEquals("Is the Pan Image Readable?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        assertEquals(1000, host.image.getHeight());
        // The photo comes back 1000 high and 666 wide, two thirds of its height, not a cropped
        // card shape.
        assertEquals(666, host.image.getWidth());
        // Approving also finishes the camera screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void faceIsHandedBack() throws Exception {
        RFTSdk.init(host.activity).CaptureFaceImage(host.activity, host);
        // One face filling the whole 170x200 picture, placed at the origin.
        see(faces(170, 200, 0, 0));
        CameraView screen = open(host.activity);
        shoot(screen);

        assertEquals("Is Face image clear?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        assertEquals(1000, host.image.getHeight());
    }

    @Test
    public void noCameraPermissionOpensNoScreen() {
        RFTSdk sdk = RFTSdk.init(host.activity);
        // The permission is withdrawn after init, so the capture calls' own check is what keeps
        // any screen from opening.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        sdk.CaptureDocImage(host.activity, "ind_pan", host);
        sdk.CaptureFaceImage(host.activity, host);
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
