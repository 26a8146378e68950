/*
 * Keeps the wallpaper's primary colour and dark-text hint in shared preferences under the
 * wallpaper id, and builds the news-card colour schemes. resetColors asks WallpaperManager for the
 * colours and falls back to the defaults when it gets none or the call throws.
 * updateColorsByColors reports whether the stored id or hint changed, so callers can redo what
 * they draw from the wallpaper. loadScheme picks a scheme from the mode, a game colour or the
 * theme's darkness.
 */
package com.welrovan.smart.android.core.utils

import android.app.Activity
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.os.Build
import androidx.core.graphics.ColorUtils
import com.welrovan.smart.android.snake.GameColor

/**
 * The colours taken from the home wallpaper (primary colour and whether it wants dark text), stored
 * with the id of the wallpaper they came from.
 */
object ThemeColors {
    /**
     * The same preferences file ImageUtils uses, with different keys.
     */
    private const val PREFS = "wallpaper"
    private const val KEY_ID = "colors_wallpaper_id"
    private const val KEY_PRIMARY = "primary_color"
    private const val KEY_DARK_TEXT = "dark_text"
    const val DEFAULT_PRIMARY = 0xFF37474F.toInt()

    /**
     * Stores the colours of the wallpaper with this id. Returns true when the wallpaper or its
     * dark-text hint differs from what was stored (so what is drawn from the wallpaper must be redone).
     */
    fun updateColorsByColors(context: Context, colors: WallpaperColors, wallpaperId: Int): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Before API 31 the hint is never read and is stored as false.
        val darkText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                (colors.colorHints and WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0
        // Int.MIN_VALUE as the default makes the first call report a change. Only the id and the
        // hint count: a new primary colour under the same id returns false.
        val changed = prefs.getInt(KEY_ID, Int.MIN_VALUE) != wallpaperId ||
                prefs.getBoolean(KEY_DARK_TEXT, false) != darkText
        // The new values are stored whether or not anything changed.
        prefs.edit()
            .putInt(KEY_ID, wallpaperId)
            .putInt(KEY_PRIMARY, colors.primaryColor.toArgb())
            .putBoolean(KEY_DARK_TEXT, darkText)
            .apply()
        return changed
    }

    /** The launcher's own wallpaper is in use: its default colours, for the current wallpaper id. */
    fun resetColorsDefault(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(KEY_ID, wallpaperId(context))
            .putInt(KEY_PRIMARY, DEFAULT_PRIMARY)
            .putBoolean(KEY_DARK_TEXT, false)
            .apply()
    }

    /** Reads the colours of the wallpaper in use again (the defaults when it has none to give). */
    fun resetColors(activity: Activity) {
        val context = activity.applicationContext
        val colors = try {
            WallpaperManager.getInstance(context).getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
        } catch (e: Exception) {
            null
        }
        // A null result or an exception both lead to the default colours.
        if (colors != null) updateColorsByColors(context, colors, wallpaperId(context)) else resetColorsDefault(context)
    }

    /**
     * -1 when the id cannot be read, as in ImageUtils.
     */
    private fun wallpaperId(context: Context): Int = try {
        WallpaperManager.getInstance(context).getWallpaperId(WallpaperManager.FLAG_SYSTEM)
    } catch (e: Exception) {
        -1
    }

    /** Dark text on white cards. */
    fun defaultLight() = CardColorScheme(
        title = 0xFF212121.toInt(), subtitle = 0xFF616161.toInt(), time = 0xFF9E9E9E.toInt(),
        source = 0xFF757575.toInt(), icon = 0xFF616161.toInt(), cardBg = 0xFFFFFFFF.toInt(),
        cardBgShadow = 0x33000000, isDark = false
    )

    private fun defaultDark() = CardColorScheme(
        title = 0xFFFFFFFF.toInt(), subtitle = 0xFFBDBDBD.toInt(), time = 0xFF9E9E9E.toInt(),
        source = 0xFFBDBDBD.toInt(), icon = 0xFFE0E0E0.toInt(), cardBg = 0xFF303030.toInt(),
        cardBgShadow = 0x66000000, isDark = true
    )

    /**
     * The card colours of a colour mode: 1 light, 2 dark, otherwise (0) the left page's theme: its
     * game colours when it has them (background and text), else light or dark as the theme is.
     */
    fun loadScheme(context: Context, mode: Int, isDark: Boolean, color: GameColor?): CardColorScheme = when {
        // The explicit modes win over both the game colour and the theme flag.
        mode == 1 -> defaultLight()
        mode == 2 -> defaultDark()
        color != null -> {
            // A background luminance below 0.5 counts as dark, which picks the darker shadow and
            // sets isDark.
            val dark = ColorUtils.calculateLuminance(color.background) < 0.5
            CardColorScheme(
                title = color.text,
                subtitle = ColorUtils.setAlphaComponent(color.text, 0xCC),
                time = ColorUtils.setAlphaComponent(color.text, 0x99),
                source = ColorUtils.setAlphaComponent(color.text, 0xB3),
                icon = color.text,
                cardBg = color.background,
                cardBgShadow = if (dark) 0x66000000 else 0x33000000,
                isDark = dark
            )
        }
        isDark -> defaultDark()
        else -> defaultLight()
    }
}
