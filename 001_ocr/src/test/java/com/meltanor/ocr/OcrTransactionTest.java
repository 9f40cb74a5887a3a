/*
 * Checks the transaction record kept around a capture. A failed config fetch during init sets
 * record_transactions to true. An approved face capture stores one TransactionInfo in
 * DatabaseHelper, with the account and the face_image task type.
 */
package com.meltanor.ocr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static com.meltanor.ocr.Host.face;
import static com.meltanor.ocr.Host.open;
import static com.meltanor.ocr.Host.see;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class OcrTransactionTest {

    private final Host host = new Host();

    @Test
    public void failedConfigFetchTurnsRecordingOn() throws Exception {
        host.init();
        assertEquals("true", Prefs.readValue("record_transactions"));
    }

    @Test
    public void unpostedTransactionIsStoredAndKeptWhileThePostFails() throws Exception {
        // AsyncTasks run inline on the calling thread, so the stored row exists by the time it is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        see(face());
        CameraView screen = host.capture(null);
        screen.approveButton.performClick();
        Host.idleUntil(() -> host.image != null);
        assertNotNull(host.image);
        List<TransactionInfo> stored = new DatabaseHelper(host.activity).getTransactions();
        assertEquals(1, stored.size());
        assertEquals("account-1", stored.get(0).getAccountId());
        assertEquals("face_image", stored.get(0).getTaskType());

        RFTSdk.init(host.activity, "account-1", "token-1").CaptureFaceImage(host.activity, host);
        open(host.activity);
        // A new init and capture leave the stored row in place, since its post still fails.
        assertEquals(1, new DatabaseHelper(host.activity).getTransactions().size());
    }
}
