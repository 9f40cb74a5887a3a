/*
 * Checks that CreateTask sends a task to a local HTTPS server started through TaskServer, and that
 * it returns the server's JSON record. A fresh server starts on port 443 before each test and
 * stops after it. The SDK is built when the field is set, so it only reaches that server inside a
 * test. The same arguments are sent with different document types. A call with no group must throw
 * an exception whose message carries a 400 status.
 */
package com.meltanor.ocr;

import com.meltanor.stubs.TaskServer;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** CreateTask against the task server stand-in, which the JVM's hosts file and trust store reach. */
@RunWith(RobolectricTestRunner.class)
public class CreateTaskTest {

    private HttpsServer server;
    /**
     * Built once per test instance on its own Host activity. The record's account_id matches the
     * account argument passed to CreateTask, not the account given here.
     */
    private final RFTSdk sdk = RFTSdk.init(new Host().activity, "account-1", "token-1");
    private final ArrayList<String> images = new ArrayList<>(Arrays.asList("https://files/front.png", "https://files/back.png"));

    @Before
    public void startServer() throws Exception {
        // The keystore path and password come from JVM system properties. If the password property
        // is absent, getProperty returns null and toCharArray throws before the test body runs.
        server = TaskServer.start(443, System.getProperty("standin.keystore"), System.getProperty("standin.password").toCharArray());
    }

    @After
    public void stopServer() {
        // A zero delay stops the server at once, which frees port 443 for the next test's server.
        server.stop(0);
    }

    @Test
    public void taskRecordComesBackFromTheServer() throws Exception {
        JSONObject task = sdk.CreateTask("account-9", "key-9", "group-9", "task-9", "ind_aadhaar", images);
        assertEquals("task-9", task.getString("task_id"));
        assertEquals("group-9", task.getString("group_id"));
        assertEquals("account-9", task.getString("account_id"));
        // For ind_aadhaar, both image URLs come back as an array in the order they were given, so
        // index 1 is the back image.
        assertEquals("https://files/back.png", task.getJSONArray("documents").getString(1));

        task = sdk.CreateTask("account-9", "key-9", "group-9", "task-9", "pan_validation", images);
        // For pan_validation, documents comes back as a single string: the first URL of the list.
        assertEquals("https://files/front.png", task.getString("documents"));

        try {
            sdk.CreateTask("account-9", "key-9", null, "task-9", "ind_pan", images);
            fail("a task without a group was accepted");
        } catch (Exception e) {
            // Only a message holding a 400 status in JSON form passes. Any other exception fails
            // the assertion and shows its message.
            assertTrue(e.getMessage(), e.getMessage().contains("\"status\":400"));
        }
    }
}
