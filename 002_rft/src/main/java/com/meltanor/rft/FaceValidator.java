/*
 * Decides whether a still image holds one usable face. It returns a map whose "result" is the
 * string "true" or "false" and whose "msg" names the outcome. A one-off vision face detector runs
 * on a copy scaled to a 1000 px longer side. Faces are judged by their share of the image area. A
 * lone face must cover at least 17 percent. Two or three pass only when exactly one is above 17
 * percent and none lies strictly between 8 and 17. More than three count as multiple. No face, or
 * any exception, gives NO_FACE_DETECTED.
 */
package com.meltanor.rft;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.HashMap;

public class FaceValidator {

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static HashMap detectFace(Context ctx, Bitmap image){
        HashMap response = new HashMap<>();

        try {

            // A new detector is built on every call and released after its one detection.
            // Tracking is off because each frame is a single still image.
            FaceDetector faceDetector = new FaceDetector.Builder(ctx)
                    .setTrackingEnabled(false)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();

            // Detection runs on a copy whose longer side is 1000 px.
            Frame frame = new Frame.Builder()
                    .setBitmap(scaleBitmap(image, 1000))
                    .build();

            SparseArray<Face> faceResult = faceDetector.detect(frame);
            faceDetector.release();

            if (faceResult.size() == 1) {
                Face f = faceResult.valueAt(0);
                // Face sizes come from the scaled frame, but the area compared with them comes
                // from the passed image. The two agree when the image already has a 1000 px longer
                // side, as CameraView's captures do.
                float imageArea = image.getWidth() * image.getHeight();

                float faceArea = f.getWidth() * f.getHeight();

                // For a 750x1000 image the threshold is 127500. A 300x400 face (120000) is
                // FACE_TOO_SMALL, and a 400x400 face (160000) passes.
                if (faceArea < imageArea * 17.0f / 100.0f) {

                    Log.d("FACEVALID", "FACE DETECTED");
                    response.put("msg", "FACE_TOO_SMALL");
                    response.put("result", "false");
                }else {
                    Log.d("FACEVALID", "FACE DETECTED");
                    response.put("msg", "Face detected");
                    response.put("result", "true");
                }
            } else {

                // Any count from four upward is rejected at once, without measuring sizes.
                if (faceResult.size() > 3 ) {
                    response.put("msg", "MULTIPLE_FACE_DETECTED");
                    response.put("result", "false");
                } else if (faceResult.size() > 0) {
                    // Face areas as a percentage of the whole image
                    float total_image_area = image.getWidth() * image.getHeight();
                    ArrayList<Float> faceAreas = new ArrayList<>();
                    for (int i = 0; i < faceResult.size(); i++) {
                        Face f = faceResult.valueAt(i);
                        float fArea = f.getWidth() * f.getHeight();
                        fArea = (fArea * 100.0f) / total_image_area;
                        faceAreas.add(fArea);
                    }

                    int countLarge = 0;
                    int countMedium = 0;

                    for (float s : faceAreas) {
                        if (s > 17) {
                            countLarge++;
                        }

                        // Exactly 17 percent, and anything at 8 or below, is counted in neither
                        // group.
                        if (s > 8 && s < 17) {
                            countMedium++;
                        }
                    }

                    // Faces at 25 and 5 percent pass as one face, treating the small one as
                    // background. Faces at 25 and 10 percent, or at 25 and 20 percent, fail as
                    // multiple.
                    if (countLarge == 1 && countMedium == 0) {
                        response.put("msg", "Face detected");
                        response.put("result", "true");
                    } else {
                        response.put("msg", "MULTIPLE_FACE_DETECTED");
                        response.put("result", "false");
                    }

                } else {
                    Log.d("FACEVALIDERROR", "NO OR MORE FACE DETECTED");
                    response.put("msg", "NO_FACE_DETECTED");
                    response.put("result", "false");
                }
            }
        } catch (Exception e){
            // Any failure in building, detecting or measuring is reported the same way as no face
            // found.
            Log.i("Error occured", e.toString());
            response.put("msg", "NO_FACE_DETECTED");
            response.put("result", "false");
        }

        return response;

    }

    /**
     * Keeps the aspect ratio with the longer side at maxSize. For example, 4000x3000 becomes
     * 1000x750, and square input takes the else branch.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int maxSize) {

        float ratio = (float)bm.getWidth()/(float)bm.getHeight();
        int outWidth, outHeight;
        if(ratio > 1){
            outWidth = maxSize;
            outHeight = (int)(outWidth / ratio);
        }else{
            outHeight = maxSize;
            outWidth = (int)(outHeight * ratio);
        }

        return Bitmap.createScaledBitmap(bm, outWidth, outHeight, true);
    }

}
