package com.meltanor.ocr;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

import com.meltanor.stubs.CameraStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** An app that hosts the SDK, as the tests drive it: pictures for the camera, screens, waits. */
class Host implements RftSdkCallbackInterface {

    final Activity activity = Robolectric.setupActivity(Activity.class);
    Bitmap image;

    Host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** init, then the end of its config fetch, which fails here. */
    RFTSdk init() throws InterruptedException {
        RFTSdk sdk = RFTSdk.init(activity, "account-1", "token-1");
        idleUntil(() -> !Prefs.readValue("record_transactions").isEmpty());
        return sdk;
    }

    /** A setting that the config server would send, in the preferences where init's fetch writes them. */
    void set(String key, String value) {
        activity.getSharedPreferences("RFTDATA", 0).edit().putString(key, value).commit();
    }

    /** init, the capture call (of a face where no type is given), the camera screen, the shutter. */
    CameraView capture(String docType) throws InterruptedException {
        RFTSdk sdk = init();
        if (docType == null) {
            sdk.CaptureFaceImage(activity, this);
        } else {
            sdk.CaptureDocImage(activity, docType, this);
        }
        CameraView screen = open(activity);
        shoot(screen);
        return screen;
    }

    @Override
    public void onImageCaptureSuccess(Bitmap image) {
        this.image = image;
    }

    @Override
    public void onImageCaptureFaliure(JSONObject result) {
    }

    /** The camera screen that the activity started, set up. */
    static CameraView open(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(CameraView.class, started).setup().get();
    }

    /** Presses the shutter and waits for the review screen. */
    static void shoot(final CameraView screen) throws InterruptedException {
        screen.findViewById(R.id.img_camera_click).performClick();
        idleUntil(() -> screen.resultLayout.isShown());
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** What the camera sees from now on. */
    static void see(Bitmap picture) throws Exception {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CameraStandIn.PICTURE, file.getPath());
    }

    /** A portrait photo of a white card with lines of text at the given heights. */
    static Bitmap card(float size, Object... linesAt) {
        Bitmap picture = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size);
        paint.setFakeBoldText(true);
        for (int i = 0; i < linesAt.length; i += 3) {
            canvas.drawText((String) linesAt[i], (Integer) linesAt[i + 1], (Integer) linesAt[i + 2], paint);
        }
        return picture;
    }

    /** The committed face photo, 170x200. */
    static Bitmap face() throws Exception {
        try (InputStream in = Host.class.getResourceAsStream("/face.jpg")) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** Copies of the photo side by side on white, each at its own offset. */
    static Bitmap faces(int width, int height, int... at) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < at.length; i += 2) {
            canvas.drawBitmap(face(), at[i], at[i + 1], null);
        }
        return picture;
    }
}
