/*
 * Decides whether a bitmap holds one usable face, using the Play services face detector, and
 * reports the answer as a map. The image is first scaled so its longer side is 1000 pixels. A lone
 * face must cover at least 15% of the image. Two or three faces pass only when exactly one covers
 * more than 15% and none lies between 4% and 15%. More than three faces, or none at all, fails. A
 * pass adds eye-open flags, and any exception is reported as no face.
 */
package com.meltanor.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.util.ArrayList;
import java.util.HashMap;

public class FaceChecker {
    /**
     * The map always holds "msg" and "result" ("true" or "false"); the face and image areas are
     * added only for a single face, and the eye flags and scores only on a pass.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static HashMap detectFace(Context context, Bitmap faceBitmap) {
        HashMap map = new HashMap();

        try {
            // Face coordinates refer to the scaled bitmap, so areas are measured on it as well
            faceBitmap = scaleBitmap(faceBitmap, 1000);

            FaceDetector faceDetector = new FaceDetector.Builder(context).setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .setTrackingEnabled(true)
                    .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                    .setMode(FaceDetector.FAST_MODE)
                    .build();

            Frame frame = new Frame.Builder().setBitmap(faceBitmap).build();

            SparseArray<Face> faces = faceDetector.detect(frame);
            // A new detector is built for each call and is freed right after its one detection.
            faceDetector.release();

            if (faces.size() == 1) {

                Face face = faces.valueAt(0);

                float faceArea = face.getWidth()*face.getHeight();
                float imageArea = faceBitmap.getWidth()*faceBitmap.getHeight();

                map.put("areaOfFace", faceArea);
                map.put("areaOfImage", imageArea);

                float allowedFacePercentage = 15;

                // Example: a 1000x750 image has an area of 750000, so the threshold is 112500, and
                // a 300x300 face (90000) gives FACE_TOO_SMALL.
                if(faceArea < imageArea * allowedFacePercentage / 100f){
                    map.put("msg", "FACE_TOO_SMALL");
                    map.put("result", "false");
                } else {

                    float rightEyeScore = face.getIsRightEyeOpenProbability();
                    float leftEyeScore = face.getIsLeftEyeOpenProbability();

                    map.put("msg", "Face detected");
                    // The detector reports -1 when it cannot compute the probability; that counts
                    // as open, and otherwise 0.45 or higher is needed.
                    if (leftEyeScore == -1 || leftEyeScore >= .45) {
                        map.put("leftEyeOpen", "true");
                    } else {
                        map.put("leftEyeOpen", "false");
                    }
                    map.put("leftEyeScore", String.valueOf(leftEyeScore));

                    if (rightEyeScore == -1 || rightEyeScore >= .45) {
                        map.put("rightEyeOpen", "true");
                    } else {
                        map.put("rightEyeOpen", "false");
                    }
                    map.put("rightEyeScore", String.valueOf(rightEyeScore));

                    map.put("result", "true");
                }

            } else {
                // More than three faces fail before any sizes are checked.
                if (faces.size() > 3) {
                    map.put("msg", "MULTIPLE_FACE_DETECTED");
                    map.put("result", "false");
                } else if (faces.size() > 0) {

                    float imageArea = faceBitmap.getWidth()*faceBitmap.getHeight();

                    ArrayList<Float> facePercentageArea = new ArrayList<>();

                    ArrayList<Face> detectedFaces = new ArrayList<>();

                    for (int i = 0; i < faces.size(); i++) {

                        Face face = faces.valueAt(i);
                        // Stored as a percentage of the image; e.g. a 200x200 face in 1000x750
                        // gives 40000*100/750000, about 5.33%.
                        float faceArea = (face.getWidth()*face.getHeight()*100f)/imageArea;
                        facePercentageArea.add(faceArea);
                        detectedFaces.add(face);
                    }

                    int bigFaces = 0;
                    int smallFaces = 0;

                    float rightEyeScore = 0;
                    float leftEyeScore = 0;

                    int index = 0;
                    for (float facePercent : facePercentageArea) {
                        // Exactly 15% falls into neither group, and faces of 4% or less are
                        // ignored. Eye scores come from the last big face seen, which is the only
                        // one when the check below passes.
                        if(facePercent>15){
                            bigFaces++;
                            rightEyeScore = detectedFaces.get(index).getIsRightEyeOpenProbability();
                            leftEyeScore = detectedFaces.get(index).getIsLeftEyeOpenProbability();
                        }
                        if(facePercent>4&&facePercent<15){
                            smallFaces++;
                        }
                        index = index+1;
                    }

                    // Small background faces at 4% or less do not block a pass.
                    if(bigFaces== 1 && smallFaces==0){
                        map.put("msg", "Face detected");
                        if (leftEyeScore == -1 || leftEyeScore >= .45) {
                            map.put("leftEyeOpen", "true");
                        } else {
                            map.put("leftEyeOpen", "false");
                        }
                        map.put("leftEyeScore", String.valueOf(leftEyeScore));

                        if (rightEyeScore == -1 || rightEyeScore >= .45) {
                            map.put("rightEyeOpen", "true");
                        } else {
                            map.put("rightEyeOpen", "false");
                        }
                        map.put("rightEyeScore", String.valueOf(rightEyeScore));

                        map.put("result", "true");
                    }else{
                        // The same message also covers the case where no face is big, e.g. two
                        // faces at 10% each.
                        map.put("msg", "MULTIPLE_FACE_DETECTED");
                        map.put("result", "false");
                    }

                } else {
                    map.put("msg", "NO_FACE_DETECTED");
                    map.put("result", "false");
                }
            }
        } catch (Exception e) {
            map.put("msg", "NO_FACE_DETECTED");
            map.put("result", "false");
        }

        return map;
    }

    /**
     * Keeps the aspect ratio, makes the longer side maxWidth and cuts the other side down to a
     * whole number; this also enlarges small images. For example, 4000x3000 (ratio 1.33) gives
     * 1000x750, 3000x4000 gives 750x1000, and a square gives 1000x1000.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth) {
        float ratio = (float)bitmap.getWidth()/bitmap.getHeight();
        int imgWidth, imgHeight;
        if (ratio > 1) {
            imgWidth = maxWidth; imgHeight = (int)(maxWidth/ratio);
        } else {
            imgHeight = maxWidth; imgWidth = (int)(maxWidth*ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, true);
    }
}
