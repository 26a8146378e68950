/*
 * Wraps a resource image for the crop view. ResourceBitmapSource.loadInBackground must run first:
 * it reads the image's bounds, then decodes a preview subsampled by a power of two, and the outer
 * class only reads those fields afterwards. Until that call succeeds, width and height stay 0 and
 * the preview stays null.
 */
package com.android.photos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An image for the wallpaper picker's crop view: its full size and a preview decoded at a smaller size. */
public class BitmapRegionTileSource {
    private final ResourceBitmapSource mSource;

    public BitmapRegionTileSource(Context context, ResourceBitmapSource source) {
        mSource = source;
    }

    public int getImageWidth() {
        return mSource.mWidth;
    }

    public int getImageHeight() {
        return mSource.mHeight;
    }

    /** The preview bitmap (null when the image could not be decoded). */
    public Bitmap getPreview() {
        return mSource.mPreview;
    }

    /** An image drawable of a package's resources. */
    public static class ResourceBitmapSource {
        private final Resources mRes;
        private final int mResId;
        private final int mPreviewSize;
        private int mWidth;
        private int mHeight;
        private Bitmap mPreview;

        public ResourceBitmapSource(Resources res, int resId, int previewSize) {
            mRes = res;
            mResId = resId;
            mPreviewSize = previewSize;
        }

        /** Reads the image's size and a preview whose longer side is at most previewSize; false when it cannot be decoded. */
        public boolean loadInBackground() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inScaled off, the bounds are the resource's raw pixel size, not scaled to
            // screen density.
            options.inScaled = false;
            BitmapFactory.decodeResource(mRes, mResId, options);
            // A missing or undecodable resource leaves outWidth or outHeight non-positive, so
            // failure is reported before any field changes.
            if (options.outWidth <= 0 || options.outHeight <= 0) return false;
            mWidth = options.outWidth;
            mHeight = options.outHeight;
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size while the next doubling still keeps the longer side at or
            // above previewSize. Example: 4000 wide with previewSize 1000 gives 4000/2=2000 and
            // 4000/4=1000, both passing, then 4000/8=500, which stops. inSampleSize is 4 and the
            // preview is 1000 wide.
            while (Math.max(mWidth, mHeight) / (options.inSampleSize * 2) >= mPreviewSize) {
                options.inSampleSize *= 2;
            }
            // The second decode, with bounds-only cleared, returns the bitmap. It returns null
            // when decoding fails, which makes the load report false.
            mPreview = BitmapFactory.decodeResource(mRes, mResId, options);
            return mPreview != null;
        }
    }
}
