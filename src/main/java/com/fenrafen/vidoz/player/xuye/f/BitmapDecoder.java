/*
 * Decodes an image in two passes. The first reads only the dimensions; the second decodes with the
 * largest power-of-two sample size that keeps the width at or above the target.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled down by powers of two to about the requested width.
 */
public class BitmapDecoder {
    private final Context context;

    public BitmapDecoder(Context context) {
        this.context = context;
    }

    /**
     * Returns null for a null path or a file that is not an image.
     */
    public Bitmap decode(String path, int width) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. For a file that is not an image, outWidth is -1.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For example, a 4000-pixel-wide image with width 900: 4000/2 = 2000 and 4000/4 = 1000
        // pass, 4000/8 = 500 does not, so sampleSize is 4 and the result is about 1000 wide. A
        // width of 0 or less, or an outWidth of -1, keeps sampleSize at 1.
        while (options.outWidth / (sampleSize * 2) >= width && width > 0) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The same options object is reused with bounds-only mode turned off, so this pass returns
        // pixels, or null when the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
}
