/*
 * Decodes an image by id from Resources into a bitmap of exactly the requested width and height.
 * decodeScaledBitmap first reads only the bounds, then uses calculateInSampleSize to pick a
 * power-of-two subsampling factor. It decodes at that reduced size and stretches the result onto a
 * new canvas unless it already fits exactly.
 */
package fenvitra;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapLoader {

    /**
     * Doubles the factor only while halving once more would still leave both dimensions above the
     * requested ones, so the sampled image does not drop below the target. Images already within
     * both bounds get 1. It reads outWidth and outHeight, so the options must come from a bounds
     * pass. Example: 2000x1000 toward 200x100 gives halves 1000 and 500; the factor goes 1, 2, 4,
     * 8 and stops when 500/8=62 is not above 100, so 8 (decoding at 250x125).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeScaledBitmap(Resources resources, int drawableRes,
                                            int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: decodeResource fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, drawableRes, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        // Turns off density scaling so the second decode yields the sampled size rather than one
        // adjusted for screen density.
        options.inScaled = false;

        Bitmap sampledSrcBitmap = BitmapFactory.decodeResource(resources, drawableRes, options);
        // An exact fit is returned as is; otherwise the sampled image is stretched to width x
        // height with filtering, ignoring aspect ratio.
        if (sampledSrcBitmap.getWidth() == width && sampledSrcBitmap.getHeight() == height) {
            return sampledSrcBitmap;
        }

        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(sampledSrcBitmap,
                new Rect(0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight()),
                new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        // The sampled intermediate is released once drawn; the caller holds only the returned
        // bitmap.
        sampledSrcBitmap.recycle();
        return scaled;
    }

}
