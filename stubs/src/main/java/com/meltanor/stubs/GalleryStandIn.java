package com.meltanor.stubs;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's gallery under Robolectric: MediaStore.Images.Media.getBitmap decodes
 * the image behind the uri, where Robolectric's own answer is a blank bitmap.
 */
@Implements(MediaStore.Images.Media.class)
public class GalleryStandIn {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream image = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(image);
        }
    }
}
