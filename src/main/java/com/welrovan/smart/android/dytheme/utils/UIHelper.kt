/*
 * Holds the current launcher theme's look as process-wide state in one singleton: label and clock
 * colours, a label shadow flag, icon sizing, a typeface, and decoded bitmaps for app icons, clock
 * widget layers, the search bar and the wallpaper. A theme comes either from an installed package
 * through load, which reads a config via Utils.parseAppConfig and drawables from that package's
 * Resources, or from a downloaded directory through loadTheme, which parses config.xml and image
 * files. Both paths then decode every bitmap through loadBitmap and run the caller's loader, all
 * on the IO dispatcher. loadBitmap picks its source from baseFileDir and packageResources, so each
 * loader sets both fields before any reading starts. Colours a theme does not mention keep
 * whatever value they already had.
 */
package com.welrovan.smart.android.dytheme.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import com.welrovan.smart.android.core.utils.ThemeUtils
import com.welrovan.smart.android.dytheme.R
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity
import com.welrovan.smart.android.ui.BrowserActivity
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The object keeps Resources and bitmaps in static fields for the life of the process; the
 * annotation silences lint's warning about that.
 */
@SuppressLint("StaticFieldLeak")
object UIHelper {
    /**
     * Set only by loadTheme and cleared by load; while it points at an existing directory,
     * loadBitmap reads image files instead of package drawables.
     */
    private var baseFileDir: File? = null
    /**
     * Resources of the installed theme package, or the given context's own resources if that
     * package cannot be found; loadTheme clears it.
     */
    private var packageResources: Resources? = null
    /**
     * Every bitmap field is null until a theme loads; loadBitmaps reassigns all of them, so an
     * image the new theme lacks becomes null rather than keeping the previous theme's one.
     */
    private var wallpaper: Bitmap? = null
    private var searchBg: Bitmap? = null
    private var icon: Bitmap? = null
    private var arrow: Bitmap? = null
    private var widget: Bitmap? = null
    private var layerBack: Bitmap? = null
    private var layerMid: Bitmap? = null
    private var layerTop: Bitmap? = null
    private var appAll: Bitmap? = null
    private var appCamera: Bitmap? = null
    private var appGallery: Bitmap? = null
    private var appThemes: Bitmap? = null
    private var appSettings: Bitmap? = null
    private var appChrome: Bitmap? = null
    private var appPlayStore: Bitmap? = null
    private var appPhone: Bitmap? = null
    private var appMessage: Bitmap? = null
    private var appContact: Bitmap? = null
    private var appBrowser: Bitmap? = null
    /**
     * ARGB hex: white at alpha 0xBF, which is 191 of 255 or about 75% opacity.
     */
    private var indicatorNormal: Int = Color.parseColor("#BFFFFFFF")
    private var indicatorSelected: Int = Color.WHITE
    private var timeColorAM: Int = Color.WHITE
    private var timeColor: Int = Color.WHITE
    private var dateColor: Int = Color.WHITE
    private var searchColor: Int = Color.WHITE
    /**
     * Black at the same 0xBF alpha as indicatorNormal.
     */
    private var timeShadow: Int = Color.parseColor("#bf000000")
    private var textColor: Int = Color.WHITE
    private var textShadow: Int = Color.parseColor("#bf000000")
    /**
     * Stays false unless a theme config supplies workspace_lable_is_shadow.
     */
    private var enableShadow: Boolean = false
    /**
     * Raw 56 until init replaces it with 56dp converted to pixels.
     */
    private var iconSizePx: Int = 56
    /**
     * Raw 14 until init replaces it with 15sp converted to pixels.
     */
    private var iconTextSizePx: Float = 14f
    private var iconDrawablePaddingPx: Int = 10
    /**
     * No loader here changes it; only setTextTypeface does.
     */
    private var textTypeface: Typeface? = Typeface.DEFAULT
    /**
     * Set by load and used both for the config lookup and as the package for getIdentifier;
     * loadTheme leaves it unchanged.
     */
    private var packageName: String = ""

    /**
     * The accessors below only read or replace the in-memory value; a setter does not reload or
     * persist anything, and the next load may overwrite it.
     */
    fun getIndicatorNormal(): Int = indicatorNormal

    fun setIndicatorNormal(indicatorNormal: Int) {
        this.indicatorNormal = indicatorNormal
    }

    fun getIndicatorSelected(): Int = indicatorSelected

    fun setIndicatorSelected(indicatorSelected: Int) {
        this.indicatorSelected = indicatorSelected
    }

    fun getTimeColorAM(): Int = timeColorAM

    fun setTimeColorAM(timeColorAM: Int) {
        this.timeColorAM = timeColorAM
    }

    fun getTimeColor(): Int = timeColor

    fun setTimeColor(timeColor: Int) {
        this.timeColor = timeColor
    }

    fun getDateColor(): Int = dateColor

    fun setDateColor(dateColor: Int) {
        this.dateColor = dateColor
    }

    fun getSearchColor(): Int = searchColor

    fun setSearchColor(searchColor: Int) {
        this.searchColor = searchColor
    }

    fun getTimeShadow(): Int = timeShadow

    fun setTimeShadow(timeShadow: Int) {
        this.timeShadow = timeShadow
    }

    fun getTextColor(): Int = textColor

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun getTextShadow(): Int = textShadow

    fun setTextShadow(textShadow: Int) {
        this.textShadow = textShadow
    }

    fun getEnableShadow(): Boolean = enableShadow

    fun setEnableShadow(enableShadow: Boolean) {
        this.enableShadow = enableShadow
    }

    fun getIconSizePx(): Int = iconSizePx

    fun setIconSizePx(iconSizePx: Int) {
        this.iconSizePx = iconSizePx
    }

    fun getIconTextSizePx(): Float = iconTextSizePx

    fun setIconTextSizePx(iconTextSizePx: Float) {
        this.iconTextSizePx = iconTextSizePx
    }

    fun getIconDrawablePaddingPx(): Int = iconDrawablePaddingPx

    fun setIconDrawablePaddingPx(iconDrawablePaddingPx: Int) {
        this.iconDrawablePaddingPx = iconDrawablePaddingPx
    }

    fun getTextTypeface(): Typeface? = textTypeface

    fun setTextTypeface(textTypeface: Typeface?) {
        this.textTypeface = textTypeface
    }

    /**
     * Returns the stored wallpaper, unlike the getWallpaper(String) overload, which decodes a
     * named jpg from the theme directory without storing it.
     */
    fun getWallpaper(): Bitmap? = wallpaper

    fun setWallpaper(wallpaper: Bitmap?) {
        this.wallpaper = wallpaper
    }

    fun getSearchBg(): Bitmap? = searchBg

    fun setSearchBg(searchBg: Bitmap?) {
        this.searchBg = searchBg
    }

    fun getIcon(): Bitmap? = icon

    fun setIcon(icon: Bitmap?) {
        this.icon = icon
    }

    fun getArrow(): Bitmap? = arrow

    fun setArrow(arrow: Bitmap?) {
        this.arrow = arrow
    }

    fun getWidget(): Bitmap? = widget

    fun setWidget(widget: Bitmap?) {
        this.widget = widget
    }

    fun getLayerBack(): Bitmap? = layerBack

    fun setLayerBack(layerBack: Bitmap?) {
        this.layerBack = layerBack
    }

    fun getLayerMid(): Bitmap? = layerMid

    fun setLayerMid(layerMid: Bitmap?) {
        this.layerMid = layerMid
    }

    fun getLayerTop(): Bitmap? = layerTop

    fun setLayerTop(layerTop: Bitmap?) {
        this.layerTop = layerTop
    }

    fun getAppAll(): Bitmap? = appAll

    fun setAppAll(appAll: Bitmap?) {
        this.appAll = appAll
    }

    fun getAppCamera(): Bitmap? = appCamera

    fun setAppCamera(appCamera: Bitmap?) {
        this.appCamera = appCamera
    }

    fun getAppGallery(): Bitmap? = appGallery

    fun setAppGallery(appGallery: Bitmap?) {
        this.appGallery = appGallery
    }

    fun getAppThemes(): Bitmap? = appThemes

    fun setAppThemes(appThemes: Bitmap?) {
        this.appThemes = appThemes
    }

    fun getAppSettings(): Bitmap? = appSettings

    fun setAppSettings(appSettings: Bitmap?) {
        this.appSettings = appSettings
    }

    fun getAppChrome(): Bitmap? = appChrome

    fun setAppChrome(appChrome: Bitmap?) {
        this.appChrome = appChrome
    }

    fun getAppPlayStore(): Bitmap? = appPlayStore

    fun setAppPlayStore(appPlayStore: Bitmap?) {
        this.appPlayStore = appPlayStore
    }

    fun getAppPhone(): Bitmap? = appPhone

    fun setAppPhone(appPhone: Bitmap?) {
        this.appPhone = appPhone
    }

    fun getAppMessage(): Bitmap? = appMessage

    fun setAppMessage(appMessage: Bitmap?) {
        this.appMessage = appMessage
    }

    fun getAppContact(): Bitmap? = appContact

    fun setAppContact(appContact: Bitmap?) {
        this.appContact = appContact
    }

    fun getAppBrowser(): Bitmap? = appBrowser

    fun setAppBrowser(appBrowser: Bitmap?) {
        this.appBrowser = appBrowser
    }

    fun getPackageName(): String = packageName

    fun setPackageName(packageName: String) {
        this.packageName = packageName
    }

    /**
     * Shows a bottom-anchored help dialog with a close button and a suggestion button; on API
     * levels below 21 it does nothing.
     */
    fun showHelp(ac: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val dialog = Dialog(ac)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.dialog_personlize)
            val window: Window? = dialog.window
            // Without a window the dialog cannot be laid out, so nothing is shown.
            if (window == null) return
            // A full-width sheet as tall as its content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // A transparent window background leaves only the drawable set on layer_dialog visible
            // behind the content.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.setGravity(Gravity.BOTTOM)
            // The dark or light background is picked from ThemeUtils.isDark at the moment the
            // dialog is built.
            dialog.findViewById<View>(R.id.layer_dialog)
                .setBackgroundResource(if (ThemeUtils.isDark) R.drawable.bg_background_dialog else R.drawable.bg_background_dialog_light)
            // The animation style goes on the window attributes before show, so it applies to both
            // entry and exit.
            window.attributes.windowAnimations = R.style.BottomSheetAnimation
            dialog.findViewById<View>(R.id.ib_close).setOnClickListener(View.OnClickListener { dialog.dismiss() })
            // Dismisses first and then opens a web page in BrowserActivity with the activity as
            // context.
            dialog.findViewById<Button>(R.id.dialog_suggest).setOnClickListener(View.OnClickListener {
                dialog.dismiss()
                BrowserActivity.openWeb(ac, "https://studio.example/themes-input/")
            })
            // Posted through runOnUiThread, which runs it at once when already on the UI thread,
            // so showHelp may be called from a background thread.
            ac.runOnUiThread(Runnable { dialog.show() })
        }
    }

    /**
     * Converts the default sizes to pixels from display metrics; call it before sizes are read, or
     * the raw defaults stay. Example at density 2.0 and font scale 1: 56dp gives 112 px, 10dp
     * gives 20 px, 15sp gives 30 px; toInt truncates fractions.
     */
    fun init(context: Context) {
        iconTextSizePx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15f, context.resources.displayMetrics)
        iconSizePx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56f, context.resources.displayMetrics)
                .toInt()
        iconDrawablePaddingPx =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, context.resources.displayMetrics)
                .toInt()
    }

    /**
     * Everything, including loader.run, executes on an IO dispatcher thread, so a loader that
     * touches views must switch threads itself.
     */
    suspend fun load(context: Context, pack: String, loader: Runnable) {
        withContext(Dispatchers.IO) {
            // Theme shipped as an installed package: read its resources
            packageName = pack
            // With no theme directory, loadBitmap falls through to the packageResources branch.
            baseFileDir = null
            packageResources = context.getAppResource(pack)
            // loadColors looks the config up by packageName, so packageName must be assigned above
            // before this call.
            loadColors(context)
            loadBitmaps()
            loader.run()
        }
    }

    // Reads colour and bool overrides from config.xml in the theme directory
    private fun loadDyColors() {
        // Keys are nullable because a tag may lack a name attribute; such an entry is stored under
        // null and never matches a key below.
        val colorMap = mutableMapOf<String?, Int>()
        val boolMap = mutableMapOf<String?, Boolean>()
        try {
            // If the file is missing or unreadable, getXml returns null, the maps stay empty and
            // no field changes.
            getXml("config")?.let {
                // Only start tags are examined; a later tag with the same name overwrites an
                // earlier one in the map.
                while (it.next() != XmlPullParser.END_DOCUMENT) {
                    if (it.eventType == XmlPullParser.START_TAG) {
                        try {
                            val tagName: String? = it.name
                            val name: String? = it.getAttributeValue(null, "name")
                            val value: String? = it.getAttributeValue(null, "value")?.trim()
                            if (tagName == "color") {
                                // Only #RRGGBB or #AARRGGBB lengths are accepted, e.g. "#FF0000"
                                // (7 chars) or "#80FF0000" (9 chars); non-hex digits make
                                // parseColor throw, and the inner catch skips just that tag.
                                if (value != null && value.startsWith("#") && (value.length == 7 || value.length == 9)) {
                                    colorMap[name] = Color.parseColor(value)
                                }
                            } else if (tagName == "bool") {
                                // Case-insensitive, so "TRUE" is stored as true; any other text is
                                // ignored.
                                if (value != null && (value.equals("true", ignoreCase = true) || value.equals("false", ignoreCase = true))) {
                                    boolMap[name] = value.toBoolean()
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Entries gathered before a parse error are still applied here, since the outer catch only
        // ends the loop.
        if (colorMap.containsKey("search_divider_color")) {
            searchColor = colorMap["search_divider_color"]!!
        }
        if (colorMap.containsKey("clock_time")) {
            timeColor = colorMap["clock_time"]!!
        }
        if (colorMap.containsKey("clock_time_shadow")) {
            timeShadow = colorMap["clock_time_shadow"]!!
        }
        if (colorMap.containsKey("clock_time_am")) {
            timeColorAM = colorMap["clock_time_am"]!!
        }
        if (colorMap.containsKey("clock_date")) {
            dateColor = colorMap["clock_date"]!!
        }

        if (colorMap.containsKey("workspace_label_text")) {
            textColor = colorMap["workspace_label_text"]!!
        }
        if (colorMap.containsKey("workspace_label_shadow")) {
            textShadow = colorMap["workspace_label_shadow"]!!
        }

        if (colorMap.containsKey("indicator_selected")) {
            indicatorSelected = colorMap["indicator_selected"]!!
        }
        if (colorMap.containsKey("indicator_normal")) {
            indicatorNormal = colorMap["indicator_normal"]!!
        }
        // The key is matched exactly as written, so the config must use this same spelling.
        if (boolMap.containsKey("workspace_lable_is_shadow")) {
            enableShadow = boolMap["workspace_lable_is_shadow"]!!
        }
    }

    /**
     * Snapshot of current colours in a fixed insertion order; it holds eight keys, and
     * clock_time_shadow, which both loaders read, is not among them.
     */
    fun getColorMap(): Map<String, Int> {
        val map: MutableMap<String, Int> = LinkedHashMap()
        map["indicator_normal"] = getIndicatorNormal()
        map["indicator_selected"] = getIndicatorSelected()
        map["workspace_label_text"] = getTextColor()
        map["workspace_label_shadow"] = getTextShadow()
        map["clock_time"] = getTimeColor()
        map["clock_time_am"] = getTimeColorAM()
        map["clock_date"] = getDateColor()
        map["search_divider_color"] = getSearchColor()
        return map
    }

    /**
     * Single entry, under the same key the loaders read.
     */
    fun getBoolMap(): Map<String, Boolean> {
        val map: MutableMap<String, Boolean> = LinkedHashMap()
        map["workspace_lable_is_shadow"] = getEnableShadow()
        return map
    }

    /**
     * Each value is cast to Number, so any numeric type is accepted; a key present with a null or
     * non-numeric value makes the cast throw, nothing here catches it, and load fails before
     * loadBitmaps runs.
     */
    private fun loadColors(context: Context) {
        val pair = Utils.parseAppConfig(context, packageName)
        val intMap = pair.first
        val boolMap = pair.second

        if (intMap.containsKey("search_divider_color")) {
            searchColor = (intMap["search_divider_color"] as Number).toInt()
        }
        if (intMap.containsKey("clock_time")) {
            timeColor = (intMap["clock_time"] as Number).toInt()
        }
        if (intMap.containsKey("clock_time_shadow")) {
            timeShadow = (intMap["clock_time_shadow"] as Number).toInt()
        }
        if (intMap.containsKey("clock_time_am")) {
            timeColorAM = (intMap["clock_time_am"] as Number).toInt()
        }
        if (intMap.containsKey("clock_date")) {
            dateColor = (intMap["clock_date"] as Number).toInt()
        }
        if (intMap.containsKey("workspace_label_text")) {
            textColor = (intMap["workspace_label_text"] as Number).toInt()
        }
        if (intMap.containsKey("workspace_label_shadow")) {
            textShadow = (intMap["workspace_label_shadow"] as Number).toInt()
        }
        if (intMap.containsKey("indicator_selected")) {
            indicatorSelected = (intMap["indicator_selected"] as Number).toInt()
        }
        if (intMap.containsKey("indicator_normal")) {
            indicatorNormal = (intMap["indicator_normal"] as Number).toInt()
        }
        if (boolMap.containsKey("workspace_lable_is_shadow")) {
            // A null value becomes false; a non-Boolean value throws.
            enableShadow = boolMap["workspace_lable_is_shadow"] as Boolean? ?: false
        }
    }

    /**
     * The tags serve both as drawable names in a package and as image base names in a theme
     * directory; each of the 19 fields is replaced, possibly with null.
     */
    private fun loadBitmaps() {
        appAll = loadBitmap("app_allapps")
        appBrowser = loadBitmap("app_browser")
        appCamera = loadBitmap("app_camera")
        appContact = loadBitmap("app_contact")
        appGallery = loadBitmap("app_gallery")
        appChrome = loadBitmap("app_google_chrome")
        appPlayStore = loadBitmap("app_google_play")
        appSettings = loadBitmap("app_launcher_setting")
        appThemes = loadBitmap("app_launcher_theme")
        appMessage = loadBitmap("app_message")
        appPhone = loadBitmap("app_phone")
        layerBack = loadBitmap("clock_widget_layer_back")
        layerMid = loadBitmap("clock_widget_layer_middle")
        layerTop = loadBitmap("clock_widget_layer_top")
        searchBg = loadBitmap("search_bar_bg")
        arrow = loadBitmap("search_bar_icon_arrow")
        icon = loadBitmap("search_bar_icon_search")
        wallpaper = loadBitmap("single_wallpaper")
        widget = loadBitmap("weather_icon_sunny")
    }

    /**
     * Decoding runs on IO, and the assignment happens after returning to the caller's context; a
     * missing file or a failed decode leaves the current wallpaper in place.
     */
    suspend fun loadWallpaper(file: File) {
        val bitmap = withContext(Dispatchers.IO) {
            if (file.exists() && file.isFile) {
                BitmapFactory.decodeFile(file.absolutePath)
            } else {
                null
            }
        }
        if (bitmap != null) {
            wallpaper = bitmap
        }
    }

    /**
     * As with load, the loader runs on the IO dispatcher after colours and bitmaps are set.
     */
    suspend fun loadTheme(context: Context, theme: DyThemeEntity, loader: Runnable) {
        withContext(Dispatchers.IO) {
            // Downloaded theme: read its config and images from the theme directory
            packageResources = null
            // The directory is where the theme was downloaded to (named after its package).
            // loadDyColors and loadBitmaps both read from it, so it must be set before they run.
            baseFileDir = File(getAppDir(context, "theme"), theme.packageName)
            loadDyColors()
            loadBitmaps()
            loader.run()
        }
    }

    // Prefers the theme directory, falls back to the theme package's drawables
    private fun loadBitmap(tag: String): Bitmap? {
        when {
            // If the directory was set but does not exist, this branch is skipped; after loadTheme
            // packageResources is null too, so every image comes back null.
            baseFileDir != null && baseFileDir!!.exists() -> {
                return getBitmap(tag)
            }

            packageResources != null -> {
                packageResources?.let {
                    // getIdentifier returns 0 when the drawable is absent, which the id > 0 check
                    // turns into a null result.
                    val id = it.getIdentifier(tag, "drawable", packageName)
                    if (id > 0) {
                        return BitmapFactory.decodeResource(packageResources, id)
                    }
                }
            }

            else -> {
                return null
            }
        }
        // Reached when the package has no drawable with this tag.
        return null
    }

    /**
     * getPackageInfo throws when the package is not installed; the catch then returns the
     * receiver's own resources, so the result is never null.
     */
    fun Context.getAppResource(pac: String): Resources =
        try {
            packageManager.getPackageInfo(pac, 0)
            packageManager.getResourcesForApplication(pac)
        } catch (e: Exception) {
            resources
        }

    /**
     * Looks only for images/<name>.jpg, without getImageFile's png and webp fallbacks; the stream
     * is closed in finally whether decoding succeeds or throws.
     */
    fun getWallpaper(wallpaper: String): Bitmap? {
        var inputStream: InputStream? = null
        try {
            val file = File(File(baseFileDir, "images"), "$wallpaper.jpg")
            if (!file.exists()) {
                return null
            }
            inputStream = FileInputStream(file)
            return BitmapFactory.decodeStream(inputStream)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            Utils.closeSilently(inputStream)
        }
    }

    /**
     * The stream stays open after returning because the parser reads from it lazily as the caller
     * calls next().
     */
    private fun getXml(name: String?): XmlPullParser? {
        var inputStream: InputStream? = null
        try {
            val file = File(baseFileDir, "$name.xml")
            inputStream = FileInputStream(file)
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            // The encoding is named explicitly, so the parser reads the file as UTF-8.
            parser.setInput(inputStream, Xml.Encoding.UTF_8.toString())
            return parser
        } catch (e: IOException) {
            // A missing file arrives here as FileNotFoundException, which is an IOException, and
            // yields null.
            Log.e("Error getXml", "Failed to get $name")
        } catch (e: XmlPullParserException) {
            Log.e("Error getXml", "Failed to get $name")
        }
        return null
    }

    /**
     * decodeFile returns null for data it cannot decode, so a present but corrupt image also gives
     * null.
     */
    fun getBitmap(name: String): Bitmap? {
        try {
            val file = getImageFile(name)
            if (file != null) {
                return BitmapFactory.decodeFile(file.absolutePath)
            }
        } catch (e: Exception) {
            Log.e("Error getBitmap", "Failed to get bitmap $name")
        }
        return null
    }

    /**
     * Probes png, then jpg, then webp, then the bare name, and returns the first that exists; with
     * both icon.png and icon.jpg present, icon.png wins.
     */
    private fun getImageFile(name: String): File? {
        try {
            val dir = File(baseFileDir, "images")
            var file = File(dir, "$name.png")
            if (!file.exists()) {
                file = File(dir, "$name.jpg")
            }
            if (!file.exists()) {
                file = File(dir, "$name.webp")
            }
            if (!file.exists()) {
                file = File(dir, name)
            }
            return if (file.exists()) file else null
        } catch (e: Exception) {
            Log.e("Error getBitmap", "Failed to get bitmap $name")
        }
        return null
    }
}
