/*
 * A Glide transformation that draws the source at a quarter size into a pooled bitmap and blurs
 * that with BlurKit at radius 20. All instances count as equal and share one disk cache key, so
 * Glide can reuse a result made by any instance.
 */
package com.welrovan.smart.android.core.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.welrovan.smart.android.core.blur.BlurKit
import java.security.MessageDigest

/** Glide transformation: the image shrunk and blurred (a background behind detail screens). */
class BlurBitmapTransform(context: Context) : BitmapTransformation() {
    private val context = context.applicationContext

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // At least 1 pixel each way: a 3x3 source would give 0, so it is kept at 1x1.
        val width = (toTransform.width / SCALE).coerceAtLeast(1)
        val height = (toTransform.height / SCALE).coerceAtLeast(1)
        val small = pool.get(width, height, Bitmap.Config.ARGB_8888)
        Canvas(small).apply {
            // Scaling the canvas shrinks the whole source into the small bitmap, and the filter
            // flag smooths the downscale.
            scale(1f / SCALE, 1f / SCALE)
            drawBitmap(toTransform, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
        }
        return BlurKit.blur(context, small, RADIUS)
    }

    override fun equals(other: Any?): Boolean = other is BlurBitmapTransform

    override fun hashCode(): Int = ID.hashCode()

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(ID.toByteArray(CHARSET))
    }

    private companion object {
        /**
         * The ID feeds the cache key, so a change to this transformation's output needs a new ID,
         * or Glide keeps serving results cached under the old one.
         */
        const val ID = "com.welrovan.smart.android.core.image.BlurBitmapTransform.1"
        const val SCALE = 4
        const val RADIUS = 20
    }
}
