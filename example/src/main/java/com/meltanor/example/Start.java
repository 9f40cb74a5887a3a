/*
 * Runs ExampleActivity end to end without a device. main passes its three arguments through system
 * properties to the single JUnit test, which clicks through one capture and prints what each
 * screen shows. open turns the last started intent into a running activity, idleUntil runs posted
 * work between steps, and text reads a TextView by id.
 */
package com.meltanor.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltanor.stubs.CameraStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the example host under Robolectric, with the camera seeing a picture file:
 * Start PICTURE ocr|rft DOCUMENT_TYPE|face. It presses the capture button and the shutter, prints
 * the review screen, presses its approve button and prints what the host got, or the screen that
 * approving opened.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // JUnitCore runs the test in this same JVM, so system properties carry the arguments to
        // it; at least three arguments are needed, or indexing args throws.
        System.setProperty(CameraStandIn.PICTURE, args[0]);
        System.setProperty("part", args[1]);
        System.setProperty("doc", args[2]);
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status is 0 when the test passed and 1 otherwise, so a script can check the
        // run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String part = System.getProperty("part");
        String doc = System.getProperty("doc");
        // Granted up front, since nothing in this run could answer a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ExampleActivity host = Robolectric.setupActivity(ExampleActivity.class);
        ((TextView) host.findViewById(R.id.doc_type)).setText(doc);
        // A doc of "face" picks a face button, and any other doc picks a document button with that
        // type in the field. Any part other than "ocr" means rft, so "Start pic.jpg rft ind_pan"
        // clicks rft_document with ind_pan entered.
        int button = doc.equals("face")
                ? (part.equals("ocr") ? R.id.ocr_face : R.id.rft_face)
                : (part.equals("ocr") ? R.id.ocr_document : R.id.rft_document);
        host.findViewById(button).performClick();
        final Activity screen = open(host);
        if (screen == null) {
            System.out.println("No capture screen opened");
            return;
        }
        screen.findViewById(R.id.img_camera_click).performClick();
        final View review = screen.findViewById(R.id.rel_camera_view_result);
        // The picture reaches the screen through posted work, so the looper has to run until the
        // review layout is on screen.
        idleUntil(() -> review.isShown());
        print(screen);
        screen.findViewById(R.id.btn_result_approve).performClick();
        // Approve either finishes the screen or hides the review, and the branches below tell
        // which.
        idleUntil(() -> screen.isFinishing() || !review.isShown());
        Activity next = open(screen);
        // A newly started screen is checked first, since a screen that starts another may also be
        // finishing.
        if (next != null) {
            System.out.println("Approve opened a new capture screen: " + text(next, R.id.txt_camera_label) + " / " + text(next, R.id.txt_camera_hint));
        } else if (!screen.isFinishing()) {
            System.out.println("Approve went back to the camera: " + text(screen, R.id.txt_camera_label) + " / " + text(screen, R.id.txt_camera_hint));
        } else {
            System.out.println("Host: " + text(host, R.id.result));
        }
    }

    /** The screen that the activity started last, created, started and resumed. */
    private static Activity open(Activity from) throws ClassNotFoundException {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        // Throws if the started class is missing from the class path or is not an Activity.
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** Runs the main looper, and waits for pictures and tasks, until done holds; 20 s at most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // done is tested before each round, so a condition already true returns at once. After 200
        // rounds of 100 ms it returns without failing, and the caller carries on.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(Activity screen) {
        System.out.println("Review: " + text(screen, R.id.txt_result_header));
        System.out.println("Message: " + text(screen, R.id.txt_result_msg));
        System.out.println("Sub-message: " + text(screen, R.id.txt_result_submsg));
        System.out.println("Approve button: " + text(screen, R.id.btn_result_approve));
        // The other button is printed only when visible, since some reviews hide it.
        if (screen.findViewById(R.id.btn_result_take_new).isShown()) {
            System.out.println("Other button: " + text(screen, R.id.btn_result_take_new));
        }
    }

    private static String text(Activity screen, int id) {
        // The id must name a TextView on that screen.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
