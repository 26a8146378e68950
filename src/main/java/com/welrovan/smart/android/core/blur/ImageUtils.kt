/*
 * Turns the system wallpaper into a small blurred bitmap and caches it. getBlurBitmap reuses the
 * PNG in filesDir only while the id stored in preferences equals the current wallpaper id.
 * Otherwise updateBlur reads, centre-crops and blurs the wallpaper, and storeBlur writes the file
 * and the id together. setWallpaperId takes the bitmap directly and clears the in-progress flag
 * that BlurImageTask checks.
 */
package com.welrovan.smart.android.core.blur

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import java.io.File
import java.io.FileOutputStream

/**
 * The home wallpaper as a bitmap and its blurred copy. The blur is kept in a file together with the
 * wallpaper id it was made from, so it is rebuilt only when the wallpaper changes. From API 33 the
 * wallpaper cannot be read; then only a wallpaper the app set itself (setWallpaperId) has a blur.
 */
object ImageUtils {
    private const val BLUR_FILE = "wallpaper_blur.png"
    private const val PREFS = "wallpaper"
    private const val KEY_BLUR_ID = "blur_wallpaper_id"
    /**
     * Downscale factor: a 1080x2400 screen bitmap becomes 135x300 before blurring.
     */
    private const val SCALE = 8
    /**
     * Half-width of the box, so each average covers up to 9 pixels along a line.
     */
    private const val RADIUS = 4

    /** True while the app itself is replacing the wallpaper; the change receiver leaves the blur to setWallpaperId. */
    @JvmStatic
    @Volatile
    var isWallpaperBlurInProgress = false

    /** The home wallpaper at screen size, or null (API 33+, no storage permission, live wallpaper). */
    @JvmStatic
    fun getWallpaperBitmap(context: Context): Bitmap? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return null
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        return try {
            val manager = WallpaperManager.getInstance(context)
            // A live wallpaper has wallpaperInfo and no still image to crop, so the result is
            // null.
            if (manager.wallpaperInfo != null) return null
            val file = manager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM)
            val source = file?.let {
                // a failing close of the read-only descriptor loses nothing that was read
                try { BitmapFactory.decodeFileDescriptor(it.fileDescriptor) } finally { runCatching { it.close() } }
            } ?: (manager.drawable as? BitmapDrawable)?.bitmap ?: return null
            val metrics = context.resources.displayMetrics
            val result = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
            // centre-crop the wallpaper to the screen
            val scale = maxOf(metrics.widthPixels / source.width.toFloat(), metrics.heightPixels / source.height.toFloat())
            val canvas = Canvas(result)
            canvas.translate((metrics.widthPixels - source.width * scale) / 2f, (metrics.heightPixels - source.height * scale) / 2f)
            canvas.scale(scale, scale)
            canvas.drawBitmap(source, 0f, 0f, null)
            result
        } catch (e: Exception) {
            null
        }
    }

    /** The blurred wallpaper (small; drawn scaled up), from the file when it matches the wallpaper in use. */
    @JvmStatic
    fun getBlurBitmap(context: Context): Bitmap? {
        val id = currentWallpaperId(context)
        val file = File(context.filesDir, BLUR_FILE)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Int.MIN_VALUE as the default means a missing key never matches, not even the -1 used
        // when the id cannot be read.
        if (file.exists() && prefs.getInt(KEY_BLUR_ID, Int.MIN_VALUE) == id) {
            // A file that fails to decode falls through to a rebuild.
            BitmapFactory.decodeFile(file.path)?.let { return it }
        }
        return updateBlur(context)
    }

    /** Makes the blur of the wallpaper in use again and stores it; null when the wallpaper cannot be read. */
    @JvmStatic
    fun updateBlur(context: Context): Bitmap? {
        val wallpaper = getWallpaperBitmap(context) ?: return null
        return storeBlur(context, wallpaper)
    }

    /** The app has just set this bitmap as wallpaper: its blur is stored under the new wallpaper id. */
    @JvmStatic
    fun setWallpaperId(context: Context, bitmap: Bitmap, callback: () -> Unit) {
        // The finally clears the flag even when storing throws, so later wallpaper changes are not
        // skipped for good; the callback runs only when storing returned normally.
        try {
            storeBlur(context, bitmap)
        } finally {
            isWallpaperBlurInProgress = false
        }
        callback()
    }

    private fun storeBlur(context: Context, wallpaper: Bitmap): Bitmap {
        val blurred = blur(wallpaper)
        try {
            // If the write throws, the id is not stored, so the next getBlurBitmap rebuilds; the
            // blur is still returned to this caller. The id is read at store time, so after
            // setWallpaperId it is the id of the wallpaper just set.
            FileOutputStream(File(context.filesDir, BLUR_FILE)).use { blurred.compress(Bitmap.CompressFormat.PNG, 100, it) }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_BLUR_ID, currentWallpaperId(context)).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return blurred
    }

    /**
     * -1 when the id cannot be read.
     */
    private fun currentWallpaperId(context: Context): Int = try {
        WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    } catch (e: Exception) {
        -1
    }

    /** Downscales by 8 and runs a box blur twice each way (close to a gaussian). */
    private fun blur(src: Bitmap): Bitmap {
        val w = maxOf(1, src.width / SCALE)
        val h = maxOf(1, src.height / SCALE)
        val small = Bitmap.createScaledBitmap(src, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        // pixels goes to tmp in the horizontal pass and back to pixels in the vertical one, so
        // after both rounds the result sits in pixels.
        repeat(2) {
            // Horizontal pass: rows of w pixels 1 apart, h rows w apart.
            boxBlur(pixels, tmp, w, h, 1, w)
            // Vertical pass: columns of h pixels w apart, w columns 1 apart.
            boxBlur(tmp, pixels, h, w, w, 1)
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /** One pass along lines: `len` pixels `step` apart; `lines` lines `lineStep` apart. */
    private fun boxBlur(src: IntArray, dst: IntArray, len: Int, lines: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until len) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                // The window is clipped at the line's ends and n counts what was summed, so edge
                // pixels average fewer neighbours: i = 0 uses 5 pixels, mid-line pixels use 9.
                for (k in maxOf(0, i - RADIUS)..minOf(len - 1, i + RADIUS)) {
                    val c = src[base + k * step]
                    // ushr keeps alpha unsigned; the other channels are masked to 0..255.
                    a += c ushr 24; r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff; n++
                }
                // Each averaged channel stays within 0..255, so the shifts rebuild a valid ARGB
                // value.
                dst[base + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
