/*
 * Resizes drawables and bitmaps to a square pixel size, turns drawables into bitmaps, compares
 * lists of AppInfo, and measures the opaque area of a bitmap. Every resize method follows the same
 * path: it takes a bitmap (converting a drawable through drawableToBitmap first), scales each axis
 * on its own to the target size with a Matrix, and makes a filtered copy. The mask and scale
 * helpers state their results as fractions of a fixed 192-pixel reference.
 */
package com.welrovan.smart.android.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log

import com.welrovan.smart.android.AppInfo

 object  ListUtils {

     /**
      * Each axis is scaled separately, so aspect ratio is not kept: a 96x48 bitmap with size 48
      * gets scaleX 0.5 and scaleY 1.0 and comes out 48x48. The result is wrapped as a
      * BitmapDrawable using the system Resources.
      */
     fun resizeDrawable(originalDrawable: Drawable, size: Int): Drawable {
        val bitmap = drawableToBitmap(originalDrawable)

        // The 92 fallback applies only when a dimension is not positive; it keeps the scale
        // division from dividing by zero.
        val originalWidth = if (bitmap!!.width > 0) bitmap.width else 92
        val originalHeight = if (bitmap.height > 0) bitmap.height else 92

        val scaleX = size.toFloat() / originalWidth
        val scaleY = size.toFloat() / originalHeight

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        val resizedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, originalWidth, originalHeight, matrix, true
        )

        return BitmapDrawable(Resources.getSystem(), resizedBitmap)
    }

     /**
      * Uses the same per-axis scaling as resizeDrawable, but starts from a bitmap the caller
      * supplies, so there is no conversion step.
      */
     fun resizeBitmap(originalBitmap: Bitmap, size: Int): Drawable {

        val originalWidth = if (originalBitmap.width > 0) originalBitmap.width else 92
        val originalHeight = if (originalBitmap.height > 0) originalBitmap.height else 92

        val scaleX = size.toFloat() / originalWidth
        val scaleY = size.toFloat() / originalHeight

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        val resizedBitmap = Bitmap.createBitmap(
            originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true
        )

        return BitmapDrawable(Resources.getSystem(), resizedBitmap)
    }

     /**
      * Does the same scaling as resizeBitmap but returns the scaled Bitmap itself instead of
      * wrapping it in a drawable.
      */
     fun resizeBitmapToBitmap(originalBitmap: Bitmap, size: Int): Bitmap {

        val originalWidth = if (originalBitmap.width > 0) originalBitmap.width else 92
        val originalHeight = if (originalBitmap.height > 0) originalBitmap.height else 92

        val scaleX = size.toFloat() / originalWidth
        val scaleY = size.toFloat() / originalHeight

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        return Bitmap.createBitmap(
            originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true
        )
    }

     fun resizeDrawableToBitmap(originalDrawable: Drawable, size: Int): Bitmap? {
        // Returns null instead of throwing when the conversion gives no bitmap.
        val bitmap = drawableToBitmap(originalDrawable) ?: return null

        val originalWidth = if (bitmap.width > 0) bitmap.width else 92
        val originalHeight = if (bitmap.height > 0) bitmap.height else 92

        val scaleX = size.toFloat() / originalWidth
        val scaleY = size.toFloat() / originalHeight

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)

        return Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true)
    }

    /**
     * A BitmapDrawable gives back its own backing bitmap, so callers may receive that same object
     * rather than a new one. Any other drawable is drawn into a new ARGB_8888 bitmap at its
     * intrinsic size.
     */
    public fun drawableToBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) {
            return null
        }

        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }

        val minimumWidth = drawable.getIntrinsicWidth()
        val minimumHeight = drawable.getIntrinsicHeight()

        // Drawables with no intrinsic size report a non-positive value; these are drawn at
        // 192x192.
        val width = if (minimumWidth > 0) minimumWidth else 192
        val height = if (minimumHeight > 0) minimumHeight else 192

        try {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Setting the bounds makes the drawable fill the whole bitmap when drawn. It also
            // leaves these bounds on the caller's drawable.
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            return bitmap
        } catch (e: IllegalArgumentException) {
            // Rethrows the failure as a RuntimeException that carries the requested size.
            throw RuntimeException("Error while creating bitmap of size $width x $height", e)
        }
    }

    /**
     * Gives true only when both lists have the same length and each pair, in order, matches on
     * flattened component name and on title. Any other AppInfo field is not compared.
     */
    fun isSameList(l1: List<AppInfo>, l2: List<AppInfo>): Boolean {
        return deepEquals(l1, l2)
    }
    private fun deepEquals(list1: List<AppInfo>, list2: List<AppInfo>): Boolean {
        // Check if lists have different sizes
        if (list1.size != list2.size) return false

        // Perform element-wise comparison
        return list1.zip(list2).all { (item1, item2) ->
            item1.componentName.flattenToString() == item2.componentName.flattenToString() && item1.title == item2.title
        }
    }

    /**
     * Returns an array of xOffset, yOffset and scale for the box that holds every pixel with
     * non-zero alpha, each divided by 192.
     */
    fun getMaskArea(originalBitmap: Bitmap): FloatArray {
        val iconArea = FloatArray(3) // Xoffset, yOffset, scale

        var xOffset = 0f
        var yOffset = 0f
        val scale: Float

        // Get the alpha bitmap
        val alphaBitmap = originalBitmap.extractAlpha()

        // Get the dimensions of the bitmap
        val width = alphaBitmap.width
        val height = alphaBitmap.height
        val pixels = IntArray(width * height)
        alphaBitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // Initialize the bounds for the bounding rectangle
        var minX = width
        var minY = height
        var maxX = 0
        var maxY = 0

        // Iterate through each pixel to find the bounding rectangle
        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixelColor = pixels[y * width + x]

                // Any alpha above zero counts, so faint edge pixels widen the box.
                if (pixelColor != 0) { // Non-transparent pixel
                    if (x < minX) minX = x
                    if (y < minY) minY = y
                    if (x > maxX) maxX = x
                    if (y > maxY) maxY = y
                }
            }
        }

        // Calculate rectangle dimensions
        val rectWidth = maxX - minX + 1
        val rectHeight = maxY - minY + 1

        // Print bounding rectangle coordinates
        val TAG = "MaskBitmapAreaFinder"
        Log.d(TAG, "Bounding Rectangle Coordinates:")
        Log.d(TAG, "Min X: $minX")
        Log.d(TAG, "Min Y: $minY")
        Log.d(TAG, "Max X: $maxX")
        Log.d(TAG, "Max Y: $maxY")
        Log.d(TAG, "Width: $rectWidth")
        Log.d(TAG, "Height: $rectHeight")

        // Calculate scaling if the bitmap size is larger than expected
        if (rectWidth > 10 && rectHeight > 10) {
            xOffset = minX / 192.0f
            yOffset = minY / 192.0f

            val xScale = rectWidth / 192.0f
            val yScale = rectHeight / 192.0f
            scale = xScale.coerceAtMost(yScale) // Fit the smaller dimension

            Log.d(TAG, "xScale: $xScale X yScale: $yScale => scale: $scale")
            Log.d(TAG, "xFactor: $xOffset X yFactor: $yOffset")
        } else {
            xOffset = 0f
            yOffset = 0f
            scale = 1.0f
        }

        iconArea[0] = xOffset
        iconArea[1] = yOffset
        iconArea[2] = scale

        return iconArea
    }

    /**
     * Unlike getMaskArea, this keeps the larger axis scale. A 96x144 Rect gives 0.5 and 0.75, so
     * it returns 0.75. It returns -1 when either side is 10 or less.
     */
    fun getScale(rect: Rect): Float {
        // Calculate rectangle dimensions
        val rectWidth = rect.width()
        val rectHeight = rect.height()
        var scale = -1.0f
        // Calculate scaling if the bitmap size is larger than expected
        if (rectWidth > 10 && rectHeight > 10) {
            val xScale = rectWidth / 192.0f
            val yScale = rectHeight / 192.0f
             scale = xScale.coerceAtLeast(yScale) // Use the larger dimension
            val TAG = "MaskBitmapAreaFinder"
            Log.d(TAG, "xScale: $xScale X yScale: $yScale => scale: $scale")
        }
        return scale
    }

}
