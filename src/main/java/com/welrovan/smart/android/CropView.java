/*
 * Shows the tile source's preview through an image matrix that undoes the preview's subsampling,
 * so mScale is in screen pixels per full-image pixel. The matrix also centres the image in the
 * view. It is rebuilt whenever the source, the scale or the view size changes. Without a source or
 * preview, the matrix is left as it was.
 */
package com.welrovan.smart.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.android.photos.BitmapRegionTileSource;

/** The wallpaper picker's preview: the image of a tile source, centred at a scale given in image pixels. */
public class CropView extends ImageView {
    private BitmapRegionTileSource mSource;
    private float mScale = 1f;
    private boolean mTouchEnabled = true;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /** Shows the source's image; isReadyCallback (may be null) runs once it is shown. */
    public void setTileSource(BitmapRegionTileSource source, Runnable isReadyCallback) {
        mSource = source;
        setImageBitmap(source.getPreview());
        updateMatrix();
        if (isReadyCallback != null) isReadyCallback.run();
    }

    /** Screen pixels per image pixel. */
    public void setScale(float scale) {
        mScale = scale;
        updateMatrix();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch disabled, every event is reported as unhandled and never reaches ImageView.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centring depends on the view size, so a resize must rebuild the matrix.
        updateMatrix();
    }

    private void updateMatrix() {
        Bitmap preview = mSource != null ? mSource.getPreview() : null;
        if (preview == null) return;
        // the preview is a subsampled copy of the image
        float s = mScale * mSource.getImageWidth() / preview.getWidth();
        Matrix matrix = new Matrix();
        matrix.setScale(s, s);
        // Offsets by half the leftover space on each axis. The offset goes negative when the
        // scaled image is larger than the view, and that still centres it.
        matrix.postTranslate((getWidth() - preview.getWidth() * s) / 2f, (getHeight() - preview.getHeight() * s) / 2f);
        setImageMatrix(matrix);
    }
}
