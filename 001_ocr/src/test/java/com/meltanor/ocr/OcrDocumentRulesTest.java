/*
 * Checks the rules that judge a photographed card before the review: a card of another type, text
 * too small to read, soft mode with its retry count, a voter card, a passport page and a generic
 * document. Each test paints a card with Host.card, hands it to the camera through see and
 * captures it. It then reads the message and the visible buttons; text returns null for a hidden
 * button. Static state such as CameraView.docRetryCount and the RFTDATA preferences carries over
 * between captures within one test.
 */
package com.meltanor.ocr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.meltanor.ocr.Host.card;
import static com.meltanor.ocr.Host.open;
import static com.meltanor.ocr.Host.see;
import static com.meltanor.ocr.Host.shoot;
import static com.meltanor.ocr.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OcrDocumentRulesTest {

    private final Host host = new Host();

    @Test
    public void anotherCardTypeIsHardOrSoft() throws Exception {
        see(card(64, "DRIVING", 60, 380, "LICENCE", 560, 620, "MOTOR VEHICLES", 60, 860));
        // The first wrong card offers only re-capture. The approve button is relabelled and the
        // continue button is hidden.
        CameraView screen = host.capture("ind_pan");
        assertEquals("Image doesn't look like Pan", text(screen, R.id.txt_result_msg));
        assertEquals("Re-capture Image", text(screen, R.id.btn_result_approve));
        assertNull(text(screen, R.id.btn_result_take_new));

        screen.approveButton.performClick();
        see(card(64, "VOTER CARD", 60, 380, "ELECTOR", 560, 620, "SIGNATURE", 60, 860));
        // Approving here starts a new camera screen, which open picks up. On this second wrong
        // card, continuing is offered as well as re-capture.
        shoot(screen = open(screen));
        assertEquals("Image doesn't look like Pan", text(screen, R.id.txt_result_msg));
        assertEquals("Continue with this Image", text(screen, R.id.btn_result_take_new));
    }

    @Test
    public void tooLittleTextIsNotCapturedProperly() throws Exception {
        // The same PAN wording at size 28 is too small to read. That gives a different message
        // from a wrong card type, again with no way to continue.
        see(card(28, "INCOME TAX DEPARTMENT", 60, 380, "GOVT OF INDIA", 560, 620, "ABCDE1234F", 60, 860));
        CameraView screen = host.capture("ind_pan");
        assertEquals("Image NOT captured properly", text(screen, R.id.txt_result_msg));
        assertNull(text(screen, R.id.btn_result_take_new));
    }

    @Test
    public void softModeHoldsContinueBackUntilTheRetriesRunOut() throws Exception {
        host.set("configure_soft_doc", "true");
        host.set("configure_soft_doc_value", "1");
        see(card(64, "VOTER CARD", 60, 380, "ELECTOR", 560, 620, "SIGNATURE", 60, 860));
        CameraView screen = host.capture("ind_pan");
        assertNull(text(screen, R.id.btn_result_take_new));
        // With soft mode on and a value of 1, the first failed capture sets the retry count to 1
        // and still hides continue.
        assertEquals(1, CameraView.docRetryCount);

        screen.approveButton.performClick();
        // Re-capture finishes this screen, and a new one is started for open to pick up.
        assertTrue(screen.isFinishing());
        shoot(screen = open(screen));
        assertEquals("Continue with this Image", text(screen, R.id.btn_result_take_new));
        screen.retakeButton.performClick();
        Host.idleUntil(() -> host.image != null);
        // The continue button here is retakeButton. It hands back the rejected picture cropped to
        // 650 high, the same crop a readable PAN card gets.
        assertEquals(650, host.image.getHeight());
    }

    @Test
    public void voterCardGetsNeitherMaskNorCrop() throws Exception {
        see(card(90, "ELECTION", 60, 300, "COMMISSION", 60, 700, "OF INDIA", 60, 1100));
        CameraView screen = host.capture("ind_voter");
        // Only the preview sits in the container, so no mask view is added for ind_voter. The
        // photo also comes back uncropped, 1000 high.
        assertEquals(1, screen.previewContainer.getChildCount());
        assertEquals("Is the Voter Image Readable?", text(screen, R.id.txt_result_msg));
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        assertEquals(1000, host.image.getHeight());
    }

    @Test
    public void passportDataPageIsAPassport() {
        CaptureSettings result = CardValidator.validateCard(host.activity,
                card(64, "REPUBLIC OF INDIA", 60, 380, "PASSPORT", 560, 620, "PLACE OF BIRTH", 60, 860, "MUMBAI", 60, 950), "ind_passport");
        // validateCard is called directly, without the camera. A matching passport page yields the
        // title valid_card_percentage.
        assertEquals("valid_card_percentage", result.getTitle());
    }

    @Test
    public void genericDocumentSkipsTheCardCheck() throws Exception {
        // A blank card with no text still gets the readable question, which shows that other_doc
        // skips the card check.
        see(card(64));
        CameraView screen = host.capture("other_doc");
        assertEquals("Is the Document Image Readable?", text(screen, R.id.txt_result_msg));
    }
}
