package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Stand-in for Play Services' on-device face detector, which runs inside Play Services on a phone.
 * It finds faces in the frame's bitmap with OpenCV's frontal-face cascade (Debian's libopencv-java
 * and opencv-data) and, when asked to classify, looks for an open eye in each half of a face.
 * Landmarks, tracking and the mode are taken and not used.
 */
public class FaceDetector {

    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;
    public static final int FAST_MODE = 0;

    private static final String CASCADES = "/usr/share/opencv4/haarcascades/";
    private static CascadeClassifier faces;
    private static CascadeClassifier eyes;

    private final boolean classify;

    private FaceDetector(boolean classify) {
        this.classify = classify;
    }

    public static class Builder {

        private int classificationType;

        public Builder(Context context) {
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            this.classificationType = classificationType;
            return this;
        }

        public Builder setMode(int mode) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(classificationType == ALL_CLASSIFICATIONS);
        }
    }

    public SparseArray<Face> detect(Frame frame) {
        loadCascades();
        Mat gray = gray(frame.getBitmap());
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(gray, found, 1.1, 5, 0, new Size(24, 24), new Size());
        SparseArray<Face> result = new SparseArray<>();
        for (Rect face : found.toArray()) {
            float left = -1;
            float right = -1;
            if (classify) {
                // The eye cascade reads the face's upper half at 200 px wide. The subject's left
                // eye is on the right of the picture.
                Mat upper = new Mat();
                Mat half = gray.submat(new Rect(face.x, face.y, face.width, face.height / 2));
                Imgproc.resize(half, upper, new Size(200, 200.0 * half.rows() / half.cols()));
                MatOfRect open = new MatOfRect();
                eyes.detectMultiScale(upper, open);
                left = 0;
                right = 0;
                for (Rect eye : open.toArray()) {
                    if (eye.x + eye.width / 2 >= 100) {
                        left = 1;
                    } else {
                        right = 1;
                    }
                }
            }
            result.put(result.size(), new Face(face.width, face.height, left, right));
        }
        return result;
    }

    /** The cascades are shared by every detector, so one detector holds nothing of its own. */
    public void release() {
    }

    private static synchronized void loadCascades() {
        if (faces == null) {
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            faces = new CascadeClassifier(CASCADES + "haarcascade_frontalface_default.xml");
            eyes = new CascadeClassifier(CASCADES + "haarcascade_eye_tree_eyeglasses.xml");
        }
    }

    /** Luminance of each pixel: 0.299 R + 0.587 G + 0.114 B. */
    private static Mat gray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] luminance = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            luminance[i] = (byte) Math.round(0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff));
        }
        Mat gray = new Mat(height, width, CvType.CV_8UC1);
        gray.put(0, 0, luminance);
        return gray;
    }
}
