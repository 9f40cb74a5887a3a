package com.google.android.gms.vision.face;

/**
 * Stand-in for Play Services' detected Face: its size and how likely each eye is open, or -1 when
 * the detector was not asked to classify.
 */
public class Face {

    private final float width;
    private final float height;
    private final float leftEyeOpen;
    private final float rightEyeOpen;

    Face(float width, float height, float leftEyeOpen, float rightEyeOpen) {
        this.width = width;
        this.height = height;
        this.leftEyeOpen = leftEyeOpen;
        this.rightEyeOpen = rightEyeOpen;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getIsLeftEyeOpenProbability() {
        return leftEyeOpen;
    }

    public float getIsRightEyeOpenProbability() {
        return rightEyeOpen;
    }
}
