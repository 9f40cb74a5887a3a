package com.meltanor.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the phone's camera (android.hardware.Camera) under Robolectric: a back camera (id 0)
 * and a front camera (id 1). The camera sees the image file that the system property
 * "camera.picture" names; a picture is its JPEG turned as that camera's sensor gives it, so that a
 * turn by the sensor's orientation brings it upright. The picture reaches the callbacks on the
 * main looper, as a real camera's does.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    public static final String PICTURE = "camera.picture";

    @RealObject
    private Camera camera;
    private int cameraId;

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        info.orientation = cameraId == 0 ? 90 : 270;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        Camera camera = ShadowCamera.open(cameraId);
        ((CameraStandIn) Shadow.extract(camera)).cameraId = cameraId;
        return camera;
    }

    @Implementation
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
        // As a phone's camera: a picture needs the running preview, and taking it stops the preview.
        if (!isPreviewing()) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        Camera.CameraInfo info = new Camera.CameraInfo();
        getCameraInfo(cameraId, info);
        byte[] file;
        try {
            file = Files.readAllBytes(Paths.get(System.getProperty(PICTURE)));
        } catch (IOException e) {
            throw new RuntimeException("takePicture failed", e);
        }
        Bitmap seen = BitmapFactory.decodeByteArray(file, 0, file.length);
        Matrix sensor = new Matrix();
        sensor.postRotate(-info.orientation);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(seen, 0, 0, seen.getWidth(), seen.getHeight(), sensor, true)
                .compress(Bitmap.CompressFormat.JPEG, 95, out);
        final byte[] picture = out.toByteArray();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) {
                    shutter.onShutter();
                }
                if (jpeg != null) {
                    jpeg.onPictureTaken(picture, camera);
                }
            }
        });
    }
}
