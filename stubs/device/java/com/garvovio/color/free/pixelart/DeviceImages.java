package com.garvovio.color.free.pixelart;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Stands in for the device's image decoder where a picked photo is read (Universal Image Loader calls
 * BitmapFactory.decodeStream, with inSampleSize for photos larger than the screen). Robolectric's legacy decoder
 * gives such a bitmap the reduced size but copies only the file's top-left corner into it, and turns a file that is
 * no image into a blank 100x100 bitmap. Here the whole file is decoded and scaled down by inSampleSize, and a file
 * that is no image gives null, as on the device. Registered in robolectric.properties. (Robolectric's native
 * graphics mode would decode for real too, but its runtime has no Linux arm64 library.)
 */
@Implements(BitmapFactory.class)
public class DeviceImages extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeStream(InputStream is, Rect outPadding, BitmapFactory.Options opts) {
        setAllowInvalidImageData(false); // a file that is no image decodes to null, not to a blank 100x100 bitmap
        int sample = opts == null || opts.inJustDecodeBounds ? 1 : opts.inSampleSize;
        if (sample <= 1) return ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        opts.inSampleSize = 1;
        Bitmap whole = ShadowBitmapFactory.decodeStream(is, outPadding, opts);
        opts.inSampleSize = sample;
        Bitmap b = Bitmap.createScaledBitmap(whole, Math.max(1, whole.getWidth() / sample), Math.max(1, whole.getHeight() / sample), true);
        opts.outWidth = b.getWidth();
        opts.outHeight = b.getHeight();
        return b;
    }
}
