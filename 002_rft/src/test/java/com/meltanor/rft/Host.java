package com.meltanor.rft;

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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** An app that hosts the SDK, as the tests drive it: pictures for the camera, screens. */
class Host implements RftSdkCallbackInterface {

    final Activity activity = Robolectric.setupActivity(Activity.class);
    Bitmap image;

    Host() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Override
    public void onImageCaptureSuccess(Bitmap image) {
        this.image = image;
    }

    /** The camera screen that the activity started, set up. */
    static CameraView open(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(CameraView.class, started).setup().get();
    }

    /** Presses the shutter and shows the picture's review. */
    static void shoot(CameraView screen) {
        screen.findViewById(R.id.img_camera_click).performClick();
        shadowOf(getMainLooper()).idle();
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

    /** A portrait photo of white paper with the words at the given places. */
    static Bitmap paper(Object... wordsAt) {
        Bitmap picture = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(64);
        for (int i = 0; i < wordsAt.length; i += 3) {
            canvas.drawText((String) wordsAt[i], (Integer) wordsAt[i + 1], (Integer) wordsAt[i + 2], paint);
        }
        return picture;
    }

    /** Copies of the committed 170x200 face photo on white, each at its own offset. */
    static Bitmap faces(int width, int height, int... at) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < at.length; i += 2) {
            try (InputStream in = Host.class.getResourceAsStream("/face.jpg")) {
                canvas.drawBitmap(BitmapFactory.decodeStream(in), at[i], at[i + 1], null);
            }
        }
        return picture;
    }
}
