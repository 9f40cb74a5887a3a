package com.google.android.gms.vision.text;

import android.graphics.Rect;

import java.util.List;

/**
 * Stand-in for Play Services' TextBlock. The recognizer stand-in gives its lines and their words as
 * the same kind of Text: a value, the box around it and its parts.
 */
public class TextBlock implements Text {

    private final String value;
    private final Rect boundingBox;
    private final List<TextBlock> components;

    TextBlock(String value, Rect boundingBox, List<TextBlock> components) {
        this.value = value;
        this.boundingBox = boundingBox;
        this.components = components;
    }

    /** Joins the parts' values and boxes, with the separator between the values. */
    static TextBlock of(List<TextBlock> components, String separator) {
        StringBuilder value = new StringBuilder();
        Rect box = new Rect(components.get(0).boundingBox);
        for (TextBlock part : components) {
            if (value.length() > 0) {
                value.append(separator);
            }
            value.append(part.value);
            box.union(part.boundingBox);
        }
        return new TextBlock(value.toString(), box, components);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Rect getBoundingBox() {
        return boundingBox;
    }

    @Override
    public List<TextBlock> getComponents() {
        return components;
    }
}
