package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for Play Services' recognized text: a block, a line of it or a word of a line.
 */
public interface Text {

    String getValue();

    Rect getBoundingBox();

    List<? extends Text> getComponents();
}
