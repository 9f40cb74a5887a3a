package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * Stand-in for Play Services' vision Frame: holds the bitmap that the detector stand-ins read.
 * An app brings the real library instead.
 */
public class Frame {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {

        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
